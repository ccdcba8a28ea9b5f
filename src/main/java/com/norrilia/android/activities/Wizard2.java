/*
 * A Checklist that shows the task given by "taskId". It puts a TaskDestination extra into its own
 * intent before Checklist.onCreate reads it. It then loads up to CAMPAIGNS_COUNT campaigns that
 * match the title, in the user's language, in the background and lists them in a dialog. A pick
 * closes the dialog and goes on to Checklist.gotoWizard. Cancelling, or finding nothing, calls
 * closeWizard, which leaves only when backToParent is set.
 */
package com.norrilia.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.norrilia.android.adapters.WizardAdapter;
import com.norrilia.android.base.R;
import com.norrilia.android.controllers.CampaignController;
import com.norrilia.android.models.Campaign;
import com.norrilia.android.models.User;
import com.norrilia.android.utils.ChecklistAsyncTask;
import com.norrilia.android.views.TaskDestination;

import java.util.List;

/**
 * The task wizard: over the task's own checklist screen it lists the campaigns found for the task
 * ("taskId", "title"). WizardAdapter hands a pick to Checklist.gotoWizard, which opens Wizard.
 * Closing the list stays on the task, or goes back to its parent list when the wizard was opened
 * from a row there ("backToParent").
 */
public class Wizard2 extends Checklist {

    /**
     * Page size of the campaign request, starting at offset 0.
     */
    static final int CAMPAIGNS_COUNT = 10;

    long taskId;
    String wizardTitle;
    boolean backToParent;
    AlertDialog campaignsDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, because the destination built from taskId must already be in
        // the intent.
        taskId = getIntent().getLongExtra("taskId", 0);
        wizardTitle = getIntent().getStringExtra("title");
        backToParent = getIntent().getBooleanExtra("backToParent", false);

        // Checklist shows the task from its destination.
        TaskDestination taskDestination = new TaskDestination();
        taskDestination.setTaskId(taskId);
        // Overwrites any "destination" the caller supplied.
        getIntent().putExtra("destination", taskDestination);
        super.onCreate(savedInstanceState);

        new LoadCampaignsAsync().startTask();
    }

    @Override
    public void gotoWizard(Campaign campaign) {
        // Dismissed first, so the dialog is not left showing over the screen that opens next.
        if (campaignsDialog != null && campaignsDialog.isShowing()) {
            campaignsDialog.dismiss();
        }
        super.gotoWizard(campaign);
    }

    private void closeWizard() {
        // Otherwise the user stays on the task's checklist.
        if (backToParent) {
            goBack();
        }
    }

    class LoadCampaignsAsync extends ChecklistAsyncTask<Void, Void, List<Campaign>> {

        @Override
        protected List<Campaign> doInBackground(Void... param) {
            // context is a field inherited from Checklist.
            CampaignController campaignController = new CampaignController(context);
            return campaignController.getCampaigns(User.getUserLanguage(context), wizardTitle, 0, CAMPAIGNS_COUNT);
        }

        @Override
        protected void onPostExecute(List<Campaign> campaigns) {
            // The load can finish after the activity has started closing; no dialog is built then.
            if (isFinishing()) {
                return;
            }
            // Null and empty lists are treated alike.
            if (campaigns == null || campaigns.isEmpty()) {
                showToast(R.string.page_wizard_empty);
                closeWizard();
                return;
            }

            WizardAdapter wizardAdapter = new WizardAdapter(Wizard2.this);
            wizardAdapter.setCampaigns(campaigns);

            // The rows handle their own taps (WizardAdapter), so the list needs no item listener.
            campaignsDialog = new AlertDialog.Builder(Wizard2.this)
                    .setTitle(wizardTitle)
                    .setAdapter(wizardAdapter, null)
                    .setNegativeButton(getResources().getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // cancel rather than dismiss, so the cancel listener runs closeWizard
                            // as it does for the back key.
                            dialog.cancel();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            closeWizard();
                        }
                    })
                    .create();
            campaignsDialog.show();
        }
    }
}
