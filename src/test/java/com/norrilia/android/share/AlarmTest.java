package com.norrilia.android.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.norrilia.android.activities.Checklist;
import com.norrilia.android.activities.Dashboard;
import com.norrilia.android.activities.Settings;
import com.norrilia.android.base.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

public class AlarmTest extends ShareTestCase {

    static Notification notification(long id) {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification((int) id);
    }

    static void fire(ScheduledAlarm alarm) {
        alarms().fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Next time of day hh:mm from now, as the alarms compute it (to the second). */
    static long next(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        if (c.getTimeInMillis() < System.currentTimeMillis()) {
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        return c.getTimeInMillis() / 1000;
    }

    @Test
    public void dueAndRepeatAlarmsNotifyAndOpenTheChecklist() throws Exception {
        Checklist checklist = open(startAsNewUser(newEmail()), "Getting started");
        int first = indexOf(checklist, "Tick the box to complete an item");
        long firstId = checklist.currentTask.getSubTasks().get(first).getId();
        rowMenu(checklist, first, R.id.menu_reminder_hour);

        ScheduledAlarm due = reminderAlarm(firstId);
        fire(due);
        Notification shown = notification(firstId);
        assertEquals("Due: Tick the box to complete an item", shadowOf(shown).getContentText());
        Intent tapped = shadowOf(shown.contentIntent).getSavedIntent();
        final Checklist opened = Robolectric.buildActivity(Checklist.class, tapped).setup().get();
        waitUntil(() -> opened.currentTask != null);
        assertEquals(firstId, opened.currentTask.getId());
        assertEquals("Tick the box to complete an item", ((TextView) opened.getSupportActionBar().getCustomView().findViewById(R.id.actionbarTitle)).getText().toString());

        // a daily reminder whose first date has passed: the repeat alarm at its time, again after each firing
        int second = indexOf(checklist, ReminderTest.ITEM);
        long secondId = checklist.currentTask.getSubTasks().get(second).getId();
        rowMenu(checklist, second, R.id.menu_reminder);
        alertDialog().findViewById(R.id.dueDate).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        datePicker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        press(datePicker, Dialog.BUTTON_POSITIVE);
        alertDialog().findViewById(R.id.dueTime).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(7, 45);
        press(timePicker, Dialog.BUTTON_POSITIVE);
        AlertDialog reminder = alertDialog();
        ((Spinner) reminder.findViewById(R.id.repeat)).setSelection(1);
        waitUntil(() -> true);
        press(reminder, Dialog.BUTTON_POSITIVE);

        assertNull(reminderAlarm(secondId));
        ScheduledAlarm repeat = reminderAlarm(Integer.MAX_VALUE - secondId);
        assertEquals(next(7, 45), repeat.triggerAtTime / 1000);
        fire(repeat);
        shown = notification(Integer.MAX_VALUE - secondId);
        assertEquals("Due: " + ReminderTest.ITEM, shadowOf(shown).getContentText());
        assertEquals(secondId, ((com.norrilia.android.views.TaskDestination) shadowOf(shown.contentIntent).getSavedIntent()
                .getSerializableExtra("destination")).getTaskId());
        assertNotNull(reminderAlarm(Integer.MAX_VALUE - secondId));
    }

    @Test
    public void dailyReminderFromSettingsNotifiesAndOpensTheDashboard() throws Exception {
        Dashboard dashboard = startAsNewUser(newEmail());
        dashboard.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        Settings settings = Robolectric.buildActivity(Settings.class, shadowOf(dashboard).getNextStartedActivity()).setup().get();
        assertNull(reminderAlarm(99999));
        settings.findViewById(R.id.soundCheckLayout).performClick();
        assertEquals(next(9, 0), reminderAlarm(99999).triggerAtTime / 1000);

        settings.findViewById(R.id.timeLayout).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(7, 15);
        press(timePicker, Dialog.BUTTON_POSITIVE);
        assertEquals("07:15", ((TextView) settings.findViewById(R.id.time)).getText().toString());
        ScheduledAlarm daily = reminderAlarm(99999);
        assertEquals(next(7, 15), daily.triggerAtTime / 1000);

        fire(daily);
        Notification shown = notification(99999);
        assertEquals("Have a look at your checklists for today.", shadowOf(shown).getContentText());
        assertEquals(Dashboard.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(next(7, 15), reminderAlarm(99999).triggerAtTime / 1000);

        sync();
        assertEquals("true", setting("daily_reminder"));
        assertEquals("07:15", setting("dailyremindertime"));

        settings.findViewById(R.id.soundCheckLayout).performClick();
        assertNull(reminderAlarm(99999));
    }

    static String setting(String key) throws Exception {
        for (com.fasterxml.jackson.databind.JsonNode kv : server("users", "get").path("settings").path("dataList")) {
            if (key.equals(kv.path("key").asText())) {
                return kv.path("value").asText();
            }
        }
        return null;
    }
}
