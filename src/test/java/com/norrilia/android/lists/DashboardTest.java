/*
 * Checks what Dashboard lists and where its rows, menu items and Back lead. The first test creates
 * tasks on the server through Web, refreshes, and compares row titles (with counts appended by
 * rows) against the expected order of smart lists and checklists. The second runs without an
 * account. The third sets the Globals counters that decide which header shows below the first
 * smart list. Every test enters through start and moves on with follow.
 */
package com.norrilia.android.lists;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;

import com.norrilia.android.Web;
import com.norrilia.android.activities.*;
import com.norrilia.android.api.SyncServiceStarter;
import com.norrilia.android.base.R;
import com.norrilia.android.globals.Globals;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.Arrays;

public class DashboardTest extends ListsTestCase {

    @Test
    public void checklistsSmartListCountsRefreshBackAndSettings() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String email = newEmail();
        signUpAndLogIn(context, email, "secret12");
        // on another device: an important task, two due by today, one later this week
        Web web = new Web(email, "secret12");
        // add returns the new task's id; a null parent makes a top-level checklist, and the trip
        // id nests the next tasks under it.
        String trip = web.add(null, "Trip");
        // Importance 10 is what lifts the Important count from 1 to 2 after the refresh.
        web.update(web.add(trip, "Book hotel"), "importance", "importance", "10");
        // Dates are relative to today: today and two days ago give the 2 under Today and overdue,
        // and three days ahead gives the 1 under This week.
        web.update(web.add(trip, "Pack"), "due", "date", LocalDate.now().toString());
        web.update(web.add(trip, "Buy tickets"), "due", "date", LocalDate.now().minusDays(2).toString());
        web.update(web.add(trip, "Get visa"), "due", "date", LocalDate.now().plusDays(3).toString());

        Dashboard dashboard = start(context, false);
        // Before the refresh none of the server's new tasks are on the device, so only the
        // starting rows show.
        assertEquals(Arrays.asList("Important 1", "Getting started", "Packing list", "Baby's first weeks"), rows(dashboard));
        dashboard.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        // The sync reports success with a toast, and waiting on its text ensures the rows are read
        // after the sync.
        waitUntil(() -> context.getString(R.string.common_sync_success).equals(ShadowToast.getTextOfLatestToast()));
        // tap waits for the Trip row, which only exists once the sync has brought it in.
        tap(dashboard, "Trip");
        assertEquals(Arrays.asList("Important 2", "Today and overdue 2", "This week 1",
                "Getting started", "Packing list", "Baby's first weeks", "Trip"), rows(dashboard));

        // the checklist opened, Back shows it under "Recently viewed"
        Checklist checklist = follow(dashboard, Checklist.class);
        // Opening a checklist finishes Dashboard, so Back from Checklist has to start a new one.
        assertTrue(dashboard.isFinishing());
        waitUntil(() -> checklist.currentTask != null);
        checklist.onBackPressed();
        dashboard = follow(checklist, Dashboard.class);
        // Index 3 is the first row after the three smart lists.
        assertEquals("Recently viewed", rows(dashboard).get(3));

        dashboard.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        follow(dashboard, Settings.class);
        assertTrue(dashboard.isFinishing());

        // Back leaves the app
        dashboard = start(context, false);
        dashboard.onBackPressed();
        assertTrue(dashboard.isFinishing());
        // Back finishes Dashboard without starting another screen.
        assertNull(shadowOf(dashboard).getNextStartedActivity());
    }

    @Test
    public void withoutAccountRefreshAsksForOneAndBackGoesToLogin() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Passing true skips signing in, so there is no account to sync with.
        Dashboard dashboard = start(context, true);
        dashboard.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        // Refresh without an account shows the unsupported-operation dialog instead of syncing.
        assertEquals(context.getString(R.string.common_unSupportedOperation_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        dashboard.onBackPressed();
        // Without an account, Back leads to Home with its sign-in field visible.
        assertEquals(View.VISIBLE, follow(dashboard, Home.class).findViewById(R.id.emailField).getVisibility());
    }

    @Test
    public void feedbackInviteHintAndPendingInvitationHeaders() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String email = newEmail();
        signUpAndLogIn(context, email, "secret12");
        String feedback = context.getString(R.string.page_dashboard_smartlists_feedback);
        String hint = context.getString(R.string.page_dashboard_smartlists_hintInviteContact);
        String pending = context.getString(R.string.page_dashboard_smartlists_pendingContacts);

        // the feedback countdown ran out: its header shows instead of the invite hint; closing it postpones it
        Globals.saveInteger("FEEDBACK_COUNTER", 1, context);
        // With these two counter values the feedback header takes row 1.
        Globals.saveInteger("DASHBOARD_COUNTER", 30, context);
        Dashboard dashboard = start(context, false);
        assertEquals(Arrays.asList("Important 1", feedback, "Getting started", "Packing list", "Baby's first weeks"), rows(dashboard));
        tap(dashboard, feedback);
        follow(dashboard, Feedback.class);
        row(dashboard, feedback).findViewById(R.id.close).performClick();
        waitUntil(() -> row(dashboard, feedback) == null);
        // Closing sets the counter to 120; it does not clear it.
        assertEquals(120, Globals.getInteger("FEEDBACK_COUNTER", 0, context));

        // after many visits the invite hint shows; tapped, it explains sharing and goes for good
        Globals.saveInteger("FEEDBACK_COUNTER", 30, context);
        Dashboard second = start(context, false);
        assertEquals(hint, rows(second).get(1));
        tap(second, hint);
        assertEquals(context.getString(R.string.page_dashboard_smartlists_hintInviteContact_popup_body),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        waitUntil(() -> row(second, hint) == null);
        // A newly started Dashboard also lacks the hint, so its dismissal was stored.
        assertNull(row(start(context, false), hint));

        // someone invites this user: after a sync the pending invitations show and open the invitations
        Web.register(newEmail(), "secret12").invite(email);
        // The pending header comes from synced data, so the sync must report success before
        // Dashboard starts.
        assertTrue(SyncServiceStarter.startFullSync(context));
        Dashboard third = start(context, false);
        assertEquals(pending, rows(third).get(1));
        tap(third, pending);
        follow(third, InviteContacts.class);
    }
}
