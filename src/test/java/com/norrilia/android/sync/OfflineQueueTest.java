/*
 * Checks that edits made with no network go into the local command table in order and start no
 * sync service. One sync after reconnecting must then process every queued command, including one
 * that can no longer run. A full sync afterwards shows that the server applied the edits. The
 * network is cut and restored by setting the shadow ConnectivityManager's active network info.
 */
package com.norrilia.android.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.norrilia.android.api.SyncServiceStarter;
import com.norrilia.android.controllers.ContactController;
import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.models.Contact;
import com.norrilia.android.models.Task;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

/** Issue 4 item 10: the offline queue. */
public class OfflineQueueTest extends SyncTestCase {

    @Test
    public void changesMadeOfflineAreQueuedThenReplayedInOrderWithoutOneBlockingTheRest() throws Exception {
        signUpAndLogIn(app, newEmail(), "secret1");
        // Drains the services started during sign-up, so the later null check only sees ones
        // started while offline.
        while (shadowOf(app).getNextStartedService() != null) {
            // nothing asked for before going offline counts
        }
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network info the app treats itself as offline.
        shadowOf(cm).setActiveNetworkInfo(null);

        TaskController tasks = new TaskController(app);
        Task trip = tasks.add(null, "Trip", 0, true);
        Task tickets = tasks.add(trip, "tickets", 0, true);
        assertTrue(tasks.updateName(tickets.getId(), "Train tickets"));
        assertTrue(tasks.updateImportance(tasks.getTask(tickets.getId()), 10));
        // an invitation taken back before it was sent: its command can no longer run
        ContactController contacts = new ContactController(app);
        Contact gone = contacts.add(newEmail(), "Gone", null);
        assertTrue(contacts.removeContact(gone.getId()));
        assertTrue(tasks.updateStatus(tasks.getTasksList(trip.getId()), 0, 1).success);

        // every change waits in the queue, and no sync is tried while offline
        assertEquals(Arrays.asList("Task.Add", "Task.Add", "Task.Name", "Task.Importance", "Contact.Invite", "Task.Status"),
                rows("select command from command where processed is null or processed=0 order by created, id"));
        // No sync service was started while offline.
        assertNull(shadowOf(app).getNextStartedService());

        // online again: the next sync replays the queue, in order and to the end
        shadowOf(cm).setActiveNetworkInfo(network);
        syncLatest();
        // A count of zero means nothing is left unprocessed, including Contact.Invite, so its
        // failure did not stop the Task.Status after it.
        assertEquals(Collections.singletonList("0"), rows("select count(*) from command where processed is null or processed=0"));

        // the server has them all: a full sync, which replaces the local copy, brings them back
        assertTrue(SyncServiceStarter.startFullSync(app));
        // The row comes from the server after the full sync: name, importance 10, status 1 and
        // Trip's id; with Trip as 42 it reads "Train tickets:10:1:42".
        assertEquals(Collections.singletonList("Train tickets:10:1:" + taskId("Trip")),
                rows("select name||':'||importance||':'||status||':'||parentId from task where name=?", "Train tickets"));
    }
}
