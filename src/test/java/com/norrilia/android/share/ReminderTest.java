/*
 * Covers reminders: the reminder dialog with its pickers, the quick entries of the item menu, the
 * alarms they schedule and the daily reminder from Settings. stored reads the task as saved
 * locally and onServer reads it from the server after sync, both in the same four-part form.
 * reminderAlarm tells the due-date, repeat and daily alarms apart by request code. fire triggers
 * an alarm and returns the notification posted under that code, and next and alarmTime compare
 * times in whole seconds. Expected dates are computed from the current clock.
 */
package com.norrilia.android.share;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Looper;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.norrilia.android.activities.Checklist;
import com.norrilia.android.activities.Dashboard;
import com.norrilia.android.activities.Settings;
import com.norrilia.android.base.R;
import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.models.Task;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** Reminders: the dialog with its pickers (a repeat set back to "never" drops its alarm), the quick reminders, the alarms they arm and the daily reminder. */
public class ReminderTest extends ShareTestCase {

    static final String ITEM = "Set a reminder from the item menu";
    /**
     * The US locale keeps digits and separators fixed whatever the default locale, so formatted
     * dates compare with the stored text.
     */
    static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /** Due date, time, repeat type and when, as stored (and below, as the server has them). */
    static String stored(long id) {
        Task t = new TaskController(app()).getTask(id);
        // Null fields print as "null", so a cleared reminder reads "null null null null". A weekly
        // one reads its date, then 18:30 weekly and the weekday number.
        return t.getDueDate() + " " + t.getDueDateTime() + " " + t.getReminderType() + " " + t.getReminderWhen();
    }

    static String onServer(String name) throws Exception {
        JsonNode t = serverTask(name);
        // asText(null) prints missing or null fields as "null", giving the same form as stored so
        // the two compare directly.
        return t.path("dueDate").asText(null) + " " + t.path("dueTime").asText(null) + " " + t.path("reminderType").asText(null) + " " + t.path("reminderWhen").asText(null);
    }

    static int reminderIcon(Checklist checklist, int index) throws Exception {
        return row(checklist, index).findViewById(R.id.reminderIcon).getVisibility();
    }

    /** In the open reminder dialog: date and time through their pickers, the repeat choice, Set. */
    static void setReminder(Calendar day, int hour, int minute, int repeat) throws Exception {
        // alertDialog() is asked again for each field rather than kept, since the pickers open
        // their own dialogs in between.
        alertDialog().findViewById(R.id.dueDate).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        press(date, Dialog.BUTTON_POSITIVE);
        alertDialog().findViewById(R.id.dueTime).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        press(time, Dialog.BUTTON_POSITIVE);
        choose(repeat);
    }

    static void choose(int repeat) throws Exception {
        AlertDialog reminder = alertDialog();
        ((Spinner) reminder.findViewById(R.id.repeat)).setSelection(repeat);
        shadowOf(Looper.getMainLooper()).idle();
        press(reminder, Dialog.BUTTON_POSITIVE);
    }

    /** The reminder alarm with this request code: task id, Integer.MAX_VALUE minus it, or the daily 99999. */
    static ScheduledAlarm reminderAlarm(long requestCode) {
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // The request code is compared as an int, as PendingIntent codes are ints. The action
            // must match too, so other alarms with the same code are passed over, and null comes
            // back when none is scheduled.
            if (alarm.operation != null && shadowOf(alarm.operation).getRequestCode() == (int) requestCode
                    && "com.norrilia.android.RemindersController".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /** Fires the alarm with this request code; returns the notification shown under the same id. */
    static Notification fire(long requestCode) {
        shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).fireAlarm(reminderAlarm(requestCode));
        shadowOf(Looper.getMainLooper()).idle();
        // Idling lets the receiver post the notification, which is read under the same int code.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification((int) requestCode);
    }

    /** Seconds of the day at hh:mm, or of the next day once that has passed. */
    static long next(Calendar day, int hour, int minute) {
        // The clone leaves the caller's day untouched. Seconds are zeroed but milliseconds remain,
        // and the division by 1000 drops them. At 10:30 today, next(today, 9, 0) finds today 09:00
        // past and gives tomorrow 09:00.
        Calendar c = (Calendar) day.clone();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        if (c.getTimeInMillis() < System.currentTimeMillis()) {
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        return c.getTimeInMillis() / 1000;
    }

    static long alarmTime(long requestCode) {
        // triggerAtTime is in milliseconds and is cut to seconds, as next does.
        return reminderAlarm(requestCode).triggerAtTime / 1000;
    }

    @Test
    public void reminderDialogAndItsRepeatAlarmThenClear() throws Exception {
        Checklist checklist = open(startAsNewUser(newEmail()), "Getting started");
        int index = indexOf(checklist, ITEM);
        long id = idOf(checklist, index);

        rowMenu(checklist, index, R.id.menu_reminder);
        // A new reminder shows no Clear button and defaults to 09:00.
        assertTrue(alertDialog().getButton(Dialog.BUTTON_NEUTRAL).getVisibility() != View.VISIBLE);
        assertEquals("09:00", ((EditText) alertDialog().findViewById(R.id.dueTime)).getText().toString());
        Calendar day = Calendar.getInstance();
        // Yesterday puts the due time in the past, so only the repeat alarm should be armed.
        day.add(Calendar.DAY_OF_YEAR, -1);
        setReminder(day, 18, 30, 2);
        // Repeat choice 2 stores weekly with Calendar's DAY_OF_WEEK, 1 for Sunday through 7 for
        // Saturday.
        String expected = DAY.format(day.getTime()) + " 18:30 weekly " + day.get(Calendar.DAY_OF_WEEK);
        assertEquals(expected, stored(id));
        assertEquals(View.VISIBLE, reminderIcon(checklist, index));
        sync();
        assertEquals(expected, onServer(ITEM));

        // its date has passed: the repeat alarm, on that weekday at the default time, notifies, opens the item, is armed again
        assertNull(reminderAlarm(id));
        // The repeat alarm's code is Integer.MAX_VALUE minus the id, e.g. 2147483637 for id 10.
        long repeat = Integer.MAX_VALUE - id;
        // A week after yesterday is six days from today. The repeat alarm runs at 09:00, not at
        // the 18:30 chosen in the dialog.
        day.add(Calendar.DAY_OF_YEAR, 7);
        assertEquals(next(day, 9, 0), alarmTime(repeat));
        Notification shown = fire(repeat);
        assertEquals("Due: " + ITEM, shadowOf(shown).getContentText());
        // The notification's content intent is built into a Checklist, which must load the item
        // and show its name as title.
        final Checklist opened = Robolectric.buildActivity(Checklist.class, shadowOf(shown.contentIntent).getSavedIntent()).setup().get();
        waitUntil(() -> opened.currentTask != null);
        assertEquals(ITEM, ((TextView) opened.getSupportActionBar().getCustomView().findViewById(R.id.actionbarTitle)).getText().toString());
        // After firing, the repeat alarm is still scheduled for the same next time.
        assertEquals(next(day, 9, 0), alarmTime(repeat));

        // the row's reminder icon opens the dialog on the reminder, now with Clear
        row(checklist, index).findViewById(R.id.reminderIcon).performClick();
        // Back on the reminder's own date, which the dialog shows in the FULL date format.
        day.add(Calendar.DAY_OF_YEAR, -7);
        assertEquals(DateFormat.getDateInstance(DateFormat.FULL).format(day.getTime()), ((EditText) alertDialog().findViewById(R.id.dueDate)).getText().toString());
        // Neutral is Clear. All four fields go, the repeat alarm is cancelled and the icon hidden,
        // and after sync the server matches.
        press(alertDialog(), Dialog.BUTTON_NEUTRAL);
        assertEquals("null null null null", stored(id));
        assertNull(reminderAlarm(repeat));
        assertTrue(reminderIcon(checklist, index) != View.VISIBLE);
        sync();
        assertEquals("null null null null", onServer(ITEM));

        // a monthly repeat set back to "never" on a future date: its repeat alarm goes, the due-date alarm stays
        rowMenu(checklist, index, R.id.menu_reminder);
        // Monthly (3) on yesterday arms a repeat alarm again.
        setReminder(day, 7, 20, 3);
        assertNotNull(reminderAlarm(repeat));
        rowMenu(checklist, index, R.id.menu_reminder);
        // Two days on is tomorrow, a future date. Choice 0 clears type and when, which drops the
        // repeat alarm and leaves the due alarm coded by the id.
        day.add(Calendar.DAY_OF_YEAR, 2);
        setReminder(day, 7, 20, 0);
        assertEquals(DAY.format(day.getTime()) + " 07:20 null null", stored(id));
        assertNull(reminderAlarm(repeat));
        assertNotNull(reminderAlarm(id));
    }

    /** Each repeat choice is stored in the form the alarms and the server read; the dialog's Tomorrow sets the date. */
    @Test
    public void repeatChoices() throws Exception {
        Checklist checklist = open(startAsNewUser(newEmail()), "Packing list");
        Calendar day = Calendar.getInstance();
        // Expected values use tomorrow, the date the dialog's Tomorrow sets together with the
        // default 09:00.
        day.add(Calendar.DAY_OF_YEAR, 1);
        // Indexed by spinner choice: 0 no repeat, 1 daily with the time, 2 weekday number, 3 day
        // of month, 4 day-month. The month is Calendar's zero-based MONTH plus one, e.g. 5-3 for 5
        // March.
        String[] expected = {"null null", "daily 09:00", "weekly " + day.get(Calendar.DAY_OF_WEEK), "monthly " + day.get(Calendar.DAY_OF_MONTH),
                "annually " + day.get(Calendar.DAY_OF_MONTH) + "-" + (day.get(Calendar.MONTH) + 1)};
        // Each pass reopens the dialog from the checklist menu, so this checks the checklist's own
        // reminder. Choice 0 comes last and leaves it with no repeat.
        for (int choice : new int[] {1, 2, 3, 4, 0}) {
            checklist.onOptionsItemSelected(new RoboMenuItem(R.id.menu_reminder));
            alertDialog().findViewById(R.id.menu_reminder_tomorrow).performClick();
            choose(choice);
            assertEquals(DAY.format(day.getTime()) + " 09:00 " + expected[choice], stored(checklist.currentTask.getId()));
        }
    }

    /** Opened afresh, a checklist with a reminder and marked important asks for both items in the bar. */
    @Test
    public void reopenedChecklistAsksForItsReminderAndImportantItems() throws Exception {
        Dashboard dashboard = startAsNewUser(newEmail());
        Checklist checklist = open(dashboard, "Packing list");
        checklist.onOptionsItemSelected(new RoboMenuItem(R.id.menu_reminder));
        alertDialog().findViewById(R.id.menu_reminder_tomorrow).performClick();
        choose(0);
        checklist.onOptionsItemSelected(new RoboMenuItem(R.id.menu_important));
        // Opening the checklist again gives a new screen whose toolbar must ask for action buttons
        // for both reminder and important.
        Menu bar = ((Toolbar) open(dashboard, "Packing list").findViewById(R.id.toolbar)).getMenu();
        assertTrue(((MenuItemImpl) bar.findItem(R.id.menu_reminder)).requestsActionButton());
        assertTrue(((MenuItemImpl) bar.findItem(R.id.menu_important)).requestsActionButton());
    }

    @Test
    public void quickRemindersFromTheItemMenu() throws Exception {
        Checklist checklist = open(startAsNewUser(newEmail()), "Getting started");
        int index = indexOf(checklist, ITEM);
        long id = idOf(checklist, index);
        SimpleDateFormat minute = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

        rowMenu(checklist, index, R.id.menu_reminder_hour);
        // The first 16 characters are the date and time. The parsed time must lie within two
        // minutes (120000 ms) of one hour (3600000 ms) from now, and the alarm must be set for
        // that same minute.
        long set = minute.parse(stored(id).substring(0, 16)).getTime();
        assertTrue(Math.abs(set - System.currentTimeMillis() - 3600000) < 120000);
        assertEquals(set / 1000, alarmTime(id));
        assertEquals("Reminder set: In one hour", ShadowToast.getTextOfLatestToast());
        assertEquals("Due: " + ITEM, shadowOf(fire(id)).getContentText());

        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, 1);
        // Tomorrow is stored at 09:00 with no repeat, and the due alarm is set for that time.
        rowMenu(checklist, index, R.id.menu_reminder_tomorrow);
        assertEquals(DAY.format(day.getTime()) + " 09:00 null null", stored(id));
        assertEquals(next(day, 9, 0), alarmTime(id));

        // Tomorrow plus six is seven days from today, the date the week entry stores.
        day.add(Calendar.DAY_OF_YEAR, 6);
        rowMenu(checklist, index, R.id.menu_reminder_week);
        assertEquals(DAY.format(day.getTime()) + " 09:00 null null", stored(id));

        // Clear empties all four fields, cancels the due alarm and hides the icon, and its toast
        // names the entry chosen.
        rowMenu(checklist, index, R.id.menu_reminder_clear);
        assertEquals("null null null null", stored(id));
        assertEquals("Reminder set: Clear reminder", ShadowToast.getTextOfLatestToast());
        assertNull(reminderAlarm(id));
        assertTrue(reminderIcon(checklist, index) != View.VISIBLE);
        sync();
        assertEquals("null null null null", onServer(ITEM));
    }

    @Test
    public void dailyReminderFromSettingsNotifiesAndOpensTheDashboard() throws Exception {
        Dashboard dashboard = startAsNewUser(newEmail());
        dashboard.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        Settings settings = follow(dashboard, Settings.class);
        // The daily alarm, code 99999, is absent until the sound check is toggled on, and is then
        // set for the next 09:00.
        assertNull(reminderAlarm(99999));
        settings.findViewById(R.id.soundCheckLayout).performClick();
        assertEquals(next(Calendar.getInstance(), 9, 0), alarmTime(99999));

        // Picking a new time moves the same alarm to the next 07:15.
        settings.findViewById(R.id.timeLayout).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(7, 15);
        press(picker, Dialog.BUTTON_POSITIVE);
        assertEquals(next(Calendar.getInstance(), 7, 15), alarmTime(99999));

        Notification shown = fire(99999);
        assertEquals("Have a look at your checklists for today.", shadowOf(shown).getContentText());
        // The notification opens the Dashboard. The alarm stays at the next 07:15 after firing,
        // and toggling the sound check again cancels it.
        assertEquals(Dashboard.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(next(Calendar.getInstance(), 7, 15), alarmTime(99999));
        settings.findViewById(R.id.soundCheckLayout).performClick();
        assertNull(reminderAlarm(99999));
    }
}
