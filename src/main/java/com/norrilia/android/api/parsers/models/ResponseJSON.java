/*
 * Top-level Jackson envelope of a server response, grouping tasks, the user, contacts and media
 * with a subscriber id and an epoch. Unknown properties are ignored, and any section the JSON
 * omits stays null, so callers must check each one before use.
 */
package com.norrilia.android.api.parsers.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class ResponseJSON {

    @JsonProperty("tasks")
    TasksJSON tasks;
    @JsonProperty("user")
    UserJSON user;
    @JsonProperty("contacts")
    ContactsJSON contacts;
    @JsonProperty("medias")
    MediasJSON medias;
    /**
     * subscriberId and epoch are plain values beside the nested sections. epoch is boxed, so an
     * absent one stays null rather than becoming 0.
     */
    @JsonProperty("subscriberId")
    String subscriberId;

    @JsonProperty("epoch")
    Long epoch;

    public TasksJSON getTasks() {
        return tasks;
    }

    public void setTasks(TasksJSON tasks) {
        this.tasks = tasks;
    }

    public UserJSON getUser() {
        return user;
    }

    public void setUser(UserJSON user) {
        this.user = user;
    }

    public ContactsJSON getContacts() {
        return contacts;
    }

    public void setContacts(ContactsJSON contacts) {
        this.contacts = contacts;
    }

    public MediasJSON getMedias() {
        return medias;
    }

    public void setMedias(MediasJSON medias) {
        this.medias = medias;
    }

    public String getSubscriberId() {
        return subscriberId;
    }

    public void setSubscriberId(String subscriberId) {
        this.subscriberId = subscriberId;
    }

    public Long getEpoch() {
        return epoch;
    }

    public void setEpoch(Long epoch) {
        this.epoch = epoch;
    }
}
