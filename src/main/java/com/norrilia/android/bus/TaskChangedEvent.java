/*
 * Carries the id of the task whose subtasks changed; the empty constructor gives 0, which stands
 * for the top level.
 */
package com.norrilia.android.bus;

/**
 * Posted when a task or its subtasks changed. The task id is 0 for the top level.
 */
public class TaskChangedEvent {

    private long taskId;

    public TaskChangedEvent() {
        this(0);
    }

    public TaskChangedEvent(long taskId) {
        this.taskId = taskId;
    }

    public long getTaskId() {
        return taskId;
    }
}
