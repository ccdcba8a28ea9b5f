/*
 * Duplicates a task off the UI thread through TaskController while a progress dialog is shown on
 * the TasksList activity. After the copy is made, it is inserted into the current task's subtask
 * list right below the cursor row, and the adapter is told to refresh.
 */
package com.norrilia.android.views;

import android.app.ProgressDialog;

import com.norrilia.android.activities.TasksList;
import com.norrilia.android.adapters.ChecklistAdapter;
import com.norrilia.android.base.R;
import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.models.Task;
import com.norrilia.android.utils.ChecklistAsyncTask;

public class DuplicateTaskAsync extends ChecklistAsyncTask<Void,Integer,Task>{
    ProgressDialog pd;
    Task task;
    TasksList tasksList;
    TaskController taskController;
    ChecklistAdapter checklistAdapter;
    
    public DuplicateTaskAsync(TasksList tasksList,TaskController taskController,ChecklistAdapter checklistAdapter,Task task){
        super();
        this.task = task;
        this.tasksList = tasksList;
        this.taskController = taskController;
        this.checklistAdapter = checklistAdapter;
    }
    
    /**
     * Any dialog still showing from an earlier run is dismissed first, with errors ignored, so
     * that only one dialog stays on screen.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        try {
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
                pd = null;
            }
        }catch (Exception e){ 
        }
        createDialog();
    }

    private void createDialog() {
        // dialog
        pd = new ProgressDialog(tasksList);
        pd.setTitle("");
        pd.setMessage(tasksList.getResources().getString(R.string.common_working));
        pd.setIndeterminate(false);
        pd.setProgressStyle(R.style.ChecklistDialogStyle);
        // A task with no subtasks would give a maximum of 0, so the dialog gets a maximum of 1
        // instead.
        int max = task.getSubtasksCount(); 
        if (max>0) {
            pd.setMax(max);
        } else {
            pd.setMax(1);
        }
        pd.setProgress(0);
        pd.show();
    }


    @Override
    protected Task doInBackground(Void... param) {
        return taskController.duplicate(task);
    }

    @Override
    protected void onPostExecute(Task copy) {
        // close dialog
        try {
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
                pd = null;
            }
        }catch (Exception e){ }
        
        // Nothing is inserted when duplication returns null or when there is no valid cursor row.
        if (copy!=null && tasksList.cursor!=TasksList.INVALID_POSITION) {
            tasksList.currentTask.getSubTasks().add(tasksList.cursor + 1, copy);
            // update positions
            for (int i = tasksList.cursor+2; i < tasksList.currentTask.getSubTasksSize(); i++) {
                Task t = tasksList.currentTask.getSubTaskAtPosition(i);
                t.setPosition(i);
            }
            checklistAdapter.notifyDataSetChanged();
        }

    }


}
