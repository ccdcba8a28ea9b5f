/*
 * A Browser that reads task extras before Browser.onCreate runs and replaces its exit. Instead of
 * only finishing, it navigates to the task, or to that task's parent.
 */
package com.norrilia.android.activities;

import android.os.Bundle;

import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.models.Task;

/**
 * Shows a campaign's page ("url", "title") and returns to the task it was opened for ("taskId",
 * or the task's parent when "backToParent" is set); without a task it returns to the dashboard.
 */
public class Wizard extends Browser {

    /**
     * 0 when the extra is missing; goBack then navigates with 0.
     */
    long taskId;
    boolean backToParent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read first: Browser.onCreate already leaves through goBack when there is no url.
        taskId = getIntent().getLongExtra("taskId", 0);
        backToParent = getIntent().getBooleanExtra("backToParent", false);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void goBack() {
        long destination = taskId;
        if (backToParent && taskId != 0) {
            Task task = new TaskController(this).getTask(taskId);
            // A task that cannot be found also falls back to 0. Example: taskId 42 whose parent is
            // 7 leads to task 7.
            destination = task != null ? task.getParentId() : 0;
        }
        // This replaces Browser's finish-only exit for the arrow, the back key and an empty url
        // alike.
        navigateToTask(destination, false);
    }
}
