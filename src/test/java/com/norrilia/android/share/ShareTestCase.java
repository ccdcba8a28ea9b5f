/*
 * Helpers for the share tests that drive the app as a user would, then wait or idle Robolectric's
 * main looper until the result shows. A user's start goes through sign-up or log-in and the Home
 * launcher to a Dashboard. From there, open, row and rowMenu move inside TasksList screens by
 * laying out their RecyclerView, and alertDialog and press work the dialogs those taps raise.
 * sync, server, serverTask and find check the outcome on the server's REST interface as the
 * logged-in account, so they follow whichever account the last switchTo chose. Provider is a base
 * for content providers that answer only queries.
 */
package com.norrilia.android.share;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.net.Uri;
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
import com.norrilia.android.api.HttpMethods;
import com.norrilia.android.api.SyncManager;
import com.norrilia.android.api.SyncServiceStarter;
import com.norrilia.android.app.ChecklistApp;
import com.norrilia.android.base.R;
import com.norrilia.android.controllers.UserController;
import com.norrilia.android.globals.Globals;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


/** A new user's start, the checklist screens, dialogs, sync and the server's view, for the share area's tests. */
abstract class ShareTestCase extends AppTestCase {

    /**
     * One password for every account, so switchTo can log back in knowing only the address.
     */
    static final String PASSWORD = "secret12";

    static Application app() {
        // The running Robolectric application, on which every controller and DAO here is built.
        return RuntimeEnvironment.getApplication();
    }

    /** First start (welcome checklists), sign-up and log-in, then the launcher up to the Dashboard. */
    static Dashboard startAsNewUser(String email) throws Exception {
        // Waits until ChecklistApp.welcomeTask is cleared, so the first-start welcome checklists
        // are finished before an account is made.
        waitUntil(() -> ChecklistApp.welcomeTask == null);
        // Stored before launching, so Home starts as it would for a user who has already seen the
        // tour.
        Globals.saveBoolean("tour_seen", true, app());
        signUpAndLogIn(app(), email, PASSWORD);
        return launch();
    }

    /** Logs out as Settings does, then logs in with an existing account, or signs up a new one. */
    static Dashboard switchTo(String email, boolean isNew) throws Exception {
        // Logout must succeed before the next account can log in.
        assertTrue(new UserController(app()).logout());
        Globals.saveBoolean("tour_seen", true, app());
        if (isNew) {
            signUpAndLogIn(app(), email, PASSWORD);
        } else {
            // An existing account logs in through the API directly; a full sync then loads its
            // data into the local database before the Dashboard opens.
            assertNotNull(new API(app()).loginWithUsernamePassword(email, PASSWORD));
            assertTrue(SyncServiceStarter.startFullSync(app()));
        }
        return launch();
    }

    static Dashboard launch() throws Exception {
        // Home is the launcher; follow picks up the Dashboard it starts, whose currentTask is set
        // asynchronously, hence the wait.
        Activity home = Robolectric.buildActivity(Home.class).setup().get();
        final Dashboard dashboard = follow(home, Dashboard.class);
        waitUntil(() -> dashboard.currentTask != null);
        return dashboard;
    }

    /** The row of sub task index, below the screen's header rows. */
    static View row(TasksList screen, int index) throws Exception {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.listView);
        // Robolectric does no layout, so the list is measured 1000 wide and laid out 8000 tall,
        // tall enough for holders to be bound for the rows the tests reach; an unbound position
        // would give a null holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), 0);
        list.layout(0, 0, 1000, 8000);
        // Header rows are the adapter items beyond the sub task count; with 7 items and 5 sub
        // tasks there are 2 headers, so index 0 maps to position 2.
        int headers = list.getAdapter().getItemCount() - screen.currentTask.getSubTasksSize();
        return list.findViewHolderForAdapterPosition(headers + index).itemView;
    }

    /** Opens the row's item menu and taps the item, in its submenu if it is in one. */
    static void rowMenu(TasksList screen, int index, int itemId) throws Exception {
        row(screen, index).findViewById(R.id.menu).performClick();
        // At most two popups are searched: the item menu, then the submenu that holds the item, if
        // there is one.
        for (int level = 0; level < 2; level++) {
            shadowOf(Looper.getMainLooper()).idle();
            View content = shadowOf(app()).getLatestPopupWindow().getContentView();
            // The popup's content is either the ListView itself or a container whose first child
            // is the list.
            ListView items = (ListView) (content instanceof ListView ? content : ((ViewGroup) content).getChildAt(0));
            for (int i = 0; i < items.getAdapter().getCount(); i++) {
                MenuItem item = (MenuItem) items.getAdapter().getItem(i);
                // Matches the item itself or an item whose submenu holds it; clicking the second
                // kind opens the submenu, and the outer loop searches that new popup.
                if (item != null && (item.getItemId() == itemId || (item.hasSubMenu() && item.getSubMenu().findItem(itemId) != null))) {
                    items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                    shadowOf(Looper.getMainLooper()).idle();
                    if (item.getItemId() == itemId) {
                        return;
                    }
                    // Leaves the inner loop so the next level searches the submenu just opened.
                    break;
                }
            }
        }
        // Reached when neither level held the id.
        throw new AssertionError("no menu item " + itemId);
    }

    /**
     * The first exact name match wins, so duplicate names resolve to the lowest index.
     */
    static int indexOf(TasksList screen, String name) {
        for (int i = 0; i < screen.currentTask.getSubTasksSize(); i++) {
            if (name.equals(screen.currentTask.getSubTasks().get(i).getName())) {
                return i;
            }
        }
        throw new AssertionError("no task " + name);
    }

    static long idOf(TasksList screen, int index) {
        // The index counts sub tasks, not adapter positions, as in row.
        return screen.currentTask.getSubTasks().get(index).getId();
    }

    /** Taps the named row and follows to the Checklist it opens. */
    static Checklist open(TasksList screen, String name) throws Exception {
        row(screen, indexOf(screen, name)).performClick();
        final Checklist checklist = follow(screen, Checklist.class);
        // The Checklist loads its task and adapter asynchronously; both are awaited so row() can
        // find rows.
        waitUntil(() -> checklist.currentTask != null && ((RecyclerView) checklist.findViewById(R.id.listView)).getAdapter() != null);
        return checklist;
    }

    /** The plain AlertDialog on top, once it shows (pickers are AlertDialogs too). */
    static AlertDialog alertDialog() throws Exception {
        // The class check is exact, so a picker, an AlertDialog subclass, on top keeps the wait
        // going until a plain one shows.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().getClass() == AlertDialog.class
                && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps a dialog button (handed on through the main looper). */
    static void press(AlertDialog dialog, int which) {
        // Clicks are handled through the main looper, so idling it runs the button's action before
        // the caller goes on.
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the background sync does: send the queued commands, apply the server's changes. */
    static void sync() {
        // A false result from runSyncLatest fails the test.
        assertTrue(new SyncManager(app()).runSyncLatest());
    }

    /** A GET on the server's REST interface as the logged-in account. */
    static JsonNode server(String object, String method) throws Exception {
        // Sends no parameters and parses the response body as JSON.
        return new ObjectMapper().readTree(new API(app()).call(object, method, null, HttpMethods.GET).getBody());
    }

    /** The account's first checklist or task of that name, as users/full has it. */
    static JsonNode serverTask(String name) throws Exception {
        // Searches the whole nested task tree; gives null when no task has that name.
        return find(server("users", "full").path("tasks").path("tasks"), "name", name);
    }

    /** The first item (or sub task) whose field has this value. */
    static JsonNode find(JsonNode items, String field, String value) {
        // Depth-first: each item is checked before its own sub tasks, then its next sibling; path
        // gives a missing node instead of null, so absent fields read as empty text.
        for (JsonNode item : items) {
            if (value.equals(item.path(field).asText())) {
                return item;
            }
            // Recursion stops at leaves, where the missing "tasks" node iterates as empty.
            JsonNode sub = find(item.path("tasks").path("tasks"), field, value);
            if (sub != null) {
                return sub;
            }
        }
        return null;
    }

    /** A provider of the phone (address book, media store) that only answers queries. */
    abstract static class Provider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
