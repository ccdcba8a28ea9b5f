/*
 * Drives the invite-contacts screen against an address book served by PhoneContacts and against
 * the server's contact list. The single test first has INVITER invite the new user's address. It
 * then switches to that user and walks through accept, invite from the phone book, typed invite,
 * resend and remove. label turns a row into text such as "app contact, Pending", and rows and row
 * find rows by e-mail. search types into the filter and waits for the expected row count, so later
 * steps read a settled list. After each sync the server's contact status is checked against the
 * local rows.
 */
package com.norrilia.android.share;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.norrilia.android.DAO.CommandDAO;
import com.norrilia.android.activities.Dashboard;
import com.norrilia.android.activities.InviteContacts;
import com.norrilia.android.activities.Settings;
import com.norrilia.android.base.R;
import com.norrilia.android.controllers.ContactController;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class ContactsTest extends ShareTestCase {

    /**
     * System.nanoTime makes these addresses differ from run to run.
     */
    static final String CAROL = "carol" + System.nanoTime() + "@example.com";
    static final String INVITER = "ivy" + System.nanoTime() + "@example.com";

    /** The phone's address book: its e-mail rows, as ContactsContract serves them. */
    public static class PhoneContacts extends Provider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // in the order the app asks for: _id, display name, photo id, address, contact id
            MatrixCursor cursor = new MatrixCursor(projection);
            // Values follow the column order stated above, so the cursor fits only a five-column
            // projection. Ivy's address equals INVITER, so the same person exists both as a phone
            // row and as an app contact.
            cursor.addRow(new Object[] {1, "Carol Jones", null, CAROL, 1});
            cursor.addRow(new Object[] {2, "Dave Brown", null, "dave@example.com", 2});
            cursor.addRow(new Object[] {3, "Ivy", null, INVITER, 3});
            return cursor;
        }
    }

    /**
     * Counts adapter entries rather than laid-out children, so it sees every row the filter keeps.
     */
    static int count(InviteContacts screen) {
        return ((ListView) screen.findViewById(R.id.list)).getAdapter().getCount();
    }

    static void search(final InviteContacts screen, String text, final int rows) throws Exception {
        ((EditText) screen.findViewById(R.id.searchField)).setText(text);
        // The count is polled because the list changes after the text is set; reaching the
        // expected count is the sign that the filter has settled.
        waitUntil(() -> count(screen) == rows);
    }

    /** The rows that show this e-mail address. */
    static List<View> rows(InviteContacts screen, String email) {
        ListView list = (ListView) screen.findViewById(R.id.list);
        // populateItems lays the adapter's rows out as children, and only children are scanned.
        shadowOf(list).populateItems();
        List<View> found = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (email.equals(((TextView) list.getChildAt(i).findViewById(R.id.email)).getText().toString())) {
                found.add(list.getChildAt(i));
            }
        }
        return found;
    }

    static View row(InviteContacts screen, String email) {
        List<View> found = rows(screen, email);
        // Exactly one row is required, which is how the inviter's single listing, despite its
        // phone entry, is checked.
        assertEquals("rows of " + email, 1, found.size());
        return found.get(0);
    }

    static String label(View row) {
        TextView pending = (TextView) row.findViewById(R.id.pending);
        // A visible friend check marks an app contact, and a visible pending view appends its
        // text, e.g. "app contact, Accept" for an invitation received.
        return (row.findViewById(R.id.friendCheck).getVisibility() == View.VISIBLE ? "app contact" : "phone")
                + (pending.getVisibility() == View.VISIBLE ? ", " + pending.getText() : "");
    }

    static JsonNode serverContact(String email) throws Exception {
        return find(server("contacts", "list").path("contacts"), "email", email);
    }

    @Test
    public void contactsInviteAcceptResendRemove() throws Exception {
        String me = newEmail();
        String typed = "erin" + System.nanoTime() + "@example.com";
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);

        // set-up: another user invites this e-mail before it has an account
        startAsNewUser(INVITER);
        // The new user's address is added as INVITER's contact and synced, so the invitation is on
        // the server before that user signs in.
        assertNotNull(new ContactController(app()).add(me, me, null));
        sync();

        Dashboard dashboard = switchTo(me, true);
        dashboard.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        Settings settings = follow(dashboard, Settings.class);
        settings.findViewById(R.id.contacts).performClick();
        final InviteContacts screen = follow(settings, InviteContacts.class);
        // Three phone addresses give three rows, the inviter counted once.
        waitUntil(() -> count(screen) == 3);
        // the inviter is in the phone book too: listed once, as the app contact
        assertEquals("app contact, Accept", label(row(screen, INVITER)));
        assertEquals("phone", label(row(screen, CAROL)));

        // accept the invitation
        row(screen, INVITER).performClick();
        assertEquals("app contact", label(row(screen, INVITER)));
        sync();
        // An accepted contact is stored with status 0 on the server; the pending invitations below
        // read 1.
        assertEquals(0, serverContact(INVITER).path("status").asInt());

        // invite a contact of the phone: its own row becomes the app contact
        row(screen, CAROL).performClick();
        AlertDialog confirm = alertDialog();
        assertEquals("Send an invitation to Carol Jones?", shadowOf(confirm).getMessage().toString());
        // Carol's own phone row becomes the pending app contact; no extra row is added.
        press(confirm, Dialog.BUTTON_POSITIVE);
        assertEquals("app contact, Pending", label(row(screen, CAROL)));

        // filter on name or address; an address that is not an e-mail is refused
        search(screen, "CAR", 1);
        row(screen, CAROL);
        search(screen, "erin@example", 0);
        // With the partial address the add button stays inactive. A tap on add opens nothing,
        // shown by the latest dialog staying the same object.
        assertEquals("add-inactive", screen.findViewById(R.id.addButton).getContentDescription());
        Dialog before = ShadowDialog.getLatestDialog();
        screen.findViewById(R.id.add).performClick();
        assertTrue(before == ShadowDialog.getLatestDialog());

        // a typed e-mail: confirmed, one new row, pending
        search(screen, typed, 0);
        assertEquals("add-active", screen.findViewById(R.id.addButton).getContentDescription());
        // The typed address matches no row and activates the button. Confirming adds one pending
        // row, making four once the filter is cleared.
        screen.findViewById(R.id.addButton).performClick();
        press(alertDialog(), Dialog.BUTTON_POSITIVE);
        assertEquals("app contact, Pending", label(row(screen, typed)));
        search(screen, "", 4);
        row(screen, typed);
        sync();
        assertEquals(1, serverContact(typed).path("status").asInt());
        assertEquals(1, serverContact(CAROL).path("status").asInt());

        // resend a pending invitation
        row(screen, typed).performClick();
        press(alertDialog(), Dialog.BUTTON_POSITIVE);
        // Resend leaves Contact.Invite as the next queued command, and the sync empties the queue.
        assertEquals("Contact.Invite", new CommandDAO(app()).getNextCommand().getCommand());
        sync();
        assertNull(new CommandDAO(app()).getNextCommand());

        // remove: the row goes, and a filter does not bring it back
        row(screen, typed).findViewById(R.id.remove).performClick();
        press(alertDialog(), Dialog.BUTTON_POSITIVE);
        // The removed row goes at once; filtering and clearing must not bring it back, leaving the
        // three phone rows.
        assertEquals(0, rows(screen, typed).size());
        search(screen, "erin", 0);
        search(screen, "", 3);
        sync();
        assertNull(serverContact(typed));

        // a contact that is in the phone book stays there once removed
        row(screen, INVITER).findViewById(R.id.remove).performClick();
        press(alertDialog(), Dialog.BUTTON_POSITIVE);
        // Removing the inviter drops the app contact, but its address stays as a plain phone row.
        assertEquals("phone", label(row(screen, INVITER)));
        sync();
        assertNull(serverContact(INVITER));
    }
}
