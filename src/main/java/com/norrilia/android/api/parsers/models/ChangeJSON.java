/*
 * Jackson model of one change record: the changed object's type and id, the method applied, an
 * epoch and a free-form payload map. The typed getters below read single entries out of that
 * payload and cast them, so which getters are meaningful depends on the kind of change. Each
 * getter reads the map on every call rather than caching.
 */
package com.norrilia.android.api.parsers.models;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown=true)
public class ChangeJSON {

    @JsonProperty("objId")
    String objId;
    @JsonProperty("method")
    String method;
    @JsonProperty("epoch")
    Long epoch;
    /**
     * Holds whatever the JSON payload object contained, using Jackson's default types for nested
     * values: maps, lists, numbers and strings.
     */
    @JsonProperty("payload")
    Map<String,Object> payload;
    @JsonProperty("objType")
    String objType;


    public String getObjId() {
        return objId;
    }

    public void setObjId(String objId) {
        this.objId = objId;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public Long getEpoch() {
        return epoch;
    }

    public void setEpoch(Long epoch) {
        this.epoch = epoch;
    }

    @JsonAnyGetter
    public Map<String, Object> getPayload() {
        return payload;
    }

    public void setPayload(Map<String, Object> payload) {
        this.payload = payload;
    }

    public String getObjType() {
        return objType;
    }

    public void setObjType(String objType) {
        this.objType = objType;
    }

    /**
     * Every payload getter needs payload to be non-null. For the String and List getters, a
     * missing key gives null.
     */
    public String getName() {
        return (String) payload.get("name");
    }

    /**
     * The int getters unbox the entry, so the key must be present and hold an Integer. A missing
     * key throws NullPointerException, and a number Jackson read as Long, such as one beyond the
     * int range, throws ClassCastException.
     */
    public int getPosition() {
        return (int) payload.get("position");
    }

    public String getParentId() {
        return (String) payload.get("parentId");
    }

    public int getTo() {
        return (int) payload.get("to");
    }

    public int getImportance() {
        return (int) payload.get("importance");
    }

    public String getNotes() {
        return (String) payload.get("notes");
    }

    public String getToParentId() {
        return (String) payload.get("toParentId");
    }

    public int getToPosition() {
        return (int) payload.get("toPosition");
    }

    public String getDate() {
        return (String) payload.get("date");
    }

    public String getTime() {
        return (String) payload.get("time");
    }

    public String getReminderValue() {
        return (String) payload.get("reminderValue");

    }

    public String getReminderTerm() {
        return (String) payload.get("reminderTerm");
    }

    public String getType() {
        return (String) payload.get("type");
    }

    public String getWhen() {
        return (String) payload.get("when");
    }

    public String getContactId() {
        return (String) payload.get("contactId");
    }

    /**
     * This is an unchecked cast: the element type is not verified until a caller reads an element
     * as a String.
     */
    public List<String> getIds() {
        return (List<String>) payload.get("ids");
    }

    public String getField() {
        return (String) payload.get("field");
    }

    public String getValue() {
        return (String) payload.get("value");
    }

    public ContactJSON getContact() {
        // Builds a new ContactJSON from the raw "contact" map on each call.
        return new ContactJSON( (Map<String,String>) payload.get("contact"));
    }

    public String getAccountId() {
        return (String) payload.get("accountId");
    }
    //convenience
    public TaskJSON getFull(){
        // The "task" entry holds the task as a raw map. Each call builds a new TaskJSON from it,
        // and a change without one gives null.
        Map<String,Object> raw = (Map<String,Object>)payload.get("task");
        return raw == null ? null : new TaskJSON(raw);
    }


    @Override
    public String toString() {
        return "ChangeJSON{" +
                "objType='" + objType + '\'' +
                ", objId='" + objId + '\'' +
                ", method='" + method + '\'' +
                ", epoch=" + epoch +
                ", payload=" + payload +
                '}';
    }
}
