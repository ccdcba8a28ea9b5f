/*
 * Feeds a RecyclerView for a checklist screen: first the header rows kept in mHeaderViews (smart
 * lists, hints and attachments), then one row per subtask of the activity's currentTask. Adapter
 * positions become subtask indexes by subtracting the header count. That count drops to zero while
 * the shared MultiSelector is selectable, so headers disappear in selection mode. Clicks, popup
 * menu choices and swipes are handed to the TasksList activity, usually after its cursor is set to
 * the affected subtask index. Drag and drop reorders the subtask list live in onItemMove, and
 * onItemDrop asks the activity to commit the move, replaying it backwards if that fails.
 */
package com.norrilia.android.adapters;

import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrilia.android.activities.TasksList;
import com.norrilia.android.base.R;
import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.Task;
import com.norrilia.android.views.SmartlistItem;
import com.norrilia.android.views.dnd.ItemTouchHelperAdapter;
import com.norrilia.android.views.dnd.ItemTouchHelperViewHolder;
import com.bignerdranch.android.multiselector.MultiSelector;
import com.bignerdranch.android.multiselector.SwappingHolder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ChecklistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchHelperAdapter {

    /**
     * Activity that owns the current task and receives every command and click raised by the rows.
     */
    TasksList main;
    TaskController taskController;
    /**
     * Shared with every task row holder; its selectable state also decides whether headers are
     * counted.
     */
    public MultiSelector mMultiSelector = new MultiSelector();
    RecyclerView listView;
    boolean mAllowDnD;
    /**
     * Header rows, shown in list order before the subtasks; adapter position p < getHeaderCount()
     * is header index p.
     */
    List<SmartlistItem> mHeaderViews;
    /**
     * Id of the task being dragged, captured on the first onItemMove of a drag and cleared by
     * onItemDrop.
     */
    Long dndFromTaskId;
    ImageLoader imageLoader;
    public DisplayImageOptions contactImageOptions;
    /**
     * Remembers whether the last toggleSelectAll selected everything, so the next call knows to
     * clear instead.
     */
    boolean lastSelectAll = false;

    public ChecklistAdapter(TasksList main, TaskController taskController, RecyclerView listView, boolean allowDnD) {
        this.main = main;
        this.taskController = taskController;
        this.listView = listView;
        mAllowDnD = allowDnD;
        mHeaderViews = new ArrayList<SmartlistItem>();

        // prepare image loader
        imageLoader = ImageLoader.getInstance();
        // Any loading, failed or empty-URI avatar falls back to the default_contact drawable;
        // loaded images are cached in memory and on disk.
        contactImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_contact)
                .showImageOnFail(R.drawable.default_contact)
                .showImageForEmptyUri(R.drawable.default_contact)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }

    // NOTE: the following events are passed on to the main activity
    private boolean switchCommand(View v) {
        // Returns true when the clicked view's id is handled here; any other id goes to
        // main.switchCommand and its result is returned. A false result makes
        // TaskItemViewHolder.onClick navigate into the task.
        boolean result = true;
        final int i = v.getId();
        if (i == R.id.menu) {
            showPopupMenu(v);
        } else if (i == R.id.check) {
            main.clickedStatus();
        } else if (i == R.id.important) {
            main.clickedImportance();
        } else if (i == R.id.avatarIcon || i == R.id.avatarText) {
            main.clickedAssign();
        } else if (i == R.id.reminderIcon) {
            main.clickedReminder();
        } else {
            result = main.switchCommand(i);
        }
        return result;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View rowView;
        // Dashboard hints share the smart list layout and holder, so both header kinds bind the
        // same way. Attachments get their own layout with a delete control.
        if (viewType == SmartlistItem.TYPE_TASK) {
            rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_checklist, parent, false);
            return new TaskItemViewHolder(rowView, mMultiSelector);
        } else if (viewType == SmartlistItem.TYPE_SMARTLIST) {
            rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_smartlist, parent, false);
            return new SmartListViewHolder(rowView);
        } else if (viewType == SmartlistItem.TYPE_DASHBOARD_HINT) {
            rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_smartlist, parent, false);
            return new SmartListViewHolder(rowView);
        } else if (viewType == SmartlistItem.TYPE_ATTACHMENT) {
            rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_attachment, parent, false);
            return  new AttachmentViewHolder(rowView);
        }
        return null;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int adapterPosition) {
        // Task rows are bound from the subtask at the adapter position minus the header count.
        // Header rows index mHeaderViews directly by adapter position, since headers always come
        // first. Every branch sets visibility in both directions because recycled holders keep
        // whatever the previous item left.
        if (holder instanceof TaskItemViewHolder) {
            final TaskItemViewHolder taskViewHolder = (TaskItemViewHolder) holder;
            // Subtask index stored on the holder; with two headers, adapter position 5 gives pos
            // 3.
            final int pos = getPosition(adapterPosition);
            Task task = getTask(adapterPosition);
            if (task == null) {
                ChecklistLogger.crumb(main, "ChecklistAdapter.onBindViewHolder:task is null:"+adapterPosition+":"+pos);
                ChecklistLogger.exception("ChecklistAdapter.onBindViewHolder:task is null:" + adapterPosition + ":" + pos);
                // Falls back to the first subtask so the row still binds; the crumb and exception
                // record both positions for diagnosis.
                task = main.currentTask.getSubTaskAtPosition(0);
            }

            taskViewHolder.pos = pos;
            taskViewHolder.text.setText(task.getName());
            taskViewHolder.check.setChecked(task.isCompleted());
            taskViewHolder.notes.setText(task.getNotes());
            int tintFilter = main.getColorFilter(R.attr.editTextColor);
            int tintFilterAccent = main.getColorFilter(R.attr.colorAccent);

            // assigned
            if (task.hasContacts()) {
                // With an assignee id of 0 the local avatar string is null, which
                // URLUtil.isValidUrl rejects, so the text badge shows page_assign_me_short.
                if (task.getAssignedTo() == 0L) {
                    final String assignedToAvatar = null;
                    if (URLUtil.isValidUrl(assignedToAvatar)) {
                        taskViewHolder.avatarText.setVisibility(View.GONE);
                        imageLoader.displayImage(assignedToAvatar, taskViewHolder.avatarIcon, contactImageOptions);
                        taskViewHolder.avatarIcon.setVisibility(View.VISIBLE);
                    } else {
                        taskViewHolder.avatarText.setVisibility(View.VISIBLE);
                        taskViewHolder.avatarText.setText(R.string.page_assign_me_short);
                        taskViewHolder.avatarIcon.setVisibility(View.GONE);
                    }
                } else {
                    final String assignedToAvatar = task.getAssignedToAvatar();
                    if (URLUtil.isValidUrl(assignedToAvatar)) {
                        taskViewHolder.avatarText.setVisibility(View.GONE);
                        imageLoader.displayImage(assignedToAvatar, taskViewHolder.avatarIcon, contactImageOptions);
                        taskViewHolder.avatarIcon.setVisibility(View.VISIBLE);
                    } else if ((assignedToAvatar != null) && (assignedToAvatar.length() >= 2)) {
                        taskViewHolder.avatarIcon.setVisibility(View.GONE);
                        taskViewHolder.avatarText.setVisibility(View.VISIBLE);
                        taskViewHolder.avatarText.setText(assignedToAvatar.substring(0, 2));
                    } else {
                        taskViewHolder.avatarText.setVisibility(View.GONE);
                        // A null URI makes the image loader show the empty-URI drawable,
                        // default_contact, set in the constructor options.
                        imageLoader.displayImage(null, taskViewHolder.avatarIcon, contactImageOptions);
                        taskViewHolder.avatarIcon.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                taskViewHolder.avatarIcon.setVisibility(View.GONE);
                taskViewHolder.avatarText.setVisibility(View.GONE);
            }

            // important
            if (task.isImportant()) {
                taskViewHolder.importantIcon.setVisibility(View.VISIBLE);
                taskViewHolder.importantIcon.setColorFilter(tintFilterAccent, PorterDuff.Mode.SRC_IN);
            } else {
                taskViewHolder.importantIcon.setVisibility(View.GONE);
            }

            // attachment
            if (task.hasAttachments()) {
                taskViewHolder.attachmentIcon.setVisibility(View.VISIBLE);
                taskViewHolder.attachmentIcon.setColorFilter(tintFilter, PorterDuff.Mode.SRC_IN);
            } else {
                taskViewHolder.attachmentIcon.setVisibility(View.GONE);
            }

            // subtasks
            if (task.hasSubtasks()) {
                // Bold title marks a task that has subtasks of its own; the NORMAL branch resets
                // recycled rows.
                taskViewHolder.text.setTypeface(null, Typeface.BOLD);
            } else {
                taskViewHolder.text.setTypeface(null, Typeface.NORMAL);
            }

            // reminder
            boolean hasReminder = task.hasReminder();
            if (hasReminder) {
                taskViewHolder.reminderIcon.setVisibility(View.VISIBLE);
                taskViewHolder.reminderIcon.setColorFilter(tintFilter, PorterDuff.Mode.SRC_IN);
            } else {
                taskViewHolder.reminderIcon.setVisibility(View.GONE);
            }
        } else if (holder instanceof SmartListViewHolder) {
            final SmartListViewHolder smartListViewHolder = (SmartListViewHolder) holder;
            // In selection mode headers are not counted, so this holder is only hidden rather than
            // bound.
            if ((mMultiSelector != null) && mMultiSelector.isSelectable()) {
                smartListViewHolder.row.setVisibility(View.GONE);
            } else {
                final SmartlistItem data = mHeaderViews.get(adapterPosition);
                smartListViewHolder.data = data;
                // The row's view id becomes the header's command id, and onClick sends data.id to
                // main.switchCommand.
                smartListViewHolder.row.setId(data.id);
                smartListViewHolder.icon.setImageResource(data.icon);
                smartListViewHolder.title.setText(data.title);
                // A positive counter is shown as a number and hides the close icon; otherwise the
                // counter is hidden and the close icon appears only for counter == -2.
                if (data.counter > 0) {
                    smartListViewHolder.counter.setVisibility(View.VISIBLE);
                    smartListViewHolder.counter.setText(Integer.toString(data.counter));
                    smartListViewHolder.close.setVisibility(View.GONE);
                } else {
                    smartListViewHolder.counter.setVisibility(View.GONE);
                    smartListViewHolder.close.setVisibility(data.counter == -2 ? View.VISIBLE : View.GONE);
                }
            }
        } else if (holder instanceof AttachmentViewHolder) {
            final AttachmentViewHolder attachmentViewHolder = (AttachmentViewHolder) holder;
            if ((mMultiSelector != null) && mMultiSelector.isSelectable()) {
                attachmentViewHolder.row.setVisibility(View.GONE);
            } else {
                main.tint(attachmentViewHolder.delete, R.attr.editTextColor);
                final SmartlistItem data = mHeaderViews.get(adapterPosition);
                attachmentViewHolder.filename.setText(data.title);
                // Kept on the holder so its clicks can pass the attachment id to the activity.
                attachmentViewHolder.itemId = data.itemId;
            }
        }
    }

    /**
     * Opens the per-row action menu anchored on the tapped view. The reflection step reaches
     * PopupMenu's private mPopup helper and calls setForceShowIcon(true) so menu items show icons;
     * if the field or method is missing, the error is logged and the menu opens without forced
     * icons.
     */
    public void showPopupMenu(View view) {
        ActionBar actionBar = main.getSupportActionBar();

        // Uses the action bar's themed context so the popup takes the action bar theme.
        PopupMenu popup = new PopupMenu(actionBar.getThemedContext(), view);
        try {
            Field[] fields = popup.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popup);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Exception e) {
            ChecklistLogger.exception("ChecklistAdapter.showPopupMenu", e);
        }

        popup.getMenuInflater().inflate(R.menu.checklist_menu, popup.getMenu());

        // The remove-completed and multi-select entries of the shared checklist_menu are hidden
        // for a single row; both are null-checked in case the menu lacks them.
        final MenuItem remove = popup.getMenu().findItem(R.id.menu_remove_completed);
        if (remove != null) remove.setVisible(false);

        final MenuItem multi = popup.getMenu().findItem(R.id.menu_multi);
        if (multi != null) multi.setVisible(false);

        main.tintMenu(popup.getMenu(), R.attr.colorIcons, R.attr.colorAccent);
        ChecklistLogger.event(main, "action-menu", "action-menu", "task", null);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            // Click a menu item
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                final int id = item.getItemId();
                // Menu choices go straight to the activity, which relies on main.cursor already
                // set by the row's onClick.
                return main.switchCommand(id);
            }
        });

        // The anchor is highlighted with the inverse color while the menu is open, and the dismiss
        // listener restores the normal background.
        view.setBackgroundColor(getInverseBackground());
        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                view.setBackgroundColor(getBackground());
            }
        });
        popup.show();
    }

    /**
     * Moves the dragged subtask one adjacent swap at a time, so the items in between shift by one.
     * Example: from 1 to 3 swaps (1,2) then (2,3); the task at 1 ends at 3 and tasks at 2 and 3
     * move up to 1 and 2. Only the two endpoint subtasks get their position field updated here.
     */
    @Override
    public void onItemMove(int fromAdapterPosition, int toAdapterPosition) {
        final int fromPosition = getPosition(fromAdapterPosition);
        final int toPosition = getPosition(toAdapterPosition);
        // Captured only while null, because after the swaps the original index no longer holds the
        // dragged task, so later moves of the same drag must not overwrite it.
        if (dndFromTaskId == null) {
            dndFromTaskId = main.currentTask.getSubTaskAtPosition(fromPosition).getId();
        }
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(main.currentTask.getSubTasks(), i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(main.currentTask.getSubTasks(), i, i - 1);
            }
        }
        main.currentTask.getSubTaskAtPosition(fromPosition).setPosition(fromPosition);
        main.currentTask.getSubTaskAtPosition(toPosition).setPosition(toPosition);

        ChecklistLogger.crumb(main, "checklistAdapter:onItemMove:"+fromAdapterPosition+":"+toAdapterPosition);
        // Adapter positions, not subtask indexes, are reported because the header rows shift the
        // list.
        notifyItemMoved(fromAdapterPosition, toAdapterPosition);
    }

    @Override
    public void onItemDrop(int fromAdapterPosition, int toAdapterPosition) {
        final int fromPosition = getPosition(fromAdapterPosition);
        final int toPosition = getPosition(toAdapterPosition);
        // main.drop gets the dragged task's id and subtask indexes. If it returns false, the case
        // is logged and onItemMove runs back from the drop to the start, undoing the move.
        if (!main.drop(dndFromTaskId, fromPosition, toPosition)) {
            ChecklistLogger.exception("ChecklistAdapter.onItemDrop: drop returned false:"+fromAdapterPosition+":"+toAdapterPosition+":"+fromPosition+":"+toPosition);
            ChecklistLogger.crumb(main, "checklistAdapter:onItemDrop:"+fromAdapterPosition+":"+toAdapterPosition);
            onItemMove(toAdapterPosition, fromAdapterPosition);
        }
        // Cleared in both outcomes so the next drag captures its own task id.
        dndFromTaskId = null;
    }

    /**
     * A swipe removes the task: main.cursor receives the subtask index before clickedRemoveTask is
     * called.
     */
    @Override
    public void onItemDismiss(int position, int direction) {
        ChecklistLogger.crumb(main, "checklistAdapter:onItemDismiss:swipe:"+position+":"+direction);

        main.cursor = getPosition(position);
        main.clickedRemoveTask();
    }

    // NOTE this duplicates the logic for clicking on a checklist item
    public void click(int adapterPosition) {
        // Same bounds check as TaskItemViewHolder.onClick; positions falling on a header are
        // negative and are ignored.
        final int position = getPosition(adapterPosition);
        if ((main.currentTask != null) && (position >= 0) && (position < main.currentTask.getSubTasksSize())) {
            main.navigateToTask(main.getNavigationTaskId(main.currentTask,position), true);
        }
    }

    /**
     * Converts an adapter position to a subtask index; headers yield negative results, e.g. with
     * three headers position 1 gives -2.
     */
    private int getPosition(int adapterPosition) {
        return adapterPosition - getHeaderCount();
    }

    @Override
    public int getItemCount() {
        // Headers come first, then the subtasks of the current task, or none when there is no
        // current task.
        return getHeaderCount() + getTasksCount();
    }

    public int getTasksCount() {
        return (main.currentTask == null) ? 0 : main.currentTask.getSubTasksSize();
    }

    public int getHeaderCount() {
        // No selector means all headers count; a selectable selector hides them all, so selection
        // positions match subtask indexes.
        return (mMultiSelector == null) ? mHeaderViews.size() : mMultiSelector.isSelectable() ? 0 : mHeaderViews.size();
    }

    /**
     * Only the list is cleared; the caller must notify the adapter for rows to update.
     */
    public void resetHeaders() {
        mHeaderViews.clear();
    }

    public void addHeaderSmart(int type, int id, int icon, String title, int counter) {
        SmartlistItem item = new SmartlistItem(type, id, icon, title, counter);
        mHeaderViews.add(item);
    }

    public void addHeaderSmart(int type, int id, int icon, String title, int counter, int closeId) {
        SmartlistItem item = new SmartlistItem(type, id, icon, title, counter, closeId);
        mHeaderViews.add(item);
    }

    public void addHeaderSmart(int type, String filename, long id) {
        SmartlistItem item = new SmartlistItem(type, filename, id);
        mHeaderViews.add(item);
    }

    // NOTE returns the position where the header is removed from or -1 if not found
    public int removeHeader(long id) {
        Iterator<SmartlistItem> itr = mHeaderViews.iterator();
        int i = 0;
        while (itr.hasNext()) {
            SmartlistItem item = itr.next();
            if (item.itemId == id) {
                itr.remove();
                return i;
            }
            i++;
        }
        return -1;
    }

    @Override
    public int getItemViewType(int position) {
        // Header positions take the stored item type; every later position is a task row.
        return isPositionHeader(position) ? mHeaderViews.get(position).type : SmartlistItem.TYPE_TASK;
    }

    private boolean isPositionHeader(int position) {
        return position < getHeaderCount();
    }

    private Task getTask(int position) {
        // Null when there is no current task; a position inside the headers gives a negative
        // subtask index.
        return (main.currentTask == null) ? null : main.currentTask.getSubTaskAtPosition(position - getHeaderCount());
    }

    /**
     * Holder for smart list and dashboard hint rows; all its child views share one click handler.
     */
    public class SmartListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        public LinearLayout row;
        public ImageView icon;
        public TextView title;
        public TextView counter;
        public ImageView close;
        public SmartlistItem data;

        public SmartListViewHolder(View rowView) {
            super(rowView);

            row = (LinearLayout)rowView;
            icon = (ImageView)rowView.findViewById(R.id.icon);
            title = (TextView)rowView.findViewById(R.id.title);
            counter = (TextView)rowView.findViewById(R.id.counter);
            close = (ImageView)rowView.findViewById(R.id.close);
            row.setOnClickListener(this);
            icon.setOnClickListener(this);
            title.setOnClickListener(this);
            counter.setOnClickListener(this);
            close.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The cursor gets the raw adapter position, which for a header row equals its index in
            // mHeaderViews.
            main.cursor = getAdapterPosition();
            if (v.getId() == R.id.close) {
                // The close icon sends the item's separate closeId command; any other part of the
                // row sends its main id.
                main.switchCommand(data.closeId);
            } else {
                main.switchCommand(data.id);
            }
        }
    }

    /**
     * Holder for a subtask row that joins the shared MultiSelector, so it can be tapped to select
     * and swaps its background while selected.
     */
    public class TaskItemViewHolder extends SwappingHolder implements ItemTouchHelperViewHolder, View.OnClickListener {
        public RelativeLayout view;

        public LinearLayout row;
        public TextView text;
        public CheckBox check;
        public TextView notes;
        public ImageView importantIcon;
        public ImageView attachmentIcon;
        public ImageView reminderIcon;
        public ImageView avatarIcon;
        public TextView avatarText;
        public ImageButton menu;

        public int pos;

        public TaskItemViewHolder(View rowView, MultiSelector multiSelector) {
            super(rowView, multiSelector);

            view = (RelativeLayout)rowView;
            row = (LinearLayout)rowView.findViewById(R.id.row);
            text = (TextView)rowView.findViewById(R.id.title);
            check = (CheckBox)rowView.findViewById(R.id.check);
            notes = (TextView)rowView.findViewById(R.id.notes);
            importantIcon = (ImageView)rowView.findViewById(R.id.important);
            attachmentIcon = (ImageView)rowView.findViewById(R.id.attachmentIcon);
            reminderIcon = (ImageView)rowView.findViewById(R.id.reminderIcon);
            avatarIcon = (ImageView)rowView.findViewById(R.id.avatarIcon);
            avatarText = (TextView)rowView.findViewById(R.id.avatarText);
            menu = (ImageButton)rowView.findViewById(R.id.menu);

            view.setOnClickListener(this);
            text.setOnClickListener(this);
            check.setOnClickListener(this);
            notes.setOnClickListener(this);
            importantIcon.setOnClickListener(this);
            attachmentIcon.setOnClickListener(this);
            reminderIcon.setOnClickListener(this);
            avatarIcon.setOnClickListener(this);
            avatarText.setOnClickListener(this);
            menu.setOnClickListener(this);
        }

        /**
         * Background changes only while in selection mode; outside it, activation leaves the row
         * as it is.
         */
        @Override
        public void setActivated(boolean activated) {
            if (mMultiSelector.isSelectable()) {
                if (activated) {
                    onItemSelected();
                } else {
                    onItemClear();
                }
            }
        }

        @Override
        public void onItemSelected() {
            changeBackgroundTo(getInverseBackground());
        }

        @Override
        public void onItemClear() {
            changeBackgroundTo(getBackground());
        }

        /**
         * Each child view is painted too, as the children have their own backgrounds that would
         * otherwise hide the row color.
         */
        private void changeBackgroundTo(int background) {
            view.setBackgroundColor(background);
            row.setBackgroundColor(background);
            text.setBackgroundColor(background);
            notes.setBackgroundColor(background);
            importantIcon.setBackgroundColor(background);
            attachmentIcon.setBackgroundColor(background);
            reminderIcon.setBackgroundColor(background);
            avatarIcon.setBackgroundColor(background);
            avatarText.setBackgroundColor(background);
            menu.setBackgroundColor(background);
        }

        /**
         * In selection mode the checkbox and menu are hidden and the title is indented by
         * padding_multi_replace_checkbox to fill the checkbox space.
         */
        @Override
        public void setSelectable(boolean selectable) {
            check.setVisibility(selectable ? View.GONE : View.VISIBLE);
            if (selectable) {
                final int paddingLeft = main.getResources().getDimensionPixelSize(R.dimen.padding_multi_replace_checkbox);
                text.setPadding(paddingLeft, 0, 0, 0);
                menu.setVisibility(View.GONE);
            } else {
                text.setPadding(0,0,0,0);
                menu.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onClick(View v) {
            // The cursor is set first so any command or menu item acting on this row sees the
            // current subtask index.
            main.cursor = ChecklistAdapter.this.getPosition(getAdapterPosition());
            // While selecting, tapSelection consumes the tap to toggle selection and nothing else
            // runs.
            if ((mMultiSelector == null) || !mMultiSelector.tapSelection(this)) {
                if (!switchCommand(v)) {
                    // Uses the row's index now (main.cursor, set above; the one stored at bind
                    // time is stale once a drag moved the row), checked against the subtask count.
                    if ((main.currentTask != null) && (main.cursor >= 0) && (main.cursor < main.currentTask.getSubTasksSize())) {
                        main.navigateToTask(main.getNavigationTaskId(main.currentTask,main.cursor), true);
                    }
                }
            }
        }
    }

    /**
     * Holder for attachment header rows; it gets its own new MultiSelector, so it never takes part
     * in the adapter's task selection.
     */
    public class AttachmentViewHolder extends SwappingHolder implements View.OnClickListener {
        public LinearLayout row;
        public ImageView icon;
        public TextView filename;
        public ImageView delete;
        public long itemId;

        public AttachmentViewHolder(View rowView) {
            super(rowView, new MultiSelector());
            row = (LinearLayout)rowView;
            icon = (ImageView)rowView.findViewById(R.id.attachmentIcon);
            filename = (TextView)rowView.findViewById(R.id.filename);
            delete = (ImageView)rowView.findViewById(R.id.delete);
            row.setOnClickListener(this);
            icon.setOnClickListener(this);
            filename.setOnClickListener(this);
            delete.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Attachment actions take the id from itemId, so the cursor is set to -1 rather than a
            // subtask index.
            main.cursor = -1;
            final int i = v.getId();
            if (i == R.id.delete) {
                main.clickedRemoveAttachment(itemId);
            } else {
                main.clickedViewAttachment(itemId);
            }
        }
    }

    /**
     * Reads the theme's colorDivider, used as the highlight for selected rows and the open-menu
     * anchor; the TypedArray is recycled after reading.
     */
    private int getInverseBackground() {
        TypedValue value = new TypedValue();
        TypedArray a = main.obtainStyledAttributes(value.data, new int[] {R.attr.colorDivider});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /**
     * Reads the theme's background color, used to restore rows after selection or menu highlight.
     */
    private int getBackground() {
        TypedValue value = new TypedValue();
        TypedArray a = main.obtainStyledAttributes(value.data, new int[] {R.attr.background});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    public void toggleSelectAll() {
        if ((main != null) && (main.currentTask != null)) {
            // The toggle follows lastSelectAll, not the selector's actual state, so selections
            // made by hand do not change which branch runs. With nothing selected, as in a new
            // multi-select session, it selects all.
            if (lastSelectAll && !mMultiSelector.getSelectedPositions().isEmpty()) {
                mMultiSelector.clearSelections();
                lastSelectAll = false;
            } else {
                // Selects subtask indexes 0 to size-1 with item id -1; while selectable there are
                // no headers, so index i is also adapter position i.
                for (int i = 0; i < main.currentTask.getSubTasksSize(); i++) {
                    mMultiSelector.setSelected(i, -1L, true);
                }
                lastSelectAll = true;
            }
        }
    }
}
