package com.norrilia.android.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.norrilia.android.AppTestCase;
import com.norrilia.android.activities.Dashboard;
import com.norrilia.android.api.SyncManager;
import com.norrilia.android.activities.Home;
import com.norrilia.android.base.R;
import com.norrilia.android.globals.Globals;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** The tests of the lists area: moving through the app's screens as a user does. */
@Config(shadows = TextToastShadow.class, qualifiers = "h2000dp")
abstract class ListsTestCase extends AppTestCase {

    /** The launcher, past the tour: a logged-in user lands on the Dashboard once its list is loaded. */
    static Dashboard start(Context context) throws Exception {
        Globals.saveBoolean("tour_seen", true, context);
        Activity home = Robolectric.buildActivity(Home.class).setup().get();
        final Dashboard dashboard = follow(home, Dashboard.class);
        waitUntil(() -> dashboard.currentTask != null);
        return dashboard;
    }

    /** The launcher without an account: "skip", confirmed, gives the Dashboard with the welcome checklists. */
    static Dashboard skip(Context context) throws Exception {
        Globals.saveBoolean("tour_seen", true, context);
        final Home home = Robolectric.buildActivity(Home.class).setup().get();
        home.findViewById(R.id.skip).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        final Dashboard dashboard = follow(home, Dashboard.class);
        waitUntil(() -> dashboard.currentTask != null);
        return dashboard;
    }

    /** A sync of the latest changes, as a push message starts it (without the service's minute of debounce). */
    static void syncLatest(Context context) throws Exception {
        final boolean[] done = new boolean[1];
        Thread sync = new Thread(() -> done[0] = new SyncManager(context).runSyncLatest());
        sync.start();
        sync.join();
        assertTrue(done[0]);
    }

    /** Builds the screen that the given one started last. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(type.getSimpleName() + " not started", next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Waits for the screen to start another for request 4444, as previews and links do, and returns that start. */
    static ShadowActivity.IntentForResult startedForResult(Activity from, Class<? extends Activity> type) throws Exception {
        waitUntil(() -> shadowOf(from).peekNextStartedActivityForResult() != null
                && type.getName().equals(shadowOf(from).peekNextStartedActivityForResult().intent.getComponent().getClassName()));
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(4444, started.requestCode);
        return started;
    }

    /** The row of a task list (header or task) whose title shows the given text, or null. */
    static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.title);
            if (text != null && title.equals(text.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Every row's title, with " n" for a header that shows a count. */
    static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView text = (TextView) row.findViewById(R.id.title);
            TextView counter = (TextView) row.findViewById(R.id.counter);
            boolean counted = counter != null && counter.getVisibility() == View.VISIBLE;
            rows.add(text.getText() + (counted ? " " + counter.getText() : ""));
        }
        return rows;
    }
}
