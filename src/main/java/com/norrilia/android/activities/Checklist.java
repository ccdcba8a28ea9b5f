/*
 * Shows one task as a checklist screen: its subtasks in a RecyclerView, any attached media as
 * header rows, and its notes in a switcher between a formatted view and an editor. onCreate reads
 * the TaskDestination extra and builds the toolbar, list and buttons. LoadTasksAsync then loads
 * the task off the main thread and, when the task has media, chains LoadAttachmentsAync before the
 * adapter is attached. Toolbar, menu, button and title clicks all go through switchCommand, which
 * handles notes and multi-select commands here and passes the rest to the superclass. Multi-select
 * uses an action mode whose selections live in a MultiSelector shared with the adapter, and the
 * notesInFocus, notesCurrentView and openEditNotes flags keep the notes editor, floating buttons
 * and keyboard in step.
 */
package com.norrilia.android.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.norrilia.android.adapters.ChecklistAdapter;
import com.norrilia.android.api.API;
import com.norrilia.android.base.R;
import com.norrilia.android.bus.BusProvider;
import com.norrilia.android.bus.TaskChangedEvent;
import com.norrilia.android.controllers.MediaController;
import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.globals.Globals;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.Campaign;
import com.norrilia.android.models.Contact;
import com.norrilia.android.models.Media;
import com.norrilia.android.models.Task;
import com.norrilia.android.utils.ChecklistAsyncTask;
import com.norrilia.android.utils.StringUtils;
import com.norrilia.android.views.SmartlistItem;
import com.norrilia.android.views.TaskDestination;
import com.norrilia.android.views.dnd.ChecklistItemTouchHelperCallback;
import com.bignerdranch.android.multiselector.ModalMultiSelectorCallback;
import com.bignerdranch.android.multiselector.MultiSelector;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class Checklist extends TasksList {

    public static int campaignsMaxTask = 0;
    public static int campaignsMaxChecklist = 0;

    /**
     * True while the switcher shows the formatted notesView (its first child) and false while it
     * shows notesEdit; showNotesView and showNotesEdit read it to decide whether to flip, so it
     * must match the switcher's real child.
     */
    boolean notesCurrentView = true;
    // Flag used to open the notes directly in edit mode
    boolean openEditNotes = false;
    /**
     * True only between notesSwitchToEdit and notesLostFocus or notesCancel; it guards against a
     * second long click resetting the editor text and makes saving and cancelling no-ops when no
     * edit is open.
     */
    boolean notesInFocus = false;

    TextView title;

    ViewSwitcher notesSwitcher;
    TextView notesView;
    EditText notesEdit;

    /**
     * Set by the action mode callback when the multi-select menu is inflated; switchToMulti reads
     * it to tint icons and show or hide the assign item, so it stays null until multi-select first
     * starts.
     */
    Menu menuMulti;
    TextView emptyChecklist;

    FloatingActionButton buttonAdd;
    FloatingActionButton buttonOK;
    FloatingActionButton buttonCancel;

    ActionMode mActionMode;
    /**
     * The same instance is handed to the adapter in onCreate, so selections made by tapping rows
     * are the positions read back by the bulk actions below.
     */
    MultiSelector mMultiSelector = new MultiSelector();
    ActionBar actionBar;

    MediaController mediaController;


    /**
     * Callback for the multi-select action mode; menu clicks in that mode go through switchCommand
     * just like toolbar clicks.
     */
    ModalMultiSelectorCallback mMultiMode = new ModalMultiSelectorCallback(mMultiSelector) {

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            super.onCreateActionMode(actionMode, menu);

            getMenuInflater().inflate(R.menu.multi_menu, menu);
            // Kept so switchToMulti can adjust items of this menu once startSupportActionMode has
            // returned.
            menuMulti = menu;

            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            return switchCommand(menuItem.getItemId());
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // Runs however the action mode ends, including the back arrow, so selections are
            // cleared and the normal controls return. Programmatic exits call
            // switchFromMulti(false) first, which nulls mActionMode and then finishes the mode.
            if (mActionMode != null) {
                // Passing true logs the exit as a cancel, since this path is reached only when the
                // mode closed without a bulk action.
                switchFromMulti(true);
            }
            super.onDestroyActionMode(actionMode);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The destination extra names the task to show and whether notes should open in edit mode;
        // without it the screen has nothing to load.
        destination = (TaskDestination) getIntent().getSerializableExtra("destination");

        if (destination == null) {
            ChecklistLogger.log(Log.ERROR, "Checklist.onCreate", "Destination is empty");
            // Finishing before navigating makes sure this empty screen is not left on the back
            // stack.
            finish();
            navigateToDashboard();
        } else {

            setContentView(R.layout.activity_checklist);
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            setNavigationIcon(toolbar);

            // Remove title text
            getSupportActionBar().setTitle(null);

            // Inflate a menu to be displayed in the toolbar
            toolbar.inflateMenu(R.menu.checklist_menu);
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    // Reset cursor
                    cursor = TasksList.INVALID_POSITION;
                    // Handle menu item selection
                    int viewId = item.getItemId();
                    return switchCommand(viewId);
                }
            });

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBack();
                }
            });


            actionBar = getSupportActionBar();

            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayShowCustomEnabled(true);
                View customView = getLayoutInflater().inflate(R.layout.actionbar_title, null);
                title = (TextView) customView.findViewById(R.id.actionbarTitle);
                // Stays blank until LoadTasksAsync sets the task name.
                title.setText(null);
                title.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The layout id is used as a command id here, so switchCommand does not
                        // match any of its own branches and hands it to the superclass.
                        switchCommand(R.layout.actionbar_title);
                    }
                });
                actionBar.setCustomView(customView);
            }


            listView = (RecyclerView) findViewById(R.id.listView);
            mLayoutManager = new LinearLayoutManager(this);
            listView.setLayoutManager(mLayoutManager);
            listView.addItemDecoration(new VerticalSpaceItemDecoration(1));
            listView.addItemDecoration(new DividerItemDecoration(context, R.drawable.divider));

            checklistAdapter = new ChecklistAdapter(this, taskController, listView, true);
            // Sharing the selector lets the adapter mark rows selected and lets switchFromMulti
            // clear those marks in one call.
            checklistAdapter.mMultiSelector = mMultiSelector;

            ItemTouchHelper.Callback callback = new ChecklistItemTouchHelperCallback(checklistAdapter);
            mItemTouchHelper = new ItemTouchHelper(callback);
            // Attaches drag-and-drop through the callback, which acts on the adapter.
            mItemTouchHelper.attachToRecyclerView(listView);



            // Buttons
            buttonAdd = (FloatingActionButton) findViewById(R.id.menu_add);
            buttonAdd.setOnClickListener(this);
            buttonOK = (FloatingActionButton) findViewById(R.id.menu_ok);
            buttonOK.setOnClickListener(this);
            buttonCancel = (FloatingActionButton) findViewById(R.id.menu_cancel);
            buttonCancel.setOnClickListener(this);


            // Notes
            notesSwitcher = (ViewSwitcher) findViewById(R.id.notesSwitcher);
            notesView = (TextView) findViewById(R.id.notesView);
            notesEdit = (EditText) findViewById(R.id.notesEdit);

            // Enable edit mode on long click
            notesView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (!notesInFocus) {
                        notesSwitchToEdit();
                    }
                    // Returning false leaves the long click unconsumed, so other handling of the
                    // event still runs.
                    return false;
                }
            });

            // Empty checklist
            emptyChecklist = (TextView) findViewById(R.id.empty_checklist);

            // Stores this task id under the LAST_PAGE key each time the screen is created.
            Globals.saveLong("LAST_PAGE", destination.getTaskId(), context);

            // Read before loading starts because showInitialNotes and emptyChecklist both depend
            // on it when the load finishes.
            openEditNotes = destination.isEditNotes();

            coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);

            // Started last so that every view the result handler touches has already been found.
            new LoadTasksAsync().startTask();
        }
    }

    /**
     * Classes
     */

    class LoadTasksAsync extends ChecklistAsyncTask<Void, Void, Task> {

        @Override
        protected Task doInBackground(Void... param) {
            // Runs off the main thread; a null result leaves the screen blank with no adapter
            // attached.
            return taskController.getTasksList(destination.getTaskId());
        }

        @Override
        protected void onPostExecute(Task task) {
            if (task != null) {
                currentTask = task;

                // Add to recent history
                TaskController taskController = new TaskController(context);
                taskController.addToRecentTasks(currentTask.getId());

                title.setText(currentTask.getName());
                showInitialNotes();
                // Called here as well as in onCreateOptionsMenu because the load and the menu
                // creation can finish in either order.
                updateImportantMenuIconColor(currentTask, menuChecklist);
                showActiveMenuIcons();

                // With media present the adapter is attached by LoadAttachmentsAync after headers
                // are added; otherwise it is attached here straight away.
                if (currentTask.getMediaIds() != null && currentTask.getMediaIds().size() > 0) {
                    new LoadAttachmentsAync().startTask();
                } else {
                    listView.setAdapter(checklistAdapter);
                    checklistAdapter.notifyDataSetChanged();

                    // Display "Empty checklist" message if necessary
                    emptyChecklist();
                }
            }
        }
    }


    // Loads the media attached to the checklist and adds them as headers
    class LoadAttachmentsAync extends ChecklistAsyncTask<Void, String, List<Media>> {

        @Override
        protected List<Media> doInBackground(Void... param) {
            // Ids that do not resolve to a stored Media are skipped, so the list can be shorter
            // than getMediaIds.
            List<Media> results = new ArrayList<>();

            if (mediaController == null) {
                // Created lazily on the first attachment load and then reused by later loads.
                mediaController = new MediaController(context);
            }

            for (String mediaId : currentTask.getMediaIds()) {
                Media media = mediaController.getByExtId(mediaId);

                if (media != null) {
                    results.add(media);
                }
            }

            return results;
        }

        @Override
        protected void onPostExecute(List<Media> medias) {
            if (medias != null && medias.size() > 0) {
                for (Media media : medias) {
                    // Each media becomes one attachment header, keyed by its id and labelled with
                    // its file name.
                    checklistAdapter.addHeaderSmart(SmartlistItem.TYPE_ATTACHMENT, media.getFilename(), media.getId());
                }
            }

            // Attaching only after the headers are in place means the list first draws with
            // attachments already at the top.
            listView.setAdapter(checklistAdapter);
            checklistAdapter.notifyDataSetChanged();

            // Display "Empty checklist" message if necessary
            emptyChecklist();
        }
    }


    /**
     * Override methods
     */


    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed, so TaskChangedEvent reloads happen only for a visible
        // screen; onPause undoes it.
        BusProvider.getInstance().register(this);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Saves an open notes edit before pausing, then stops receiving bus events.
        notesLostFocus();
        BusProvider.getInstance().unregister(this);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateNotesHeight();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.checklist_menu, menu);

        // Menu icons are tinted with the theme's icon and accent colour attributes.
        tintMenu(menu, R.attr.colorIcons, R.attr.colorAccent);

        // Persist menu instance
        menuChecklist = menu;
        updateImportantMenuIconColor(currentTask, menuChecklist);
        showActiveMenuIcons();
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Reset cursor
        cursor = TasksList.INVALID_POSITION;

        // Handle menu item selection
        int viewId = item.getItemId();
        // The result is ignored here and the superclass still gets the item.
        switchCommand(viewId);

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onBackPressed() {
        goBack();
    }


    public void goBack() {
        // Navigate to parent task
        if (currentTask == null) {
            // Before the task has loaded there is no parent to go to, so back goes to the
            // dashboard.
            navigateToDashboard();
        } else {
            navigateToTask(currentTask.getParentId(), false);
        }
    }


    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switchCommand(viewId);
    }


    @Override
    public boolean switchCommand(int viewId) {
        // Most commands report handled; multiAssign returns its own value and unmatched ids take
        // whatever the superclass returns.
        boolean result = true;

        if (viewId == R.id.menu_ok) {
            notesLostFocus();
        } else if (viewId == R.id.menu_cancel) {
            notesCancel();
        } else if (viewId == R.id.menu_multi) {
            switchToMulti();
        } else if (viewId == R.id.menu_multi_select_all) {
            multiSelectAll();
        } else if (viewId == R.id.menu_multi_important) {
            multiImportant();
        } else if (viewId == R.id.menu_multi_delete) {
            multiDelete();
        } else if (viewId == R.id.menu_multi_assign) {
            result = multiAssign();
        } else if (viewId == R.id.menu_multi_move_to) {
            multiMoveTo();
        } else if (viewId == R.id.menu_multi_copy_to) {
            multiCopyTo();
        } else {
            result = super.switchCommand(viewId);
        }

        return result;
    }

    @Subscribe
    public void onTaskChangeEvent(TaskChangedEvent event) {
        // A change from a sync reloads the list, once the first load has set currentTask.
        if (currentTask != null) {
            reloadAndRefresh();
        }
    }

    private void reloadAndRefresh() {
        // Reloads synchronously from the controller and replaces currentTask, then redraws the
        // list.
        this.currentTask = taskController.getTasksList(destination.getTaskId());
        checklistAdapter.notifyDataSetChanged();
    }


    /**
     * Methods
     */

    /**
     * Show helper text in case there are neither tasks nor notes for the task
     */
    private void emptyChecklist() {
        // All of these must hold: no tasks in the adapter, a loaded task with empty notes, and
        // notes not opening in edit mode; this only ever shows the message, and hiding it is left
        // to FABswitchToNotes and switchToMulti.
        if ((checklistAdapter != null &&
                checklistAdapter.getTasksCount() == 0) && (currentTask != null &&
                StringUtils.isEmpty(currentTask.getNotes())) &&
                !openEditNotes) {

            // Check if we are on level 0
            if (currentTask != null && currentTask.getParentId() == 0) {
                emptyChecklist.setText(R.string.page_checklist_empty_checklist);
            } else {
                emptyChecklist.setText(R.string.page_checklist_empty_task);
            }

            emptyChecklist.setVisibility(View.VISIBLE);

        }
    }


    public void gotoWizard(Campaign campaign) {

        // Read before building the intent; the task id extra is added only when a working task
        // exists.
        Task task = getWorkingTask();

        // Navigate to default workflow
        Intent i = new Intent(context, Wizard.class);
        i.putExtra("title", campaign.getTitle());
        i.putExtra("url", campaign.getTargetUrl());
        // Passes the campaign's title and target URL to the wizard, and this screen is finished
        // once the wizard starts.
        i.putExtra("backToParent", false);

        if (task != null) {
            i.putExtra("taskId", task.getId());
        }

        startActivity(i);
        transitionInto();
        finish();
    }


    public void showInitialNotes() {

        if (currentTask != null) {

            // Set before deciding visibility, so the line limit is already right when the notes
            // appear.
            updateNotesHeight();
            String txtNotes = currentTask.getNotes();

            // Always display notes if we activate notes edit
            if (openEditNotes || !StringUtils.isEmpty(txtNotes)) {
                notesSwitcher.setVisibility(View.VISIBLE);
                if (openEditNotes) {
                    // Notes were requested in edit mode
                    notesSwitchToEdit();
                } else {
                    showNotesView(txtNotes);
                }
            }
        }
    }


    public void showNotesView(String txtNotes) {

        if (txtNotes == null) {
            txtNotes = "";
        }

        // Add line breaks
        txtNotes = txtNotes.replace("\n", "<br/>");
        notesView.setText(Html.fromHtml(txtNotes));
        // Lets links in the parsed notes be tapped.
        notesView.setMovementMethod(LinkMovementMethod.getInstance());

        notesSwitcher.setVisibility(View.VISIBLE);
        if (!notesCurrentView) {
            // Flips back only when the editor is showing, because showPrevious on the first child
            // would move away from the view.
            notesSwitcher.showPrevious();
        }
        notesCurrentView = true;

        // Restores the list that showNotesEdit hid.
        listView.setVisibility(View.VISIBLE);
    }


    public void showNotesEdit(String txtNotes) {

        if (txtNotes == null) {
            txtNotes = "";
        }

        notesEdit.setText(txtNotes);

        notesSwitcher.setVisibility(View.VISIBLE);
        if (notesCurrentView) {
            // Flips only when the formatted view is showing, mirroring the check in showNotesView.
            notesSwitcher.showNext();
        }
        notesCurrentView = false;

        // The list is hidden while editing so the editor has the screen space.
        listView.setVisibility(View.GONE);
    }


    public void notesSwitchToEdit() {

        if (!notesInFocus) {
            notesInFocus = true;

            String txtNotes = "";

            if (currentTask != null && currentTask.getNotes() != null) {
                txtNotes = currentTask.getNotes();
            }
            showNotesEdit(txtNotes);

            // Puts the cursor after the last character so typing appends to existing notes.
            notesEdit.setSelection(notesEdit.getText().length());
            notesEdit.requestFocus();

            showKeyboard();
            // Swaps the add button for OK and Cancel for as long as the edit stays open.
            FABswitchToNotes();
        }
    }


    // Lost focus from Edit text
    public void notesLostFocus() {

        if (notesInFocus) {
            notesInFocus = false;
            // Clearing openEditNotes lets emptyChecklist show its message again on later checks.
            openEditNotes = false;
            FABSwitchToAdd();
            hideKeyboard();

            String newText = notesEdit.getText().toString();
            String currentNotes = currentTask.getNotes();

            // Save in DB only if changed
            if (!StringUtils.equals(newText, currentNotes)) {

                TaskController taskController = new TaskController(context);
                // Fetches a fresh copy by id so the update is applied to the stored task rather
                // than the one loaded when the screen opened.
                Task task = taskController.getTask(currentTask.getId());

                if (task == null) {
                    // The task no longer exists
                    navigateToDashboard();
                    // Returns before showNotesView, because this screen no longer has a task to
                    // show.
                    return;
                }
                taskController.updateNotes(task, newText);
                ChecklistLogger.event(context, "task", "notes", "updated", null);

                // Keeps the in-memory task in step, so a later cancel or comparison sees the saved
                // text.
                currentTask.setNotes(newText);
            }
            showNotesView(newText);
        }
    }


    public void notesCancel() {
        if (notesInFocus) {
            notesInFocus = false;
            openEditNotes = false;
            hideKeyboard();
            FABSwitchToAdd();
            // Discards the editor text and shows the notes held in currentTask.
            showNotesView(currentTask.getNotes());
        }
    }


    private void FABswitchToNotes() {
        buttonAdd.setVisibility(View.GONE);
        buttonOK.setVisibility(View.VISIBLE);
        buttonCancel.setVisibility(View.VISIBLE);
        // Hides the empty message so it does not sit under the open editor.
        emptyChecklist.setVisibility(View.GONE);
    }


    private void FABSwitchToAdd() {
        buttonAdd.setVisibility(View.VISIBLE);
        buttonOK.setVisibility(View.GONE);
        buttonCancel.setVisibility(View.GONE);
    }


    public void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // SHOW_IMPLICIT asks for the keyboard on the notes editor, which has just requested
            // focus.
            imm.showSoftInput(notesEdit, InputMethodManager.SHOW_IMPLICIT);
        }
    }


    private void hideKeyboard() {
        // Uses whichever view has focus for the window token; with nothing focused no keyboard
        // call is made.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
 

    protected int getDisplayHeight() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Returns the default display height in pixels.
        return size.y;
    }


    private void updateNotesHeight() {

        // Applies only before the task loads or when it has subtasks; a task with no subtasks
        // keeps the layout's line limit so the notes can use the whole space.
        if (currentTask ==  null || currentTask.getSubtasksCount() != 0) {
            // Thresholds are in display pixels: a height of 900 fails the first test and passes
            // the second, giving 6 lines, and 600 or less gives 3.
            if (getDisplayHeight() > 1000) {
                notesView.setMaxLines(10);
            } else if (getDisplayHeight() > 800) {
                notesView.setMaxLines(6);
            } else if (getDisplayHeight() > 600) {
                notesView.setMaxLines(4);
            } else {
                notesView.setMaxLines(3);
            }
        }
    }


    void switchToMulti() {

        // With no items there is nothing to select, so multi-select is not started.
        if (checklistAdapter.getItemCount() != 0) {

            ChecklistLogger.crumb(context, "switchToMulti:" + cursor);
            ChecklistLogger.event(context, "task", "multi", null, null);

            // Turning off clear-on-prepare keeps selections when the action mode is re-prepared.
            mMultiMode.setClearOnPrepare(false);
            mActionMode = startSupportActionMode(mMultiMode);
            checklistAdapter.notifyDataSetChanged();

            tintMenu(menuMulti, R.attr.colorIcons, R.attr.colorAccent);

            // Hide "assign" option if there are no contacts
            if (menuMulti != null) {
                MenuItem item = menuMulti.findItem(R.id.menu_multi_assign);
                if (item != null) {
                    // Assign is shown only when the task has contacts to choose from.
                    item.setVisible(currentTask.hasContacts());
                }
            }

            // Notes, the add button and the empty message are hidden for the length of
            // multi-select; switchFromMulti brings them back.
            notesSwitcher.setVisibility(View.GONE);
            buttonAdd.setVisibility(View.GONE);
            emptyChecklist.setVisibility(View.GONE);
        }
    }


    void switchFromMulti(boolean isCancel) {

        ChecklistLogger.crumb(context, "switchFromMulti:" + cursor);
        // Clears selections and turns selection mode off so rows react to taps normally again.
        mMultiMode.getMultiSelector().clearSelections();
        mMultiSelector.setSelectable(false);

        if (mActionMode != null) {
            ActionMode actionMode = mActionMode;
            // Clearing the field before finishing makes onDestroyActionMode skip its own call
            // here, so a programmatic exit does not run twice or log a cancel.
            mActionMode = null;
            actionMode.finish();
        }

        // Log cancel event
        if (isCancel) {
            ChecklistLogger.event(context, "task", "multi", "cancel", null);
        }

        checklistAdapter.notifyDataSetChanged();
        // Rebuilds the notes area and empty message hidden by switchToMulti.
        showInitialNotes();
        buttonAdd.setVisibility(View.VISIBLE);
        emptyChecklist();
    }


    void multiSelectAll() {
        ChecklistLogger.event(context, "task", "multi", "select-all", null);
        ChecklistLogger.crumb(context, "multiSelectAll");
        // The adapter toggles selection over all rows and the action mode stays open.
        checklistAdapter.toggleSelectAll();
    }


    private void multiImportant() {

        ChecklistLogger.crumb(context, "multiImportant");

        // i is the row index matched against the selector, counted across every subtask whether
        // selected or not.
        int i = 0;
        long count = 0;

        // Mark as important
        for (Task task : currentTask.getSubTasks()) {
            // The -1 passed with the row index is the second argument to isSelected.
            if (mMultiSelector.isSelected(i, -1)) {
                taskController.updateImportance(task, Task.Importance_HIGH);
                count++;
            }
            i++;
        }

        ChecklistLogger.event(context, "task", "multi", "important", count);

        // Leaves multi-select without logging a cancel, since this action completed.
        switchFromMulti(false);
    }


    private void multiDelete() {
        ChecklistLogger.crumb(context, "multiDelete");

        // Delete all selected tasks; positions shift after each removal
        List<Integer> selected = mMultiSelector.getSelectedPositions();

        int count = 0;

        for (Integer cur : selected) {
            // Each earlier deletion shifts later rows up by one, so the number already deleted is
            // subtracted; with selected positions 2 and 5 in ascending order the calls use 2 and
            // then 4.
            taskController.updateStatus(currentTask, cur - count, Task.STATUS_DELETED);
            count++;
        }

        ChecklistLogger.event(context, "task", "multi", "delete", new Long(selected.size()));

        switchFromMulti(false);
    }


    private boolean multiAssign() {
        // Three branches: logged in shows the contact dialog, a bad-credentials flag shows the
        // logged-out dialog, and anything else shows the unsupported-operation dialog; each logs
        // the same event with its own value.
        if (loginController.isAlreadyLoggedIn()) {
            ChecklistLogger.event(context, "task", "multi", "assign-click", new Long(0));

            final ArrayList<Contact> contacts = getTaskContacts(currentTask);
            AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
            builderSingle.setTitle(context.getResources().getString(R.string.page_assign_title));

            final ArrayAdapter<Contact> arrayAdapter = new ArrayAdapter<Contact>(this, android.R.layout.select_dialog_singlechoice, contacts);

            builderSingle.setPositiveButton(context.getResources().getString(R.string.page_assign_manage), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    ChecklistLogger.event(context, "task", "multi", "assign-manage", null);

                    Intent i = new Intent(context, AssignContact.class);
                    i.putExtra("taskId", currentTask.getId());
                    // Tells the assign screen whether a single row was targeted, judged by whether
                    // the cursor is set.
                    i.putExtra("returnParent", cursor != TasksList.INVALID_POSITION);
                    startActivity(i);
                    transitionInto();
                    // This screen is finished when leaving to manage contacts.
                    finish();
                }
            });

            builderSingle.setNegativeButton(context.getResources().getString(R.string.page_assign_invite), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    ChecklistLogger.event(context, "task", "multi", "assign-invite", null);

                    Intent i = new Intent(context, InviteContacts.class);

                    Bundle b = new Bundle();
                    b.putBoolean("fromAssign", true);
                    b.putSerializable("task", currentTask);
                    i.putExtras(b);
                    startActivity(i);
                    // Unlike the manage path this does not finish, so returning from the invite
                    // screen comes back here with multi-select still open.
                    transitionInto();
                }
            });

            // Item 0 starts checked, but assignment happens only when the user taps a contact.
            builderSingle.setSingleChoiceItems(arrayAdapter, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    ChecklistLogger.crumb(context, "multiAssign:set:" + which);

                    dialog.dismiss();
                    Contact contact = arrayAdapter.getItem(which);
                    updateAssignedToMulti(contact);
                }
            });
            builderSingle.show();
        } else if (API.isBadCredentialsFlag(context)) {
            ChecklistLogger.event(context, "task", "multi", "assign-click", new Long(-1));
            showLoggedOutDialog();
        } else {
            ChecklistLogger.event(context, "task", "multi", "assign-click", new Long(-2));
            showUnsupportedOperationDialog();
        }

        return false;
    }


    private void updateAssignedToMulti(Contact contact) {
        ChecklistLogger.crumb(context, "updateAssignedToMulti");

        List<Integer> selected = mMultiSelector.getSelectedPositions();
        List<Task> selectedTasks = new ArrayList<>();

        // Positions are turned into tasks before anything changes, so all of them refer to the
        // same list order.
        for (Integer cur : selected) {
            selectedTasks.add(currentTask.getSubTaskAtPosition(cur));
        }

        if (contact.getAvatar() == null || contact.getAvatar().trim().length() == 0) {
            // A blank or missing avatar is filled from the contact's smart avatar before tasks are
            // assigned.
            contact.setAvatar(contact.getSmartAvatar());
        }

        // With no selection the controller is not called, yet the event is still logged with 0 and
        // multi-select ends.
        if (selectedTasks.size() > 0) {
            taskController.assignTaskMulti(selectedTasks, contact);
        }

        ChecklistLogger.event(context, "task", "multi", "assign", new Long(selectedTasks.size()));

        switchFromMulti(false);
    }


    private void multiMoveTo() {

        List<Integer> selected = mMultiSelector.getSelectedPositions();
        ArrayList<Task> selectedTasks = new ArrayList<>();

        for (Integer cur : selected) {
            selectedTasks.add(currentTask.getSubTaskAtPosition(cur));
        }

        ChecklistLogger.crumb(context, "multiMoveTo:" + selectedTasks.size());
        ChecklistLogger.event(context, "task", "multi", "move", new Long(selectedTasks.size()));

        if (selectedTasks.size() > 0) {
            Intent i = new Intent(context, Move.class);
            // The selected tasks and the current task go to the move screen as extras, and this
            // screen is finished behind it.
            i.putExtra("tasks", selectedTasks);
            i.putExtra("origin", currentTask);
            startActivity(i);
            transitionInto();
            finish();
        } else {
            // With nothing selected, no screen opens and only multi-select is closed.
            switchFromMulti(false);
        }
    }


    private void multiCopyTo() {

        List<Integer> selected = mMultiSelector.getSelectedPositions();
        ArrayList<Task> selectedTasks = new ArrayList<>();

        for (Integer cur : selected) {
            selectedTasks.add(currentTask.getSubTaskAtPosition(cur));
        }

        ChecklistLogger.crumb(context, "multiCopyTo:" + selectedTasks.size());
        ChecklistLogger.event(context, "task", "multi", "copy", new Long(selectedTasks.size()));

        if (selectedTasks.size() > 0) {
            Intent i = new Intent(context, Copy.class);
            // Same flow as multiMoveTo, sending the tasks and origin to the copy screen instead.
            i.putExtra("tasks", selectedTasks);
            i.putExtra("origin", currentTask);
            startActivity(i);
            transitionInto();
            finish();
        } else {
            switchFromMulti(false);
        }
    }
}
