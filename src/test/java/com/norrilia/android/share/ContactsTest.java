package com.norrilia.android.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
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

    /** The phone's address book: e-mail rows (name, address) as ContactsContract serves them. */
    public static class PhoneContacts extends ContentProvider {
        static final List<String[]> ROWS = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            int id = 1;
            for (String[] row : ROWS) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    String column = projection[i];
                    values[i] = column.equals(ContactsContract.Data.DISPLAY_NAME) ? row[0]
                            : column.equals(ContactsContract.Data.DATA1) ? row[1]
                            : column.equals(ContactsContract.Data.PHOTO_ID) ? null : Integer.toString(id);
                }
                cursor.addRow(values);
                id++;
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    static Settings settings(Dashboard dashboard) {
        dashboard.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        return Robolectric.buildActivity(Settings.class, shadowOf(dashboard).getNextStartedActivity()).setup().get();
    }

    static InviteContacts contactsScreen(Settings settings) throws Exception {
        settings.findViewById(R.id.contacts).performClick();
        final InviteContacts screen = Robolectric.buildActivity(InviteContacts.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        waitUntil(() -> ((ListView) screen.findViewById(R.id.list)).getAdapter().getCount() > 0);
        return screen;
    }

    static void search(final InviteContacts screen, String text, final int rows) throws Exception {
        ((EditText) screen.findViewById(R.id.searchField)).setText(text);
        waitUntil(() -> ((ListView) screen.findViewById(R.id.list)).getAdapter().getCount() == rows);
    }

    /** The visible rows that show this e-mail address. */
    static List<View> rows(InviteContacts screen, String email) {
        ListView list = (ListView) screen.findViewById(R.id.list);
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
        assertEquals("rows of " + email, 1, found.size());
        return found.get(0);
    }

    static JsonNode serverContact(String email) throws Exception {
        for (JsonNode c : server("contacts", "list").path("contacts")) {
            if (email.equals(c.path("email").asText())) {
                return c;
            }
        }
        return null;
    }

    @Test
    public void contactsInviteAcceptResendRemove() throws Exception {
        String inviter = newEmail();
        String me = newEmail();
        String carol = "carol" + System.nanoTime() + "@example.com";
        String typed = "erin" + System.nanoTime() + "@example.com";
        PhoneContacts.ROWS.clear();
        PhoneContacts.ROWS.add(new String[] {"Carol Jones", carol});
        PhoneContacts.ROWS.add(new String[] {"Dave Brown", "dave" + System.nanoTime() + "@example.com"});
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);

        // another user invites this e-mail before it has an account
        startAsNewUser(inviter);
        assertNotNull(new ContactController(app()).add(me, me, null));
        sync();

        Settings settings = settings(switchToNew(me));
        InviteContacts screen = contactsScreen(settings);
        View invitation = row(screen, inviter);
        assertEquals("Accept", ((TextView) invitation.findViewById(R.id.pending)).getText().toString());
        assertEquals(View.GONE, row(screen, carol).findViewById(R.id.friendCheck).getVisibility());

        // accept the invitation
        invitation.performClick();
        assertEquals(View.GONE, row(screen, inviter).findViewById(R.id.pending).getVisibility());
        sync();
        assertEquals(0, serverContact(inviter).path("status").asInt());

        // invite a contact of the phone: its row becomes the app contact
        row(screen, carol).performClick();
        AlertDialog confirm = alertDialog();
        assertEquals("Send an invitation to Carol Jones?", shadowOf(confirm).getMessage().toString());
        press(confirm, Dialog.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, row(screen, carol).findViewById(R.id.friendCheck).getVisibility());
        assertEquals("Pending", ((TextView) row(screen, carol).findViewById(R.id.pending)).getText().toString());

        // filter on name or address
        search(screen, "CAR", 1);
        row(screen, carol);

        // an address that is not an e-mail is refused
        search(screen, "erin@example", 0);
        assertEquals("add-inactive", screen.findViewById(R.id.addButton).getContentDescription());
        Dialog before = ShadowDialog.getLatestDialog();
        screen.findViewById(R.id.add).performClick();
        assertTrue(before == ShadowDialog.getLatestDialog());

        // a typed e-mail: confirm, then one new row, pending
        search(screen, typed, 0);
        assertEquals("add-active", screen.findViewById(R.id.addButton).getContentDescription());
        screen.findViewById(R.id.addButton).performClick();
        press(alertDialog(), Dialog.BUTTON_POSITIVE);
        assertEquals("Pending", ((TextView) row(screen, typed).findViewById(R.id.pending)).getText().toString());
        search(screen, "", 4);
        row(screen, typed);
        sync();
        assertEquals(1, serverContact(typed).path("status").asInt());
        assertEquals(1, serverContact(carol).path("status").asInt());

        // resend: a pending invitation asks and sends it again
        row(screen, typed).performClick();
        press(alertDialog(), Dialog.BUTTON_POSITIVE);
        assertEquals("Contact.Invite", new CommandDAO(app()).getNextCommand().getCommand());
        sync();
        assertNull(new CommandDAO(app()).getNextCommand());

        // remove: the row goes, and a filter does not bring it back
        row(screen, typed).findViewById(R.id.remove).performClick();
        press(alertDialog(), Dialog.BUTTON_POSITIVE);
        assertEquals(0, rows(screen, typed).size());
        search(screen, "erin", 0);
        search(screen, "", 3);
        sync();
        assertNull(serverContact(typed));

        // opened again: the invited phone contact is listed once; removed, it stays as a phone contact
        screen = contactsScreen(settings);
        assertEquals(View.VISIBLE, row(screen, carol).findViewById(R.id.friendCheck).getVisibility());
        row(screen, carol).findViewById(R.id.remove).performClick();
        press(alertDialog(), Dialog.BUTTON_POSITIVE);
        assertEquals(View.GONE, row(screen, carol).findViewById(R.id.friendCheck).getVisibility());
        sync();
        assertNull(serverContact(carol));
    }
}
