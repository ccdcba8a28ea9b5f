/*
 * Holds one task tree read by Jackson, either from JSON through the empty constructor or from a
 * parsed map through the map constructor. Children sit one level deeper than a plain list: the
 * task's tasks property is an object whose own tasks property holds the list, so a tree reads as
 * task.getSubTasks().getTasks(), and each entry is again a TaskJSON. All values are kept as
 * received, and the getters only return them.
 */
package com.norrilia.android.api.parsers.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

/**
 * A task with its subtree, as the server sends it in syncs, changes and template lists. Ids are
 * the server's ids. medias, sharedContacts and sharedAccounts are comma-separated id lists.
 * Missing numbers read as 0. Unknown properties are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class TaskJSON {

    @JsonProperty("id")
    String id;
    @JsonProperty("name")
    String name;
    @JsonProperty("notes")
    String notes;
    @JsonProperty("status")
    int status;
    @JsonProperty("importance")
    int importance;
    @JsonProperty("position")
    int position;
    @JsonProperty("subTasksCount")
    int subTasksCount;
    @JsonProperty("dueDate")
    String dueDate;
    /**
     * The JSON property is dueTime, while the field and its getter are named dueDateTime.
     */
    @JsonProperty("dueTime")
    String dueDateTime;
    @JsonProperty("reminderType")
    String reminderType;
    @JsonProperty("reminderWhen")
    String reminderWhen;
    @JsonProperty("medias")
    String medias;
    @JsonProperty("ownerId")
    String ownerId;
    @JsonProperty("sharedContacts")
    String sharedContacts;
    @JsonProperty("sharedAccounts")
    String sharedAccounts;
    @JsonProperty("assignedTo")
    String assignedTo;
    /**
     * Null when the JSON has no tasks property; a tasks object that holds no list gives a Subtasks
     * whose getTasks returns null.
     */
    @JsonProperty("tasks")
    Subtasks subTasks;

    /**
     * The children, held as {"tasks": [...]}.
     */
    @JsonIgnoreProperties(ignoreUnknown=true)
    public static class Subtasks {
        @JsonProperty("tasks")
        List<TaskJSON> tasks;

        public List<TaskJSON> getTasks() {
            return tasks;
        }
    }

    public TaskJSON() {
        super();
    }

    /**
     * Reads a task held as a raw map, such as a change payload, with the same names and
     * conversions as when reading JSON. A null map leaves every field at its default.
     */
    public TaskJSON(Map<String, Object> raw) {
        if (raw != null) {
            try {
                // updateValue copies the map's entries onto this object through the annotations,
                // so a nested tasks map becomes Subtasks and TaskJSON objects just as it would in
                // JSON.
                new ObjectMapper().updateValue(this, raw);
            } catch (JsonMappingException e) {
                // Conversion failures, such as a non-numeric status, become an unchecked
                // IllegalArgumentException that carries Jackson's exception as its cause.
                throw new IllegalArgumentException("Could not read task:" + e.getMessage(), e);
            }
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNotes() {
        return notes;
    }

    public int getStatus() {
        return status;
    }

    public int getImportance() {
        return importance;
    }

    public int getPosition() {
        return position;
    }

    public int getSubTasksCount() {
        return subTasksCount;
    }

    public String getDueDate() {
        return dueDate;
    }

    public String getDueDateTime() {
        return dueDateTime;
    }

    public String getReminderType() {
        return reminderType;
    }

    public String getReminderWhen() {
        return reminderWhen;
    }

    public String getMedias() {
        return medias;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getSharedContacts() {
        return sharedContacts;
    }

    public String getSharedAccounts() {
        return sharedAccounts;
    }

    public String getAssignedTo() {
        return assignedTo;
    }

    public Subtasks getSubTasks() {
        return subTasks;
    }

    @Override
    public String toString() {
        // Only id, name and position are printed; the subtree is not walked.
        return "TaskJSON{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", position=" + position +
                '}';
    }
}
