/*
 * Follows the Dashboard's feedback request from its header to the Feedback screen and on to a
 * Browser page for one of the listed links. It then checks that the request is not shown again
 * once answered, and that Settings still reaches the Feedback screen. feedbackHeader waits for the
 * Dashboard's list, then measures and lays it out, because a RecyclerView only creates its child
 * views during layout.
 */
package com.norrilia.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.norrilia.android.AppTestCase;
import com.norrilia.android.activities.Browser;
import com.norrilia.android.activities.Dashboard;
import com.norrilia.android.activities.Feedback;
import com.norrilia.android.activities.Settings;
import com.norrilia.android.base.R;
import com.norrilia.android.globals.Globals;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

public class FeedbackTest extends AppTestCase {

    /** The Dashboard's feedback request header once the list has loaded, or null. */
    private static View feedbackHeader(Dashboard dashboard) throws Exception {
        waitUntil(() -> dashboard.currentTask != null);
        RecyclerView list = dashboard.findViewById(R.id.listView);
        // The fixed 1000 by 4000 frame only needs to be large enough to hold the header, so the
        // RecyclerView binds it.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        return list.findViewById(R.id.feedback);
    }

    @Test
    public void feedbackRequestOpensTheConfiguredLinksAndIsAnsweredForGood() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // the Dashboard asks once it has been opened "feedback-counter" times
        Globals.saveInteger("FEEDBACK_COUNTER", 1, context);
        Dashboard dashboard = SettingsTest.openDashboard(context);
        feedbackHeader(dashboard).performClick();
        Feedback feedback = follow(dashboard, Feedback.class);
        ListView links = feedback.findViewById(R.id.list);
        // The Feedback list is expected to offer four links, with the bug report at position 2.
        assertEquals(4, links.getAdapter().getCount());
        assertEquals(context.getString(R.string.page_feedback_bug), links.getAdapter().getItem(2));
        // The row view comes from the list's own adapter and is clicked at position 2 with id 0,
        // as a tap on the third row would be.
        links.performItemClick(links.getAdapter().getView(2, null, links), 2, 0);
        Intent page = started(feedback, Browser.class);
        assertEquals("http://127.0.0.1:8765/pages/report-bug", page.getStringExtra("url"));
        assertEquals(context.getString(R.string.page_feedback_bug), page.getStringExtra("title"));

        // answered: later Dashboards no longer ask, even once the counter has run out
        Globals.saveInteger("FEEDBACK_COUNTER", 0, context);
        assertNull(feedbackHeader(Robolectric.buildActivity(Dashboard.class).setup().get()));

        // RoboMenuItem supplies a menu item with only the settings id, which is enough to play the
        // menu tap.
        dashboard.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        Settings settings = follow(dashboard, Settings.class);
        settings.findViewById(R.id.feedback).performClick();
        // Settings still opens Feedback after the request has been answered.
        started(settings, Feedback.class);
    }
}
