/*
 * Jackson model of a task list with four summary counters. Unknown properties are ignored.
 */
package com.norrilia.android.api.parsers.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown=true)
public class TasksJSON {

    /**
     * The counters have no annotations, so Jackson binds them by the bean names of their getters
     * and setters. They are Integer rather than int, so a counter missing from the JSON stays null
     * instead of becoming 0.
     */
    Integer dueBackwardTasks;

    Integer  dueForwardTasks;

    Integer importantTasks;

    Integer openTasks;

    /**
     * The task entries as TaskJSON objects. This stays null when the JSON has no tasks array.
     */
    @JsonProperty("tasks")
    List<TaskJSON>tasks;

    public Integer getDueBackwardTasks() {
        return dueBackwardTasks;
    }

    public void setDueBackwardTasks(Integer dueBackwardTasks) {
        this.dueBackwardTasks = dueBackwardTasks;
    }

    public Integer getDueForwardTasks() {
        return dueForwardTasks;
    }

    public void setDueForwardTasks(Integer dueForwardTasks) {
        this.dueForwardTasks = dueForwardTasks;
    }

    public Integer getImportantTasks() {
        return importantTasks;
    }

    public void setImportantTasks(Integer importantTasks) {
        this.importantTasks = importantTasks;
    }

    public Integer getOpenTasks() {
        return openTasks;
    }

    public void setOpenTasks(Integer openTasks) {
        this.openTasks = openTasks;
    }

    public List<TaskJSON> getTasks() {
        return tasks;
    }

    public void setTasks(List<TaskJSON> tasks) {
        this.tasks = tasks;
    }

}
