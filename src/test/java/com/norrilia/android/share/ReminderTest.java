package com.norrilia.android.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.fasterxml.jackson.databind.JsonNode;
import com.norrilia.android.activities.Checklist;
import com.norrilia.android.base.R;
import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.models.Task;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ReminderTest extends ShareTestCase {

    static final String ITEM = "Set a reminder from the item menu";
    static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    static Task stored(long id) {
        return new TaskController(app()).getTask(id);
    }

    @Test
    public void reminderDialogSetsDateTimeAndRepeatThenClears() throws Exception {
        Checklist checklist = open(startAsNewUser(newEmail()), "Getting started");
        int index = indexOf(checklist, ITEM);
        long id = checklist.currentTask.getSubTasks().get(index).getId();

        rowMenu(checklist, index, R.id.menu_reminder);
        AlertDialog reminder = alertDialog();
        assertNotEquals(View.VISIBLE, reminder.getButton(Dialog.BUTTON_NEUTRAL).getVisibility());
        // a task without a reminder starts at tomorrow, at the default notification time
        assertEquals("09:00", ((EditText) reminder.findViewById(R.id.dueTime)).getText().toString());

        reminder.findViewById(R.id.dueDate).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, 10);
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        datePicker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        press(datePicker, Dialog.BUTTON_POSITIVE);
        reminder = alertDialog();
        assertEquals(DateFormat.getDateInstance(DateFormat.FULL).format(day.getTime()), ((EditText) reminder.findViewById(R.id.dueDate)).getText().toString());

        reminder.findViewById(R.id.dueTime).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(18, 30);
        press(timePicker, Dialog.BUTTON_POSITIVE);
        reminder = alertDialog();
        assertEquals("18:30", ((EditText) reminder.findViewById(R.id.dueTime)).getText().toString());
        assertEquals(DateFormat.getDateInstance(DateFormat.FULL).format(day.getTime()), ((EditText) reminder.findViewById(R.id.dueDate)).getText().toString());

        ((Spinner) reminder.findViewById(R.id.repeat)).setSelection(2);
        waitUntil(() -> true);
        press(reminder, Dialog.BUTTON_POSITIVE);

        Task task = stored(id);
        assertEquals(DAY.format(day.getTime()), task.getDueDate());
        assertEquals("18:30", task.getDueDateTime());
        assertEquals("weekly", task.getReminderType());
        assertEquals(Integer.toString(day.get(Calendar.DAY_OF_WEEK)), task.getReminderWhen());
        day.set(Calendar.HOUR_OF_DAY, 18);
        day.set(Calendar.MINUTE, 30);
        day.set(Calendar.SECOND, 0);
        assertEquals(day.getTimeInMillis() / 1000, reminderAlarm(id).triggerAtTime / 1000);
        assertEquals(View.VISIBLE, row(checklist, index).findViewById(R.id.reminderIcon).getVisibility());

        sync();
        JsonNode onServer = serverTask(ITEM);
        assertEquals(DAY.format(day.getTime()), onServer.path("dueDate").asText());
        assertEquals("18:30", onServer.path("dueTime").asText());
        assertEquals("weekly", onServer.path("reminderType").asText());
        assertEquals(Integer.toString(day.get(Calendar.DAY_OF_WEEK)), onServer.path("reminderWhen").asText());

        // the row's reminder icon opens the dialog again, now with Clear
        row(checklist, index).findViewById(R.id.reminderIcon).performClick();
        reminder = alertDialog();
        assertEquals("18:30", ((EditText) reminder.findViewById(R.id.dueTime)).getText().toString());
        press(reminder, Dialog.BUTTON_NEUTRAL);

        task = stored(id);
        assertNull(task.getDueDate());
        assertNull(task.getReminderType());
        assertNull(reminderAlarm(id));
        assertNull(reminderAlarm(Integer.MAX_VALUE - id));
        assertNotEquals(View.VISIBLE, row(checklist, index).findViewById(R.id.reminderIcon).getVisibility());
        sync();
        onServer = serverTask(ITEM);
        assertTrue(onServer.path("dueDate").isMissingNode());
        assertTrue(onServer.path("reminderType").isMissingNode());
    }

    /** Each repeat choice of the dialog is stored in the form the alarms and the server read. */
    @Test
    public void repeatChoicesOfTheDialog() throws Exception {
        Checklist checklist = open(startAsNewUser(newEmail()), "Packing list");
        long id = checklist.currentTask.getId();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        String[][] expected = {
                {"1", "daily", "09:00"},
                {"2", "weekly", Integer.toString(tomorrow.get(Calendar.DAY_OF_WEEK))},
                {"3", "monthly", Integer.toString(tomorrow.get(Calendar.DAY_OF_MONTH))},
                {"4", "annually", tomorrow.get(Calendar.DAY_OF_MONTH) + "-" + (tomorrow.get(Calendar.MONTH) + 1)},
                {"0", null, null}};
        for (String[] choice : expected) {
            checklist.onOptionsItemSelected(new RoboMenuItem(R.id.menu_reminder));
            AlertDialog reminder = alertDialog();
            reminder.findViewById(R.id.menu_reminder_tomorrow).performClick();
            ((Spinner) reminder.findViewById(R.id.repeat)).setSelection(Integer.parseInt(choice[0]));
            waitUntil(() -> true);
            press(reminder, Dialog.BUTTON_POSITIVE);
            Task task = stored(id);
            assertEquals(DAY.format(tomorrow.getTime()), task.getDueDate());
            assertEquals("09:00", task.getDueDateTime());
            assertEquals(choice[1], task.getReminderType());
            assertEquals(choice[2], task.getReminderWhen());
            assertNotNull(reminderAlarm(id));
        }
        sync();
        assertTrue(serverTask("Packing list").path("reminderType").isMissingNode());
    }

    @Test
    public void quickRemindersFromTheItemMenu() throws Exception {
        Checklist checklist = open(startAsNewUser(newEmail()), "Getting started");
        int index = indexOf(checklist, ITEM);
        long id = checklist.currentTask.getSubTasks().get(index).getId();
        SimpleDateFormat dayAndTime = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

        Calendar before = Calendar.getInstance();
        before.add(Calendar.HOUR_OF_DAY, 1);
        rowMenu(checklist, index, R.id.menu_reminder_hour);
        Calendar after = Calendar.getInstance();
        after.add(Calendar.HOUR_OF_DAY, 1);
        Task task = stored(id);
        String set = task.getDueDate() + " " + task.getDueDateTime();
        assertTrue(set, set.equals(dayAndTime.format(before.getTime())) || set.equals(dayAndTime.format(after.getTime())));
        assertEquals("Reminder set: In one hour", ShadowToast.getTextOfLatestToast());
        assertEquals(dayAndTime.parse(set).getTime() / 1000, reminderAlarm(id).triggerAtTime / 1000);

        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, 1);
        rowMenu(checklist, index, R.id.menu_reminder_tomorrow);
        task = stored(id);
        assertEquals(DAY.format(day.getTime()) + " 09:00", task.getDueDate() + " " + task.getDueDateTime());
        assertEquals("Reminder set: Tomorrow", ShadowToast.getTextOfLatestToast());
        assertEquals(dayAndTime.parse(DAY.format(day.getTime()) + " 09:00").getTime() / 1000, reminderAlarm(id).triggerAtTime / 1000);

        day.add(Calendar.DAY_OF_YEAR, 6);
        rowMenu(checklist, index, R.id.menu_reminder_week);
        task = stored(id);
        assertEquals(DAY.format(day.getTime()) + " 09:00", task.getDueDate() + " " + task.getDueDateTime());
        assertEquals("Reminder set: Next week", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, row(checklist, index).findViewById(R.id.reminderIcon).getVisibility());
        sync();
        assertEquals(DAY.format(day.getTime()), serverTask(ITEM).path("dueDate").asText());
        assertEquals("09:00", serverTask(ITEM).path("dueTime").asText());

        rowMenu(checklist, index, R.id.menu_reminder_clear);
        task = stored(id);
        assertNull(task.getDueDate());
        assertNull(task.getDueDateTime());
        assertEquals("Reminder set: Clear reminder", ShadowToast.getTextOfLatestToast());
        assertNull(reminderAlarm(id));
        assertNotEquals(View.VISIBLE, row(checklist, index).findViewById(R.id.reminderIcon).getVisibility());
        sync();
        assertTrue(serverTask(ITEM).path("dueDate").isMissingNode());
    }
}
