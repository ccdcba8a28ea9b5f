/*
 * Shared steps for the list tests: starting the app into Dashboard, confirming dialogs, syncing,
 * catching screens started for a result, and reading list rows. The row readers see only laid-out
 * children, so on a shorter screen a row off the viewport would be missed by row, rows and titles.
 * Each reader expects a title TextView in every child and throws otherwise.
 */
package com.norrilia.android.lists;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.norrilia.android.AppTestCase;
import com.norrilia.android.activities.Dashboard;
import com.norrilia.android.activities.Home;
import com.norrilia.android.api.SyncManager;
import com.norrilia.android.base.R;
import com.norrilia.android.globals.Globals;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** Moving through the app's screens as a user does, on a screen tall enough for every row. */
@Config(qualifiers = "h2000dp")
abstract class ListsTestCase extends AppTestCase {

    /** The launcher, past the tour; without an account the user skips signing in. */
    static Dashboard start(Context context, boolean skip) throws Exception {
        // The tour flag sends Home straight to its sign-in page.
        Globals.saveBoolean("tour_seen", true, context);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        if (skip) {
            // Skip first asks for confirmation, which ok gives.
            home.findViewById(R.id.skip).performClick();
            ok();
        }
        Dashboard dashboard = follow(home, Dashboard.class);
        // currentTask is set once Dashboard has loaded, so callers can read its rows right away.
        waitUntil(() -> dashboard.currentTask != null);
        return dashboard;
    }

    /** Confirms the dialog on screen. */
    static void ok() {
        // The click's effects are posted to the main looper, and idling runs them before
        // returning.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A sync of the latest changes, as a push message starts it (without the service's minute of wait). */
    static void syncLatest(Context context) throws Exception {
        // A one-element array lets the lambda hand its result back; after join the test reads what
        // the thread wrote.
        boolean[] done = new boolean[1];
        // runSyncLatest runs on its own thread, and join blocks until it returns, so the caller
        // continues only after the sync.
        Thread sync = new Thread(() -> done[0] = new SyncManager(context).runSyncLatest());
        sync.start();
        sync.join();
        assertTrue(done[0]);
    }

    /** Waits for the screen to start another for request 4444, as previews do. */
    static IntentForResult startedForResult(Activity from, Class<? extends Activity> type) throws Exception {
        // Peeking leaves the request queued; if a request for another class is next, this wait
        // cannot succeed.
        waitUntil(() -> shadowOf(from).peekNextStartedActivityForResult() != null
                && type.getName().equals(shadowOf(from).peekNextStartedActivityForResult().intent.getComponent().getClassName()));
        // Consumes the request, so the next call sees whatever was started after it.
        IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(4444, started.requestCode);
        return started;
    }

    /** The row of the screen's list whose title shows the text, or null. */
    static View row(Activity screen, String title) {
        // Returns the first laid-out child whose title equals the text exactly.
        RecyclerView list = screen.findViewById(R.id.listView);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.equals(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    static void tap(Activity screen, String title) throws Exception {
        // Lists fill asynchronously, so the row is awaited before it is clicked.
        waitUntil(() -> row(screen, title) != null);
        row(screen, title).performClick();
    }

    /** Every row's title, with " n" for a header that shows a count. */
    static List<String> rows(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.listView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView counter = list.getChildAt(i).findViewById(R.id.counter);
            // A header with a visible counter "2" gives "Important 2"; a row without one, or with
            // it hidden, gives just its title.
            boolean counted = counter != null && counter.getVisibility() == View.VISIBLE;
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText() + (counted ? " " + counter.getText() : ""));
        }
        return rows;
    }

    /** The rows of a template preview (a plain ListView). */
    static List<String> titles(Activity preview) {
        // Previews use a plain ListView under R.id.list rather than the RecyclerView under
        // R.id.listView.
        android.widget.ListView list = preview.findViewById(R.id.list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }
}
