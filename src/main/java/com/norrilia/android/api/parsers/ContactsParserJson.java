/*
 * Converts a ContactsJSON response into Contact models and adds each parsed contact to a
 * ContactCache, which later lookups can use. The cache is created with the parser and is not
 * cleared, so each parse call adds its contacts to it again.
 */
package com.norrilia.android.api.parsers;

import com.norrilia.android.api.parsers.models.ContactCache;
import com.norrilia.android.api.parsers.models.ContactJSON;
import com.norrilia.android.api.parsers.models.ContactsJSON;
import com.norrilia.android.models.Contact;

import java.util.ArrayList;
import java.util.List;

public class ContactsParserJson extends JsonParser{

    private ContactsJSON jContacts;

    private ContactCache contactCache = new ContactCache();

    public ContactsParserJson(ContactsJSON jContacts) {
        this.jContacts = jContacts;
    }

    /**
     * Any failure aborts the whole list with one wrapped exception, but contacts cached before the
     * failure stay in the cache.
     */
    public List<Contact> parse() throws Exception {
        List<Contact> contacts = new ArrayList<Contact>();
        try {
            for (ContactJSON jContact : this.jContacts.getContacts()) {
                Contact contact = new Contact();
                contact = parseContact(jContact, contact);
                contacts.add(contact);
                contactCache.add(contact);
            }
        } catch (Exception e) {
            throw new Exception("Could not parse Contacts:" + e.getMessage());
        }
        return contacts;
    }

    public static Contact parseContact(ContactJSON jContact, Contact contact) throws Exception {
        try {
            String avatar = jContact.getAvatar();
           // the server's default avatar counts as no avatar
           if ("http://static.vendor.example/prod/common/v1/images/channel_default.jpg".equals(avatar)){
           		avatar = null;
           }
            contact.setExtContactId(jContact.getContactId());
            contact.setExtAccountId(jContact.getAccountId());
            contact.setName(jContact.getName());
            contact.setEmail(jContact.getEmail());
            contact.setStatus(jContact.getStatus());
            contact.setAvatar(avatar);
            contact.setInviter(jContact.isInviter());
            // Every contact parsed here is marked as a checklist contact.
            contact.setChecklistContact(true);

        } catch (Exception e) {
            throw new Exception("Could not parse contact:" + e.getMessage());
        }
        return contact;
    }

    /**
     * Returns the parser's own cache instance, so it reflects all parse calls made so far.
     */
    public ContactCache getContactCache() {
        return contactCache;
    }
}
