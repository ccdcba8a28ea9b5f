/*
 * Drives one scenario end to end through the app's screens and the server: an owner shares a
 * checklist by inviting a second registered account, assigns tasks to it one at a time and in
 * multi-select mode, then stops sharing. The static helpers here build on the base class's ones
 * and wait, or idle the main looper, so the next assertion sees settled UI. Both accounts use the
 * same app, and switchTo logs one out and the other in. The test therefore syncs after each
 * account's changes, so the other account sees them in the full sync it runs at log-in.
 */
package com.norrilia.android.share;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.norrilia.android.DAO.ContactDAO;
import com.norrilia.android.activities.AssignContact;
import com.norrilia.android.activities.Checklist;
import com.norrilia.android.activities.InviteContacts;
import com.norrilia.android.base.R;
import com.norrilia.android.controllers.ContactController;
import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.controllers.UserController;
import com.norrilia.android.models.Task;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

/** Sharing a checklist with a contact, assigning its tasks, stopping the sharing. */
public class ShareTest extends ShareTestCase {

    /**
     * Gives the direct sub tasks' names in list order, so the owner's and friend's lists compare
     * order as well as content; nested tasks are not included.
     */
    static List<String> names(Task list) {
        List<String> names = new ArrayList<>();
        for (Task t : list.getSubTasks()) {
            names.add(t.getName());
        }
        return names;
    }

    /** Menu Assign, then Manage: who the checklist is shared with. */
    static ActivityController<AssignContact> manageSharing(Checklist checklist) throws Exception {
        // Assign opens a dialog whose positive button is the Manage choice that asks for
        // AssignContact.
        checklist.onOptionsItemSelected(new RoboMenuItem(R.id.menu_assign));
        press(alertDialog(), Dialog.BUTTON_POSITIVE);
        // Robolectric records started activities rather than running them, so the screen is built
        // here and set up to resumed.
        final ActivityController<AssignContact> screen = Robolectric.buildActivity(AssignContact.class, started(checklist, AssignContact.class)).setup();
        // The list fills asynchronously; the owner's row is expected first, so any count above
        // zero means it has loaded.
        waitUntil(() -> sharedWith(screen.get()).getCount() > 0);
        return screen;
    }

    static ListView sharedWith(AssignContact screen) {
        ListView list = (ListView) screen.findViewById(R.id.list);
        // Robolectric does not lay views out, so populateItems makes the ListView create the child
        // views that getChildAt returns.
        shadowOf(list).populateItems();
        return list;
    }

    /** What the row shows of the assignee: the "Me" text, initials, or a picture. */
    static String avatar(Checklist list, int index) throws Exception {
        // A visible avatarText means the row shows text, "Me" or initials; when it is hidden, an
        // image is shown instead, reported as "picture" so tests can compare plain strings.
        TextView text = (TextView) row(list, index).findViewById(R.id.avatarText);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "picture";
    }

    static void choose(AlertDialog dialog, int item) {
        // The click's handling is posted, so idling the main looper runs it before the caller
        // reads the task's assignee.
        shadowOf(dialog).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void shareAssignAndStopSharing() throws Exception {
        // Fresh addresses keep runs apart; the friend is registered straight through
        // UserController so an account exists for the invitation, while the owner takes the full
        // first-start path.
        String owner = newEmail();
        String friend = newEmail();
        assertNotNull(new UserController(app()).register(friend, PASSWORD, "Bea Brown", "gb"));
        Checklist list = open(startAsNewUser(owner), "Packing list");
        List<String> items = names(list.currentTask);
        // More than two sub tasks are needed because rows 0, 1 and 2 are assigned later.
        assertTrue(items.size() > 2);

        // share: Assign, Manage, Invite a typed e-mail
        final ActivityController<AssignContact> sharing = manageSharing(list);
        // Before any invitation, the only row is the owner.
        assertEquals(owner, ((TextView) sharedWith(sharing.get()).getChildAt(0).findViewById(R.id.name)).getText().toString());
        sharing.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_invite));
        InviteContacts invite = follow(sharing.get(), InviteContacts.class);
        ((EditText) invite.findViewById(R.id.searchField)).setText(friend);
        invite.findViewById(R.id.addButton).performClick();
        // Positive sends the invitation to the typed address; the result dialog follows, and its
        // neutral button closes it and finishes InviteContacts.
        press(alertDialog(), Dialog.BUTTON_POSITIVE);
        assertEquals("Invitation sent", shadowOf(alertDialog()).getTitle().toString());
        press(alertDialog(), Dialog.BUTTON_NEUTRAL);
        assertTrue(invite.isFinishing());
        // Pausing and resuming makes AssignContact reload, now with a second row for the friend,
        // marked pending until the invitation is accepted.
        sharing.pause().resume();
        waitUntil(() -> sharedWith(sharing.get()).getCount() == 2);
        View row = sharedWith(sharing.get()).getChildAt(1);
        assertEquals(friend, ((TextView) row.findViewById(R.id.email)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.pending).getVisibility());
        // Reading the tree back from the database checks that the share reached both the checklist
        // and its sub task at index 1.
        Task root = new TaskController(app()).getTasksList(list.currentTask.getId());
        assertTrue(root.hasContacts() && root.getSubTasks().get(1).hasContacts());
        // a task added under a shared one takes its share lists as they are
        Task group = root.getSubTasks().get(1);
        TaskController controller = new TaskController(app());
        // The new task is read back by id so the assertions see what was stored, not the returned
        // object.
        Task added = controller.getTask(controller.add(group, "Sunscreen", 0, true).getId());
        assertEquals(group.getShareContactIds(), added.getShareContactIds());
        assertEquals(group.getShareAccountIds(), added.getShareAccountIds());
        sync();
        // A non-empty sharedAccounts on the server's checklist shows that the share was sent.
        assertFalse(serverTask("Packing list").path("sharedAccounts").asText().isEmpty());

        // the other account sees the checklist with its items, and accepts the invitation
        assertEquals(items, names(open(switchTo(friend, false), "Packing list").currentTask));
        // The friend accepts using the owner's contact row, loaded by e-mail; the sync then sends
        // the acceptance.
        assertTrue(new ContactController(app()).accept(new ContactDAO(app()).loadByEmail(owner)));
        sync();

        // assign one task from its row: me or the contact
        list = open(switchTo(owner, false), "Packing list");
        TaskController tasks = new TaskController(app());
        // The friend's local contact id, which getAssignedTo is expected to hold after assigning.
        long bea = new ContactDAO(app()).loadByEmail(friend).getId();
        // An unassigned task shows "Me" for the logged-in owner.
        assertEquals("Me", avatar(list, 0));
        row(list, 0).findViewById(R.id.avatarText).performClick();
        AlertDialog assign = alertDialog();
        // The picker lists two people, the owner at 0 and the friend at 1, with the current
        // assignee checked.
        assertEquals(2, assign.getListView().getCount());
        assertEquals(0, assign.getListView().getCheckedItemPosition());
        choose(assign, 1);
        assertEquals(bea, tasks.getTask(idOf(list, 0)).getAssignedTo());
        // Initials are the address's first two characters, so an address starting "ab" shows "ab".
        assertEquals(friend.substring(0, 2), avatar(list, 0));

        // several at once
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_multi));
        row(list, 1).performClick();
        row(list, 2).performClick();
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_multi_assign));
        choose(alertDialog(), 1);
        assertEquals(bea, tasks.getTask(idOf(list, 2)).getAssignedTo());
        assertEquals(friend.substring(0, 2), avatar(list, 1));
        assertEquals(friend.substring(0, 2), avatar(list, 2));

        // back to me
        row(list, 0).findViewById(R.id.avatarText).performClick();
        // Row 0 now belongs to the friend, so position 1 is checked; choosing 0 gives it back to
        // the owner.
        assertEquals(1, alertDialog().getListView().getCheckedItemPosition());
        choose(alertDialog(), 0);
        assertEquals("Me", avatar(list, 0));
        sync();
        // The server names assignees by account id, so the friend's id comes from the owner's
        // contact list and the owner's from users/get.
        String friendAccount = find(server("contacts", "list").path("contacts"), "email", friend).path("accountId").asText();
        JsonNode onServer = serverTask("Packing list").path("tasks").path("tasks");
        // Server sub tasks are compared by position with local rows 0 to 2; choosing "Me" is sent
        // as the owner's own account id.
        assertEquals(server("users", "get").path("accountId").asText(), onServer.get(0).path("assignedTo").asText());
        assertEquals(friendAccount, onServer.get(1).path("assignedTo").asText());
        assertEquals(friendAccount, onServer.get(2).path("assignedTo").asText());

        // stop sharing: gone for the other account
        AssignContact again = manageSharing(list).get();
        // Row 1 is the friend; remove asks first, naming the address.
        sharedWith(again).getChildAt(1).findViewById(R.id.remove).performClick();
        assertEquals("Stop sharing this checklist with " + friend + "?", shadowOf(alertDialog()).getMessage().toString());
        press(alertDialog(), Dialog.BUTTON_POSITIVE);
        // Once confirmed, only the owner's row remains, and the checklist has no contacts left
        // locally.
        assertEquals(1, sharedWith(again).getCount());
        assertFalse(tasks.getTask(list.currentTask.getId()).hasContacts());
        sync();
        assertEquals("", serverTask("Packing list").path("sharedAccounts").asText());
        // The friend's dashboard, refreshed by the full sync at log-in, no longer lists the
        // checklist.
        assertFalse(names(switchTo(friend, false).currentTask).contains("Packing list"));
    }
}
