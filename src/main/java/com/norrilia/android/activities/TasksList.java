/*
 * Drives the task list screen. Menu and view clicks go through switchCommand to the clicked*
 * handlers. Each handler resolves its target with getWorkingTask from the shared currentTask and
 * cursor fields: a cursor of INVALID_POSITION targets currentTask itself, and any other value
 * targets that index in currentTask's sub-task list. Changes are written through taskController
 * first. They are then mirrored into the in-memory task tree, checklistAdapter, the action bar
 * icons and, when a dashboard is present, its smart list counters. Reminder dialogs report back
 * through the ReminderDialogListener callbacks. Attachments pass through a permission check, a
 * camera or library picker, onActivityResult and a background upload. Several commands start
 * another activity and finish this one.
 */
package com.norrilia.android.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norrilia.android.adapters.ChecklistAdapter;
import com.norrilia.android.api.API;
import com.norrilia.android.base.R;
import com.norrilia.android.config.AppConfigManager;
import com.norrilia.android.controllers.ContactController;
import com.norrilia.android.controllers.MediaController;
import com.norrilia.android.controllers.RemindersController;
import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.controllers.UserController;
import com.norrilia.android.globals.Globals;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.Contact;
import com.norrilia.android.models.Media;
import com.norrilia.android.models.Task;
import com.norrilia.android.utils.ChecklistAsyncTask;
import com.norrilia.android.utils.GetFilePathFromDevice;
import com.norrilia.android.views.DatePickerFragment;
import com.norrilia.android.views.DuplicateTaskAsync;
import com.norrilia.android.views.ReminderDialog;
import com.norrilia.android.views.StatusUpdateResult;
import com.norrilia.android.views.TaskDestination;
import com.norrilia.android.views.TimePickerFragment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * This class renders the user screen which is used for viewing and modifying the tasks and sub-tasks.
 */
public class TasksList extends BaseActivity
        implements ReminderDialog.ReminderDialogListener,
        View.OnClickListener {

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult, so that
     * clickedAttach can be retried once storage access is granted.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 23;
    /**
     * Sentinel cursor value. Commands then act on currentTask itself rather than on one of its
     * sub-tasks, and getWorkingTask checks for this value first.
     */
    public static final int INVALID_POSITION = -1;
    /**
     * Request codes for startActivityForResult. onActivityResult uses them to tell a camera
     * capture (1) from a library pick (2); any other code is ignored there.
     */
    static final int REQUEST_TAKE_PHOTO = 1;
    static final int REQUEST_LIBRARY = 2;

    RecyclerView listView;
    /**
     * Options menu whose reminder, important and assign items are promoted or recoloured by
     * showActiveMenuIcons and updateImportantMenuIconColor. Both methods skip their work while it
     * is null.
     */
    protected Menu menuChecklist;

    /**
     * Path of the image to upload. It is set by createImageFile before a camera capture, then
     * restored from Globals or resolved from the picked URI in onActivityResult, and read in the
     * background by UploadAttachmentAsync.
     */
    String mCurrentPhotoPath;
    /**
     * Id of the task the upload attaches to. It is read back from Globals under UPLOAD_TASK, with
     * 0 as the default when nothing was stored.
     */
    private Long mCurrentPhotoTask;
    /**
     * Upload progress dialog. It is created in UploadAttachmentAsync.onPreExecute, moved by
     * publishProgressNow and dismissed in onPostExecute.
     */
    private ProgressDialog progressBar;


    /**
     * Index into currentTask's sub-tasks that the commands act on, or INVALID_POSITION to act on
     * currentTask. The matching adapter row is this index plus checklistAdapter.getHeaderCount(),
     * because header rows come first.
     */
    public int cursor = -1;

    /**
     * Task whose sub-tasks are listed. Removal, undo, drag and drop, and getWorkingTask all read
     * or edit its in-memory sub-task list.
     */
    public Task currentTask;

    // database connection
    TaskController taskController;
    /**
     * Created lazily by clickedReminderQuick, and only for the tomorrow and week commands, which
     * need the default notification time.
     */
    UserController userController;


    // UI
    Context context;
    TaskDestination destination;
    /**
     * Reused across opens. The date and time picker callbacks dismiss it, and onDialogDateSet or
     * onDialogTimeSet show it again with the new value merged in.
     */
    ReminderDialog reminderDialog;
    /**
     * Pickers are created on first use. Their parent field is pointed at this activity so the
     * chosen value comes back through onDialogDateSet or onDialogTimeSet.
     */
    DatePickerFragment datePicker;
    TimePickerFragment timePicker;

    // asyncs
    AsyncTask<?, ?, ?> uploadTask;
    /**
     * Handles returned by startTask for the most recent attachment upload and task duplication.
     */
    AsyncTask<?, ?, ?> duplicateTask;

    /**
     * Adapter for the list. Its header rows precede the sub-task rows, so sub-task i is drawn at
     * adapter position i plus getHeaderCount().
     */
    ChecklistAdapter checklistAdapter;
    Toolbar toolbar;

    RecyclerView.LayoutManager mLayoutManager;
    ItemTouchHelper mItemTouchHelper;
    /**
     * Anchor view for the undo snackbar shown by removeTaskAt.
     */
    CoordinatorLayout coordinatorLayout;

    /**
     * When non-null, it gets the first chance at every command id in switchCommand. It also has
     * its smart list counters refreshed after deletes, reminder changes and importance changes.
     */
    Dashboard dashboard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept as a field so the dialogs, anonymous listeners and inner async tasks can all use
        // this activity as their Context.
        context = this;

        // database
        taskController = new TaskController(context);
    }

    @Override
    public void onClick(View v) {
        // View clicks reuse the menu dispatch keyed by view id. The boolean result is dropped, so
        // an id nothing handles is silently ignored.
        int id = v.getId();
        switchCommand(id);
    }

    /**
     * Returns the id of currentTask's sub-task at index, or 0 when the task, its list or the entry
     * is null. Example: index 2 on a three-item list gives the third sub-task's id. An index
     * outside the list is not checked here.
     */
    public long getNavigationTaskId(Task currentTask, int index) {
        long toMove = 0;
        if (currentTask != null) {
            List<Task> subs = currentTask.getSubTasks();
            if (subs != null) {
                Task dest = subs.get(index);
                if (dest != null) {
                    toMove = dest.getId();
                }
            }
        }
        return toMove;
    }


    /**
     * @param id the menu command id
     * @return true if the command is valid
     */
    public boolean switchCommand(int id) {
        boolean result = true;
        // The dashboard, when present, is offered the id first, and only ids it declines are
        // matched below. A dashboard-handled id therefore still returns true. Edit also answers to
        // the action bar title layout id, and both menu_reminder and menu_reminder_now open the
        // full reminder dialog.
        if (dashboard == null || !dashboard.switchMainCommand(id)) {
            if (id == R.id.menu_add) {
                clickedAddTask();
            } else if (id == R.id.menu_wizard) {
                clickedWizard();
            } else if (id == R.id.menu_edit || id == R.layout.actionbar_title) {
                clickedEdit();
            } else if (id == R.id.menu_delete) {
                clickedRemoveTask();
            } else if (id == R.id.menu_notes) {
                clickedNotes();
            } else if (id == R.id.menu_reminder || id == R.id.menu_reminder_now) {
                clickedReminder();
            } else if (id == R.id.menu_reminder_hour) {
                clickedReminderQuick("hour");
            } else if (id == R.id.menu_reminder_tomorrow) {
                clickedReminderQuick("tomorrow");
            } else if (id == R.id.menu_reminder_week) {
                clickedReminderQuick("week");
            } else if (id == R.id.menu_reminder_clear) {
                clickedReminderQuick("clear");
            } else if (id == R.id.menu_important) {
                clickedImportance();
            } else if (id == R.id.menu_assign) {
                clickedAssign();
            } else if (id == R.id.menu_duplicate) {
                clickedDuplicate();
            } else if (id == R.id.menu_send_to) {
                clickedSendTo();
            } else if (id == R.id.menu_attach) {
                clickedAttach();
            } else if (id == R.id.menu_remove_completed) {
                clickedRemoveCompleted();
            } else if (id == R.id.menu_move_to) {
                clickedMove();
            } else {
                // Reached only for ids neither the dashboard nor this chain recognises; the caller
                // sees false.
                result = false;
            }
        }
        return result;
    }


    /**
     * @return The task which is being ummediately worked on. For top level calls the current task.
     * For sub-level calls the task being used for this task level. The current task's subTask being viewed
     * by the cursor.
     */
    public Task getWorkingTask() {
        // Example: with cursor -1 the result is currentTask, which may be null. With cursor 1 and
        // three sub-tasks it is the second sub-task. Cursor 3 on that list, an empty or null list,
        // or a null currentTask all give null. Every handler returns early on null.
        Task theChosen = null;
        if (cursor == TasksList.INVALID_POSITION) {
            theChosen = currentTask;
        } else {
            if (currentTask != null) {
                List<Task> list = currentTask.getSubTasks();
                if (list != null && list.size() > 0) {
                    if (cursor >= -1 && list.size() > cursor) {
                        theChosen = list.get(cursor);
                    }
                }
            }
        }
        return theChosen;
    }


    /**
     * Click edit task (from action bar and context insideMenu)
     */
    public void clickedEdit() {
        // The editor gets the task's name, id and parent id. returnParent is true when a sub-task
        // row was chosen rather than currentTask. This activity finishes after starting the
        // transition.
        Task toEdit = getWorkingTask();
        if (toEdit != null) {
            // This analytics label pattern repeats across the handlers: "actionBar" when acting on
            // currentTask, "task" when acting on a row.
            ChecklistLogger.event(context, "task", "menu-edit", (cursor == TasksList.INVALID_POSITION ? "actionBar" : "task"), null);
            Intent i = new Intent(context, AddEditTask.class);
            i.putExtra("name", toEdit.getName());
            i.putExtra("taskId", toEdit.getId());
            i.putExtra("parentId", toEdit.getParentId());
            i.putExtra("returnParent", cursor != TasksList.INVALID_POSITION);
            startActivity(i);
            transitionInto();
            finish();
        }
    }


    /**
     * Click remove task (from action bar and context insideMenu)
     */
    public void clickedRemoveTask() {
        ChecklistLogger.crumb(context, "clickedRemoveTask:" + cursor);
        Task toDelete = getWorkingTask();
        if (toDelete != null) {
            ChecklistLogger.event(context, "action-menu", "menu-delete", null, null);
            // Only tasks with sub-tasks ask for confirmation; a task without sub-tasks is removed
            // at once.
            if (toDelete.hasSubtasks()) {
                // confirm delete
                AlertDialog alertDialog = new AlertDialog.Builder(context)
                        .setTitle(context.getResources().getString(R.string.popup_confirm))
                        .setMessage(context.getResources().getString(R.string.popup_deleteTask))
                        .setNegativeButton(context.getResources().getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int arg1) {
                                // Cancel redraws every row before closing, and nothing is removed.
                                checklistAdapter.notifyDataSetChanged();
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(context.getResources().getString(R.string.common_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int arg1) {
                                dialog.dismiss();
                                // removeTaskAt resolves the working task again, so cursor must
                                // still point at the same row when OK is pressed.
                                removeTaskAt();
                            }
                        })
                        .create();
                alertDialog.show();
            } else {
                removeTaskAt();
            }
        }
    }


    /**
     * Private method used to invoke the DAO and update removing the task at this position. The current task is updated in this callback
     * After the removal the sub tasks are updated to reflect the new drag / drop positions
     * A undo snack bar is used to allow a user to restore an accidental delete.
     */
    private void removeTaskAt() {
        ChecklistLogger.crumb(context, "removeTaskAt:" + cursor + ":" + checklistAdapter.getHeaderCount() + ":" + checklistAdapter.getItemCount() + ":" + currentTask.toString());
        Task toRemove = getWorkingTask();
        if (toRemove != null) {

            final Task removedTask = toRemove;
            // The parent id is narrowed to int for the controller. The in-memory list, the adapter
            // and the snackbar are only touched when the stored removal reports success.
            boolean success = taskController.removeTask(toRemove, (int) toRemove.getParentId());
            if (success) {
                // List mode: the row is taken out of currentTask's sub-tasks, and each later task
                // is renumbered so its position equals its index again. Example: removing index 1
                // from [a,b,c,d] leaves [a,c,d], with c set to 1 and d set to 2.
                if (cursor != TasksList.INVALID_POSITION) {
                    // view mode
                    currentTask.getSubTasks().remove(cursor);

                    // updates remaining tasks
                    for (int i = cursor; i < currentTask.getSubTasks().size(); i++) {
                        Task t = currentTask.getSubTaskAtPosition(i);
                        if (t != null) {
                            t.setPosition(i);
                        }
                    }
                    ChecklistLogger.crumb(context, "removeTaskAt:updated:" + cursor + ":" + checklistAdapter.getHeaderCount() + checklistAdapter.getItemCount() + "::" + currentTask.toString());
                    checklistAdapter.notifyDataSetChanged();
                    if (dashboard != null) {
                        dashboard.updateSmartListsCounters();
                    }
                    String msg = context.getResources().getString(R.string.checklist_task_deleted);
                    // The undo action holds the removed task, including its old position.
                    // setDuration replaces LENGTH_LONG with 5000 ms.
                    Snackbar snackbar = Snackbar
                            .make(coordinatorLayout, msg, Snackbar.LENGTH_LONG)
                            .setAction(context.getResources().getString(R.string.checklist_task_deleted_undo), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    clickedUndo(removedTask);
                                }
                            })
                            .setDuration(5000);

                    // Both the snackbar view and its text view take the theme's colorPrimaryDark,
                    // and the action text takes colorAccent. All are resolved through
                    // getColorFilter.
                    View sbView = snackbar.getView();
                    int bgColor = getColorFilter(R.attr.colorPrimaryDark);
                    sbView.setBackgroundColor(bgColor);
                    snackbar.setActionTextColor(getColorFilter(R.attr.colorAccent));
                    TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
                    textView.setBackgroundColor(bgColor);
                    snackbar.show();
                } else {
                    // detail mode - navigate to the parent
                    if (currentTask == null) {
                        // Detail mode: the task being shown was the one deleted, so the screen
                        // moves to its parent, or to id 0 when currentTask is null.
                        navigateToTask(0, false);
                    } else {
                        navigateToTask(currentTask.getParentId(), false);
                    }
                }
            }
        }
    }

    private void clickedUndo(Task xUndoTask) {
        // Restores the task in storage, then reinserts it in memory at its saved position. A saved
        // position beyond getSubTasksSize() skips the reinsertion and the refresh, even though
        // storage was restored.
        boolean success = taskController.undoRemoveTask(xUndoTask);
        if (success) {
            if (xUndoTask.getPosition() <= currentTask.getSubTasksSize()) {
                // After the insert, renumbering starts one past it. Example: undoing the removal
                // of b from [a,c,d] puts b back at 1 and resets c to 2 and d to 3.
                currentTask.getSubTasks().add(xUndoTask.getPosition(), xUndoTask);

                // updates remaining tasks
                for (int i = xUndoTask.getPosition() + 1; i < currentTask.getSubTasks().size(); i++) {
                    Task other = currentTask.getSubTaskAtPosition(i);
                    if (other != null) {
                        other.setPosition(i);
                    }
                }
                checklistAdapter.notifyDataSetChanged();
                if (dashboard != null) {
                    dashboard.updateSmartListsCounters();
                }
            }
        }
    }


    /**
     * Click add task (used by action bar and FAB)
     */
    public void clickedAddTask() {
        ChecklistLogger.event(context, "task", "menu-add", "fab", null);
        // Unlike most commands, this one ignores cursor and always adds under currentTask. With no
        // currentTask there is no parent id to pass, so the dashboard is opened instead.
        if (currentTask == null) {
            navigateToDashboard();
        } else {
            // The new task is requested at position 0 in add mode. returnParent is true, and this
            // activity finishes after the transition.
            int position = 0;
            Intent i = new Intent(context, AddEditTask.class);
            i.putExtra("parentId", currentTask.getId());
            i.putExtra("returnParent", true);
            i.putExtra("position", position);
            i.putExtra("add", true);
            startActivity(i);
            transitionInto();
            finish();
        }

    }


    public void clickedStatus() {
        ChecklistLogger.crumb(context, "clickedStatus:" + cursor);
        Task toSwitch = getWorkingTask();
        if (toSwitch != null) {
            // The last analytics value is 0 for a top-level task (parent id 0) and 1 for a nested
            // one.
            ChecklistLogger.event(context, "checklist", "task-completed", (toSwitch.isCompleted() ? "complete" : "open"), toSwitch.getParentId() == 0 ? 0L : 1L);

            // Toggle: a completed task goes back to open, and any other task is marked completed.
            // The controller receives the parent and cursor rather than the task, so cursor must
            // index the sub-task being toggled.
            int status = (toSwitch.isCompleted() ? Task.STATUS_OPEN : Task.STATUS_COMPLETED);
            StatusUpdateResult result = taskController.updateStatus(currentTask, cursor, status);
            if (result.success) {
                if (result.moved) {
                    checklistAdapter.notifyDataSetChanged();
                } else {
                    checklistAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Setups the wizard for the current task. If at root level the current task, if at context menu level
     * the task being viewed
     */
    public void clickedWizard() {

        Task toSetupOnWizard = getWorkingTask();
        // Wizard2 gets the working task's id and name. backToParent is true when a sub-task row
        // was chosen, and this activity finishes after the transition.
        if (toSetupOnWizard != null) {
            ChecklistLogger.event(context, "task", "menu-wizard", (cursor == TasksList.INVALID_POSITION ? "actionBar" : "task"), null);
            Intent i = new Intent(context, Wizard2.class);
            i.putExtra("taskId", toSetupOnWizard.getId());
            i.putExtra("title", toSetupOnWizard.getName());
            i.putExtra("backToParent", cursor != TasksList.INVALID_POSITION);
            startActivity(i);
            transitionInto();
            finish();
        }
    }

    /**
     * The method responsible for dealing with adding notes to the task
     */
    public void clickedNotes() {
        ChecklistLogger.crumb(context, "clickedNotes:" + cursor);
        Task toEditNotes = getWorkingTask();
        if (toEditNotes != null) {
            ChecklistLogger.event(context, "task", "menu-notes", (cursor == TasksList.INVALID_POSITION ? "actionBar" : "task"), null);
            // At root level the notes are edited in place, which requires this instance to be a
            // Checklist because of the casts. For a sub-task, a new Checklist screen is started
            // with a destination flagged for note editing, and this one finishes.
            if (cursor == TasksList.INVALID_POSITION) {
                // root level
                ((Checklist) this).openEditNotes = true;
                ((Checklist) this).notesSwitchToEdit();
            } else {
                Intent i = new Intent(context, Checklist.class);
                TaskDestination destination = new TaskDestination();
                destination.setTaskId(toEditNotes.getId());
                destination.setEditNotes(true);
                i.putExtra("destination", destination);
                startActivity(i);
                transitionInto();
                finish();
            }
        }
    }

    /**
     * Method invoked when clicking reminder menu item. This method is used for both the root and
     * context menus by setting the operation context cursor
     */
    public void clickedReminder() {
        Task activeTask = getWorkingTask();
        if (activeTask != null) {
            ChecklistLogger.screen(context, "Reminder");
            ChecklistLogger.event(context, "task", "menu-reminder", (cursor == TasksList.INVALID_POSITION ? "actionBar" : "task"), null);
            // The dialog is built once and reused. Each open reloads it with the working task's
            // due date, time and reminder type, and isCreated tells it whether a reminder already
            // exists.
            if (reminderDialog == null) {
                reminderDialog = new ReminderDialog();
            }
            reminderDialog.setSelected(context, activeTask.getDueDate(), activeTask.getDueDateTime(), activeTask.getReminderType());
            reminderDialog.isCreated = activeTask.hasReminder();
            // The isAdded check stops the same fragment instance from being added to the fragment
            // manager a second time.
            if (!reminderDialog.isAdded()) {
                reminderDialog.show(getFragmentManager(), "ReminderDialog");
            }
        }
    }


    @Override
    public void onDialogSaveClick(String date, String time, String repeat) {
        ChecklistLogger.crumb(context, "onDialogSaveClick:" + cursor);
        Task activeTask = getWorkingTask();
        if (activeTask != null) {
            ChecklistLogger.event(context, "reminder", "set", repeat, null);
            taskController.setReminder(activeTask, date, time, repeat);
            // The refresh pattern repeats after each reminder change. At root level the action bar
            // icons are re-evaluated. For a row, only that adapter item is redrawn, at cursor plus
            // the header count (cursor 2 with one header is item 3), and the dashboard counters
            // are refreshed.
            if (cursor == TasksList.INVALID_POSITION) {
                showActiveMenuIcons();
            } else {
                checklistAdapter.notifyItemChanged(cursor + checklistAdapter.getHeaderCount());
                if (dashboard != null) {
                    dashboard.updateSmartListsCounters();
                }
            }
        }
    }

    @Override
    public void onDialogCancelClick() {
        // Only logs the event; the task and its reminder stay as they were.
        ChecklistLogger.event(context, "reminder", "cancel", null, null);
    }

    @Override
    public void onDialogDeleteClick() {
        ChecklistLogger.crumb(context, "onDialogDeleteClick:" + cursor);
        Task activeTask = getWorkingTask();
        if (activeTask != null) {
            ChecklistLogger.event(context, "reminder", "delete", null, null);
            // Removes the working task's reminder through the controller, then refreshes the same
            // way as a save.
            taskController.deleteReminder(activeTask);
            if (cursor == TasksList.INVALID_POSITION) {
                showActiveMenuIcons();
            } else {
                checklistAdapter.notifyItemChanged(cursor + checklistAdapter.getHeaderCount());
                if (dashboard != null) {
                    dashboard.updateSmartListsCounters();
                }
            }
        }
    }

    @Override
    public void onDialogDateClick(Date date) {
        Task activeTask = getWorkingTask();
        if (activeTask != null) {
            // The formatted date is only used as the analytics label.
            String d = RemindersController.taskDateFormatter.format(date);
            ChecklistLogger.event(context, "reminder", "date-click", d, null);
            if (datePicker == null) {
                datePicker = new DatePickerFragment();
            }
            // The picker is seeded with the date the dialog currently shows. The reminder dialog
            // is dismissed, and onDialogDateSet reopens it with the chosen date.
            datePicker.parent = this;
            datePicker.date = date;
            if (!datePicker.isAdded()) {
                datePicker.show(getFragmentManager(), "datePicker");
            }
            reminderDialog.dismiss();
        }
    }

    @Override
    public void onDialogDateSet(String date) {
        Task activeTask = getWorkingTask();
        if (activeTask != null) {
            ChecklistLogger.event(context, "reminder", "date-set", date, null);
            if (reminderDialog == null) {
                reminderDialog = new ReminderDialog();
            }
            // Replaces only the date; the time currently held by the dialog in selectedTime is
            // kept. Nothing is saved to the task until onDialogSaveClick.
            reminderDialog.setSelected(context, date, reminderDialog.selectedTime, activeTask.getReminderType());
            reminderDialog.isCreated = activeTask.hasReminder();
            if (!reminderDialog.isAdded()) {
                reminderDialog.show(getFragmentManager(), "ReminderDialog");
            }
        }
    }


    @Override
    public void onDialogTimeClick(Date date) {
        Task activeTask = getWorkingTask();
        if (activeTask != null) {
            String t = RemindersController.taskTimeFormatter.format(date);
            ChecklistLogger.event(context, "reminder", "time-click", t, null);
            if (timePicker == null) {
                timePicker = new TimePickerFragment();
            }
            timePicker.parent = this;
            // The picker is seeded with the dialog's current time. The reminder dialog is
            // dismissed, and onDialogTimeSet reopens it.
            timePicker.time = date;
            if (!timePicker.isAdded()) {
                timePicker.show(getFragmentManager(), "timePicker");
            }
            reminderDialog.dismiss();
        }
    }

    @Override
    public void onDialogTimeSet(String time) {
        Task activeTask = getWorkingTask();
        if (activeTask != null) {
            ChecklistLogger.event(context, "reminder", "date-time-set", time, null);
            if (reminderDialog == null) {
                reminderDialog = new ReminderDialog();
            }
            // Replaces only the time and keeps the dialog's selectedDate. The reminder type still
            // comes from the task.
            reminderDialog.setSelected(context, reminderDialog.selectedDate, time, activeTask.getReminderType());
            reminderDialog.isCreated = activeTask.hasReminder();
            if (!reminderDialog.isAdded()) {
                reminderDialog.show(getFragmentManager(), "ReminderDialog");
            }
        }
    }

    /**
     * Handles processing quick reminder configurations
     * The update is applied to the working task: the current task at root level,
     * the sub task at the cursor otherwise
     *
     * @param quickReminderCommand string representation of a quick reminder command
     */
    public void clickedReminderQuick(String quickReminderCommand) {
        ChecklistLogger.crumb(context, "clickedReminderQuick:" + quickReminderCommand + ":" + cursor);
        Task toUpdateWithQuickReminder = getWorkingTask();
        if (toUpdateWithQuickReminder != null) {
            ChecklistLogger.event(context, "task", "menu-reminder-" + quickReminderCommand, (cursor == TasksList.INVALID_POSITION ? "actionBar" : "task"), null);
            String msg = getResources().getString(R.string.page_reminder_set_confirmation);
            // Offsets count from the current moment. Example: "hour" at 14:20 gives 15:20 on the
            // same day. "tomorrow" and "week" add 1 or 7 days, then let the user controller
            // replace the clock time with the default notification time.
            Calendar dueDateCalendar = Calendar.getInstance();
            if ("hour".equals(quickReminderCommand)) {
                // hour
                dueDateCalendar.add(Calendar.HOUR_OF_DAY, 1);
                msg += " " + getResources().getString(R.string.menu_reminders_hour);
            } else if ("tomorrow".equals(quickReminderCommand)) {
                // tomorrow
                dueDateCalendar.add(Calendar.DAY_OF_YEAR, 1);
                if (userController == null) {
                    userController = new UserController(context);
                }
                dueDateCalendar = userController.updateWithDefaultNotificationTime(dueDateCalendar);
                msg += " " + getResources().getString(R.string.menu_reminders_tomorrow);
            } else if ("week".equals(quickReminderCommand)) {
                // week
                dueDateCalendar.add(Calendar.DAY_OF_YEAR, 7);
                if (userController == null) {
                    userController = new UserController(context);
                }
                dueDateCalendar = userController.updateWithDefaultNotificationTime(dueDateCalendar);
                msg += " " + getResources().getString(R.string.menu_reminders_week);
            } else if ("clear".equals(quickReminderCommand)) {
                // clear
                toUpdateWithQuickReminder.setDueDate(null);
                toUpdateWithQuickReminder.setDueDateTime(null);
                toUpdateWithQuickReminder.setReminderType(null);
                toUpdateWithQuickReminder.setReminderWhen(null);

                // The clear command nulls all four reminder fields and writes them through both
                // controller updates. It cancels the alarms, refreshes and returns early, so the
                // due-date alarm creation below is not reached.
                taskController.updateDueDate(toUpdateWithQuickReminder, toUpdateWithQuickReminder.getDueDate(), toUpdateWithQuickReminder.getDueDateTime());
                taskController.updateReminderRepeat(toUpdateWithQuickReminder, toUpdateWithQuickReminder.getReminderType(), toUpdateWithQuickReminder.getReminderWhen());

                // cancel alarms
                RemindersController.cancelAlarm(context, (int) toUpdateWithQuickReminder.getId());
                // Two alarm ids per task are cancelled: the task id and Integer.MAX_VALUE minus
                // it. Example: id 42 gives 42 and 2147483605.
                RemindersController.cancelAlarm(context, Integer.MAX_VALUE - (int) toUpdateWithQuickReminder.getId());

                if (cursor == TasksList.INVALID_POSITION) {
                    showActiveMenuIcons();
                } else {
                    checklistAdapter.notifyItemChanged(cursor + checklistAdapter.getHeaderCount());
                    if (dashboard != null) {
                        dashboard.updateSmartListsCounters();
                    }
                }
                msg += " " + getResources().getString(R.string.menu_reminders_clear);
                showToast(msg);
                return;
            }

            // A command string other than the four named leaves the calendar at the current time,
            // and its message is just the base confirmation text.
            Date d = dueDateCalendar.getTime();
            String date = RemindersController.taskDateFormatter.format(d);
            String time = RemindersController.taskTimeFormatter.format(d);

            // Only the due date and time are written; the reminder type and repeat are left as
            // they were. The alarm is then created from the updated task.
            toUpdateWithQuickReminder.setDueDate(date);
            toUpdateWithQuickReminder.setDueDateTime(time);
            taskController.updateDueDate(toUpdateWithQuickReminder, toUpdateWithQuickReminder.getDueDate(), toUpdateWithQuickReminder.getDueDateTime());
            RemindersController.createDueDateAlarm(context, toUpdateWithQuickReminder);
            if (cursor == TasksList.INVALID_POSITION) {
                showActiveMenuIcons();
            } else {
                checklistAdapter.notifyItemChanged(cursor + checklistAdapter.getHeaderCount());
                if (dashboard != null) {
                    dashboard.updateSmartListsCounters();
                }
            }
            showToast(msg);
        }
    }


    /**
     * Shows the assignment dialog for the working task when the user is logged in
     */
    public void clickedAssign() {
        Task toAssign = getWorkingTask();
        if (toAssign != null) {
            ChecklistLogger.event(context, "action-menu", "menu-assign", (cursor == TasksList.INVALID_POSITION ? "actionBar" : "task"), null);

            // Assignment needs a logged-in account. A stored bad-credentials flag shows the
            // logged-out dialog, and any other case shows the unsupported-operation dialog.
            if (loginController.isAlreadyLoggedIn()) {
                assign();
            } else if (API.isBadCredentialsFlag(context)) {
                // logged out - wrong password
                showLoggedOutDialog();
            } else {
                showUnsupportedOperationDialog();
            }
        }
    }

    private void assign() {
        // Builds a single-choice dialog listing the root task's contacts, with the current user
        // first, and pre-selects the current assignee. A position of -1, meaning the assignee is
        // not listed, leaves nothing checked.
        Task assignTask = getWorkingTask();
        if (assignTask != null) {

            // get task contacts
            ArrayList<Contact> contactArrayList = getTaskContacts(assignTask);

            // get assignee position
            int position = getAssigneePosition(contactArrayList, assignTask.getAssignedTo());

            // Manage opens AssignContact and finishes this screen. Invite opens InviteContacts
            // with the task serialised into the extras and keeps this screen open.
            final AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
            builderSingle.setTitle(context.getResources().getString(R.string.page_assign_title));
            final ArrayAdapter<Contact> arrayAdapter = new ArrayAdapter<Contact>(this, android.R.layout.select_dialog_singlechoice, contactArrayList);
            builderSingle.setPositiveButton(context.getResources().getString(R.string.page_assign_manage), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    ChecklistLogger.event(context, "task", "assign", "manage", null);
                    Intent i = new Intent(context, AssignContact.class);
                    i.putExtra("taskId", assignTask.getId());
                    i.putExtra("returnParent", cursor != TasksList.INVALID_POSITION);
                    startActivity(i);
                    transitionInto();
                    finish();
                }
            });
            builderSingle.setNegativeButton(context.getResources().getString(R.string.page_assign_invite), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    ChecklistLogger.event(context, "task", "assign", "invite", null);
                    Intent i = new Intent(context, InviteContacts.class);
                    Bundle b = new Bundle();
                    b.putBoolean("fromAssign", true);
                    b.putSerializable("task", assignTask);
                    i.putExtras(b);
                    startActivity(i);
                    transitionInto();
                }
            });
            builderSingle.setSingleChoiceItems(arrayAdapter, position, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    Contact selectedContact = arrayAdapter.getItem(which);
                    updateAssignedTo(selectedContact, assignTask);
                    ChecklistLogger.crumb(context, "assign:assigned:" + cursor);
                    // Picking a contact assigns it and redraws the row found from cursor as it
                    // stands when the item is tapped.
                    checklistAdapter.notifyItemChanged(cursor + checklistAdapter.getHeaderCount());
                }
            });
            builderSingle.show();
        }
    }


    protected int getAssigneePosition(ArrayList<Contact> contactArrayList, long assignedTo) {
        // Linear scan that returns the index of the first contact whose id equals assignedTo, or
        // -1 when none matches or the list is null. Example: ids [5, 9, 12] with assignedTo 9 give
        // 1.
        int retValue = -1;
        if (contactArrayList != null) {
            int position = 0;
            for (Contact c : contactArrayList) {
                if (c.getId() == assignedTo) {
                    retValue = position;
                    break;
                }
                position++;
            }
        }
        return retValue;
    }

    protected ArrayList<Contact> getTaskContacts(Task task) {
        // Contacts come from the root task's share list, not from the task itself. The result is
        // null when no root is found. Otherwise it is a list, possibly holding only the current
        // user, with that user inserted at index 0.
        ContactController contactController = new ContactController(context);
        Task root = taskController.getRootTask(task);
        ArrayList<Contact> contactArrayList;
        if (root == null) {
            contactArrayList = null;
        } else {
            String contactIds = root.getCommaSeparatedShareAccountContactIds();
            contactArrayList = new ArrayList<Contact>();
            if (contactIds.trim().length() > 0) {
                contactArrayList = (ArrayList<Contact>) contactController.getContactsFromContactIds(contactIds, true);
            }
            Contact me = new Contact();
            // The name falls back to the page_assign_me resource string when no username is
            // stored, and the email falls back to an empty string. The id is left at the Contact
            // default.
            me.setName(Globals.getString("username", getResources().getString(R.string.page_assign_me), context));
            me.setEmail(Globals.getString("username", "", context));
            me.setStatus(Contact.STATUS_ACTIVE);
            contactArrayList.add(0, me);

        }
        return contactArrayList;
    }


    /**
     * Updates the provided task with the provided contact id and avatar
     */
    public void updateAssignedTo(Contact selected, Task toAssign) {
        ChecklistLogger.event(context, "task", "assign", "selected", null);
        // Choosing the contact who is already assigned does nothing beyond the analytics event.
        if (toAssign.getAssignedTo() != selected.getId()) {


            // A contact with a null or blank avatar gets its smart avatar. That avatar is both
            // stored with the assignment and kept on the contact object.
            if (selected.getAvatar() == null || selected.getAvatar().trim().length() == 0) {
                selected.setAvatar(selected.getSmartAvatar());
            }

            boolean success = taskController.assignTask(toAssign, selected.getId(), selected.getAvatar());

            // The in-memory task only takes the new assignee and avatar when the controller
            // reports success.
            if (success) {
                toAssign.setAssignedTo(selected.getId());
                toAssign.setAssignedToAvatar(selected.getAvatar());
            }
        }
    }


    /**
     * Method that handles the launch of the move intent in order to define a new location
     * for the current task. This command is accessed via the context insideMenu and from root level
     */
    public void clickedMove() {
        Task toMove = getWorkingTask();
        if (toMove != null) {
            ChecklistLogger.event(context, "task", "menu-move", (cursor == TasksList.INVALID_POSITION ? "actionBar" : "task"), null);
            // The working task is wrapped in a one-element list for the "tasks" extra, and
            // currentTask goes along as "origin". This screen then finishes.
            ArrayList<Task> toMoveList = new ArrayList<Task>();
            toMoveList.add(toMove);
            Intent i = new Intent(context, Move.class);
            i.putExtra("tasks", toMoveList);
            i.putExtra("origin", currentTask);
            startActivity(i);
            transitionInto();
            finish();
        }
    }

    public void clickedRemoveAttachment(final long mediaId) {
        Task toRemove = getWorkingTask();
        if (toRemove != null) {
            ChecklistLogger.event(context, "task", "attachment-delete", "clicked", null);
            // The working task only gates the dialog; the media is removed from currentTask. On OK
            // the media is looked up by id, removed through the controller, dropped from
            // currentTask by its external id, and its header row is taken out of the adapter.
            AlertDialog alertDialog = new AlertDialog.Builder(context)
                    .setTitle(context.getResources().getString(R.string.page_attachment_delete_title))
                    .setMessage(context.getResources().getString(R.string.page_attachment_delete_body))
                    .setNegativeButton(context.getResources().getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int arg1) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(context.getResources().getString(R.string.common_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int arg1) {
                            dialog.dismiss();
                            ChecklistLogger.crumb(context, "clickedRemoveAttachment:" + cursor);
                            MediaController mediaController = new MediaController(context);
                            Media media = mediaController.getById(mediaId);
                            if (media != null) {
                                boolean success = mediaController.remove(currentTask, mediaId);
                                if (success) {
                                    currentTask.removeMedia(media.getExtId());
                                    // removeHeader returns the adapter index of the removed
                                    // header. A negative value skips the removal animation.
                                    int index = checklistAdapter.removeHeader(media.getId());
                                    if (index >= 0) {
                                        checklistAdapter.notifyItemRemoved(index);
                                    }
                                }
                            }
                        }
                    })
                    .create();
            alertDialog.show();
        }
    }


    public void clickedSendTo() {
        Task toSend = getWorkingTask();
        if (toSend != null) {
            ChecklistLogger.event(context, "action-menu", "menu-sendTo", (cursor == TasksList.INVALID_POSITION ? "actionBar" : "task"), null);
            // The cast holds because context was set to this activity in onCreate. The async task
            // receives the working task as its only argument.
            new SendToTaskAsync((BaseActivity) context).execute(toSend);
        }
    }

    /**
     * Method that handles the removal of completed tasks from a task list
     */
    public void clickedRemoveCompleted() {
        ChecklistLogger.crumb(context, "clickedRemoveCompleted:" + cursor);
        Task toClear = getWorkingTask();
        if (toClear != null) {
            ChecklistLogger.event(context, "action-menu", "menu-removeCompleted", (cursor == TasksList.INVALID_POSITION ? "actionBar" : "task"), null);
            // The task the controller returns replaces currentTask before the whole list is
            // redrawn.
            currentTask = taskController.removeCompleted(toClear);
            checklistAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Method that handles setting the importance flag for a task
     */
    public void clickedImportance() {
        ChecklistLogger.crumb(context, "clickedImportance:" + cursor);
        Task toUpdate = getWorkingTask();
        if (toUpdate != null) {
            ChecklistLogger.event(context, "action-menu", "menu-importance", (cursor == TasksList.INVALID_POSITION ? "actionBar" : "task"), null);
            // Toggle: an important task drops to low, and any other task becomes high. The menu
            // icon is then recoloured from the same working task.
            int importance = (toUpdate.isImportant()) ? Task.Importance_LOW : Task.Importance_HIGH;
            taskController.updateImportance(toUpdate, importance);
            checklistAdapter.notifyDataSetChanged();
            if (dashboard != null) {
                dashboard.updateSmartListsCounters();
            }
            updateImportantMenuIconColor(toUpdate, menuChecklist);
        }
    }


    public void clickedDuplicate() {
        ChecklistLogger.crumb(context, "clickedDuplicate:" + cursor);
        Task toDuplicate = getWorkingTask();
        if (toDuplicate != null) {
            ChecklistLogger.event(context, "action-menu", "menu-duplicate", (cursor == TasksList.INVALID_POSITION ? "actionBar" : "task"), null);
            // Duplication runs in DuplicateTaskAsync, which is given the controller and the
            // adapter. The handle from startTask is kept in duplicateTask.
            duplicateTask = new DuplicateTaskAsync(this, taskController, checklistAdapter, toDuplicate).startTask();
        }
    }

    public void clickedAttach() {
        // Storage read permission is checked first. When it is missing the permission is requested
        // and nothing else happens now. The working task is resolved only on the retry from
        // onRequestPermissionsResult, so cursor must still point at the intended row then.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
        } else {
            Task toAttach = getWorkingTask();
            if (toAttach != null) {
                ChecklistLogger.event(context, "action-menu", "menu-attach", (cursor == TasksList.INVALID_POSITION ? "actionBar" : "task"), null);
                if (loginController.isAlreadyLoggedIn()) {
                    attach(toAttach);
                } else if (API.isBadCredentialsFlag(context)) {
                    // logged out - wrong password
                    showLoggedOutDialog();
                } else {
                    showUnsupportedOperationDialog();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
                // One permission was requested, so only the first result is read. A denial or an
                // empty result array ends the command silently.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted, retry the attach command
                    clickedAttach();
                }
                return;
            }
        }
    }

    private void attach(final Task toAttachTo) {
        // Two-button chooser: the negative button takes a photo and the positive button picks from
        // the library. Both dismiss the dialog before continuing.
        AlertDialog attach = new AlertDialog.Builder(context)
                .setTitle(context.getResources().getString(R.string.page_attach_popup_title))
                .setNegativeButton(context.getResources().getString(R.string.page_attach_popup_photo), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        dialog.dismiss();
                        clickedAttachPhoto(toAttachTo);
                    }
                })
                .setPositiveButton(context.getResources().getString(R.string.page_attach_popup_library), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        dialog.dismiss();
                        clickedAttachLibrary(toAttachTo);
                    }
                })
                .create();
        attach.show();
    }

    private void clickedAttachLibrary(final Task toAttachTo) {

        ChecklistLogger.event(context, "task", "attach", "library", null);
        // The target task id is stored under UPLOAD_TASK before leaving, because onActivityResult
        // reads it back from Globals rather than from a field.
        Globals.saveLong("UPLOAD_TASK", toAttachTo.getId(), context);

        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_LIBRARY);
    }


    private void clickedAttachPhoto(final Task toAttachTo) {

        ChecklistLogger.event(context, "task", "attach", "photo", null);
        // Capture only starts when some app resolves ACTION_IMAGE_CAPTURE and the temp file was
        // created. An IOException leaves photoFile null, so nothing is launched and no dialog
        // appears.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go

            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // Both the path and the task id are stored in Globals so onActivityResult can find
                // them after the camera returns.
                Globals.saveString("UPLOAD_URI", mCurrentPhotoPath, context);
                Globals.saveLong("UPLOAD_TASK", toAttachTo.getId(), context);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                startActivityForResult(takePictureIntent, TasksList.REQUEST_TAKE_PHOTO);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        // Cancelled results and unknown request codes are ignored. For a camera result the path
        // and task id come back from Globals. A null path also fails the size check, because
        // isFileSizeValid catches the exception and returns false, so the too-large dialog is
        // shown.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
            ChecklistLogger.event(context, "task", "attach", "photo-received", null);
            mCurrentPhotoPath = Globals.getString("UPLOAD_URI", null, context);
            mCurrentPhotoTask = Globals.getLong("UPLOAD_TASK", 0L, context);

            if (!isFileSizeValid(context, mCurrentPhotoPath)) {
                showDialog(R.string.page_attachment_too_long_title, R.string.page_attachment_too_long_body, R.string.common_ok);
            } else if (mCurrentPhotoPath != null && mCurrentPhotoTask != null) {
                // The upload runs in the background and reads mCurrentPhotoPath and
                // mCurrentPhotoTask exactly as they were set just above.
                uploadTask = new UploadAttachmentAsync().startTask();
            }
        } else if (requestCode == REQUEST_LIBRARY && resultCode == RESULT_OK) {
            ChecklistLogger.event(context, "task", "attach", "library-received", null);
            // The picked content URI is turned into a file path. A null path is logged and
            // reported as inaccessible before any size check.
            Uri selectedImage = imageReturnedIntent.getData();
            mCurrentPhotoTask = Globals.getLong("UPLOAD_TASK", 0L, context);
            mCurrentPhotoPath = GetFilePathFromDevice.getPath(this, imageReturnedIntent.getData());

            if (mCurrentPhotoPath == null) {
                ChecklistLogger.exception("TasksList.onActivityResult:mCurrentPhotoPath null:"+ imageReturnedIntent.getData());
                showDialog(R.string.page_attachment_cannot_access_title, R.string.page_attachment_cannot_access_body, R.string.common_ok);
            } else if (!isFileSizeValid(context, mCurrentPhotoPath)) {

                // file too large
                showDialog(R.string.page_attachment_too_long_title, R.string.page_attachment_too_long_body, R.string.common_ok);
            } else if (mCurrentPhotoTask != null && mCurrentPhotoPath != null) {

                // valid upload
                uploadTask = new UploadAttachmentAsync().startTask();
            }
        }
    }

    /**
     * @param context the context used to read the app configuration
     * @param filepath the file to validate
     * @return true if the file can be validated and is within the bounds for attachment size
     */
    public static boolean isFileSizeValid(Context context, String filepath) {
        boolean result = false;
        // Returns true only when the file's length is at most getAttachmentMaxSize. Any exception,
        // including a null path, is logged and gives false. java.io.File reports 0 for a file that
        // does not exist, so a missing path passes this check.
        try {
            File file = new File(filepath);
            Long max = getAttachmentMaxSize(context);
            if (file != null && file.length() <= max) {
                result = true;
            }
        } catch (Exception e) {
            ChecklistLogger.exception("TasksList.isFileSizeValid:"+filepath, e);
        }
        return result;
    }

    /**
     * @param context the context used to read the app configuration
     * @return the maximum size for an attachment.
     */
    public static long getAttachmentMaxSize(Context context) {
        // The default is 5000000 bytes. The attachments-max-size setting is read as kilobytes and
        // multiplied by 1024, so 4096 gives 4194304 bytes.
        Long max = 5000000L;
        try {
            String m = AppConfigManager.getAppConfig(context).getSetting("attachments-max-size");
            // A missing, null or non-numeric setting throws inside the try, and the default is
            // kept.
            max = Long.parseLong(m) * 1024;
        } catch (Exception e) {
        }
        return max;
    }

    /**
     * Creates a temporary image file in the public pictures directory and remembers its path
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The name is checklist_ plus a timestamp to the second. createTempFile adds its own
        // unique part before the .jpg suffix, so two captures in the same second still get
        // separate files. It throws IOException when the file cannot be created.
        String imageFileName = "checklist_" + timeStamp;
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // The absolute path is stored here, and clickedAttachPhoto then saves it to Globals.
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    public void clickedViewAttachment(final long mediaId) {
        Task toView = getWorkingTask();
        if (toView != null) {
            ChecklistLogger.event(context, "task", "attach-view", null, null);
            // The working task only gates the call; the media is looked up by id on a background
            // thread.
            OpenAttachmentAync async = new OpenAttachmentAync(mediaId);
            async.startTask();
        }
    }

    public boolean drop(long taskId, int fromPosition, int toPosition) {
        ChecklistLogger.crumb(context, "drop:"+cursor+":"+taskId+":"+fromPosition+":"+toPosition);
        ChecklistLogger.event(context, dashboard == null ? "checklist" : "dashboard", "dnd", null, null);
        // Stores a drag-and-drop move inside currentTask's sub-tasks and returns the controller's
        // success flag. The analytics category tells the dashboard apart from a plain checklist.
        return taskController.swapPositions(currentTask, taskId, fromPosition, toPosition);
    }


    /**
     * Looks up the media and makes sure a local copy exists, off the UI thread. A null result,
     * either from an unknown id or from getOrLoadLocally, shows the no-download dialog instead of
     * opening Attachment.
     */
    class OpenAttachmentAync extends ChecklistAsyncTask<Void, String, Media> {
        private final long attachmentId;

        public OpenAttachmentAync(long mediaId) {
            attachmentId = mediaId;
        }

        @Override
        protected Media doInBackground(Void... uri) {
            MediaController mediaController = new MediaController(context);
            Media toOpen = mediaController.getById(attachmentId);
            if (toOpen == null) {
                return null;
            }
            return mediaController.getOrLoadLocally(toOpen);
        }

        @Override
        protected void onPostExecute(Media localMedia) {
            if (localMedia != null) {
                ChecklistLogger.event(context, "task", "attach-view", "downloading", null);
                Intent i = new Intent(context, Attachment.class);
                i.putExtra("media", localMedia);
                // The viewer receives currentTask alongside the media, not the working task.
                i.putExtra("task", currentTask);
                startActivity(i);
                transitionInto();
            } else {
                ChecklistLogger.event(context, "task", "attach-view", "failed", null);
                showDialog(context.getResources().getString(R.string.page_attachment_no_download_title), context.getResources().getString(R.string.page_attachment_no_download_body), context.getResources().getString(R.string.common_ok));
            }
        }
    }


    /**
     * Shows a non-cancelable 0 to 100 progress dialog and uploads mCurrentPhotoPath to task
     * mCurrentPhotoTask in the background. On success it finishes and relaunches this activity
     * with the intent it was started with. On failure it shows the no-upload dialog.
     */
    public class UploadAttachmentAsync extends ChecklistAsyncTask<Void, String, Media> {

        public void publishProgressNow(int progress) {
            // Sets the bar directly on the 0 to 100 scale set in onPreExecute. The task passes
            // itself to uploadMedia.
            progressBar.setProgress(progress);
        }

        @Override
        protected void onPreExecute() {
            progressBar = new ProgressDialog(context);
            progressBar.setCancelable(false);
            progressBar.setMessage(getResources().getString(R.string.page_attach_progress_uploading));
            progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressBar.setProgress(0);
            progressBar.setMax(100);
            progressBar.show();

            progressBar.setProgress(0);
            super.onPreExecute();
        }


        @Override
        protected Media doInBackground(Void... picture) {
            MediaController mediaController = new MediaController(context);
            // A new MediaController is built per upload; its result, or null, decides which branch
            // onPostExecute takes.
            return mediaController.uploadMedia(this, mCurrentPhotoPath, mCurrentPhotoTask);
        }

        @Override
        protected void onPostExecute(Media mediaUploaded) {
            if (progressBar != null && progressBar.isShowing()) {
                progressBar.dismiss();
            }
            if (mediaUploaded != null) {
                ChecklistLogger.event(context, "task", "attach", "success", null);
                // The starting intent is taken before finish so the same screen, with the same
                // extras, can be started again.
                Intent starterIntent = getIntent();
                finish();
                startActivity(starterIntent);
            } else {
                ChecklistLogger.event(context, "task", "attach", "failed", null);
                showDialog(context.getResources().getString(R.string.page_attachment_no_upload_title), context.getResources().getString(R.string.page_attachment_no_upload_body), context.getResources().getString(R.string.common_ok));
            }
        }
    }

    /**
     * Updates the status of the task at the cursor of the provided parent and refreshes the whole list on success
     */
    public class UpdateStatusAsync extends ChecklistAsyncTask<Void, String, Task> {
        Task parent;
        /**
         * This field shadows the activity's cursor, so the index fixed at construction is used
         * even if the selection changes before the task runs.
         */
        int cursor;
        int toStatus;

        public UpdateStatusAsync(Task xParent, int xCursor, int xStatus) {
            parent = xParent;
            cursor = xCursor;
            toStatus = xStatus;
        }

        @Override
        protected Task doInBackground(final Void... urls) {
            // Runs the same controller status update as clickedStatus, but in the background. The
            // result becomes the parent on success and null otherwise, and only a non-null result
            // redraws the list.
            StatusUpdateResult result = taskController.updateStatus(parent, cursor, toStatus);
            return (result.success ? parent : null);
        }

        @Override
        protected void onPostExecute(Task parentUpdated) {
            if (parentUpdated != null) {
                checklistAdapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Adds a fixed bottom gap in pixels under each row for which isDecorated is true, which
     * excludes smart list rows.
     */
    public class VerticalSpaceItemDecoration extends RecyclerView.ItemDecoration {

        private final int mVerticalSpaceHeight;

        public VerticalSpaceItemDecoration(int mVerticalSpaceHeight) {
            this.mVerticalSpaceHeight = mVerticalSpaceHeight;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            if (isDecorated(view, parent)) {
                outRect.bottom = mVerticalSpaceHeight;
            }
        }
    }

    /**
     * Draws a divider under each visible child, spanning the list's width inside its padding. The
     * one-argument constructor takes the theme's listDivider attribute, and the other takes a
     * given drawable resource.
     */
    public class DividerItemDecoration extends RecyclerView.ItemDecoration {

        private final int[] ATTRS = new int[]{android.R.attr.listDivider};

        public DividerItemDecoration(Context context, int drawableId) {
            mDivider = ContextCompat.getDrawable(context, drawableId);
        }

        private Drawable mDivider;

        public DividerItemDecoration(Context context) {
            // The TypedArray is recycled once the drawable has been read, as
            // obtainStyledAttributes requires.
            final TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
            mDivider = styledAttributes.getDrawable(0);
            styledAttributes.recycle();
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);


                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                // Example: a child ending at 300 px with a 4 px bottom margin and a 2 px divider
                // gets a divider from 304 to 306.
                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + mDivider.getIntrinsicHeight();

                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(c);

            }
        }
    }

    /**
     * A null task, menu, item or icon skips the change.
     */
    public void updateImportantMenuIconColor(Task toUpdate, Menu menu) {
        if (toUpdate != null && menu != null) {
            MenuItem item = menu.findItem(R.id.menu_important);
            if (item != null) {
                Drawable drawable = item.getIcon();
                if (drawable != null) {
                    // colorAccent for an important task, colorIcons otherwise. SRC_IN keeps the
                    // icon's shape and replaces its colour.
                    drawable.setColorFilter(getColorFilter(toUpdate.isImportant() ? R.attr.colorAccent : R.attr.colorIcons), PorterDuff.Mode.SRC_IN);
                    item.setIcon(drawable);
                }
            }
        }
    }

    protected void showActiveMenuIcons() {
        // Runs only on API 14 and above, and only with both a menu and a currentTask. The reminder
        // item is promoted when currentTask has a reminder and demoted otherwise. Important and
        // assign are only promoted here and never demoted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (menuChecklist != null && currentTask != null) {
                MenuItem item;
                if (currentTask.hasReminder()) {
                    item = menuChecklist.findItem(R.id.menu_reminder);
                    if (item != null) {
                        item.setShowAsActionFlags(MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
                    }

                } else {
                    item = menuChecklist.findItem(R.id.menu_reminder);
                    if (item != null) {
                        item.setShowAsActionFlags(MenuItemCompat.SHOW_AS_ACTION_NEVER);
                    }
                }

                if (currentTask.isImportant()) {
                    item = menuChecklist.findItem(R.id.menu_important);
                    if (item != null) {
                        item.setShowAsActionFlags(MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
                    }
                }

                if (currentTask.hasContacts()) {
                    item = menuChecklist.findItem(R.id.menu_assign);
                    if (item != null) {
                        item.setShowAsActionFlags(MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
                    }
                }
            }
        }
    }


    /**
     * True for every row whose view holder is not a SmartListViewHolder, so smart list rows get no
     * bottom spacing.
     */
    public boolean isDecorated(View view, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        return !(holder instanceof ChecklistAdapter.SmartListViewHolder);
    }

}
