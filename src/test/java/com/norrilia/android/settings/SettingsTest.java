/*
 * Exercises the Settings screen from end to end and holds the helpers that the other settings
 * tests share. openDashboard goes from Home to the Dashboard whether or not an account is signed
 * in, and openSettings opens Settings from there through the options menu. serverUser pushes the
 * command queue to the server and reads back what the server stores. The tests check that toggles
 * and the reminder time reach the server, and that a colour theme applies to Settings and to later
 * screens. They also check how the rows change with and without an account, and that resetting the
 * tutorial brings back its checklist with a due time taken from the local clock.
 */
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
import com.norrilia.android.base.R;
import com.norrilia.android.config.AppConfigManager;
import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.globals.Globals;
import com.norrilia.android.models.Task;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.TimeZone;

public class SettingsTest extends AppTestCase {

    /** From the launcher to the Dashboard, past the tour; without an account the user skips signing in. */
    static Dashboard openDashboard(Context context) throws Exception {
        Globals.saveBoolean("tour_seen", true, context);
        Activity home = Robolectric.buildActivity(Home.class).setup().get();
        // With a signed-in account, Home moves on to the Dashboard by itself. Only when it started
        // nothing does the user skip signing in and confirm the dialog. peekNextStartedActivity
        // leaves the intent on the queue so that follow can still take it.
        if (shadowOf(home).peekNextStartedActivity() == null) {
            home.findViewById(R.id.skip).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The Dashboard intent appears only after the confirmation has been handled, so it is
            // polled for.
            waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        }
        return follow(home, Dashboard.class);
    }

    static ActivityController<Settings> openSettings(Context context) throws Exception {
        Dashboard dashboard = openDashboard(context);
        // The menu tap is played directly through onOptionsItemSelected, so the toolbar menu never
        // needs to be shown.
        dashboard.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        // The Settings intent is taken from the Dashboard and given to a controller that is set up
        // here. Callers can then read the activity through get or drive its lifecycle.
        return Robolectric.buildActivity(Settings.class, started(dashboard, Settings.class)).setup();
    }

    /** Sends the queue as the sync service does, then reads a block ("settings", "contact") of the user on the server. */
    static JSONObject serverUser(Context context, String block) throws Exception {
        // runSyncLatest must return true, otherwise the server would be read before the local
        // changes had reached it.
        assertTrue(new SyncManager(context).runSyncLatest());
        Get get = new Get();
        assertTrue(get.execute(context));
        JSONObject values = new JSONObject();
        // Each block holds a dataList of key and value entries, which are flattened into one
        // object keyed by key. If a key repeats, the last entry wins. Values are read as strings,
        // so callers compare them with "true", "false" or a time.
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

        // Both toggles are flipped once from their defaults, and the server values below expect
        // move_completed to be false and daily_reminder to be true.
        settings.findViewById(R.id.moveCompletedCheckLayout).performClick();
        settings.findViewById(R.id.soundCheckLayout).performClick();
        // The content description names the check's state, and it is the only place the test reads
        // that state from.
        assertEquals("dailyreminder-on", settings.findViewById(R.id.soundCheck).getContentDescription());
        // the whole e-mail reminder row toggles, not only its check icon
        View emailRow = settings.findViewById(R.id.disableEmailReminder);
        assertEquals(View.VISIBLE, emailRow.getVisibility());
        emailRow.performClick();
        assertEquals("disableEmailReminder-on", settings.findViewById(R.id.emailReminderCheck).getContentDescription());
        TextView time = settings.findViewById(R.id.time);
        // 09:00 is the reminder time shown before any change.
        assertEquals("09:00", time.getText().toString());
        settings.findViewById(R.id.timeLayout).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime sets 7 hours and 5 minutes. The time is applied only when the positive button
        // is clicked, and it is then shown zero-padded as 07:05.
        picker.updateTime(7, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("07:05", time.getText().toString());

        JSONObject onServer = serverUser(context, "settings");
        assertEquals("false", onServer.getString("move_completed"));
        assertEquals("true", onServer.getString("daily_reminder"));
        assertEquals("true", onServer.getString("disable_email_reminder"));
        assertEquals("07:05", onServer.getString("dailyremindertime"));
        // A second click turns the e-mail reminder back off, so its value is checked on the server
        // in both directions.
        emailRow.performClick();
        assertEquals("disableEmailReminder-off", settings.findViewById(R.id.emailReminderCheck).getContentDescription());
        assertEquals("false", serverUser(context, "settings").getString("disable_email_reminder"));
    }

    @Test
    public void colourThemeAppliesToEveryScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The two arrays run in parallel: checks[i] selects the theme whose primary colour is
        // primaries[i].
        int[] checks = {R.id.theme1Check, R.id.theme2Check, R.id.theme3Check, R.id.theme4Check, R.id.theme5Check, R.id.theme6Check};
        int[] primaries = {R.color.theme1_primary, R.color.theme2_primary, R.color.theme3_primary, R.color.theme4_primary, R.color.theme5_primary, R.color.theme6_primary};
        ActivityController<Settings> settings = openSettings(context);
        for (int i = 0; i < checks.length; i++) {
            settings.get().findViewById(checks[i]).performClick();
            // The work posted by the click is run on the main looper before the toolbar colour is
            // read.
            ShadowLooper.idleMainLooper();
            assertEquals(context.getColor(primaries[i]), ((ColorDrawable) settings.get().findViewById(R.id.toolbar).getBackground()).getColor());
        }
        Dashboard dashboard = openDashboard(context);
        // The last theme clicked in the loop is theme 6, so a Dashboard opened afterwards must
        // show that theme's colour.
        assertEquals(context.getColor(R.color.theme6_primary), ((ColorDrawable) dashboard.findViewById(R.id.toolbar).getBackground()).getColor());
    }

    @Test
    public void resetSyncContactsAndAccount() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // without an account: my account leads to signing in, contacts need an account
        Settings settings = openSettings(context).get();
        // Without an account, the refresh row and the e-mail reminder row are hidden.
        assertEquals(View.GONE, settings.findViewById(R.id.refresh).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.disableEmailReminder).getVisibility());
        settings.findViewById(R.id.contacts).performClick();
        // Contacts answers with a dialog and starts no screen while there is no account.
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(settings).getNextStartedActivity());
        settings.findViewById(R.id.myAccount).performClick();
        started(settings, Home.class);

        signUpAndLogIn(context, newEmail(), "secret12");
        // Now that an account is signed in, openDashboard finds Home moving on by itself, and the
        // My account row disappears.
        settings = openSettings(context).get();
        assertEquals(View.GONE, settings.findViewById(R.id.myAccount).getVisibility());
        settings.findViewById(R.id.contacts).performClick();
        started(settings, InviteContacts.class);

        // the tutorial checklist comes back after the user deleted it
        TaskController tasks = new TaskController(context);
        // The tutorial checklist is the first subtask of the top-level list with id 0.
        Task tutorial = tasks.getTasksList(0L).getSubTaskAtPosition(0);
        tasks.removeTask(tutorial, 0L);
        assertFalse(tasks.isChecklistExists(tutorial.getName()));
        settings.findViewById(R.id.reset).performClick();
        // The reset runs asynchronously, and its completion toast marks the end of the work.
        waitUntil(() -> context.getString(R.string.page_settings_reset_completed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(tutorial.getName(), tasks.getTasksList(0L).getSubTaskAtPosition(0).getName());
        JSONObject onServer = serverUser(context, "settings");
        // After a reset the server must hold the tutorial as not deleted and the welcome templates
        // as added.
        assertEquals("false", onServer.getString("mobile_tutorial_deleted"));
        assertEquals("true", onServer.getString("welcome_templates_added"));

        // Refresh, shown now that an account exists, must end with the sync success toast.
        settings.findViewById(R.id.refresh).performClick();
        waitUntil(() -> context.getString(R.string.common_sync_success).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void resetTutorialStoresTheTemplateDueTimeOnTheDayClock() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Settings settings = openSettings(context).get();
        TaskController tasks = new TaskController(context);
        // The tutorial is removed so that the reset has to create it again from its template.
        tasks.removeTask(tasks.getTasksList(0L).getSubTaskAtPosition(0), 0L);
        // The template is changed to fall due one day ahead, so the reset gives the new checklist
        // a due date and time.
        AppConfigManager.getAppConfig(context).getChecklistTemplates().getSub("templates.tutorial.checklist.name").setDueDateDays("1");
        TimeZone zone = TimeZone.getDefault();
        // a zone where it is now afternoon
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 14 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY))));
        try {
            settings.findViewById(R.id.reset).performClick();
            waitUntil(() -> context.getString(R.string.page_settings_reset_completed).equals(ShadowToast.getTextOfLatestToast()));
            String time = tasks.getTasksList(0L).getSubTaskAtPosition(0).getDueDateTime();
            // The due time begins with its two-digit hour, and an hour of 12 or later shows it was
            // set on the afternoon local clock.
            assertTrue(time, Integer.parseInt(time.substring(0, 2)) >= 12);
        } finally {
            // The default zone is JVM-wide, so it is restored even when the test fails, keeping
            // later tests on the original zone.
            TimeZone.setDefault(zone);
        }
    }
}
