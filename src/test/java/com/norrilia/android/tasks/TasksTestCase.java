/*
 * Base for the task-screen tests. startLoggedIn must run first in each test, since it sets
 * context, which attachPhoto, sync and the server reads use. open, reopen and loaded hand back the
 * next screen once it has its task and adapter. list, shown and row read the laid-out
 * RecyclerView, and serverChecklists, serverTask and names read the account's tree as the server's
 * JSON gives it. The very tall screen lets every row get a child view, since shown and row see
 * only the list's children, and a RecyclerView creates children only for rows on screen.
 */
package com.norrilia.android.tasks;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norrilia.android.AppTestCase;
import com.norrilia.android.activities.Checklist;
import com.norrilia.android.activities.Dashboard;
import com.norrilia.android.activities.Home;
import com.norrilia.android.activities.TasksList;
import com.norrilia.android.api.SyncManager;
import com.norrilia.android.api.commands.user.Full;
import com.norrilia.android.app.ChecklistApp;
import com.norrilia.android.base.R;
import com.norrilia.android.controllers.MediaController;
import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.globals.Globals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The task screens' tests start as a new user with an account: the server gives it its welcome
 * checklists (among them "Packing list": Clothes, Toiletries, Documents, each with items).
 */
@Config(qualifiers = "h2000dp")
public abstract class TasksTestCase extends AppTestCase {

    /**
     * Null until startLoggedIn sets it.
     */
    protected Context context;

    /** Signs up, logs in, and opens the app from its launcher; returns the dashboard it shows. */
    protected Dashboard startLoggedIn() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Sign-up does not start until ChecklistApp.welcomeTask is null.
        waitUntil(() -> ChecklistApp.welcomeTask == null);
        signUpAndLogIn(context, newEmail(), "secret12");
        // Saved before the launch so that Home leads to the Dashboard that follow expects.
        Globals.saveBoolean("tour_seen", true, context);
        return loaded(follow(Robolectric.buildActivity(Home.class).setup().get(), Dashboard.class));
    }

    /** Opens the task of that name from the list, as a tap on its row does. */
    protected static Checklist open(Activity from, String name) throws Exception {
        row(from, name).performClick();
        return loaded(follow(from, Checklist.class));
    }

    protected static Checklist reopen(Checklist checklist) throws Exception {
        // Starts a new Checklist on the same task, whose rows come from stored data rather than
        // the old screen's state.
        checklist.navigateToTask(checklist.currentTask.getId(), false);
        return loaded(follow(checklist, Checklist.class));
    }

    protected static <T extends Activity> T loaded(final T screen) throws Exception {
        // The cast to TasksList means only such screens may be passed; the wait ends once both the
        // current task and the adapter are set.
        waitUntil(() -> ((TasksList) screen).currentTask != null && list(screen).getAdapter() != null);
        return screen;
    }

    /** The activity's list, laid out as the screen shows it. */
    protected static RecyclerView list(Activity activity) {
        // Idling first applies pending layout and adapter changes before the children are read.
        shadowOf(Looper.getMainLooper()).idle();
        return (RecyclerView) activity.findViewById(R.id.listView);
    }

    private static String name(View row) {
        // Photo rows show their name in R.id.filename, and all other rows in R.id.title; filename
        // is looked for first.
        return ((TextView) row.findViewById(row.findViewById(R.id.filename) != null ? R.id.filename : R.id.title)).getText().toString();
    }

    /** The names the list shows, header rows included, top to bottom. */
    protected static String shown(Activity activity) {
        RecyclerView list = list(activity);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows that are not VISIBLE are left out; an empty list gives "", and three rows give
            // e.g. "Clothes,Toiletries,Documents".
            if (list.getChildAt(i).getVisibility() == View.VISIBLE) {
                names.append(names.length() == 0 ? "" : ",").append(name(list.getChildAt(i)));
            }
        }
        return names.toString();
    }

    protected static View row(Activity activity, String name) {
        RecyclerView list = list(activity);
        // Returns the first row whose name matches, so with two T-shirts rows it finds the upper
        // one; hidden rows count here, unlike in shown.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(name(list.getChildAt(i)))) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name + " in " + shown(activity));
    }

    /** The row of the Move or Copy screen's list that shows that name. */
    protected static View destination(Activity screen, String name) {
        ListView destinations = (ListView) screen.findViewById(R.id.list);
        // Makes the ListView create its child views, which getChildAt needs in order to find the
        // rows.
        shadowOf(destinations).populateItems();
        for (int i = 0; i < destinations.getChildCount(); i++) {
            if (name.contentEquals(((TextView) destinations.getChildAt(i).findViewById(R.id.title)).getText())) {
                return destinations.getChildAt(i);
            }
        }
        throw new AssertionError("no destination " + name);
    }

    /** Attaches a small photo to the checklist of that name (as the attach command's upload does). */
    protected void attachPhoto(String checklist, String name) throws Exception {
        File photo = new File(context.getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(photo);
        // A three-byte file is enough for the upload call here.
        out.write(new byte[] {1, 2, 3});
        out.close();
        long id = new TaskController(context).getOrCreateChecklistId(checklist);
        assertNotNull(new MediaController(context).uploadMedia(null, photo.getPath(), id));
    }

    /** Plays the queue of commands to the server and takes in its latest changes, as a sync does. */
    protected void sync() {
        // Fails the test if the sync reports false.
        assertTrue(new SyncManager(context).runSyncLatest());
    }

    /** The account's checklists as the server keeps them (users/full). */
    protected JSONArray serverChecklists() throws Exception {
        Full full = new Full((String) null);
        assertTrue(full.execute(context));
        // The users/full result nests the checklists as tasks.tasks, the same shape each task uses
        // for its subtasks.
        return new JSONObject(full.getResult()).getJSONObject("tasks").getJSONArray("tasks");
    }

    /** The server's task at the path of names, e.g. ("Packing list", "Clothes"); null if none. */
    protected JSONObject serverTask(String... path) throws Exception {
        // Wrapping the checklists in that same shape lets the loop treat the top level like any
        // task; an empty path returns this wrapper.
        JSONObject found = new JSONObject().put("tasks", new JSONObject().put("tasks", serverChecklists()));
        for (String name : path) {
            JSONArray level = found.getJSONObject("tasks").getJSONArray("tasks");
            found = null;
            for (int i = 0; i < level.length(); i++) {
                // Every match overwrites found, so among equal names the last one wins.
                found = name.equals(level.getJSONObject(i).getString("name")) ? level.getJSONObject(i) : found;
            }
            if (found == null) {
                return null;
            }
        }
        return found;
    }

    /** The names of the server task's subtasks in order. */
    protected static String names(JSONObject task) throws Exception {
        // Expects a task that has tasks.tasks; a null task, as serverTask gives when nothing
        // matches, throws here. Subtasks Passport and Tickets give "Passport,Tickets", and none
        // give "".
        JSONArray subs = task.getJSONObject("tasks").getJSONArray("tasks");
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < subs.length(); i++) {
            names.append(i == 0 ? "" : ",").append(subs.getJSONObject(i).getString("name"));
        }
        return names.toString();
    }
}
