/*
 * Coordinates changes to tasks between the local store (TaskDAO, ContactDAO), the outbound sync
 * queue (SyncManager) and the app-wide event bus. Changes made on the device update the store and,
 * usually only when the task is marked sync, queue a Command for the server. The methods whose
 * names end in Ext apply changes identified by external ids; they post a TaskChangedEvent and
 * queue no command. Many writers also set the shared "UPDATE_WIDGET" preference flag, and the
 * "recent_tasks" preference holds a comma-separated list of task ids. Sibling order is an integer
 * position per parent, so moves and deletions shift sibling ranges alongside writing the task's
 * own position.
 */
package com.norrilia.android.controllers;

import android.content.Context;
import android.util.Log;

import com.norrilia.android.DAO.ContactDAO;
import com.norrilia.android.DAO.MediaDAO;
import com.norrilia.android.DAO.TaskDAO;
import com.norrilia.android.api.SyncManager;
import com.norrilia.android.api.commands.Command;
import com.norrilia.android.api.commands.task.Add;
import com.norrilia.android.api.commands.task.Assign;
import com.norrilia.android.api.commands.task.Due;
import com.norrilia.android.api.commands.task.Importance;
import com.norrilia.android.api.commands.task.Move;
import com.norrilia.android.api.commands.task.Name;
import com.norrilia.android.api.commands.task.Notes;
import com.norrilia.android.api.commands.task.RepeatReminder;
import com.norrilia.android.api.commands.task.Share;
import com.norrilia.android.api.commands.task.Status;
import com.norrilia.android.api.commands.task.UnShare;
import com.norrilia.android.api.commands.template.Customize;
import com.norrilia.android.api.parsers.ChecklistsParserJson;
import com.norrilia.android.api.parsers.models.TaskJSON;
import com.norrilia.android.base.R;
import com.norrilia.android.bus.BusProvider;
import com.norrilia.android.bus.TaskChangedEvent;
import com.norrilia.android.config.AppConfig;
import com.norrilia.android.config.AppConfigManager;
import com.norrilia.android.globals.Globals;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.Contact;
import com.norrilia.android.models.Task;
import com.norrilia.android.models.User;
import com.norrilia.android.utils.StringUtils;
import com.norrilia.android.views.StatusUpdateResult;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class TaskController {
	Context context;
	TaskDAO taskDAO;
	SyncManager syncManager;
	ContactDAO contactDAO;
	MediaDAO mediaDAO;
	

	/**
	 * Each instance builds its own DAOs and SyncManager on the given context and registers itself
	 * on the shared bus as soon as it is constructed.
	 */
	public TaskController(Context context) {
		this.context = context;
		syncManager = new SyncManager(context);
		taskDAO = new TaskDAO(context);
		contactDAO = new ContactDAO(context);
		mediaDAO = new MediaDAO(context);
		BusProvider.getInstance().register(this); 
	}
		
	/**
	 * A parentId of 0 means the top level. A nonzero id is loaded first; if that load yields null,
	 * add(Task, ...) receives null and the task is created at the top level.
	 */
	public Task add(long parentId, String name, int position, boolean sync) {
		Task task = null;
		if (parentId == 0) {
			task = add(null, name, position, sync);
		} else {
			Task parent = taskDAO.load(parentId);
			task = add(parent, name, position, sync);
		}
		return task;
	}
	
	/**
	 * Applies a task creation that arrived with external ids. It is idempotent: an ext id already
	 * stored returns true without touching anything. An unknown or null external parent leaves
	 * parentId at 0, so the task lands at the top level and inherits no sharing. Returns false
	 * only when the insert yields null.
	 */
	public boolean addExt(String extTaskId, String extParentId, String name, int position) {
		boolean result = false;
		
		Task task = taskDAO.loadExt(extTaskId);
		if (task != null) {
			return true;
		}
		
		Task parent = null;
		long parentId = 0;

		if (extParentId != null) {
			parent = taskDAO.loadExt(extParentId);
			if (parent != null) {
				parentId = parent.getId();
			}
		}
				
		// The trailing true marks the inserted task as sync regardless of its parent.
		task = taskDAO.insert(extTaskId, parentId, name, position, true);
		if (task == null) {
			result = false;
		} else {
			if (parent != null) {
				// Copies the parent's share lists into fresh LinkedLists so the child never holds
				// the parent's list instances, then persists them as comma-separated strings.
				if ((parent.getShareAccountIds() != null) || (parent.getShareContactIds() != null)) {
					List<Long> shareAccountsIds = parent.getShareAccountIds();
					 if (shareAccountsIds != null) {
						 shareAccountsIds = new LinkedList<Long>(shareAccountsIds);
					 }

					List<Long> shareContactIds = parent.getShareContactIds();
					if (shareContactIds != null) {
						shareContactIds = new LinkedList<Long>(shareContactIds);
					}
					
					task.setShareContactIds(shareContactIds);
					task.setShareAccountIds(shareAccountsIds);
					taskDAO.updateShare(task.getId(), task.getCommaSeparatedShareAccountIds(), task.getCommaSeparatedShareContactIds());
				}
			}

			// The widget reads this flag to know it must refresh; it is set after every successful
			// local change in this path.
			Globals.saveBoolean("UPDATE_WIDGET", true, context);
			
			// A top-level insert posts a parent-less event; otherwise listeners are told which
			// parent's child list changed.
			if (parent == null) {
				BusProvider.getInstance().post(new TaskChangedEvent());
			} else {
				BusProvider.getInstance().post(new TaskChangedEvent(parent.getId()));
			}
			
			result = true;
		}
	
		return result;
	}

	/**
	 * Creates a task from the device. A child always takes its parent's sync flag, overriding the
	 * argument; only top-level tasks use the caller's value. The name is capitalized when its
	 * first code point is not uppercase, so "milk" is stored and sent as capitalize("milk").
	 * Sharing is inherited from the parent exactly as in addExt, and the Add command carries the
	 * parent id (0 for the top level) and the requested position.
	 */
	public Task add(Task parent, String name, int position, boolean sync) {
		
		long parentId = (parent == null) ? 0 : parent.getId();
		sync = (parent == null) ? sync : parent.isSync();
		
		if (!StringUtils.isEmpty(name)) {
			if (!Character.isUpperCase(name.codePointAt(0))) {
				name = StringUtils.capitalize(name);
			}
		}
		
		Task task = taskDAO.insert(parentId, name, position, sync);
		if (task == null) {
			task = null;
		} else {
			if (parent != null) {
				if ((parent.getShareAccountIds() != null) || (parent.getShareContactIds() != null)) {
					List<Long> shareAccountsIds = parent.getShareAccountIds();
					 if (shareAccountsIds != null) {
						 shareAccountsIds = new LinkedList<Long>(shareAccountsIds);
					 }

					List<Long> shareContactIds = parent.getShareContactIds();
					if (shareContactIds != null) {
						shareContactIds = new LinkedList<Long>(shareContactIds);
					}
					
					task.setShareContactIds(shareContactIds);
					task.setShareAccountIds(shareAccountsIds);
					taskDAO.updateShare(task.getId(), task.getCommaSeparatedShareAccountIds(), task.getCommaSeparatedShareContactIds());
				}
			}
			

			if (task.isSync()) {
				Command command = new Add(task.getId(), parentId, name, position);
				syncManager.add(command);
			}
			
			Globals.saveBoolean("UPDATE_WIDGET", true, context);
		}
		
		return task;
	}	

	/**
	 * Inserts a fully built Task, e.g. one from a template. A nonzero parent id must exist,
	 * otherwise nothing is written and null is returned. A child's sync flag is read from its
	 * parent before the insert, and a synced result queues a Customize command keyed by the new
	 * task's external id.
	 */
	public Task add(Task task) {
		Task newTask = null;
		if ((task.getParentId() == 0) || (taskDAO.exists(task.getParentId()))) {
			if (task.getParentId() != 0) {
				task.setSync(taskDAO.getSync(task.getParentId()));
			}
			newTask = taskDAO.insert(task);

			if (newTask.isSync()) {
				Command command = new Customize(newTask.getExtId());

				syncManager.add(command);
			}
			
			Globals.saveBoolean("UPDATE_WIDGET", true, context);
		} else {
			newTask = null;
		}
		return newTask;
	}
	
	
	/**
	 * The parent check runs first and is skipped for 0, which stands for the top level rather than
	 * a stored row.
	 */
	public boolean exists(long taskId, long parentId) {
		if (parentId != 0 && !taskDAO.exists(parentId)) {
			return false;
		}

		if (!taskDAO.exists(taskId)) {
			return false;
		}

		return true;
	}
	
	/**
	 * For parentId 0 a blank Task acts as the virtual root whose subtasks loadList fills with the
	 * top-level tasks. Returns null when a nonzero parent cannot be loaded.
	 */
	public Task getTasksList(long parentId) {
		Task parent = null;
		if (parentId == 0) {
			parent = new Task();
		} else {
			parent = taskDAO.load(parentId);
		}
		
		if (parent != null) {
			parent = taskDAO.loadList(parent);
		}

		return parent;
	}
	
	/**
	 * Same as getTasksList but keyed by external id; a null or empty ext id selects the virtual
	 * root.
	 */
	public Task getTasksListExt(String extParentId) {
		Task parent = null;
		
		if (StringUtils.isEmpty(extParentId)) {
			parent = new Task();
		} else {
			parent = taskDAO.loadExt(extParentId);
		}
		
		if (parent != null) {
			parent = taskDAO.loadList(parent);
		}

		return parent;
	}

	/**
	 * Returns null for a nonzero parent that does not exist; 0 always reaches loadListForWidget.
	 */
	public Task getTasksListForWidget(long parentId) {
		if (parentId != 0) {
			if (!taskDAO.exists(parentId)) {
				return null;
			}
		}

		return taskDAO.loadListForWidget(parentId);
	}

	/**
	 * Builds a synthetic parent whose subtasks are the smart-list members. RECENT reads the ids
	 * stored in "recent_tasks" by addToRecentTasks; any other category returns null.
	 */
	public Task getSmartList(int category) {
		Task task = null;
		
		switch (category) {
			case Globals.IMPORTANT:
				task = taskDAO.getImportantTasks();
				break;
			case Globals.TODAY:
				task = taskDAO.getTodayTasks();
				break;
			case Globals.THIS_WEEK:
				task = taskDAO.getThisWeekTasks();
				break;
			case Globals.RECENT:
				String taskIds = Globals.getString("recent_tasks", null, context);
				task = taskDAO.getRecentlyTasks(taskIds);
				break;
			default:
				break;
		}

		return task;
	}

	/**
	 * Widget variant of getSmartList: the caller supplies the recent ids, MY_CHECKLIST shows the
	 * top level, and any other category falls back to the given parent's children.
	 */
	public Task getTasksListForWidget(int category, long parentId, String taskIds) {
		Task root = null;

		switch (category) {
			case Globals.IMPORTANT:
				root = taskDAO.getImportantTasks();
				break;
			case Globals.TODAY:
				root = taskDAO.getTodayTasks();
				break;
			case Globals.THIS_WEEK:
				root = taskDAO.getThisWeekTasks();
				break;
			case Globals.RECENT:
				root = taskDAO.getRecentlyTasks(taskIds);
				break;
			case Globals.MY_CHECKLIST:
				root = getTasksListForWidget(0);
				break;
			default:
				root = getTasksListForWidget(parentId);
				break;
		}

		return root;
	}

	/**
	 * Only the three date and importance lists have counts; RECENT and any other category yield 0.
	 */
	public int getTasksCount(int category) {
		int count = 0;

		switch (category) {
			case Globals.IMPORTANT:
				count =  taskDAO.getImportantCount();
				break;
			case Globals.TODAY:
				count =  taskDAO.getTodayCount();
				break;
			case Globals.THIS_WEEK:
				count =  taskDAO.getThisWeekCount();
				break;
			default:
				break;
		}

		return count;
	}

	/**
	 * The existence check keeps load from being called for a missing id, so absent tasks come back
	 * as null.
	 */
	public Task getTask(long taskId) {
		if (!taskDAO.exists(taskId)) {
			return null;
		}

		return taskDAO.load(taskId);
	}	

	/**
	 * Rejects unknown ids and names made only of whitespace. Unlike the other local updates, the
	 * Name command is queued without checking the task's sync flag.
	 */
	public boolean updateName(long taskId, String name) {
		if (!taskDAO.exists(taskId)) {
			return false;
		}
		
		if (name.trim().length() == 0) {
			return false;
		}
		
		taskDAO.updateTaskName(taskId, name);

		Command command = new Name(taskId, name);
		syncManager.add(command);
		
		Globals.saveBoolean("UPDATE_WIDGET", true, context);
		
		return true;
	}
	
	/**
	 * Server-side rename: no blank-name check and no command, only the store write, widget flag
	 * and an event for the task.
	 */
	public boolean updateNameExt(String extTaskId, String name) {		
		Task task = taskDAO.loadExt(extTaskId);
		
		if (task == null) {
			return false;
		} else {
			taskDAO.updateTaskName(task.getId(), name);

			Globals.saveBoolean("UPDATE_WIDGET", true, context);
			
			BusProvider.getInstance().post(new TaskChangedEvent(task.getId()));
		}
		
		return true;
	}

	/**
	 * The in-memory task's notes change only after the store accepts the write, so a failed update
	 * leaves the object and the store in agreement.
	 */
	public boolean updateNotes(Task task, String notes) {
		if (task == null) {
			return false;
		}
		
		boolean result = taskDAO.updateTaskNotes(task.getId(), notes);
		if (!result) {
			return false;
		} else {
			task.setNotes(notes);
		}
		
		if (task.isSync()) {
			Command command = new Notes(task.getId(), notes);
			syncManager.add(command);				
		}
		
		return true;
	}
	
	/**
	 * Server-side notes change: the event is posted only when the store write succeeds.
	 */
	public boolean updateNotesExt(String extTaskId, String notes) {
		Task task = taskDAO.loadExt(extTaskId);
		
		if (task == null) {
			return false;
		}
				
		boolean result = taskDAO.updateTaskNotes(task.getId(), notes);
		if (!result) {
			return false;
		} else {
			BusProvider.getInstance().post(new TaskChangedEvent(task.getId()));
		}

		return true;
	}	

	/**
	 * Position -1 means the status applies to the parent itself; otherwise the subtask at that
	 * index is used. All side effects depend on the store reporting at least one updated row. A
	 * deletion drops the subtask from the in-memory list and decrements the parent's stored count
	 * unless the parent is the virtual root (id 0). A completion, when the "move_completed"
	 * preference (default true) is on, moves the task to the end and reports from and to in the
	 * result.
	 */
	public StatusUpdateResult updateStatus(Task parent, int position, int status) {
		StatusUpdateResult result = new StatusUpdateResult();
		Task task = null;
		
		if (position == -1) {
			task = parent;
		} else {
			task = parent.getSubTaskAtPosition(position);
		}
		
		
		if (task != null) {
			// The in-memory status is set before the store is written, so it changes even when the
			// update count is 0.
			task.setStatus(status);
		
			int count = taskDAO.updateStatus(task.getId(), status);
			if (count != 0) {
				result.success = true;
				
				if (task.isSync()) {
					Command command = new Status(task.getId(), status);
					syncManager.add(command);				
				}
				
				if (status == Task.STATUS_DELETED) {
					if (position != -1 && position < parent.getSubTasks().size()) {
						parent.getSubTasks().remove(position);
					}
					if (parent.getId() != 0) {
						taskDAO.updateSubtasksCount(parent.getId(), "-1");
						parent.setSubtasksCount(parent.getSubtasksCount()-1);
					}
				}
				
				if (status == Task.STATUS_COMPLETED) {
					if (Globals.getBoolean("move_completed", true, context)) {
						int to = moveTaskToEnd(parent, position);
						result.moved = true;
						result.from = position;
						result.to = to;
					}
				}
								
				Globals.saveBoolean("UPDATE_WIDGET", true, context);
			}
		}
		
		return result;
	}
	
	/**
	 * Server-side status change. A missing task counts as success only for a deletion, since there
	 * is nothing left to delete. Nothing is written when the status already matches; a deletion
	 * under a parent also decrements its count and notifies the parent's listeners.
	 */
	public boolean updateStatusExt(String extTaskId, int status) {		
		Task task = taskDAO.loadExt(extTaskId);
		
		if (task == null) {
			if (Task.STATUS_DELETED != status) {
				return false;
			} else {
				return true;
			}
		} else {
			if (task.getStatus() != status) {
				taskDAO.updateStatus(task.getId(), status);			
				task.setStatus(status);

				if ((task.getParentId() != 0) && (status == Task.STATUS_DELETED)) {
					taskDAO.updateSubtasksCount(task.getParentId(), "-1");
					BusProvider.getInstance().post(new TaskChangedEvent(task.getParentId()));
				}

				Globals.saveBoolean("UPDATE_WIDGET", true, context);

				BusProvider.getInstance().post(new TaskChangedEvent(task.getId()));
			}
		

			return true;
		}
	}	

	/**
	 * Mirrors updateNotes: the in-memory importance follows a successful store write, and the
	 * command carries the value now held by the task.
	 */
	public boolean updateImportance(Task task, int important) {
		if (task == null) {
			return false;
		}
		
		boolean result = taskDAO.updateImportance(task.getId(), important);
		if (!result) {
			return false;
		} else {
			task.setImportance(important);
		}
		
		if (task.isSync()) {
			Command command = new Importance(task.getId(), task.getImportance());
			
			syncManager.add(command);				
		}

		Globals.saveBoolean("UPDATE_WIDGET", true, context);			

		return true;
	}	
	
	/**
	 * Returns false both when the ext id is unknown and when the store write fails; the event is
	 * posted only on success.
	 */
	public boolean updateImportanceExt(String extTaskId, int important) {
		Task task = taskDAO.loadExt(extTaskId);

		if (task != null) {
			boolean result = taskDAO.updateImportance(task.getId(), important);
			if (result) {
				Globals.saveBoolean("UPDATE_WIDGET", true, context);
				BusProvider.getInstance().post(new TaskChangedEvent(task.getId()));
				return true;
			}
		}
		
		return false;
	}	

	
	/**
	 * Writes topId to this task and then, depth first, to every descendant that loadList returns,
	 * so a moved subtree keeps one top id throughout.
	 */
	private void updateTopForChildren(Task task, long topId) {
		taskDAO.updateTopId(task.getId(), topId);
		
		Task subTask = taskDAO.loadList(task);
		
		for (Task t : subTask.getSubTasks()) {
			updateTopForChildren(t, topId);
		}
		
	}	
	
	/**
	 * The last index comes from the stored child count, e.g. 5 children and from 2 gives to 4 via
	 * moveTaskPosition. Returns -1 when the parent is null or the task is already last.
	 */
	private int moveTaskToEnd(Task parent, int from) {
		int newPosition = -1;
		
		if (parent != null) {
			int to = taskDAO.countChildren(parent.getId()) - 1;
			
			if (from != to) {
				newPosition = moveTaskPosition(parent, from, to);
			}
		}
		
		return newPosition;
	}
	
	/**
	 * Stops at the first move that returns false, leaving earlier moves in place; moveTask as
	 * shown returns true on every path, so this returns true whenever it completes.
	 */
	public boolean moveTasks(List<Task> tasks, Task newParent) {
		for (Task task : tasks) {
			if (!moveTask(task, newParent)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Moves a task to the first slot of another parent, or to the top level when newParent is
	 * null.
	 */
	public boolean moveTask(Task task, Task newParent) {		
		if ((task != null) && (newParent != null)) {
			if (task.getParentId() == newParent.getId()) {
				// already under this parent
				return true;
			}
		}
		
		long newParentId = (newParent == null) ? 0 : newParent.getId();
		long newTopId = (newParent == null) ? 0 : newParent.getTopId();
		
		//old parent
		taskDAO.updateSubtasksCount(task.getParentId(), "-1");
		taskDAO.moveDown(task.getParentId(), task.getPosition());

		//new parent
		taskDAO.moveUp(newParentId, 0);		
		taskDAO.updateSubtasksCount(newParentId, "+1");

		//the task
		taskDAO.updateParent(task.getId(), newParentId);
		taskDAO.updatePosition(task.getId(), 0);
		
		// A new parent with top id 0 is itself top level, so it becomes the top; moving to the top
		// level gives 0 for the whole subtree.
		newTopId = (newTopId == 0) ? newParentId : newTopId;
		updateTopForChildren(task, newTopId);		
		
		// The move is sent only when both the task and the destination are synced; the top level
		// counts as synced.
		if (task.isSync() && ((newParent == null) || (newParent.isSync()))) {
			Command command = new Move(task.getId(), newParentId, 0L);
			syncManager.add(command);
		}

		return true;
	}	
	

	/**
	 * Validates both indexes, shifts the range between them in the store, then writes both tasks'
	 * positions. toPosition may equal the list size in the range check, but getSubTaskAtPosition
	 * must already have found a task there. The Move command uses the taskId argument; moving down
	 * sends toPosition + 1, moving up sends toPosition, e.g. 1 to 3 sends 4 and 3 to 1 sends 1.
	 */
	public boolean swapPositions(Task parent, long taskId, int fromPosition, int toPosition) {
		
		if (parent == null) {
			return false;
		}

		if (toPosition == fromPosition) {
			return true;
		}
		
		Task task = parent.getSubTaskAtPosition(fromPosition);
		if (task == null) {
			return false;
		}

		Task secondTask = parent.getSubTaskAtPosition(toPosition);
		if (secondTask == null) {
			return false;
		}
		
		List<Task> subTasks = parent.getSubTasks();
	
		if ((fromPosition < 0) ||
				(toPosition < 0) || 
				(fromPosition >= subTasks.size()) || 
				(toPosition > subTasks.size())) {
			
			return false;
		}
		
		task.setPosition(fromPosition);
		secondTask.setPosition(toPosition);
						
		if (toPosition > fromPosition) {
			taskDAO.moveDown(task.getParentId(), fromPosition, toPosition);
		} else {
			taskDAO.moveUp(task.getParentId(), toPosition, fromPosition);
		}
		taskDAO.updatePosition(task.getId(), fromPosition);
		taskDAO.updatePosition(secondTask.getId(), toPosition);

		
		if (task.isSync()) {
			int movePosition = (fromPosition < toPosition) ?
					toPosition + 1 :
						toPosition;
					
			Command command = new Move(taskId, parent.getId(), movePosition); //the position should be +1 to rest api 
			syncManager.add(command);
		}

		return true;
	}
	
	/**
	 * Moves one subtask within its parent in the store and in the in-memory list, returning the
	 * index it ends at or -1 on bad input.
	 */
	public int moveTaskPosition(Task parent, int fromPosition, int toPosition) {
	
		if (parent == null) {
			return -1;
		}

		Task task = parent.getSubTaskAtPosition(fromPosition);
		if (task == null) {
			return -1;
		}
		
		if (toPosition == fromPosition) {
			return toPosition;
		}
		
		List<Task> subTasks = parent.getSubTasks();
	
		if ((fromPosition < 0) ||
			(toPosition < 0) || 
			(fromPosition >= subTasks.size()) || 
			(toPosition > subTasks.size())) {
				
			return -1;
		}
		
		// Moving down, the tasks after the old slot up to the target move up one; e.g. in
		// [A,B,C,D,E] moving B from 1 to 3 gives C and D positions 1 and 2.
		if (toPosition > fromPosition) {
			taskDAO.moveDown(task.getParentId(), fromPosition, toPosition);
			
			for (Task t : subTasks) {
				int position = t.getPosition();
				if ((position > fromPosition) && (position <= toPosition)) {
					int newPosition = position - 1;
					t.setPosition(newPosition);
				}
				
			}					
		} else {
			// Moving up, the tasks from the target up to just before the old slot move down one;
			// e.g. moving D from 3 to 1 gives B and C positions 2 and 3.
			taskDAO.moveUp(task.getParentId(), toPosition, fromPosition);
					
			for (Task t : subTasks) {
				int position = t.getPosition();
				if ((position < fromPosition) && (position >= toPosition)) {
					int newPosition = position + 1;
					t.setPosition(newPosition);
				}
					
			}				
		}
			
		taskDAO.updatePosition(task.getId(), toPosition);
		task.setPosition(toPosition);

		// Removing and reinserting keeps list order in step with the positions, e.g. [A,B,C,D,E]
		// with 1 to 3 becomes [A,C,D,B,E].
		subTasks.remove(fromPosition);

		// The range check allows toPosition equal to the original size; after removal the list is
		// one shorter, so the index is clamped to append, e.g. 5 items and to 5 inserts at 4.
		if (toPosition > subTasks.size()) {
			toPosition = subTasks.size();
		}
		
		subTasks.add(toPosition, task);

		
		if (task.isSync()) {
			Command command = new Move(task.getId(), task.getParentId(), (toPosition + 1)); //the position should be +1 to rest api 
			syncManager.add(command);
		}

		return toPosition;
	}

	
	/**
	 * Applies a server move. A null or empty destination ext id means the top level; an unknown
	 * destination returns false with nothing changed.
	 */
	public boolean moveTaskExt(String extTaskId, String extToParentId, Integer toPosition) {
		Task task = taskDAO.loadExt(extTaskId);
		
		if (task == null) {
			return false;
		}
				
		Task toParent = null;
		long destinationId = 0;
		
		if (!StringUtils.isEmpty(extToParentId)) {
			toParent = taskDAO.loadExt(extToParentId);
			if (toParent == null) {
				return false;
			} else {
				destinationId = toParent.getId();
			}
		}

		int fromPosition = task.getPosition();
		
		if (task.getParentId() == destinationId) {
			//same parent_id
			
			if (toPosition == fromPosition) {
				//same position
				
				return true;
			}
			
			// Same-parent move: shifts only the range between the two positions, as in
			// moveTaskPosition, then writes the new position.
			if (toPosition > fromPosition) {
				taskDAO.moveDown(task.getParentId(), fromPosition, toPosition);
			} else {
				taskDAO.moveUp(task.getParentId(), toPosition, fromPosition);
			}
		
			taskDAO.updatePosition(task.getId(), toPosition);
		
			BusProvider.getInstance().post(new TaskChangedEvent(task.getId()));
		} else {
			//different parent_id
			taskDAO.moveUp(destinationId, toPosition);
			taskDAO.updateParent(task.getId(), destinationId);
			taskDAO.updatePosition(task.getId(), toPosition);
			
			taskDAO.updateSubtasksCount(destinationId, "+1");
			
			long topId = (toParent == null) ? 0 : toParent.getTopId();
			
			topId = (topId == 0) ? destinationId : topId;
			updateTopForChildren(task, topId);
			
			// The task object still holds the parent id it was loaded with, so these two calls
			// close the gap and lower the count in the old parent even though the stored parent
			// has already changed.
			taskDAO.moveDown(task.getParentId(), fromPosition);
			taskDAO.updateSubtasksCount(task.getParentId(), "-1");
			
			// Listeners of both the old and the new parent are told their child lists changed.
			BusProvider.getInstance().post(new TaskChangedEvent(task.getParentId()));
			BusProvider.getInstance().post(new TaskChangedEvent(destinationId));
		}

		
		return true;
	}	
	
	/**
	 * Returns false for a null or unknown task. Both branches leave the reminder fields at "mins"
	 * and "0", so the Due command always carries those values. Alarms are not touched here;
	 * setReminder and deleteReminder handle them.
	 */
	public boolean updateDueDate(Task task, String dueDate, String dueTime) {
		if ((task == null) || (!taskDAO.exists(task.getId()))) {
			return false;
		}

		taskDAO.updateDueDate(task.getId(), dueDate, dueTime);
		
		String reminderRepeat = "mins";
		String reminderWhen = "0";
		if ((dueDate  != null) && (dueTime != null)) {
			//TODO: make it not hardcoded
			reminderRepeat = "mins";
			reminderWhen = "0";
		}
		
		if (task.isSync()) {
			Command command = new Due(task.getId(), dueDate, dueTime, reminderRepeat, reminderWhen);
			syncManager.add(command);
		}
		
		
		return true;
	}
	
	/**
	 * Server-side due date change. After a successful write an empty date cancels the due alarm,
	 * which is keyed by the task id cast to int, and any other date schedules it again from the
	 * updated task.
	 */
	public boolean updateDueExt(String extTaskId, String dueDate, String dueTime, String repeatWhen, String repeatTerm) {
		Task task = taskDAO.loadExt(extTaskId);
		
		if (task == null) {
			return false;
		} else {
			task.setDueDate(dueDate);
			task.setDueDateTime(dueTime);
	
			boolean success = taskDAO.updateDueDate(task.getId(), dueDate, dueTime);
			
			if (success) {
				if (StringUtils.isEmpty(dueDate)) {
					RemindersController.cancelAlarm(context, (int)task.getId());
				} else {
					RemindersController.createDueDateAlarm(context, task);
				}
				
			    BusProvider.getInstance().post(new TaskChangedEvent(task.getId()));
			} else {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * The store receives the repeat type as given. Only the queued command has its type set to
	 * null when weekly, monthly or annually comes without a when value.
	 */
	public boolean updateReminderRepeat(Task task, String repeatType, String repeatWhen) {
		if ((task == null) || (!taskDAO.exists(task.getId()))) {
			return false;
		}
		
		boolean success = taskDAO.updateReminderRepeat(task.getId(), repeatType, repeatWhen);
		if (success) {
			if (StringUtils.isEmpty(repeatWhen) && ("weekly".equals(repeatType) || "monthly".equals(repeatType) || "annually".equals(repeatType))) {
				repeatType = null;
			}
		
			if (task.isSync()) {
				Command command = new RepeatReminder(task.getId(), repeatType, repeatWhen);
				syncManager.add(command);
			}
		} else {
			return false;
		}
		return true;
	}	

	/**
	 * Server-side repeat change. The repeat alarm is keyed by Integer.MAX_VALUE minus the task id,
	 * e.g. task 42 uses 2147483605, so it never shares a key with that task's due alarm (42).
	 */
	public boolean updateRepeatExt(String extTaskId, String repeatType, String repeatWhen) {
		Task task = taskDAO.loadExt(extTaskId);
		
		if (task == null) {
			return false;
		} else {
			task.setReminderType(repeatType);
			task.setReminderWhen(repeatWhen);
	
			boolean success = taskDAO.updateReminderRepeat(task.getId(), repeatType, repeatWhen);
			
			if (success) {
				if (StringUtils.isEmpty(repeatType)) {
					RemindersController.cancelAlarm(context, Integer.MAX_VALUE - (int)task.getId());
				} else {
					RemindersController.createRepeatAlarm(context, task);
				}
				
			    BusProvider.getInstance().post(new TaskChangedEvent(task.getId()));
			} else {
				return false;
			}
		}
		
		return true;
	}	
	
	/**
	 * Joins the two parts with " & " only when both exist, e.g. "date & repeat". A repeat alone is
	 * returned as is, and neither gives "".
	 */
	public String getRemindersText(Task task) {
		
		String dueDate = getDueDateText(task);
		String repeatText = getRepeatText(task);		
		
		String text = (dueDate == null) ? "" : dueDate;
		text = (repeatText == null) ? text : (("".equals(text)) ? "" : text + " & ")
					+ repeatText;
		
		return text;
		
	}		
	
	/**
	 * Reformats the stored date from the task format to the display format and appends the time if
	 * present. An unparseable date returns null, so getRemindersText then leaves the date out.
	 */
	public String getDueDateText(Task task) {
		String text = null;
		
		if (!StringUtils.isEmpty(task.getDueDate())) {
			text = task.getDueDate();
			try {
				Date date = RemindersController.taskDateFormatter.parse(text);
				text = RemindersController.displayDateFormatter.format(date);
			} catch (Exception e) {
				return null;
			}

			if (!StringUtils.isEmpty(task.getDueDateTime())) {
				text = text + " " + task.getDueDateTime();
			}
		}

		return text;
	}

	/**
	 * Returns null for a missing or unknown repeat type. Daily and monthly show the stored value
	 * as it is; weekly and annually are converted first.
	 */
	public String getRepeatText(Task task) {
		String text = null;

		String remindersRepeatType = task.getReminderType();
		String remindersRepeatWhen = task.getReminderWhen();
		if (StringUtils.equals("daily", remindersRepeatType)) {
			text = context.getResources().getString(R.string.page_reminder_daily) + " @ " + remindersRepeatWhen;
		} else if (StringUtils.equals("weekly", remindersRepeatType)) {
			List<String> weekDays = new ArrayList<String>();
			try {
				// The weekly value is a comma list of 1-based day numbers, matching
				// Calendar.DAY_OF_WEEK as stored by setReminder, so "1, 3" selects
				// weekDayStringIds[0] and [2]. Any parse or index failure ends the loop but keeps
				// the days converted so far.
				List<String> weekDaysList = Arrays.asList(remindersRepeatWhen.split("\\s*,\\s*"));
				for (String day: weekDaysList) {
					int dayInt = Integer.parseInt(day) - 1;
					weekDays.add(context.getResources().getString(RemindersController.weekDayStringIds[dayInt]));
				}
			} catch (Exception e) {
				
			}
			
			remindersRepeatWhen = StringUtils.join(weekDays, ",");			
			text = context.getResources().getString(R.string.page_reminder_weekly) + " @ " + remindersRepeatWhen;
		} else if (StringUtils.equals("monthly", remindersRepeatType)) { 			
			text = context.getResources().getString(R.string.page_reminder_monthly) + " @ " + remindersRepeatWhen;
		} else if (StringUtils.equals("annually", remindersRepeatType)) {
	 
			// A failed annual conversion returns null, so no repeat text is shown.
			try {
				remindersRepeatWhen = RemindersController.parseRepeatAnnually(remindersRepeatWhen);
			} catch (Exception e) {
				return text;
			}

			if (!StringUtils.isEmpty(remindersRepeatWhen)) {
				text = context.getResources().getString(R.string.page_reminder_annually) + " @ " + remindersRepeatWhen;
			}
			
		}
		return text;
	}
	
	public boolean removeAllTasks() {
		return taskDAO.deleteAll();
	}

	/**
	 * Soft-deletes a task by setting its status to deleted. The parentId argument only decides
	 * whether the tutorial check runs; the store operations use the task's own parent id.
	 */
	public boolean removeTask(Task task, long parentId) {
		String tutorialName;		
		boolean success;
		
		if (parentId == 0) {
			if (task == null) {
				return false;	
			}
			
			// Deleting the top-level checklist named like the tutorial template records a user
			// setting so that deletion is remembered.
			tutorialName = StringUtils.getResource("templates.tutorial.checklist.name", context);
	
			if ((tutorialName != null) && (tutorialName.equals(task.getName()))) {
				UserController userController = new UserController(context);
				userController.setSettings("mobile_tutorial_deleted", "true", false);
			}
		}
	
		success = taskDAO.updateStatus(task.getId(), Task.STATUS_DELETED) > 0;		

		if (!success) {
			return false;
		}
		
		// Closes the gap the task leaves by lowering its later siblings by one. The task keeps its
		// stored position, which undoRemoveTask relies on.
		taskDAO.decreasePosition(task.getParentId(), task.getPosition(), 1);
		
		// A deleted task is also dropped from the recent list so the RECENT smart list no longer
		// shows it.
		removeFromRecentTasks(task.getId());
		
		if (task.getParentId() > 0) {
			taskDAO.updateSubtasksCount(task.getParentId(), -1);
		}

		if (task.isSync()) {
			Command command = new Status(task.getId(), Task.STATUS_DELETED);
			syncManager.add(command);
		}

		Globals.saveBoolean("UPDATE_WIDGET", true, context);
		
		return true;
	}

	/**
	 * Restores status 0 to the task and its deleted subtasks, and shifts the siblings from the
	 * task's old position on, the task itself excluded, so the task gets its old slot back.
	 */
	public boolean undoRemoveTask(Task task) {
		boolean success = taskDAO.updateStatus(task.getId(), Task.STATUS_OPEN) > 0;		
		
		if (!success) {
			return false;
		}
		// Descendants are reopened before siblings are shifted.
		undoRemoveSubtasks(task.getId());

		// The excluding variant is needed because the restored task still holds its old position
		// and would otherwise be shifted along with the siblings.
		taskDAO.increasePositionSiblingsAfterAndExclude(task.getParentId(), task.getPosition(), task.getId());

		if (task.getParentId() > 0) {
			taskDAO.updateSubtasksCount(task.getParentId(), "+1");
		}
		
		if (task.isSync()) {
			Command command = new Status(task.getId(), Task.STATUS_OPEN);
			syncManager.add(command);
		}

		Globals.saveBoolean("UPDATE_WIDGET", true, context);

		return true;
	}	
	
	/**
	 * Reopens every descendant that getDeletedSubsList reports, depth first, so a restored task
	 * brings back its whole deleted subtree.
	 */
	private void undoRemoveSubtasks(long taskId) {
		for (Long subId : taskDAO.getDeletedSubsList(taskId)) {
			taskDAO.updateStatus(subId, Task.STATUS_OPEN);
			undoRemoveSubtasks(subId);
		}
	}

	/**
	 * Sharing always applies to the root of the task's tree: the contact is added to the root, and
	 * the root's share lists are written to the root and every descendant. Returns true at once if
	 * the root already has the contact. The widget flag is set even when the write fails, and the
	 * Share command sends the root id cast to int but depends on the given task's sync flag.
	 */
	public boolean shareTask(Task task, Contact contact) {		
		String ids;
		String accountIds;
		boolean success = false;
		
		if (task == null) {
			return false;
		} 
		
		Task root = getRootTask(task);
		
		if (root.hasContact(contact.getId())) {
			return true;
		}
		
		root.share(contact);
		
		accountIds = root.getCommaSeparatedShareAccountIds();
		ids = root.getCommaSeparatedShareContactIds();
		
		success = updateShareRecursively(root, accountIds, ids);
		
		Globals.saveBoolean("UPDATE_WIDGET", true, context);			
		
		if (!success) {
			return false;
		}

		if (task.isSync()) {
			Command command = new Share((int)root.getId(), contact.getId());
			syncManager.add(command);				
		}
		
		return true;
	}
	
	/**
	 * Server-side share: each failure after the lookups is logged but does not stop the remaining
	 * steps. The result is that of the recursive store update.
	 */
	public boolean shareTaskExt(String extTaskId, String extContactId) {		
		String ids;
		String accountIds;
		boolean success = false;
		
		Task task = taskDAO.loadExt(extTaskId);
		if (task == null) {
			ChecklistLogger.exception("TaskController.shareTaskExt:no task returned:" + extTaskId + ":" + extContactId);
			return false;
		} 

		Contact contact = contactDAO.loadByExt(extContactId);
		if (contact == null) {
			ChecklistLogger.exception("TaskController.shareTaskExt:no contact returned:" + extTaskId + ":" + extContactId);
			return false;
		}
		
		
		Task root = getRootTask(task);
		
		if (root.hasContact(contact.getId())) {
			return true;
		}
		
		if (!root.share(contact)) {
			ChecklistLogger.exception("TaskController.shareTaskExt:count not share root:"+ extTaskId + ":" + extContactId);
		}
		
		accountIds = root.getCommaSeparatedShareAccountIds();
		ids = root.getCommaSeparatedShareContactIds();
		
		success = updateShareRecursively(root, accountIds, ids);
		
		if (!success) {
			ChecklistLogger.exception("TaskController.shareTaskExt:could not update recursively:" + extTaskId + ":" + extContactId);
		}
		
		Globals.saveBoolean("UPDATE_WIDGET", true, context);			
									
		BusProvider.getInstance().post(new TaskChangedEvent(task.getId()));
		
		return success;
	}	


	/**
	 * Removes a contact from the root's share lists and rewrites them through the whole tree.
	 */
	public boolean unShareTask(Task task, Contact contact) {		
		String accountIds;
		String ids;
		boolean unShared;
		boolean success =  false;
		
		if (task == null) {
			return false;
		} 
		
		Task root = getRootTask(task);
		
		if (!root.hasContact(contact.getId())) {
			return true;
		}
		
		unShared = root.unShare(contact);
		if (!unShared) {
			return false;
		}
		
		accountIds = root.getCommaSeparatedShareAccountIds();
		ids = root.getCommaSeparatedShareContactIds(); 
		
		success = updateShareRecursively(root, accountIds, ids);
		
		// With owner id 0, only assignments to the removed contact are cleared, and only when the
		// contact has an external account id. With any other owner id, the root is marked deleted
		// and dropped from the recent list instead.
		if (root.getOwnerId() == 0) {
			if (!StringUtils.isEmpty(contact.getExtAccountId())) {
				updateAssignedRecursively(root, contact.getId());
			}
		} else {
			if (taskDAO.updateStatus(root.getId(), Task.STATUS_DELETED) > 0) {
				success = true;
			} else {
				success = false;
			}
			
			if (!success) {
				return false;
			}
			
			removeFromRecentTasks(root.getId());
		}
		
		Globals.saveBoolean("UPDATE_WIDGET", true, context);			
		
		// A failed share-list write is still caught here after the owner branch has run.
		if (!success) {
			return false;
		}
		
		if (task.isSync()) {
			Command command = new UnShare((int)root.getId(), contact.getId());
			syncManager.add(command);				
		}
		
		return true;
	}	

	/**
	 * Server-side counterpart of unShareTask with logging. A failed recursive share write is
	 * logged, but the method continues; success is then reset by the deletion branch or returned
	 * as is.
	 */
	public boolean unShareTaskExt(String extTaskId, String extContactId) {		
		String accountIds;
		String ids;
		boolean unShared;
		boolean success = false;
		
		Task task = taskDAO.loadExt(extTaskId);
		if (task == null) {
			ChecklistLogger.exception("TaskController.unShareTaskExt:no task returned:" + extTaskId + ":" + extContactId);
			return false;
		} 
		
		Contact contact = contactDAO.loadByExt(extContactId);
		if (contact == null) {
			ChecklistLogger.exception("TaskController.unShareTaskExt:no contact returned:" + extTaskId + ":" + extContactId);
			return false;
		}
		
		Task root = getRootTask(task);
		
		if (!root.hasContact(contact.getId())) {
			return true;
		}
		
		unShared = root.unShare(contact);
		
		if (!unShared) {
			ChecklistLogger.exception("TaskController.unShareTaskExt:could not unshare root:" + extTaskId + ":" + extContactId);
			return false;
		}
		
		accountIds = root.getCommaSeparatedShareAccountIds();
		ids = root.getCommaSeparatedShareContactIds(); 			
		
		success = updateShareRecursively(root, accountIds, ids);
		
		if (!success) {
			ChecklistLogger.exception("TaskController.unShareTaskExt:could not update recursively:" + extTaskId + ":" + extContactId);
		}
		
		if (root.getOwnerId() == 0) {
			if (!StringUtils.isEmpty(contact.getExtAccountId())) {
				updateAssignedRecursively(root, contact.getId());
			}
		} else {
			if (taskDAO.updateStatus(root.getId(), Task.STATUS_DELETED) > 0) {
				success = true;
			} else {
				success = false;
			}
			
			if (!success) {
				ChecklistLogger.exception("TaskController.unShareTaskExt:not owners did not update status to deleted:" + extTaskId + ":" + extContactId);
				return false;
			}
			
			removeFromRecentTasks(root.getId());
		}
		
		Globals.saveBoolean("UPDATE_WIDGET", true, context);			
									
		BusProvider.getInstance().post(new TaskChangedEvent(task.getId()));

		return success;
	}	

	
	/**
	 * Unassigns, with id 0 and no avatar, this task and every descendant assigned to the removed
	 * contact.
	 */
	private void updateAssignedRecursively(Task task, long removeContactId) {	
		if (task.getAssignedTo() == removeContactId) {
			taskDAO.updateAssignedTo(task.getId(), 0, null);
		}
		
		Task children = taskDAO.loadList(task);
		
		for (Task c : children.getSubTasks()) {
			updateAssignedRecursively(c, removeContactId);
		}
	}
	
	
	/**
	 * Writes the same two comma-separated lists to the task, in memory and in the store, and then
	 * to each child loaded by id. A node whose store write fails stops its own branch. The
	 * returned value is that of the last child processed, or of this node when it has no children
	 * or its own write fails.
	 */
	private boolean updateShareRecursively(Task task, String accountIds, String ids) {
		task.setShareAccountIds(accountIds);
		task.setShareContactIds(ids);		

		boolean success = taskDAO.updateShare(task.getId(), accountIds, ids);
		if (success) {
			List<Long> subs = taskDAO.getSubsList(task.getId());
		
			for (Long taskId : subs) {
				Task c = taskDAO.load(taskId);
				if (c != null) {
					success = updateShareRecursively(c, accountIds, ids);
				}
			}
		}		
		
		return success;
	}
	

	/**
	 * Returns false for a null or unknown task and true without any write when the contact is
	 * already assigned. The result reflects the store write.
	 */
	public boolean assignTask(Task task, long contactId, String avatar) {
		if ((task == null) || (!taskDAO.exists(task.getId()))) {
			return false;
		}
		
		if (task.getAssignedTo() == contactId) {
			return true;
		}
		
		boolean success = taskDAO.updateAssignedTo(task.getId(), contactId, avatar);
		
		if (task.isSync()) {
			Command command = new Assign(task.getId(), contactId);
			syncManager.add(command);				
		}
		
		Globals.saveBoolean("UPDATE_WIDGET", true, context);
		
		return success;
	}

	/**
	 * An unknown contact, or an account id equal to the current user's own, stores 0 (unassigned).
	 * The avatar still comes from the contact whenever one was found.
	 */
	public boolean assignTaskExt(String extTaskId, String extAccountId) {		
		
		boolean success = false;
		
		Task task = taskDAO.loadExt(extTaskId);
		if (task == null) {
			return false;
		} 
		
		Contact contact = contactDAO.loadByAccountId(extAccountId);
		
		String accountId = User.getAccountId(context);
		
		long assignedToId = 
				((contact != null) && (!StringUtils.equals(extAccountId, accountId))) 
				? contact.getId()
				: 0;
		
		success = taskDAO.updateAssignedTo(task.getId(), assignedToId, contact == null ? null : contact.getAvatar());
		
		Globals.saveBoolean("UPDATE_WIDGET", true, context);
		
		BusProvider.getInstance().post(new TaskChangedEvent(task.getId()));

		return success;
	}
	
	/**
	 * Skips tasks already assigned to the contact and keeps each updated in-memory task in step.
	 * The first failed store write returns false, leaving earlier assignments and queued commands
	 * in place. Returns true even when every task was skipped.
	 */
	public boolean assignTaskMulti(List<Task> tasks, Contact contact) {
		boolean success = false;
		
		for (Task task : tasks) {
			if (task.getAssignedTo() == contact.getId()) {
				continue;
			}

			success = taskDAO.updateAssignedTo(task.getId(), contact.getId(), contact.getAvatar());
			if (!success) {
				return false;
			}
			
			task.setAssignedTo(contact.getId());
			task.setAssignedToAvatar(contact.getAvatar());
			if (task.isSync()) {
				Command command = new Assign(task.getId(), contact.getId());
				syncManager.add(command);				
			}
		}

		Globals.saveBoolean("UPDATE_WIDGET", true, context);
		
		return true;
	}
	
	/**
	 * Replaces the task's media ids and stores them comma-separated. The event is posted whether
	 * or not the write succeeded.
	 */
	public boolean updateMediaExt(String extTaskId, List<String> mediaIds) {		
		boolean result = false;
		
		Task task = taskDAO.loadExt(extTaskId);
		if (task == null) {
			return false;
		} 
			
		task.setMediaIds(mediaIds);
		result = taskDAO.updateMedias(task.getId(), task.getCommaSeparatedMediaIds());
		
		BusProvider.getInstance().post(new TaskChangedEvent(task.getId()));
		
		return result;
	}
	
	/**
	 * getChecklistId returns -1 when no checklist has that name.
	 */
	public boolean isChecklistExists(String name) {
		return (taskDAO.getChecklistId(name) > -1);
	}
	
	/**
	 * When no checklist has the name, creates a synced top-level task at position 0 and returns
	 * its id, or -1 if the insert fails.
	 */
	public long getOrCreateChecklistId(String name) {
		long id = taskDAO.getChecklistId(name);
		if (id == -1) {
			Task task = add(null, name, 0, true);
			if (task == null) {
				id = -1;
			} else {
				id = task.getId();
			}
		} 
		
		return id;
	}


	/**
	 * Splits the stored "recent_tasks" string, e.g. "12,7,3" into ["12","7","3"]. Nothing stored
	 * gives an empty list.
	 */
	public List<String> getRecentlyList()  throws Exception {
		List<String> recentList = new ArrayList<String>();
		
		String sRecent = Globals.getString("recent_tasks", null, context);
		if (sRecent != null) {
			String[] ids;
			try {
				ids = sRecent.split(",");
		 
				for (String id: ids) {
					recentList.add(id);
				}
			} catch (Exception e) {
				throw new Exception (
						"getRecentlyList:cannot split:" + sRecent);
			}
		}
		
		return recentList;
	}

	public void setRecentlyList(List<String> taskIds) {
		// List.toString gives "[12, 7, 3]"; stripping the brackets and ", " separators stores
		// "12,7,3", the format getRecentlyList splits.
		String sRecent = taskIds.toString().replace("[", "").replace("]", "").replace(", ", ","); 
		
		Globals.saveString("recent_tasks", sRecent, context);
	}

	/**
	 * Moves the id to the front without duplicating it, e.g. [7,12,3] plus 12 gives [12,7,3]. The
	 * list is trimmed from the end to the "recently-visited-fifo" setting, so a limit of 2 gives
	 * [12,7].
	 */
	public void addToRecentTasks(long taskId) {
		try {
			List<String> taskIds = getRecentlyList();
	
			String sTaskId = String.valueOf(taskId);
			taskIds.remove(sTaskId);
			taskIds.add(0, sTaskId);
	
			AppConfig config = AppConfigManager.getAppConfig(context);
	
			// Without a config the list is never saved, so the visit is not recorded.
			if (config == null) {
				ChecklistLogger.log( 
					Log.ERROR, 
					"TaskController.addToRecentTasks", 
					"Could not get config");
			} else {
				String recentlyVisitedTasksLimit = config.getSettings().get("recently-visited-fifo");
				if ((recentlyVisitedTasksLimit != null) && (recentlyVisitedTasksLimit.length() > 0)) {
					// A non-numeric limit is logged and the untrimmed list is still saved.
					try {
						int recentLimit = Integer.parseInt(recentlyVisitedTasksLimit);
						while (taskIds.size() > recentLimit) {
							taskIds.remove(taskIds.size() - 1); 
						}
					} catch (Exception e) {
						Log.e("TaskController", "addToRecentTasks. Could not trim FIFO:" + e.getMessage());
					}
				}
				
				setRecentlyList(taskIds);
			}
		}  catch (Exception  e) {
			Log.e("TaskController", "addToRecentTasks:" + e.getMessage());
		}
	}	
	
	/**
	 * Any failure is only logged; the stored list is left as it was.
	 */
	public void removeFromRecentTasks(long taskId) {
		try {
			List<String> taskIds = getRecentlyList();
	
			taskIds.remove(String.valueOf(taskId));
	
			setRecentlyList(taskIds);
		} catch (Exception  e) {
			Log.e("TaskController", "removeFromRecentTasks:" + e.getMessage());
		}
	}	
	
	/**
	 * Walks up by parent id, one load per level, until a task with parent id 0 is reached. Returns
	 * null if any ancestor fails to load.
	 */
	public Task getRootTask(Task task) {
		if ((task != null) && (task.getParentId() != 0)) {
			Task parent = taskDAO.load(task.getParentId());	
			task = getRootTask(parent);
		}
		
		return task;
	}
	
	/**
	 * Deletes completed subtasks and renumbers the remaining ones in memory from 0.
	 */
	public Task removeCompleted(Task task) {
		int i = 0;
		int removed = 0;
		List<Task> subs = new ArrayList<Task>();
		for (Task sub : task.getSubTasks()) {
			if (sub.isCompleted()) {
				// Each earlier removal has already lowered the stored positions after it by one,
				// so a completed sub's position is reduced by the number removed before it. E.g.
				// with 1 and 3 completed among 0..4, sub 1 keeps 1 and sub 3 becomes 2.
				sub.setPosition(sub.getPosition() - removed++);
				// Passing the parent's id means the tutorial check in removeTask runs only when
				// the parent is the virtual root with id 0.
				removeTask(sub, task.getId());
			} else {
				subs.add(sub);
				sub.setPosition(i++);
			}
		}
		
		task.setSubtasks(subs);
		return task;
	}

	/**
	 * Copies each task with its subtree under the destination, without assignments, and stops at
	 * the first copy that is null.
	 */
	public boolean copyTasks(List<Task> origins, Task destinationParent) {
		for (Task task : origins) {
			Task newTask = duplicateTask(task, destinationParent, false);
			if (newTask == null) {
				return false;
			}
		}
				
		return true;
	}
	
	/**
	 * Copies a task next to itself in the same parent. Assignments are copied only for
	 * non-checklist tasks that have contacts; sharing lists come from the parent through add.
	 */
	public Task duplicate(Task task) {
		boolean shouldDuplicateSharing = (!task.isChecklist() && task.hasContacts());

		Task parent = null;
		if (task.getParentId() > 0) {
			parent = taskDAO.load(task.getParentId());
		}
		Task copy = duplicateTask(task, parent, shouldDuplicateSharing);
		copy.setSubtasksCount(copy.getSubtasksCount());
		
		return copy;
	}

	/**
	 * Creates the copy through add, one slot after the original's position, so it takes the
	 * destination's sync flag and share lists. It is then appended to the in-memory destination,
	 * whose count is raised. Importance and notes go through the regular update methods, which
	 * also queue their commands. Children are loaded from the store and copied recursively under
	 * the new copy.
	 */
	private Task duplicateTask(Task task, Task destinationParent, boolean shouldDuplicateSharing) {
		Task copy = add(destinationParent, task.getName(), task.getPosition() + 1, task.isSync());
		
		if (destinationParent != null) {
			destinationParent.getSubTasks().add(copy);
			destinationParent.setSubtasksCount(destinationParent.getSubtasksCount() + 1);
		}
		
		if (task.isImportant()) {
			updateImportance(copy, task.getImportance());
		}
		if (!StringUtils.isEmpty(task.getNotes())) {
			updateNotes(copy, task.getNotes());
		}
		
		if (shouldDuplicateSharing) {
			assignTask(copy, task.getAssignedTo(), task.getAssignedToAvatar());
		}
		
		Task children = taskDAO.loadList(task);
		if (children != null) {
			for (Task child : children.getSubTasks()) { 
				duplicateTask(child, copy, shouldDuplicateSharing);
			}
		}
		
		return copy;
	}
	
	/**
	 * Stores a full task received from the server. A null payload is a no-op success, an empty
	 * parent ext id means the top level, and an unknown parent returns false. A slot is opened at
	 * the payload's position before the parser saves the task under the parent.
	 */
	public boolean processFull(String extParentTaskId, TaskJSON jTask) {
		
		if (jTask == null) {
			return true;
		}

		Task parent = null;		
		if (!StringUtils.isEmpty(extParentTaskId)) {
			parent = getTasksListExt(extParentTaskId);
		} else {
			parent = new Task();
		} 
		
		if (parent == null) {
			return false;
		}
		
		taskDAO.moveUp(parent.getId(), jTask.getPosition());

		ChecklistsParserJson parserJson = new ChecklistsParserJson(context);
		Task task = parserJson.saveTask(jTask, parent);
		
		BusProvider.getInstance().post(new TaskChangedEvent(task.getParentId()));
		
		return true;
	}

	/**
	 * Writes the due date and then translates the chosen repeat into a stored type and value; an
	 * unrecognised choice leaves the repeat as it was. The due alarm is scheduled at the end in
	 * every case.
	 */
	public void setReminder(Task task, String selectedDate, String selectedTime, String selectedRepeat) {
		
		if (task == null) {
			return;
		}

		task.setDueDate(selectedDate);
		task.setDueDateTime(selectedTime);
		
		updateDueDate(task, task.getDueDate(), task.getDueDateTime());		

		// "none" clears the repeat and cancels the repeat alarm keyed by Integer.MAX_VALUE minus
		// the id.
		if (StringUtils.equals("none", selectedRepeat)) {
			task.setReminderType(null);
			task.setReminderWhen(null);

			updateReminderRepeat(task, task.getReminderType(), task.getReminderWhen());
			RemindersController.cancelAlarm(context, Integer.MAX_VALUE - (int)task.getId());
		} else if (StringUtils.equals("daily", selectedRepeat)) {
			task.setReminderType("daily");
			task.setReminderWhen(selectedTime);
			
			updateReminderRepeat(task, task.getReminderType(), task.getReminderWhen());
		} else if (StringUtils.equals("weekly", selectedRepeat)) {
			// Stores the 1-based Calendar.DAY_OF_WEEK of the chosen date, which getRepeatText maps
			// back to a day name. A date that fails to parse is logged, and the type is set only
			// on the in-memory task.
			task.setReminderType("weekly");
			
			Integer dayOfTheWeek = null;
			try {
				Date date = RemindersController.taskDateFormatter.parse(selectedDate);
				
				Calendar cal = Calendar.getInstance();
				cal.setTime(date);
				dayOfTheWeek = cal.get(Calendar.DAY_OF_WEEK);
			} catch (ParseException e) {
				ChecklistLogger.exception(
						"TaskController.setReminder.weekly:" + selectedDate);
			}
			
			if (dayOfTheWeek != null) {
				task.setReminderWhen(dayOfTheWeek.toString());
				
				updateReminderRepeat(task, task.getReminderType(), task.getReminderWhen());
			}

		} else if (StringUtils.equals("monthly", selectedRepeat)) {
			task.setReminderType("monthly");
			
			String day = null;
			try {
				Date date = RemindersController.taskDateFormatter.parse(selectedDate);
				
				Calendar cal = Calendar.getInstance();
				cal.setTime(date);
				// The day of the month becomes the repeat value, e.g. the 15th gives "15".
				day = Integer.toString(cal.get(Calendar.DATE));
			} catch (ParseException e) {
				ChecklistLogger.exception(
						"TaskController.setReminder.monthly:" + selectedDate);					
			}
			
			if (day != null) {
				task.setReminderWhen(day);
				
				updateReminderRepeat(task, task.getReminderType(), task.getReminderWhen());
			}
			
		} else if (StringUtils.equals("annually", selectedRepeat)) {
			task.setReminderType("annually");
			
			String dayMonth = null;
			try {
				Date date = RemindersController.taskDateFormatter.parse(selectedDate);
				
				Calendar cal = Calendar.getInstance();
				cal.setTime(date);
				// Stored as day-month. Calendar.MONTH is 0-based, so 1 is added, e.g. 5 March
				// gives "5-3".
				dayMonth = cal.get(Calendar.DATE) + "-" + (cal.get(Calendar.MONTH) + 1);
			} catch (ParseException e) {
				ChecklistLogger.exception(
						"TaskController.setReminder.annually:" + selectedDate);					
			}				
			
			if (dayMonth != null) {
				task.setReminderWhen(dayMonth);
				
				updateReminderRepeat(task, task.getReminderType(), task.getReminderWhen());
			}
		}
				
		RemindersController.createDueDateAlarm(context, task);
		
	}

	/**
	 * Clears all four reminder fields, writes them through the regular update methods (queuing
	 * their commands when synced), and cancels both the due alarm (id) and the repeat alarm
	 * (Integer.MAX_VALUE minus the id).
	 */
	public void deleteReminder(Task task) {

		if (task == null) {
			return;
		}

		task.setDueDate(null);
		task.setDueDateTime(null);
		task.setReminderType(null);
		task.setReminderWhen(null);
		
		updateDueDate(task, task.getDueDate(), task.getDueDateTime());		
		
		updateReminderRepeat(task, task.getReminderType(), task.getReminderWhen());
		
		RemindersController.cancelAlarm(context, (int)task.getId());
		RemindersController.cancelAlarm(context, Integer.MAX_VALUE - (int)task.getId());
		 
	}	

}
