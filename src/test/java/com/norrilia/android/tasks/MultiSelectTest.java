/*
 * Tests the checklist's multi-select mode. select enters the mode through the options menu and
 * taps the named rows, and barItem then runs an action of the mode's bar by reading the private
 * mActionMode field through reflection and performing a menu id on its menu. barItem needs an open
 * action mode, so every test calls select first. The assertions check the rows' check and
 * important views, the Move and Copy screens and the assign dialog that follow, and, after sync,
 * the server's tasks.
 */
package com.norrilia.android.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v7.view.ActionMode;
import android.view.View;

import com.norrilia.android.activities.Checklist;
import com.norrilia.android.activities.Copy;
import com.norrilia.android.activities.Dashboard;
import com.norrilia.android.activities.Move;
import com.norrilia.android.base.R;
import com.norrilia.android.controllers.ContactController;
import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.controllers.UserController;
import com.norrilia.android.Web;
import com.norrilia.android.models.Contact;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

public class MultiSelectTest extends TasksTestCase {

    /** Taps an item of the multi-select bar (most sit in its overflow menu). */
    private static void barItem(Checklist checklist, int id) throws Exception {
        // The field name must match Checklist's private field; renaming it makes every test here
        // fail with NoSuchFieldException.
        Field field = Checklist.class.getDeclaredField("mActionMode");
        field.setAccessible(true);
        ((ActionMode) field.get(checklist)).getMenu().performIdentifierAction(id, 0);
        // Idling runs whatever the action posted before the test reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void select(Checklist checklist, String... names) {
        // A RoboMenuItem handed to onOptionsItemSelected stands in for tapping the toolbar item;
        // with no names, this only enters the mode.
        checklist.onOptionsItemSelected(new RoboMenuItem(R.id.menu_multi));
        for (String name : names) {
            row(checklist, name).performClick();
        }
    }

    @Test
    public void markImportantSelectAllAndDelete() throws Exception {
        Checklist clothes = open(open(startLoggedIn(), "Packing list"), "Clothes");
        select(clothes);
        // While the mode is on, the check boxes are expected to be hidden.
        assertEquals(View.GONE, row(clothes, "Socks").findViewById(R.id.check).getVisibility());
        barItem(clothes, R.id.menu_multi_select_all);
        // After select all, tapping Socks takes it out of the selection, so only T-shirts and Rain
        // jacket are starred.
        row(clothes, "Socks").performClick();
        barItem(clothes, R.id.menu_multi_important);
        // The check box shows again, so the mode is expected to end once the action runs.
        assertEquals(View.VISIBLE, row(clothes, "Socks").findViewById(R.id.check).getVisibility());
        assertEquals(View.GONE, row(clothes, "Socks").findViewById(R.id.important).getVisibility());
        assertEquals(View.VISIBLE, row(clothes, "Rain jacket").findViewById(R.id.important).getVisibility());
        sync();
        assertEquals(10, serverTask("Packing list", "Clothes", "T-shirts").getInt("importance"));
        assertEquals(0, serverTask("Packing list", "Clothes", "Socks").getInt("importance"));

        select(clothes);
        barItem(clothes, R.id.menu_multi_select_all);
        barItem(clothes, R.id.menu_multi_delete);
        // Deleting every item leaves no rows and shows the empty-checklist view instead.
        assertEquals("", shown(clothes));
        assertEquals(View.VISIBLE, clothes.findViewById(R.id.empty_checklist).getVisibility());
        sync();
        assertEquals("", names(serverTask("Packing list", "Clothes")));
    }

    @Test
    public void moveAndCopySelected() throws Exception {
        Checklist packing = open(startLoggedIn(), "Packing list");
        select(packing, "Clothes", "Documents");
        barItem(packing, R.id.menu_multi_move_to);
        // follow picks up the Move screen that the bar action starts; the move goes back to a new
        // Checklist.
        Move move = follow(packing, Move.class);
        destination(move, "Baby's first weeks").findViewById(R.id.title).performClick();
        packing = loaded(follow(move, Checklist.class));
        assertEquals("Toiletries", shown(packing));

        // copy into a list one level down, then to the top level
        select(packing, "Toiletries");
        barItem(packing, R.id.menu_multi_copy_to);
        Copy copy = follow(packing, Copy.class);
        // goDeep opens the destination's own subtasks instead of choosing it, so Nursery, one
        // level down, becomes the target.
        destination(copy, "Baby's first weeks").findViewById(R.id.goDeep).performClick();
        destination(copy, "Nursery").performClick();
        packing = loaded(follow(copy, Checklist.class));
        assertEquals("Toiletries", shown(packing));
        select(packing, "Toiletries");
        barItem(packing, R.id.menu_multi_copy_to);
        copy = follow(packing, Copy.class);
        // menu_top_level copies to the top, and the flow lands on the Dashboard instead of the
        // checklist.
        copy.onOptionsItemSelected(new RoboMenuItem(R.id.menu_top_level));
        Dashboard top = loaded(follow(copy, Dashboard.class));
        assertTrue(shown(top), shown(top).endsWith("Getting started,Toiletries,Packing list,Baby's first weeks"));

        sync();
        assertEquals("Toiletries", names(serverTask("Packing list")));
        // The moved tasks are expected in front of the list's own Nursery, Clothes and Car seat,
        // with Documents first.
        assertEquals("Documents,Clothes,Nursery,Clothes,Car seat", names(serverTask("Baby's first weeks")));
        assertEquals("Cot and mattress,Toiletries,Changing table", names(serverTask("Baby's first weeks", "Nursery")));
        // The top-level copy keeps the original's items.
        assertEquals("Toothbrush,Toothpaste,Sun cream", names(serverTask("Toiletries")));
    }

    @Test
    public void copyOntoTheCopiedTaskDoesNothing() throws Exception {
        Checklist packing = open(startLoggedIn(), "Packing list");
        select(packing, "Toiletries");
        barItem(packing, R.id.menu_multi_copy_to);
        Copy copy = follow(packing, Copy.class);
        destination(copy, "Packing list").findViewById(R.id.goDeep).performClick();
        destination(copy, "Toiletries").performClick();
        // Choosing the copied task itself as the target starts no screen, and Packing list keeps
        // its three subtasks.
        assertNull(shadowOf(copy).peekNextStartedActivity());
        assertEquals(3, new TaskController(copy).getTask(packing.currentTask.getId()).getSubtasksCount());
    }

    @Test
    public void assignSelectedToAContact() throws Exception {
        String bob = newEmail();
        new UserController(RuntimeEnvironment.getApplication()).register(bob, "secret12", "Bob Jones", "gb");
        Dashboard dashboard = startLoggedIn();
        Contact contact = new ContactController(context).add(bob, "Bob", null);
        // The contact becomes usable only after a sync sends the invitation, the other account
        // accepts it and a second sync brings that back.
        sync();
        // the invited account accepts, from its own device (straight to the server)
        new Web(bob, "secret12").acceptInvitations();
        sync();
        TaskController tasks = new TaskController(context);
        // Packing list is shared with the contact first, so that the contact can be picked when
        // assigning its tasks.
        assertTrue(tasks.shareTask(tasks.getTask(tasks.getOrCreateChecklistId("Packing list")), contact));
        sync();

        Checklist packing = open(dashboard, "Packing list");
        select(packing, "Toiletries", "Documents");
        barItem(packing, R.id.menu_multi_assign);
        AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, choose.getListView().getCount());
        // The dialog has two entries, and the test picks the second.
        shadowOf(choose.getListView()).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, row(packing, "Documents").findViewById(R.id.avatarText).getVisibility());
        sync();
        String bobAccount = serverTask("Packing list", "Documents").getString("assignedTo");
        // Both selected tasks get the same assignee, while Clothes, which was not selected, has
        // none.
        assertEquals(bobAccount, serverTask("Packing list", "Toiletries").getString("assignedTo"));
        assertTrue(!serverTask("Packing list", "Clothes").has("assignedTo"));
    }
}
