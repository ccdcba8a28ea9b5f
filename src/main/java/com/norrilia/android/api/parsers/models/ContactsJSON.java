/*
 * Lets Jackson read a response whose contacts property is a list of contact objects, each becoming
 * a ContactJSON; the getter returns that list as read.
 */
package com.norrilia.android.api.parsers.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Wrapper for the "contacts" list. Unknown properties are ignored, and an absent list stays null.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class ContactsJSON {

    @JsonProperty("contacts")
    List<ContactJSON> contacts;

    public List<ContactJSON> getContacts() {
        return contacts;
    }
}
