package com.norrilia.android.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.norrilia.android.AppTestCase;
import com.norrilia.android.activities.Checklist;
import com.norrilia.android.activities.Dashboard;
import com.norrilia.android.activities.Home;
import com.norrilia.android.activities.TasksList;
import com.norrilia.android.api.API;
import com.norrilia.android.api.APIResponse;
import com.norrilia.android.api.HttpMethods;
import com.norrilia.android.api.SyncManager;
import com.norrilia.android.api.SyncServiceStarter;
import com.norrilia.android.app.ChecklistApp;
import com.norrilia.android.base.R;
import com.norrilia.android.controllers.UserController;
import com.norrilia.android.globals.Globals;
import com.norrilia.android.models.Task;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

/** Screens and accounts for the share area's tests: a new user's start, opening checklists, syncing, switching accounts. */
@Config(shadows = TextToastShadow.class)
abstract class ShareTestCase extends AppTestCase {

    static final String PASSWORD = "secret12";

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app's first start (welcome checklists), then sign-up and log-in, then the launcher up to the Dashboard. */
    static Dashboard startAsNewUser(String email) throws Exception {
        waitUntil(() -> ChecklistApp.welcomeTask == null);
        Globals.saveBoolean("tour_seen", true, app());
        signUpAndLogIn(app(), email, PASSWORD);
        return launch();
    }

    /** Logs the current account out as Settings does and logs in with another existing one. */
    static Dashboard switchTo(String email) throws Exception {
        assertTrue(new UserController(app()).logout());
        Globals.saveBoolean("tour_seen", true, app());
        assertNotNull(new API(app()).loginWithUsernamePassword(email, PASSWORD));
        assertTrue(SyncServiceStarter.startFullSync(app()));
        return launch();
    }

    /** Logs the current account out and signs up a new one on this install. */
    static Dashboard switchToNew(String email) throws Exception {
        assertTrue(new UserController(app()).logout());
        Globals.saveBoolean("tour_seen", true, app());
        signUpAndLogIn(app(), email, PASSWORD);
        return launch();
    }

    static Dashboard launch() throws Exception {
        Activity home = Robolectric.buildActivity(Home.class).setup().get();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(Dashboard.class.getName(), next.getComponent().getClassName());
        final Dashboard dashboard = Robolectric.buildActivity(Dashboard.class, next).setup().get();
        waitUntil(() -> dashboard.currentTask != null);
        return dashboard;
    }

    /** The row of sub task index (its position below the screen's header rows). */
    static View row(TasksList screen, int index) throws Exception {
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.listView);
        waitUntil(() -> list.getAdapter() != null);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 8000);
        int headers = list.getAdapter().getItemCount() - screen.currentTask.getSubTasksSize();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(headers + index);
        assertNotNull(holder);
        return holder.itemView;
    }

    /** Opens the row's item menu and picks the item (through its submenu if it is in one), as taps do. */
    static void rowMenu(TasksList screen, int index, int itemId) throws Exception {
        row(screen, index).findViewById(R.id.menu).performClick();
        for (int level = 0; level < 2; level++) {
            shadowOf(Looper.getMainLooper()).idle();
            View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            ListView items = (ListView) (content instanceof ListView ? content : ((ViewGroup) content).getChildAt(0));
            for (int i = 0; i < items.getAdapter().getCount(); i++) {
                MenuItem item = (MenuItem) items.getAdapter().getItem(i);
                if (item != null && (item.getItemId() == itemId || (item.hasSubMenu() && item.getSubMenu().findItem(itemId) != null))) {
                    items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                    if (item.getItemId() == itemId) {
                        shadowOf(Looper.getMainLooper()).idle();
                        return;
                    }
                    break;
                }
            }
        }
        throw new AssertionError("no menu item " + itemId);
    }

    static int indexOf(TasksList screen, String name) {
        int i = 0;
        for (Task t : screen.currentTask.getSubTasks()) {
            if (name.equals(t.getName())) {
                return i;
            }
            i++;
        }
        throw new AssertionError("no task " + name);
    }

    /** Taps the named row of a Dashboard or Checklist and follows to the Checklist it opens. */
    static Checklist open(TasksList screen, String name) throws Exception {
        row(screen, indexOf(screen, name)).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(Checklist.class.getName(), next.getComponent().getClassName());
        final Checklist checklist = Robolectric.buildActivity(Checklist.class, next).setup().get();
        waitUntil(() -> checklist.currentTask != null && ((RecyclerView) checklist.findViewById(R.id.listView)).getAdapter() != null);
        return checklist;
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /** The scheduled reminder alarm with this request code (task id, Integer.MAX_VALUE minus it, or the daily 99999), or null. */
    static ScheduledAlarm reminderAlarm(long requestCode) {
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (alarm.operation != null && shadowOf(alarm.operation).getRequestCode() == (int) requestCode
                    && "com.norrilia.android.RemindersController".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /** The plain AlertDialog on top (the pickers are AlertDialogs too), once it shows. */
    static AlertDialog alertDialog() throws Exception {
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().getClass() == AlertDialog.class
                && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps a dialog button; the dialog hands the tap on through the main looper. */
    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity last started, once it is one of this type (work on a background thread may start it). */
    static Intent started(final Activity from, final Class<?> type) throws Exception {
        waitUntil(() -> {
            Intent next = shadowOf(from).peekNextStartedActivity();
            return next != null && next.getComponent() != null && type.getName().equals(next.getComponent().getClassName());
        });
        return shadowOf(from).getNextStartedActivity();
    }

    /** What the background sync does: sends the queued commands, then applies the server's changes. */
    static void sync() {
        assertTrue(new SyncManager(app()).runSyncLatest());
    }

    /** A GET on the server's REST interface with the logged-in account's token. */
    static JsonNode server(String object, String method) throws Exception {
        APIResponse response = new API(app()).call(object, method, null, HttpMethods.GET);
        assertEquals(200, response.getCode());
        return new ObjectMapper().readTree(response.getBody());
    }

    /** The account's checklist or task of that name, as users/full shows it. */
    static JsonNode serverTask(String name) throws Exception {
        JsonNode found = find(server("users", "full").path("tasks").path("tasks"), name);
        assertNotNull("no task " + name + " on the server", found);
        return found;
    }

    private static JsonNode find(JsonNode tasks, String name) {
        for (JsonNode t : tasks) {
            if (name.equals(t.path("name").asText())) {
                return t;
            }
            JsonNode sub = find(t.path("tasks").path("tasks"), name);
            if (sub != null) {
                return sub;
            }
        }
        return null;
    }
}
