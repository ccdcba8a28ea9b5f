package com.norrilia.android.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norrilia.android.activities.AssignContact;
import com.norrilia.android.activities.Checklist;
import com.norrilia.android.activities.Dashboard;
import com.norrilia.android.activities.InviteContacts;
import com.norrilia.android.base.R;
import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.controllers.UserController;
import com.norrilia.android.models.Task;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

public class ShareTest extends ShareTestCase {

    static List<String> names(Task list) {
        List<String> names = new ArrayList<>();
        for (Task t : list.getSubTasks()) {
            names.add(t.getName());
        }
        return names;
    }

    /** Assign menu of the checklist screen, then Manage: the screen of the people it is shared with. */
    static ActivityController<AssignContact> manageSharing(Checklist checklist) throws Exception {
        checklist.onOptionsItemSelected(new RoboMenuItem(R.id.menu_assign));
        press(alertDialog(), Dialog.BUTTON_POSITIVE);
        ActivityController<AssignContact> controller = Robolectric.buildActivity(AssignContact.class, shadowOf(checklist).getNextStartedActivity()).setup();
        final ListView list = (ListView) controller.get().findViewById(R.id.list);
        waitUntil(() -> list.getAdapter().getCount() > 0);
        return controller;
    }

    static View sharedWith(AssignContact screen, int row) {
        ListView list = (ListView) screen.findViewById(R.id.list);
        shadowOf(list).populateItems();
        return list.getChildAt(row);
    }

    @Test
    public void shareAChecklistWithAContactThenStop() throws Exception {
        String owner = newEmail();
        String friend = newEmail();
        assertNotNull(new UserController(app()).register(friend, PASSWORD, "Bea Brown", "gb"));
        Checklist packing = open(startAsNewUser(owner), "Packing list");
        List<String> items = names(packing.currentTask);
        assertTrue(items.size() > 1);

        ActivityController<AssignContact> controller = manageSharing(packing);
        AssignContact manage = controller.get();
        assertEquals(1, ((ListView) manage.findViewById(R.id.list)).getAdapter().getCount());
        assertEquals(owner, ((TextView) sharedWith(manage, 0).findViewById(R.id.name)).getText().toString());
        manage.onOptionsItemSelected(new RoboMenuItem(R.id.menu_invite));
        InviteContacts invite = Robolectric.buildActivity(InviteContacts.class, shadowOf(manage).getNextStartedActivity()).setup().get();
        assertEquals("Invite a contact", invite.getSupportActionBar().getTitle().toString());
        ((EditText) invite.findViewById(R.id.searchField)).setText(friend);
        invite.findViewById(R.id.addButton).performClick();
        press(alertDialog(), Dialog.BUTTON_POSITIVE);
        AlertDialog sent = alertDialog();
        assertEquals("Invitation sent", shadowOf(sent).getTitle().toString());
        press(sent, Dialog.BUTTON_NEUTRAL);
        assertTrue(invite.isFinishing());

        // back on the sharing screen: the contact, pending; the checklist and its items carry the share
        controller.pause().resume();
        waitUntil(() -> ((ListView) manage.findViewById(R.id.list)).getAdapter().getCount() == 2);
        View shared = sharedWith(manage, 1);
        assertEquals(friend, ((TextView) shared.findViewById(R.id.email)).getText().toString());
        assertEquals(View.VISIBLE, shared.findViewById(R.id.pending).getVisibility());
        Task root = new TaskController(app()).getTasksList(packing.currentTask.getId());
        assertTrue(root.hasContacts());
        assertTrue(root.getSubTasks().get(1).hasContacts());
        sync();
        String friendAccount = serverTask("Packing list").path("sharedAccounts").asText();
        assertFalse(friendAccount.isEmpty());

        // the other account sees the checklist with its items
        Checklist theirs = open(switchTo(friend), "Packing list");
        assertEquals(items, names(theirs.currentTask));

        // the owner stops sharing
        packing = open(switchTo(owner), "Packing list");
        AssignContact again = manageSharing(packing).get();
        sharedWith(again, 1).findViewById(R.id.remove).performClick();
        AlertDialog stop = alertDialog();
        assertEquals("Stop sharing this checklist with " + friend + "?", shadowOf(stop).getMessage().toString());
        press(stop, Dialog.BUTTON_POSITIVE);
        assertEquals(1, ((ListView) again.findViewById(R.id.list)).getAdapter().getCount());
        assertFalse(new TaskController(app()).getTask(packing.currentTask.getId()).hasContacts());
        sync();
        assertEquals("", serverTask("Packing list").path("sharedAccounts").asText());

        // and it is gone for the other account
        Dashboard dashboard = switchTo(friend);
        assertFalse(names(dashboard.currentTask).contains("Packing list"));
    }
}
