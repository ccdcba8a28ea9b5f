package com.norrilia.android.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.norrilia.android.activities.Checklist;
import com.norrilia.android.activities.Dashboard;
import com.norrilia.android.activities.Feedback;
import com.norrilia.android.activities.Home;
import com.norrilia.android.activities.InviteContacts;
import com.norrilia.android.activities.Settings;
import com.norrilia.android.api.SyncServiceStarter;
import com.norrilia.android.base.R;
import com.norrilia.android.globals.Globals;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.Arrays;

public class DashboardTest extends ListsTestCase {

    @Test
    public void checklistsAndSmartListCountsRecentlyBackAndSettings() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        String email = newEmail();
        signUpAndLogIn(context, email, "secret12");

        // on another device: a checklist with an important task, two due by today, one later this week
        Web web = new Web(email, "secret12");
        String trip = web.add(null, "Trip");
        web.update(web.add(trip, "Book hotel"), "importance", "importance", "10");
        web.update(web.add(trip, "Pack"), "due", "date", LocalDate.now().toString());
        web.update(web.add(trip, "Buy tickets"), "due", "date", LocalDate.now().minusDays(2).toString());
        web.update(web.add(trip, "Get visa"), "due", "date", LocalDate.now().plusDays(3).toString());

        Dashboard dashboard = start(context);
        final RecyclerView list = dashboard.findViewById(R.id.listView);
        // the tutorial checklist has one important task
        assertEquals(Arrays.asList("Important 1", "Getting started", "Packing list", "Baby's first weeks"), rows(list));

        dashboard.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        waitUntil(() -> context.getString(R.string.common_sync_success).equals(ShadowToast.getTextOfLatestToast()));
        waitUntil(() -> row(list, "Trip") != null);
        assertEquals(Arrays.asList("Important 2", "Today and overdue 2", "This week 1",
                "Getting started", "Packing list", "Baby's first weeks", "Trip"), rows(list));

        // a checklist that was opened is listed under "Recently viewed" when coming back
        row(list, "Trip").performClick();
        final Checklist checklist = follow(dashboard, Checklist.class);
        assertTrue(dashboard.isFinishing());
        waitUntil(() -> checklist.currentTask != null);
        checklist.onBackPressed();
        dashboard = follow(checklist, Dashboard.class);
        final RecyclerView list2 = dashboard.findViewById(R.id.listView);
        waitUntil(() -> row(list2, "Trip") != null);
        assertEquals(Arrays.asList("Important 2", "Today and overdue 2", "This week 1", "Recently viewed",
                "Getting started", "Packing list", "Baby's first weeks", "Trip"), rows(list2));

        dashboard.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        follow(dashboard, Settings.class);
        assertTrue(dashboard.isFinishing());

        // Back leaves the app: nothing else is started
        dashboard = start(context);
        dashboard.onBackPressed();
        assertTrue(dashboard.isFinishing());
        assertNull(shadowOf(dashboard).getNextStartedActivity());
    }

    @Test
    public void withoutAccountRefreshNeedsOneAndBackGoesToLogin() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Dashboard dashboard = skip(context);

        dashboard.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.common_unSupportedOperation_message), shadowOf(dialog).getMessage().toString());

        dashboard.onBackPressed();
        Home login = follow(dashboard, Home.class);
        assertEquals(View.VISIBLE, login.findViewById(R.id.emailField).getVisibility());
    }

    @Test
    public void feedbackInviteHintAndPendingInvitationHeaders() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String email = newEmail();
        signUpAndLogIn(context, email, "secret12");

        // the feedback countdown has run out: the request shows, with a close icon, and hides the invite hint
        Globals.saveInteger("FEEDBACK_COUNTER", 1, context);
        Globals.saveInteger("DASHBOARD_COUNTER", 30, context);
        Dashboard dashboard = start(context);
        RecyclerView list = dashboard.findViewById(R.id.listView);
        String feedback = context.getString(R.string.page_dashboard_smartlists_feedback);
        String hint = context.getString(R.string.page_dashboard_smartlists_hintInviteContact);
        assertEquals(Arrays.asList("Important 1", feedback, "Getting started", "Packing list", "Baby's first weeks"), rows(list));
        row(list, feedback).performClick();
        follow(dashboard, Feedback.class);
        // closing postpones it: the header goes and the countdown restarts at three times 40
        View close = row(list, feedback).findViewById(R.id.close);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        waitUntil(() -> row(list, feedback) == null);
        assertEquals(120, (int) Globals.getInteger("FEEDBACK_COUNTER", 0, context));

        // after many visits the invite hint shows; tapping it explains sharing and it stays away
        Globals.saveInteger("FEEDBACK_COUNTER", 30, context);
        dashboard = start(context);
        RecyclerView list2 = dashboard.findViewById(R.id.listView);
        assertEquals(Arrays.asList("Important 1", hint, "Getting started", "Packing list", "Baby's first weeks"), rows(list2));
        row(list2, hint).performClick();
        assertEquals(context.getString(R.string.page_dashboard_smartlists_hintInviteContact_popup_body),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        waitUntil(() -> row(list2, hint) == null);
        Globals.saveInteger("FEEDBACK_COUNTER", 30, context);
        RecyclerView list3 = start(context).findViewById(R.id.listView);
        assertNull(row(list3, hint));

        // someone invites this user: after a sync the pending invitations show and open the invitations
        Web.register(newEmail(), "secret12").invite("Ann", email);
        assertTrue(SyncServiceStarter.startFullSync(context));
        Globals.saveBoolean("SHARE_HINT_NEVER", false, context);
        dashboard = start(context);
        RecyclerView list4 = dashboard.findViewById(R.id.listView);
        String pending = context.getString(R.string.page_dashboard_smartlists_pendingContacts);
        assertEquals(Arrays.asList("Important 1", pending, "Getting started", "Packing list", "Baby's first weeks"), rows(list4));
        row(list4, pending).performClick();
        follow(dashboard, InviteContacts.class);
    }
}
