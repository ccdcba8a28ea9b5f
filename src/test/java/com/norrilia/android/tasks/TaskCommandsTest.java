/*
 * Tests the commands that work on one task: those in a row's menu, which rowMenu opens and then
 * hands straight to switchCommand; those in the toolbar, reached through onOptionsItemSelected
 * with a RoboMenuItem; and the row's check box. confirm answers the dialog that some deletes show,
 * and undo taps the snackbar action that a delete leaves. Each test checks the screen, the local
 * database through TaskController and, after sync, the server's tree.
 */
package com.norrilia.android.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import com.norrilia.android.activities.Checklist;
import com.norrilia.android.activities.Dashboard;
import com.norrilia.android.activities.Move;
import com.norrilia.android.base.R;
import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.globals.Globals;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

public class TaskCommandsTest extends TasksTestCase {

    /** Taps the row's menu button, then the item of the menu it opens (which hands it to switchCommand). */
    private static void rowMenu(Checklist checklist, String row, int item) {
        // The tap opens the row's menu, but the item is not picked from it; its id goes to
        // switchCommand directly.
        row(checklist, row).findViewById(R.id.menu).performClick();
        checklist.switchCommand(item);
    }

    private static void confirm() {
        // Takes the most recent dialog, so call it right after the command that shows one.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the undo of the snackbar that a delete shows. */
    private static void undo(Checklist checklist) {
        // The first idle lets the snackbar appear before its action is looked up; the second lets
        // the restore run.
        shadowOf(Looper.getMainLooper()).idle();
        checklist.findViewById(R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean checked(Checklist checklist, String row) {
        return ((CheckBox) row(checklist, row).findViewById(R.id.check)).isChecked();
    }

    @Test
    public void completeReopenAndStar() throws Exception {
        Checklist clothes = open(open(startLoggedIn(), "Packing list"), "Clothes");
        row(clothes, "T-shirts").findViewById(R.id.check).performClick();
        // Checking T-shirts moves it to the bottom; removeCompletedLeavesNoGapInStoredPositions
        // turns move_completed off to keep checked rows in place.
        assertEquals("Socks,Rain jacket,T-shirts", shown(clothes));
        assertTrue(checked(clothes, "T-shirts"));
        row(clothes, "Socks").findViewById(R.id.check).performClick();
        // A second tap clears the check again.
        row(clothes, "Socks").findViewById(R.id.check).performClick();
        assertFalse(checked(clothes, "Socks"));

        rowMenu(clothes, "Rain jacket", R.id.menu_important);
        assertEquals(View.VISIBLE, row(clothes, "Rain jacket").findViewById(R.id.important).getVisibility());
        // The toolbar's menu_important stars the open checklist, Clothes, not a row.
        clothes.onOptionsItemSelected(new RoboMenuItem(R.id.menu_important));
        assertTrue(new TaskController(clothes).getTask(clothes.currentTask.getId()).isImportant());

        sync();
        assertEquals(10, serverTask("Packing list", "Clothes").getInt("importance"));
        assertEquals("Rain jacket,T-shirts,Socks", names(serverTask("Packing list", "Clothes")));
        // On the server, the completed item has status 1.
        assertEquals(1, serverTask("Packing list", "Clothes", "T-shirts").getInt("status"));
        assertEquals(10, serverTask("Packing list", "Clothes", "Rain jacket").getInt("importance"));
    }

    @Test
    public void deleteUndoAndRemoveCompleted() throws Exception {
        Checklist packing = open(startLoggedIn(), "Packing list");
        Checklist clothes = open(packing, "Clothes");
        TaskController tasks = new TaskController(clothes);
        rowMenu(clothes, "Socks", R.id.menu_delete);
        assertEquals("T-shirts,Rain jacket", shown(clothes));
        // The database already counts two subtasks before the undo, so the delete is stored right
        // away.
        assertEquals(2, tasks.getTask(clothes.currentTask.getId()).getSubtasksCount());
        undo(clothes);
        // Undo puts Socks back in the middle, where it was.
        assertEquals("T-shirts,Socks,Rain jacket", shown(clothes));
        assertEquals(3, tasks.getTask(clothes.currentTask.getId()).getSubtasksCount());

        // each undo puts its task back in its own place, also after others were deleted and
        // restored, and the list reads back from the database in that order
        rowMenu(clothes, "T-shirts", R.id.menu_delete);
        undo(clothes);
        rowMenu(clothes, "Socks", R.id.menu_delete);
        undo(clothes);
        assertEquals("T-shirts,Socks,Rain jacket", shown(clothes));
        rowMenu(clothes, "T-shirts", R.id.menu_duplicate);
        final Checklist copied = clothes;
        // Duplicating finishes later, so the test waits; the copy is expected next to the
        // original.
        waitUntil(() -> shown(copied).equals("T-shirts,T-shirts,Socks,Rain jacket"));
        rowMenu(clothes, "Socks", R.id.menu_delete);
        undo(clothes);
        // A reopened screen reads from the database, which shows that the undone order was stored.
        clothes = reopen(clothes);
        assertEquals("T-shirts,T-shirts,Socks,Rain jacket", shown(clothes));

        // a task with subtasks asks first; its undo brings the subtasks back too
        clothes.onBackPressed();
        packing = loaded(follow(clothes, Checklist.class));
        rowMenu(packing, "Documents", R.id.menu_delete);
        // Documents has subtasks, so the delete waits for confirmation.
        confirm();
        assertEquals("Clothes,Toiletries", shown(packing));
        undo(packing);
        assertEquals("Clothes,Toiletries,Documents", shown(packing));
        Checklist documents = open(packing, "Documents");
        // The undo brings back the deleted task's items as well.
        assertEquals("Passport,Tickets", shown(documents));
        documents.onBackPressed();
        packing = loaded(follow(documents, Checklist.class));
        row(packing, "Toiletries").findViewById(R.id.check).performClick();
        // Checking Toiletries, then removing completed tasks, drops it from the list.
        packing.onOptionsItemSelected(new RoboMenuItem(R.id.menu_remove_completed));
        assertEquals("Clothes,Documents", shown(packing));
        sync();
        assertEquals("Clothes,Documents", names(serverTask("Packing list")));
        // The server keeps both T-shirts rows from the earlier duplicate.
        assertEquals("T-shirts,T-shirts,Socks,Rain jacket", names(serverTask("Packing list", "Clothes")));
        assertEquals("Passport,Tickets", names(serverTask("Packing list", "Documents")));
    }

    @Test
    public void removeCompletedLeavesNoGapInStoredPositions() throws Exception {
        Checklist packing = open(startLoggedIn(), "Packing list");
        Globals.saveBoolean("move_completed", false, packing);
        row(packing, "Clothes").findViewById(R.id.check).performClick();
        row(packing, "Toiletries").findViewById(R.id.check).performClick();
        packing.onOptionsItemSelected(new RoboMenuItem(R.id.menu_remove_completed));
        assertEquals("Documents", shown(packing));
        // With Clothes and Toiletries removed, Documents is expected at stored position 0 rather
        // than 2, so the positions are renumbered from zero.
        assertEquals(0, new TaskController(packing).getTask(packing.currentTask.getSubTaskAtPosition(0).getId()).getPosition());
    }

    @Test
    public void duplicateSendByEmailAndDeleteTheChecklist() throws Exception {
        final Checklist packing = open(startLoggedIn(), "Packing list");
        rowMenu(packing, "Documents", R.id.menu_duplicate);
        waitUntil(() -> shown(packing).equals("Clothes,Toiletries,Documents,Documents"));
        sync();
        assertEquals("Clothes,Toiletries,Documents,Documents", names(serverTask("Packing list")));
        // serverTask keeps the last of equal names, so this reads the second Documents, which is
        // expected to carry the items too.
        assertEquals("Passport,Tickets", names(serverTask("Packing list", "Documents")));

        packing.onOptionsItemSelected(new RoboMenuItem(R.id.menu_send_to));
        // The share screen starts later, so the test waits until an activity is queued.
        waitUntil(() -> shadowOf(packing).peekNextStartedActivity() != null);
        // The started intent is a chooser whose EXTRA_INTENT holds the actual send intent.
        Intent send = shadowOf(packing).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Checklist: Packing list", send.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        // The body begins with the checklist's name, includes the items of its subtasks (Socks is
        // in Clothes) and ends with the signature line.
        assertTrue(body, body.startsWith("Packing list") && body.contains("Socks") && body.endsWith("Sent from Checklist"));

        // deleting the checklist itself, from the toolbar, returns to the dashboard
        packing.onOptionsItemSelected(new RoboMenuItem(R.id.menu_delete));
        confirm();
        Dashboard dashboard = loaded(follow(packing, Dashboard.class));
        assertTrue(shown(dashboard), shown(dashboard).endsWith("Getting started,Baby's first weeks"));
        sync();
        // Once the checklist is gone on the server, serverTask finds nothing and returns null.
        assertNull(serverTask("Packing list"));
    }

    @Test
    public void moveIntoAnotherListAndToTheTop() throws Exception {
        Checklist packing = open(startLoggedIn(), "Packing list");
        rowMenu(packing, "Documents", R.id.menu_move_to);
        Move move = follow(packing, Move.class);
        // Tapping the destination row itself, not its goDeep, moves the task into it.
        destination(move, "Baby's first weeks").performClick();
        packing = loaded(follow(move, Checklist.class));
        assertEquals("Clothes,Toiletries", shown(packing));

        rowMenu(packing, "Toiletries", R.id.menu_move_to);
        move = follow(packing, Move.class);
        // menu_top_level turns Toiletries into a checklist of its own, shown on the dashboard
        // ahead of Getting started.
        move.onOptionsItemSelected(new RoboMenuItem(R.id.menu_top_level));
        packing = loaded(follow(move, Checklist.class));
        assertEquals("Clothes", shown(packing));
        packing.onBackPressed();
        Dashboard dashboard = loaded(follow(packing, Dashboard.class));
        assertTrue(shown(dashboard), shown(dashboard).endsWith(",Toiletries,Getting started,Packing list,Baby's first weeks"));

        sync();
        assertEquals("Clothes", names(serverTask("Packing list")));
        // The moved Documents is expected first in its new list.
        assertEquals("Documents,Nursery,Clothes,Car seat", names(serverTask("Baby's first weeks")));
        assertEquals("Toothbrush,Toothpaste,Sun cream", names(serverTask("Toiletries")));
    }

    @Test
    public void moveOntoTheMovedTaskDoesNothing() throws Exception {
        Checklist packing = open(startLoggedIn(), "Packing list");
        rowMenu(packing, "Documents", R.id.menu_move_to);
        Move move = follow(packing, Move.class);
        destination(move, "Packing list").findViewById(R.id.goDeep).performClick();
        destination(move, "Documents").performClick();
        // Choosing the moved task itself as the target starts no screen, and Packing list keeps
        // its three subtasks.
        assertNull(shadowOf(move).peekNextStartedActivity());
        assertEquals(3, new TaskController(move).getTask(packing.currentTask.getId()).getSubtasksCount());
    }
}
