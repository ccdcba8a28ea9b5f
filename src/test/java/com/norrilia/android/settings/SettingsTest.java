package com.norrilia.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import com.norrilia.android.AppTestCase;
import com.norrilia.android.activities.Dashboard;
import com.norrilia.android.activities.Home;
import com.norrilia.android.activities.InviteContacts;
import com.norrilia.android.activities.Settings;
import com.norrilia.android.api.SyncManager;
import com.norrilia.android.api.commands.user.Get;
import com.norrilia.android.app.ChecklistApp;
import com.norrilia.android.base.R;
import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.globals.Globals;
import com.norrilia.android.models.Task;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@Config(shadows = ToastWithView.class)
public class SettingsTest extends AppTestCase {

    /**
     * From the launcher to the Dashboard, as the app opens for a user who has seen the tour; a user
     * without an account goes on without one ("skip").
     */
    static Dashboard openDashboard(Context context) throws Exception {
        Globals.saveBoolean("tour_seen", true, context);
        Activity home = Robolectric.buildActivity(Home.class).setup().get();
        Intent next = shadowOf(home).getNextStartedActivity();
        if (next == null) {
            home.findViewById(R.id.skip).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
            next = shadowOf(home).getNextStartedActivity();
        }
        assertEquals(Dashboard.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(Dashboard.class, next).setup().get();
    }

    /** Dashboard's settings menu item opens Settings. */
    static ActivityController<Settings> openSettings(Context context) throws Exception {
        Dashboard dashboard = openDashboard(context);
        dashboard.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Settings.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(Settings.class, next).setup();
    }

    /** Sends the queued commands as the sync service does, then reads one block of the user on the server. */
    static JSONObject serverUser(Context context, String block) throws Exception {
        assertTrue(new SyncManager(context).runSyncLatest());
        Get get = new Get();
        assertTrue(get.execute(context));
        JSONObject values = new JSONObject();
        JSONArray list = new JSONObject(get.getResult()).getJSONObject(block).getJSONArray("dataList");
        for (int i = 0; i < list.length(); i++) {
            values.put(list.getJSONObject(i).getString("key"), list.getJSONObject(i).getString("value"));
        }
        return values;
    }

    @Test
    public void togglesAndReminderTimeReachTheServer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        signUpAndLogIn(context, newEmail(), "secret12");
        Settings settings = openSettings(context).get();

        settings.findViewById(R.id.moveCompletedCheckLayout).performClick();
        settings.findViewById(R.id.soundCheckLayout).performClick();
        assertEquals("dailyreminder-on", settings.findViewById(R.id.soundCheck).getContentDescription());
        // the whole e-mail reminder row toggles, not only its check icon
        View emailRow = settings.findViewById(R.id.disableEmailReminder);
        assertEquals(View.VISIBLE, emailRow.getVisibility());
        emailRow.performClick();
        assertEquals("disableEmailReminder-on", settings.findViewById(R.id.emailReminderCheck).getContentDescription());

        TextView time = settings.findViewById(R.id.time);
        assertEquals("09:00", time.getText().toString());
        settings.findViewById(R.id.timeLayout).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(7, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("07:05", time.getText().toString());

        JSONObject onServer = serverUser(context, "settings");
        assertEquals("false", onServer.getString("move_completed"));
        assertEquals("true", onServer.getString("daily_reminder"));
        assertEquals("true", onServer.getString("disable_email_reminder"));
        assertEquals("07:05", onServer.getString("dailyremindertime"));

        // tapped again, the row turns e-mail reminders back on
        emailRow.performClick();
        assertEquals("disableEmailReminder-off", settings.findViewById(R.id.emailReminderCheck).getContentDescription());
        assertEquals("false", serverUser(context, "settings").getString("disable_email_reminder"));
    }

    @Test
    public void resetSyncContactsAndAccount() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // a user without an account: my account leads to the sign-in screen, contacts need an account
        Settings settings = openSettings(context).get();
        assertEquals(View.GONE, settings.findViewById(R.id.refresh).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.disableEmailReminder).getVisibility());
        settings.findViewById(R.id.contacts).performClick();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(settings).getNextStartedActivity());
        settings.findViewById(R.id.myAccount).performClick();
        assertEquals(Home.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        signUpAndLogIn(context, newEmail(), "secret12");
        settings = openSettings(context).get();
        assertEquals(View.GONE, settings.findViewById(R.id.myAccount).getVisibility());
        settings.findViewById(R.id.contacts).performClick();
        assertEquals(InviteContacts.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // the tutorial checklist comes back after the user deleted it
        TaskController tasks = new TaskController(context);
        Task tutorial = tasks.getTasksList(0L).getSubTaskAtPosition(0);
        tasks.removeTask(tutorial, 0L);
        assertFalse(tasks.isChecklistExists(tutorial.getName()));
        settings.findViewById(R.id.reset).performClick();
        waitUntil(() -> context.getString(R.string.page_settings_reset_completed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(tutorial.getName(), tasks.getTasksList(0L).getSubTaskAtPosition(0).getName());
        JSONObject onServer = serverUser(context, "settings");
        assertEquals("false", onServer.getString("mobile_tutorial_deleted"));
        assertEquals("true", onServer.getString("welcome_templates_added"));

        settings.findViewById(R.id.refresh).performClick();
        waitUntil(() -> context.getString(R.string.common_sync_success).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(settings.isFinishing());
    }
}
