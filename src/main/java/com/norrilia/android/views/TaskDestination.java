/*
 * Plain holder of a task id and a flag for editing notes; editNotes starts false, and the fixed
 * serialVersionUID lets a serialized instance read back as this class.
 */
package com.norrilia.android.views;

import java.io.Serializable;

/**
 * Which task a Checklist screen opens, and whether it starts editing its notes. Serializable, so
 * it can travel as the "destination" Intent extra.
 */
public class TaskDestination implements Serializable {

	private static final long serialVersionUID = 1L;

	private long taskId;
	private boolean editNotes = false;

	public long getTaskId() {
		return taskId;
	}

	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}

	public boolean isEditNotes() {
		return editNotes;
	}

	public void setEditNotes(boolean editNotes) {
		this.editNotes = editNotes;
	}
}
