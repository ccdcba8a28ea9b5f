/*
 * Carries one contact read by Jackson, either straight from JSON through the no-argument
 * constructor or from an already-parsed map through the map constructor. Both paths fill the same
 * annotated fields, and the getters only return them.
 */
package com.norrilia.android.api.parsers.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

/**
 * A contact as the server sends it. Status uses the Contact.STATUS_* codes; inviter is true when
 * this contact invited the user. Unknown properties are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class ContactJSON {

    @JsonProperty("contactId")
    String contactId;
    @JsonProperty("accountId")
    String accountId;
    @JsonProperty("name")
    String name;
    @JsonProperty("email")
    String email;
    @JsonProperty("avatar")
    String avatar;
    /**
     * When the input has no status the field stays 0, and a missing inviter stays false, because
     * primitives cannot be null.
     */
    @JsonProperty("status")
    int status;
    @JsonProperty("inviter")
    boolean inviter;

    public ContactJSON() {
        super();
    }

    /**
     * Reads a contact held as a raw map, such as a change payload. The values keep the types
     * Jackson gave them (status a number, inviter a boolean), so they are converted the same way
     * as when reading JSON, not cast. A null map leaves every field at its default.
     */
    public ContactJSON(Map<String, ?> raw) {
        if (raw != null) {
            try {
                // updateValue writes the map's entries onto this object in place, using the
                // annotations above, so the keys must match the JSON property names.
                new ObjectMapper().updateValue(this, raw);
            } catch (JsonMappingException e) {
                // A map whose values cannot be converted, such as a status that is not a number,
                // surfaces as an unchecked IllegalArgumentException with Jackson's error as its
                // cause.
                throw new IllegalArgumentException("Could not read contact:" + e.getMessage(), e);
            }
        }
    }

    public String getContactId() {
        return contactId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getAvatar() {
        return avatar;
    }

    public int getStatus() {
        return status;
    }

    public boolean isInviter() {
        return inviter;
    }
}
