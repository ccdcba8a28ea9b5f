/*
 * In-memory index of Contact objects by contact id and, when one is present, by account id.
 * Lookups return null for unknown keys.
 */
package com.norrilia.android.api.parsers.models;

import com.norrilia.android.models.Contact;
import com.norrilia.android.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class ContactCache {
Map<String,Contact>byAccountId = new HashMap<String,Contact>();
    Map<String,Contact>byContactId = new HashMap<String,Contact>();

    public void add(Contact contact){
        // Every contact is indexed by contact id, while an account id that StringUtils.isEmpty
        // rejects skips the second map. Adding a contact under a key already present replaces the
        // earlier entry.
        byContactId.put(contact.getExtContactId(),contact);
        String extAccountId = contact.getExtAccountId();
        if (!StringUtils.isEmpty(extAccountId)){
            byAccountId.put(extAccountId,contact);
        }
    }

    public Long getIdByAccountId(String accountId){
        Contact c = byAccountId.get(accountId);
        // Converts the stored contact's id with Long.valueOf.
        return c == null?null: Long.valueOf(c.getId());
    }

    public Contact loadByAccountId(String accountId){
        return byAccountId.get(accountId);
    }

    public Long getIdByContactId(String contactId){
        Contact c = byContactId.get(contactId);
        return c == null?null: Long.valueOf(c.getId());

    }
}
