/*
 * Drives the app's push paths against the sync server. A push message to
 * ChecklistGcmListenerService asks for a latest sync, and that sync pulls in another install's
 * rename. A token refresh from ChecklistInstanceIDListenerService queues a User.updateDelivery
 * command, which must not block the commands queued after it. MessageProcessor accepts a full task
 * change and leaves the task table as it was. Each test signs up a fresh account, and the first
 * test moves between installs with Device.swap.
 */
package com.norrilia.android.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.norrilia.android.api.SyncServiceStarter;
import com.norrilia.android.api.gcm.ChecklistGcmListenerService;
import com.norrilia.android.api.gcm.ChecklistInstanceIDListenerService;
import com.norrilia.android.api.gcm.MessageProcessor;
import com.norrilia.android.api.parsers.models.ChangeJSON;
import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.globals.Globals;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Issue 4 item 12: push messages and push token refreshes. */
public class PushTest extends SyncTestCase {

    @Test
    public void aPushMessageBringsTheOtherInstallsChange() throws Exception {
        String email = newEmail();
        signUpAndLogIn(app, email, "secret1");
        new TaskController(app).add(null, "Garden", 0, true);
        syncLatest();

        Device other = new Device(app, "other");
        // After this swap the app runs as the other install. The second swap below brings back the
        // first install, which has not yet synced the rename.
        other.swap();
        startNewInstall();
        logIn(email, "secret1");
        assertTrue(new TaskController(app).updateName(taskId("Garden"), "Vegetable garden"));
        syncLatest();
        other.swap();

        // This builds the message as the listener receives it, with from set to the app's
        // configured GCM sender id.
        Intent message = new Intent(app, ChecklistGcmListenerService.class)
                .putExtra("from", app.getString(com.norrilia.android.base.R.string.gcm_sender_id))
                .putExtra("message", "changed");
        Robolectric.buildService(ChecklistGcmListenerService.class, message).create().startCommand(0, 1);
        // The push only asks for a latest sync; this runs the SyncIntentService start it recorded,
        // and fails if the push asked for none.
        runRequestedLatestSync();
        assertTrue(taskNames().contains("Vegetable garden"));
        assertFalse(taskNames().contains("Garden"));
    }

    @Test
    public void aTokenRefreshIsSentAndDoesNotHoldUpTheQueue() throws Exception {
        signUpAndLogIn(app, newEmail(), "secret1");
        // The subscriber id is saved so the test can check that the refresh and the later syncs
        // leave it unchanged.
        String subscriber = Globals.getString("SUBSCRIBER_ID", null, app);
        Robolectric.buildService(ChecklistInstanceIDListenerService.class).create().startCommand(0, 1);
        TaskController tasks = new TaskController(app);
        tasks.add(null, "Garden", 0, true);
        // These are the unprocessed commands, oldest first. The delivery update queued by the
        // refresh comes before the task add, so the add must not wait behind it.
        assertEquals(Arrays.asList("User.updateDelivery", "Task.Add"),
                rows("select command from command where processed is null or processed=0 order by created, id"));

        runRequestedLatestSync();
        // A count of zero after one sync shows that the delivery update did not stall the queue.
        assertEquals(Collections.singletonList("0"), rows("select count(*) from command where processed is null or processed=0"));
        assertTrue(SyncServiceStarter.startFullSync(app));
        assertTrue(taskNames().contains("Garden"));
        assertEquals(subscriber, Globals.getString("SUBSCRIBER_ID", null, app));
    }

    @Test
    public void aFullChangeWithoutItsTaskAddsNothing() throws Exception {
        signUpAndLogIn(app, newEmail(), "secret1");
        // Each task is recorded as id:position; the change must leave this list identical.
        List<String> before = rows("select id||':'||position from task order by id");
        ChangeJSON change = new ObjectMapper().readValue(
                "{\"objType\":\"task\",\"objId\":\"\",\"method\":\"full\",\"epoch\":1,\"payload\":{}}", ChangeJSON.class);
        // process returns true even though nothing is written.
        assertTrue(new MessageProcessor(app).process(change));
        assertEquals(before, rows("select id||':'||position from task order by id"));
    }
}
