/*
 * Plays out one scenario across three installs: a first and a second install of one account, and a
 * third device on a second account that the checklist is then shared with. Device.swap switches
 * the app between them. After each change, the changing install runs syncLatest before swapping,
 * and the receiving install runs its own syncLatest to pull the change. The asserts cover renames,
 * a new subtask's parent and sharing. At the end, a full sync on the shared account must agree
 * with the latest syncs.
 */
package com.norrilia.android.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norrilia.android.api.SyncServiceStarter;
import com.norrilia.android.controllers.ContactController;
import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.models.Contact;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

/** Issue 3: the replacement server keeps installs and accounts in step, through the app's own sync. */
public class TwoInstallsTest extends SyncTestCase {

    @Test
    public void twoInstallsOfOneAccountAndASharedAccountSeeEachOthersChanges() throws Exception {
        String email = newEmail();
        signUpAndLogIn(app, email, "secret1");
        TaskController tasks = new TaskController(app);
        // This creates Groceries with the subtask Milk; syncLatest uploads both before any other
        // install exists.
        tasks.add(tasks.add(null, "Groceries", 0, true), "Milk", 0, true);
        syncLatest();

        // a second install logs in to the same account: the full sync brings the checklist
        Device second = new Device(app, "second");
        second.swap();
        startNewInstall();
        logIn(email, "secret1");
        assertTrue(taskNames().containsAll(Arrays.asList("Groceries", "Milk")));
        assertTrue(new TaskController(app).updateName(taskId("Milk"), "Oat milk"));
        syncLatest();

        // the first install gets the rename through the latest sync, and adds an item
        second.swap();
        // The rename is not yet visible here; it arrives only with this install's own sync.
        assertFalse(taskNames().contains("Oat milk"));
        syncLatest();
        assertTrue(taskNames().contains("Oat milk"));
        assertFalse(taskNames().contains("Milk"));
        tasks = new TaskController(app);
        // Bread goes under Groceries, so the second install must link it to the same parent.
        tasks.add(tasks.getTask(taskId("Groceries")), "Bread", 1, true);
        syncLatest();

        second.swap();
        syncLatest();
        // Both lists hold this install's local ids; equal lists mean Bread's parent is the local
        // Groceries row.
        assertEquals(rows("select id from task where name=?", "Groceries"), rows("select parentId from task where name=?", "Bread"));
        second.swap();

        // another account, on its own device; the first install shares the checklist with it
        String friend = newEmail();
        Device other = new Device(app, "other");
        // The friend's account gets its own device, and signUpAndLogIn runs on that device's fresh
        // start.
        other.swap();
        startNewInstall();
        signUpAndLogIn(app, friend, "secret2");
        other.swap();
        tasks = new TaskController(app);
        Contact contact = new ContactController(app).add(friend, "Friend", null);
        assertTrue(tasks.shareTask(tasks.getTask(taskId("Groceries")), contact));
        syncLatest();

        other.swap();
        syncLatest();
        assertTrue(taskNames().containsAll(Arrays.asList("Groceries", "Oat milk", "Bread")));
        // The friend's only contact must be the sharer, which the share added.
        assertEquals(Collections.singletonList(email), rows("select email from contact"));
        other.swap();
        tasks = new TaskController(app);
        assertTrue(tasks.updateName(taskId("Bread"), "Rye bread"));
        syncLatest();

        other.swap();
        syncLatest();
        assertTrue(taskNames().contains("Rye bread"));
        // A full sync after the latest syncs must give the same tasks, with no trace of the old
        // name Bread.
        assertTrue(SyncServiceStarter.startFullSync(app));
        assertTrue(taskNames().containsAll(Arrays.asList("Groceries", "Oat milk", "Rye bread")));
        assertFalse(taskNames().contains("Bread"));
    }
}
