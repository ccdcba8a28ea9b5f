/*
 * Copies a list of tasks into a new ArrayList, building each element with the Task copy
 * constructor.
 */
package com.norrilia.android.utils;

import com.norrilia.android.models.Task;

import java.util.ArrayList;
import java.util.List;

public class TaskClone {
    public static List<Task> clone(List<Task> toClone) {
        List<Task> clone = new   ArrayList<Task>();
        for (Task t: toClone) {
            clone.add(new Task(t));
        }
        return clone;
    }
}
