/*
 * Drives the campaign wizard under Robolectric. runWizard signs up a fresh user, creates a
 * checklist task, opens it from the Dashboard and starts Wizard2 from the checklist menu with that
 * task's id and name. The two tests then read what Wizard2 does for the task. It either shows a
 * dialog of campaigns, one of which opens Wizard and comes back to the checklist on back, or it
 * shows a toast when the task has none.
 */
package com.norrilia.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.norrilia.android.AppTestCase;
import com.norrilia.android.activities.Checklist;
import com.norrilia.android.activities.Dashboard;
import com.norrilia.android.activities.Wizard;
import com.norrilia.android.activities.Wizard2;
import com.norrilia.android.base.R;
import com.norrilia.android.controllers.CampaignController;
import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.models.Task;
import com.norrilia.android.views.TaskDestination;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class WizardTest extends AppTestCase {

    /** A signed-in user opens the checklist from the Dashboard and runs the wizard from its menu. */
    private static Wizard2 runWizard(String checklist) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        signUpAndLogIn(context, newEmail(), "secret12");
        // The cast to Task picks the add overload whose first parameter is a Task; the name given
        // here is the title the wizard later receives.
        Task task = new TaskController(context).add((Task) null, checklist, 0, true);
        Dashboard dashboard = SettingsTest.openDashboard(context);
        dashboard.navigateToTask(task.getId(), true);
        Checklist screen = follow(dashboard, Checklist.class);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_wizard));
        // Wizard2 must be started with the task id and the same name as title; the intent is
        // checked before it is used to build the activity.
        Intent wizard = started(screen, Wizard2.class);
        assertEquals(task.getId(), wizard.getLongExtra("taskId", 0));
        assertEquals(checklist, wizard.getStringExtra("title"));
        // setup() takes the activity through create, start and resume, so callers only wait on
        // what it shows afterwards.
        return Robolectric.buildActivity(Wizard2.class, wizard).setup().get();
    }

    @Test
    public void campaignForTheTaskOpensAndReturnsToTheTask() throws Exception {
        Wizard2 wizard2 = runWizard("Moving house");
        // The campaign dialog is polled for rather than read right after setup, as it may appear
        // later.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ListView campaigns = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals(1, campaigns.getAdapter().getCount());
        // getView with a null convertView inflates a fresh row, so its text can be read and
        // clicked without the dialog being laid out.
        View row = campaigns.getAdapter().getView(0, null, campaigns);
        assertEquals("Moving soon? Plan it step by step", ((TextView) row.findViewById(R.id.wizardText)).getText().toString());
        row.performClick();

        // Clicking the only campaign makes Wizard2 start Wizard, whose title and loaded page must
        // belong to that campaign.
        Wizard wizard = follow(wizard2, Wizard.class);
        assertEquals("Moving soon? Plan it step by step", wizard.getSupportActionBar().getTitle());
        assertEquals("http://127.0.0.1:8765/pages/template-1005", shadowOf((WebView) wizard.findViewById(R.id.browser)).getLastLoadedUrl());
        wizard.onBackPressed();
        // Back from Wizard starts the Checklist again, pointed by a TaskDestination at the task
        // Wizard2 held.
        Intent back = started(wizard, Checklist.class);
        assertEquals(wizard2.currentTask.getId(), ((TaskDestination) back.getSerializableExtra("destination")).getTaskId());

        // one campaign by its id
        assertEquals("Get the hospital bag ready", new CampaignController(wizard).getActivity("2001").getTitle());
    }

    @Test
    public void taskWithoutCampaignsStaysOnTheTask() throws Exception {
        Wizard2 wizard2 = runWizard("Garden shed");
        // The empty-result toast is awaited first, so the checks below cannot pass before Wizard2
        // has answered. No dialog, no finishing and an unchanged current task show the user is
        // left on the task.
        waitUntil(() -> wizard2.getString(R.string.page_wizard_empty).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(wizard2.isFinishing());
        assertEquals("Garden shed", wizard2.currentTask.getName());
    }
}
