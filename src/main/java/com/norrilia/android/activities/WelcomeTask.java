/*
 * Adds the welcome templates in the background through TemplateController.addWelcomeTemplates. The
 * controller reports the number of steps via setMax and each step via updateProgress, which
 * publishes to the UI thread. A progress dialog appears only while a Home is attached. setNext can
 * attach one later, and the dialog is then created at the next progress update. On completion the
 * dialog is closed, the app's reference to this task is cleared and next.nextStep runs.
 */
package com.norrilia.android.activities;

import android.app.ProgressDialog;
import android.content.Context;

import com.norrilia.android.app.ChecklistApp;
import com.norrilia.android.base.R;
import com.norrilia.android.controllers.TemplateController;
import com.norrilia.android.utils.ChecklistAsyncTask;

/**
 * Adds the welcome templates in the background. When it is given a Home, the progress is shown on
 * that Home and Home.nextStep runs once the templates are in.
 */
public class WelcomeTask extends ChecklistAsyncTask<Void, Integer, Boolean> {
    private Context context;
    private Home next;
    private ProgressDialog pd;
    /**
     * volatile because the background thread writes it and the UI thread reads it in
     * onProgressUpdate.
     */
    private volatile int max = 0;

    public WelcomeTask(Context context, Home next) {
        this.context = context;
        this.next = next;
    }

    public void setNext(Home next) {
        this.next = next;
    }

    /**
     * Called from the background thread by TemplateController before the first progress step.
     */
    public void setMax(int max) {
        this.max = max;
    }

    /**
     * May be called from any thread: the value is handed to onProgressUpdate on the UI thread.
     */
    public void updateProgress(int progress) {
        publishProgress(progress);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (next != null) {
            showProgress();
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        TemplateController templateController = new TemplateController(context);
        templateController.setProgress(this);
        return templateController.addWelcomeTemplates();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // An update posted just before the end must not bring the dialog back.
        if (next == null || getStatus() == Status.FINISHED) {
            return;
        }
        if (pd == null) {
            showProgress();
        }
        if (pd != null) {
            // Clamped to at least 1, so a count not yet known still gives a valid range; e.g. a
            // max of 0 gives 1.
            pd.setMax(max > 0 ? max : 1);
            pd.setProgress(values[0]);
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        try {
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }
        } catch (Exception e) {
        }
        // Reset even when dismiss threw, so nothing later touches a dead dialog.
        pd = null;

        // Cleared whatever happened; the Boolean result is not read here.
        ChecklistApp.clearWelcomeTask();
        if (next != null) {
            next.nextStep();
        }
    }

    private void showProgress() {
        try {
            // Bound to the Home activity; if its window is gone, show can throw and the catch
            // below handles it.
            pd = new ProgressDialog(next);
            pd.setMessage(next.getResources().getString(R.string.common_preparing));
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pd.setIndeterminate(false);
            pd.setCancelable(false);
            pd.setMax(max > 0 ? max : 1);
            pd.setProgress(0);
            pd.show();
        } catch (Exception e) {
            // The templates are still added without the dialog.
            pd = null;
        }
    }
}
