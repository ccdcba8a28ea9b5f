/*
 * Supplies each home-screen widget with what it shows: the title and task list for its current
 * position. The first positions are fixed smart-list categories, and later ones map to the user's
 * checklists in order. One instance exists per widget id, kept in a static map, and each instance
 * remembers the last loaded list and a cached snapshot of the checklists. The current and next
 * positions are stored per widget through Globals; loadTask advances or reloads by reading and
 * rewriting those two values, while getTitle and getCurrentChecklistId read the same position.
 */
package com.norrilia.android.app.widget;

import android.content.Context;
import android.util.Log;

import com.norrilia.android.base.R;
import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.globals.Globals;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.Task;
import com.norrilia.android.utils.TaskClone;

import java.util.TreeMap;

public class ChecklistWidgetDataProvider {

    Context mContext;
    /**
     * The last list loaded by loadTask; null until the first load.
     */
    Task result;
    /**
     * Cached checklist list; null means the next getMyChecklists call fetches it again.
     */
    Task myChecklists;
    TaskController taskController;
    /**
     * Instances live for the whole process, keyed by widget id; the context passed on the first
     * call for an id is the one kept.
     */
    static TreeMap<Integer, ChecklistWidgetDataProvider> provider = new TreeMap<>();

    public ChecklistWidgetDataProvider(Context context) {
        mContext = context;
        taskController = new TaskController(context);
    }

    public static ChecklistWidgetDataProvider getInstance(Context context, int widgetId) {
        if (provider.get(widgetId) == null) {
            provider.put(widgetId, new ChecklistWidgetDataProvider(context));
        }
        return provider.get(widgetId);
    }

    public Task getParentTask() {
        return result;
    }

    public long getCurrentChecklistId(int widgetId) {
        int position = getWidgetListPosition(widgetId);
        long parentId = -1;
        final Task tasks = getMyChecklists();
        // Returns -1 when there are no checklists, when the position is one of the fixed
        // categories, or when it lies past the last checklist.
        if (tasks == null || tasks.getSubTasksSize() == 0) return parentId;
        // Positions 0-4 are the fixed categories; the user's checklists follow them
        int myPosition = (position - 5);
        // Example: position 7 gives myPosition 2, which is the third checklist.
        if ((myPosition) >= 0 && myPosition < tasks.getSubTasksSize()) {
            parentId = tasks.getSubTaskAtPosition(myPosition).getId();
        }
        return parentId;

    }

    public String getTitle(int widgetId) {
        int position = getWidgetListPosition(widgetId);
        String title;
        switch (position) {
            case Globals.IMPORTANT:
                title = mContext.getResources().getString(R.string.page_dashboard_smartlists_important);
                break;
            case Globals.TODAY:
                title = mContext.getResources().getString(R.string.page_dashboard_smartlists_today);
                break;
            case Globals.THIS_WEEK:
                title = mContext.getResources().getString(R.string.page_dashboard_smartlists_week);
                break;
            case Globals.RECENT:
                title = mContext.getResources().getString(R.string.page_dashboard_smartlists_recently);
                break;
            case Globals.MY_CHECKLIST:
                title = mContext.getResources().getString(R.string.page_dashboard_my);
                break;
            // Positions beyond the fixed categories name a checklist; the title is empty when
            // there are no checklists or the index is out of range.
            default:
                final Task tasks = getMyChecklists();
                if (tasks == null || tasks.getSubTasksSize() == 0) {
                    title = "";
                    break;
                }
                int myPosition = (position - 5);
                if ((myPosition) >= 0 && myPosition < tasks.getSubTasksSize()) {
                    title = tasks.getSubTasks().get(myPosition).getName();
                } else {
                    title = "";
                }
        }
        return title;
    }

    public int getWidgetListPosition(int widgetId) {
        // The key is the prefix plus the id, for example "currentId12" for widget 12; the result
        // is 0 when nothing was ever saved.
        return Globals.getInteger(ChecklistWidgetProvider.CURRENT_ID + widgetId, 0, mContext);
    }

    public Task loadTask(boolean next, int widgetId) {
        int currentId = getWidgetListPosition(widgetId);
        int nextId = Globals.getInteger(ChecklistWidgetProvider.NEXT_ID + widgetId, 0, mContext);
        // With next set to true, the current position is loaded again instead of the stored next
        // one, which refreshes the view in place.
        if (next) nextId = currentId;
        if (nextId <= Globals.MY_CHECKLIST) {
            // Category positions up to MY_CHECKLIST load by category id with no parent, passing
            // the stored "recent_tasks" string.
            result = taskController.getTasksListForWidget(nextId, -1, Globals.getString("recent_tasks", null, mContext));
        } else {
            final Task tasks = getMyChecklists();
            // With no checklists at all, the widget resets to position 0 and loads that instead.
            if (tasks == null || tasks.getSubTasksSize() == 0) {
                currentId = 0;
                nextId = 0;
                setCurrentAndNext(widgetId, currentId, nextId);
                return loadTask(false, widgetId);
            }

            int myPosition = (nextId - 5);
            // Past the last checklist, the cycle wraps back to position 0 through moveToStart.
            if ((myPosition) < 0 || myPosition >= tasks.getSubTasksSize()) {
                return moveToStart(widgetId);
            }

            final Task child = tasks.getSubTaskAtPosition(myPosition);
            if (child == null) {
                ChecklistLogger.log(Log.ERROR, "ChecklistWidgetDataProvide.loadTask", "got null child");
                return moveToStart(widgetId);
            }
            result = taskController.getTasksListForWidget(nextId, child.getId(), null);
        }
        // The stored next position always ends one past what is now shown: loading 6 saves current
        // 6 and next 7, so the following NEXT press moves on to 7.
        currentId = nextId;
        nextId++;
        setCurrentAndNext(widgetId, currentId, nextId);
        return result;
    }

    protected Task moveToStart(int widgetId) {
        // Drops the cached checklists so that the wrap also picks up checklists added or removed
        // since the last fetch, then loads position 0.
        setCurrentAndNext(widgetId, 0, 0);

        myChecklists.getSubTasks().clear();
        myChecklists = null;
        return loadTask(false, widgetId);
    }

    protected void setCurrentAndNext(int widgetId, int currentId, int nextId) {
        Globals.saveInteger(ChecklistWidgetProvider.CURRENT_ID + widgetId, currentId, mContext);
        Globals.saveInteger(ChecklistWidgetProvider.NEXT_ID + widgetId, nextId, mContext);
    }

    public Task getMyChecklists() {
        if (myChecklists == null) {
            // When the controller returns null, an empty Task is cached, and later calls return it
            // until resetMyChecklists or moveToStart clear the cache.
            final Task tasks = taskController.getTasksListForWidget(Globals.MY_CHECKLIST, -1, null);
            myChecklists = new Task();
            if (tasks == null) return myChecklists;
            myChecklists.setSubtasks(TaskClone.clone(tasks.getSubTasks()));
        }
        return myChecklists;
    }

    public boolean updateTaskStatus(Task parentTask, int position, int status) {
        // Reports only the success flag of the controller's result.
        return taskController.updateStatus(parentTask, position, status).success;
    }

    public void resetMyChecklists() {
        myChecklists = null;
    }

}
