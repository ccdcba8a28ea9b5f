/*
 * Runs the home-screen widget: it builds each widget's RemoteViews, binds its list to
 * ChecklistWidgetService, wires every control to a broadcast back to this receiver, and then acts
 * on those broadcasts. Each broadcast carries the widget id, which selects that widget's
 * ChecklistWidgetDataProvider. NEXT advances the widget's position and redraws it. NEW opens a
 * checklist or task editor, depending on the position. Title and logo taps open the matching
 * screen, and list taps either toggle a task's status or open the task. Activities are started
 * with FLAG_ACTIVITY_NEW_TASK because they are launched from a receiver context, and the lifecycle
 * callbacks only log usage events.
 */
package com.norrilia.android.app.widget;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import com.norrilia.android.activities.AddChecklist;
import com.norrilia.android.activities.AddEditTask;
import com.norrilia.android.activities.Checklist;
import com.norrilia.android.activities.Dashboard;
import com.norrilia.android.activities.Smartlist;
import com.norrilia.android.base.R;
import com.norrilia.android.config.AppConfig;
import com.norrilia.android.globals.Globals;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.Task;
import com.norrilia.android.views.TaskDestination;

import java.util.List;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ChecklistWidgetProvider extends AppWidgetProvider {
    /**
     * CURRENT_ID and NEXT_ID are key prefixes joined with the widget id to store positions, for
     * example "nextId12".
     */
    public static String CURRENT_ID = "currentId";
    public static String NEXT_ID = "nextId";
    /**
     * These action strings identify which widget control sent a broadcast; onReceive compares the
     * incoming action against them.
     */
    public static String LOGO_ACTION = "com.norrilia.android.widget.LOGO";
    public static String TITLE_ACTION = "com.norrilia.android.widget.TITLE";
    public static String NEXT_ACTION = "com.norrilia.android.widget.NEXT";
    public static String NEW_ACTION = "com.norrilia.android.widget.NEW";
    public static String LIST_ITEM_CLICK_ACTION = "com.norrilia.android.widget.VIEW";
    /**
     * Extras that onReceive expects on list-item clicks: the row position and whether its check
     * box was tapped.
     */
    public static String EXTRA_POSITION = "com.norrilia.android.widget.position";
    public static String EXTRA_CHECK = "com.norrilia.android.widget.check";
    public static String EXTRA_ID = "com.norrilia.android.widget.id";

    /**
     * Filled lazily from the per-widget registry on the first broadcast this receiver instance
     * handles.
     */
    ChecklistWidgetDataProvider dataProvider;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class handles the standard widget broadcasts and dispatches them to onUpdate,
        // onDeleted and the other callbacks.
        super.onReceive(context, intent);
        final int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        if (AppConfig.isDebug())
            Log.d("ChecklistWidgetProvider", ".onReceive" + ":widgetId:" + widgetId);
        final String action = intent.getAction();
        // Broadcasts without a single widget id stop here after the base handling, such as the
        // system update broadcast, which carries an id array instead.
        if (widgetId < 0) {
            return;
        }
        if (dataProvider == null) {
            dataProvider = ChecklistWidgetDataProvider.getInstance(context, widgetId);
        }
        if (action.equals(TITLE_ACTION)) {
            openAtChecklist(context, widgetId);
        } else if (action.equals(LOGO_ACTION)) {
            openDashboard(context);
        } else if (action.equals(NEXT_ACTION)) {
            // Loads the stored next position and makes it current before the redraw.
            final Task task = dataProvider.loadTask(false, widgetId);
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            // Tells the list's factory to fetch its rows again; onUpdate then refreshes the title
            // and rebinds the controls.
            mgr.notifyAppWidgetViewDataChanged(widgetId, R.id.list);
            onUpdate(context, mgr, new int[]{widgetId});
            ChecklistLogger.event(context, "widget", "next", task == null ? null : task.getName(), null);
        } else if (action.equals(NEW_ACTION)) {
            final int currentViewId = Globals.getInteger(CURRENT_ID + widgetId, 0, context);
            // On a fixed category position, NEW creates a checklist; on a checklist position, it
            // adds a task to that checklist with position 0, and does nothing when the checklist
            // id comes back as -1.
            if (currentViewId <= Globals.MY_CHECKLIST) {
                addChecklist(context);
            } else {
                long parentId = dataProvider.getCurrentChecklistId(widgetId);
                if (parentId != -1) {
                    addTask(context, parentId, 0);
                }
            }
        } else if (action.equals(LIST_ITEM_CLICK_ACTION)) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // These extras arrive through the pending intent template that onUpdate sets on
                // the list.
                int position = extras.getInt(EXTRA_POSITION);
                boolean checkClicked = extras.getBoolean(EXTRA_CHECK);
                if (checkClicked) {
                    // A successful toggle reloads every placed widget, not just this one, because
                    // the same task may appear in several of them.
                    if (updateStatus(context, position)) {
                        //Reload data from database
                        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
                        ComponentName cn = new ComponentName(context, ChecklistWidgetProvider.class);
                        int[] widgetIds = mgr.getAppWidgetIds(cn);

                        // Every widget's own provider reloads its current position without
                        // advancing, so all of them show the new status.
                        for (int i = 0; i < widgetIds.length; i++) {
                            ChecklistWidgetDataProvider.getInstance(context, widgetIds[i]).loadTask(true, widgetIds[i]);
                        }
                        // Sent once for all ids after the reloads, so each factory reads the fresh
                        // data.
                        mgr.notifyAppWidgetViewDataChanged(widgetIds, R.id.list);
                    }
                } else {
                    openAtTask(context, position);
                }

            }
        }

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // For each widget that needs an update, get the text that we should display:
        //   - Create a RemoteViews object for it
        //   - Set the text in the RemoteViews object
        //   - Tell the AppWidgetManager to show that views object for the widget.
        final int N = appWidgetIds.length;
        for (int i = 0; i < N; i++) {
            int widgetId = appWidgetIds[i];
            if (AppConfig.isDebug()) {
                Log.d("ChecklistWidgetDataPrvd", "onUpdate." + widgetId);
            }
            // Specify the service to provide data for the collection widget.  Note that we need to
            // embed the appWidgetId via the data otherwise it will be ignored.
            if (dataProvider == null) {
                // Fetched once for the first id in the array and reused for the rest of the loop.
                dataProvider = ChecklistWidgetDataProvider.getInstance(context, widgetId);
            }
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

            String title = dataProvider.getTitle(widgetId);

            if (AppConfig.isDebug()) {
                Log.d("ChecklistWidgetDataPrvd", "onUpdate.Getting title for widget: " + widgetId + ":" + title);
            }
            rv.setTextViewText(R.id.title, title);

            final Intent intent = new Intent(context, ChecklistWidgetService.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            // Setting the data to the intent's own URI form makes each widget's intent differ by
            // data, because intents that differ only in extras compare as equal and would share
            // one adapter.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            rv.setRemoteAdapter(widgetId, R.id.list, intent);



            /*
                Set intent for click of the list item
             */

            Intent onClickIntent = new Intent(context, ChecklistWidgetProvider.class);
            onClickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            onClickIntent.setAction(ChecklistWidgetProvider.LIST_ITEM_CLICK_ACTION);
            onClickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            onClickIntent.setData(Uri.parse(onClickIntent.toUri(Intent.URI_INTENT_SCHEME)));
            // The request code is the widget id, so each widget gets its own pending intent;
            // FLAG_UPDATE_CURRENT replaces the extras of an existing one.
            PendingIntent onClickPendingIntent = PendingIntent.getBroadcast(context, widgetId, onClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // All rows share this template; onReceive expects each row to fill in its position and
            // check flag.
            rv.setPendingIntentTemplate(R.id.list, onClickPendingIntent);

            /*
                Set intent for click of the new button
             */
            Intent newIntent = new Intent(context, ChecklistWidgetProvider.class);
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            newIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            newIntent.setAction(NEW_ACTION);
            PendingIntent newPendingIntent = PendingIntent.getBroadcast(context, widgetId, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // The add icon and the add button both send the same NEW broadcast.
            rv.setOnClickPendingIntent(R.id.add, newPendingIntent);
            rv.setOnClickPendingIntent(R.id.addButton, newPendingIntent);


            /*
                Set intent for next next click
             */
            Intent nextIntent = new Intent(context, ChecklistWidgetProvider.class);
            nextIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            nextIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            nextIntent.setAction(NEXT_ACTION);

            PendingIntent nextPendingIntent = PendingIntent.getBroadcast(context, widgetId, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // The next icon and the next button both send the same NEXT broadcast.
            rv.setOnClickPendingIntent(R.id.next, nextPendingIntent);
            rv.setOnClickPendingIntent(R.id.nextButton, nextPendingIntent);


            /*
                Set intent for logo click
             */

            Intent logoIntent = new Intent(context, ChecklistWidgetProvider.class);
            logoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            logoIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            logoIntent.setAction(LOGO_ACTION);
            PendingIntent newLogoIntent = PendingIntent.getBroadcast(context, widgetId, logoIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            rv.setOnClickPendingIntent(R.id.logo, newLogoIntent);


            /*
                Set intent for Title click
             */
            Intent titleIntent = new Intent(context, ChecklistWidgetProvider.class);
            titleIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            titleIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            titleIntent.setAction(TITLE_ACTION);
            PendingIntent titlePendingIntent = PendingIntent.getBroadcast(context, widgetId, titleIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            rv.setOnClickPendingIntent(R.id.title, titlePendingIntent);


            // Pushes the finished views; without this call, none of the texts or click handlers
            // reach the home screen.
            appWidgetManager.updateAppWidget(widgetId, rv);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    private boolean updateStatus(Context context, int position) {
        boolean success = false;
        // Works on the list the data provider loaded most recently, so the position must refer to
        // a row of that list.
        Task parentTask = dataProvider.getParentTask();

        if (parentTask != null) {
            Task task = parentTask.getSubTaskAtPosition(position);
            if (task != null) {
                ChecklistLogger.event(context, "widget", "task-completed", task.isCompleted() ? "complete" : "open", (long) (task.getParentId() == 0 ? 0 : 1));
                // Completed tasks reopen and open ones complete; the event label records the state
                // before the toggle, and its value is 0 for tasks whose parent id is 0 and 1
                // otherwise.
                success = dataProvider.updateTaskStatus(parentTask, position, task.isCompleted() ? Task.STATUS_OPEN : Task.STATUS_COMPLETED);
            }
        }
        return success;
    }

    private void addChecklist(Context context) {
        ChecklistLogger.event(context, "widget", "add-checklist", null, null);
        Intent i = new Intent(context, AddChecklist.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    private void openDashboard(Context context) {
        ChecklistLogger.event(context, "widget", "open-dashboard", null, null);
        Intent i = new Intent(context, Dashboard.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    private void addTask(Context context, long parentId, int position) {
        ChecklistLogger.event(context, "widget", "add-task", null, null);
        Intent i = new Intent(context, AddEditTask.class);
        // parentId selects the checklist, and position is passed on as given, which is 0 from the
        // NEW action.
        i.putExtra("parentId", parentId);
        i.putExtra("returnParent", true);
        i.putExtra("position", position);
        i.putExtra("add", true);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    private void openAtTask(Context context, int position) {
        Task parentTask = dataProvider.getParentTask();
        // Each missing piece, whether the parent, the row or the task, is logged, and the
        // dashboard opens instead.
        if (parentTask == null) {
            ChecklistLogger.log(Log.ERROR, "ChecklistWidgetProvider.openAtTask", "Parent task null. Position:" + position);
            openDashboard(context);
            return;
        }

        final List<Task> subs = parentTask.getSubTasks();
        if (subs == null || position >= subs.size()) {
            ChecklistLogger.log(Log.ERROR, "ChecklistWidgetProvider.openAtTask", "Subs null. Position:" + position);
            openDashboard(context);
            return;
        }
        Task task = subs.get(position);
        if (task == null) {
            ChecklistLogger.log(Log.ERROR, "ChecklistWidgetProvider.openAtTask", "Task is null. Position:" + position);
            openDashboard(context);
            return;
        }
        ChecklistLogger.event(context, "widget", "open-task", null, null);
        Intent i = new Intent(context, Checklist.class);
        // The checklist screen is opened on this task through a TaskDestination extra that carries
        // its id.
        TaskDestination destination = new TaskDestination();
        destination.setTaskId(task.getId());
        i.putExtra("destination", destination);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    private void openAtChecklist(Context context, int widgetId) {
        Task checklist = dataProvider.getParentTask();
        // A missing or nameless loaded list is treated as a smart-list view: MY_CHECKLIST goes to
        // the dashboard, and other categories open Smartlist with the category number and the
        // widget's title.
        if (checklist == null || checklist.getName() == null) {
            int position = dataProvider.getWidgetListPosition(widgetId);
            if (position == Globals.MY_CHECKLIST) {
                openDashboard(context);
            } else {
                ChecklistLogger.event(context, "widget", "open-smartList", null, (long) position);
                Intent i = new Intent(context, Smartlist.class);
                i.putExtra("category", position);
                i.putExtra("title", dataProvider.getTitle(widgetId));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
            return;
        }
        // Otherwise, the loaded checklist is looked up by id in the cached checklist list, and the
        // screen opens on the matching entry.
        Task parentTask = dataProvider.getMyChecklists();

        if (parentTask == null) {
            ChecklistLogger.log(Log.ERROR, "ChecklistWidgetProvider.openAtChecklist", "Parent task null. Position:" + widgetId);
            openDashboard(context);
            return;
        }

        ChecklistLogger.event(context, "widget", "open-checklist", null, null);

        final List<Task> subs = parentTask.getSubTasks();
        if (subs == null) {
            ChecklistLogger.log(Log.ERROR, "ChecklistWidgetProvider.openAtChecklist", "subs null. Position:" + widgetId);
            openDashboard(context);
            return;
        }
        // findLocation returns -1 when the checklist is no longer in the cached list, which leads
        // to the dashboard fallback.
        int position = findLocation(parentTask, checklist);
        Task task = position >= 0 ? subs.get(position) : null;
        if (task == null) {
            ChecklistLogger.log(Log.ERROR, "ChecklistWidgetProvider.openAtChecklist", "Task null. Position:" + widgetId);
            openDashboard(context);
            return;
        }
        Intent i = new Intent(context, Checklist.class);
        TaskDestination destination = new TaskDestination();
        destination.setTaskId(task.getId());
        i.putExtra("destination", destination);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    /**
     * A linear search by id returns the index of the first match, or -1 when there is none; for
     * ids 4, 9 and 12 and a task with id 9, it returns 1.
     */
    private int findLocation(Task parent, Task task) {
        int num = 0;
        for (Task tsk : parent.getSubTasks()) {
            if (tsk.getId() == task.getId()) return num;
            num++;
        }
        return -1;
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        ChecklistLogger.event(context, "widget", "installed", null, null);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        ChecklistLogger.event(context, "widget", "uninstalled", null, null);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        ChecklistLogger.event(context, "widget", "resized", null, null);
    }
}
