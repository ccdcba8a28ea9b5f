/*
 * Exercises both sync kinds on one account with two installs. Changes made on the other install
 * must reach this one, either through the alarm-driven latest sync or through the dashboard's
 * Refresh full sync, and the open Dashboard must show them. The alarm path is followed step by
 * step: a broadcast to SyncController, SyncService starting, the next alarm being set, and
 * SyncService asking for the latest sync that runRequestedLatestSync then runs. Other tests check
 * that the full sync stores the user, so User.getInstance can rebuild it once User.user is
 * cleared. They also check that a self-stopped SyncService's thread ends on destroy. waitUntil
 * covers the work the app does on background threads.
 */
package com.norrilia.android.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.norrilia.android.activities.Dashboard;
import com.norrilia.android.api.SyncService;
import com.norrilia.android.base.R;
import com.norrilia.android.controllers.ContactController;
import com.norrilia.android.controllers.MediaController;
import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.controllers.UserController;
import com.norrilia.android.globals.Globals;
import com.norrilia.android.models.Task;
import com.norrilia.android.models.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Issue 4 item 11: the periodic latest sync and the full sync. */
public class SyncTest extends SyncTestCase {

    @Test
    public void periodicSyncAppliesEveryChangeTypeAndRefreshesTheOpenScreen() throws Exception {
        String email = newEmail();
        signUpAndLogIn(app, email, "secret1");
        TaskController tasks = new TaskController(app);
        // Concert is a top-level checklist with Seats as its subtask, because the inner add's
        // result becomes the parent.
        tasks.add(tasks.add(null, "Concert", 0, true), "Seats", 0, true);
        syncLatest();
        // move_completed starts true here; the other install turns it off below, so that a setting
        // change travels too.
        assertTrue(Globals.getBoolean("move_completed", true, app));

        // the other install of the account: a task, a contact, an attachment and a setting change
        Device other = new Device(app, "other");
        other.swap();
        startNewInstall();
        logIn(email, "secret1");
        tasks = new TaskController(app);
        // Importance 10 is what the starred-count query below matches on.
        assertTrue(tasks.updateImportance(tasks.getTask(taskId("Seats")), 10));
        new ContactController(app).add("friend@example.com", "Friend", null);
        File file = new File(app.getCacheDir(), "ticket.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // "seat 42" is seven bytes in UTF-8, which matches the size of 7 checked after the
            // sync.
            out.write("seat 42".getBytes("UTF-8"));
        }
        assertNotNull(new MediaController(app).uploadMedia(null, file.getPath(), taskId("Concert")));
        // The toggle is asserted false, and this install must end with move_completed false after
        // its sync.
        assertFalse(new UserController(app).toggleMoveCompleted());
        syncLatest();
        other.swap();

        // this install has the dashboard open, with its count of starred items
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        waitUntil(() -> dashboard.currentTask != null);
        // This is the counter text before the sync, kept to compare with after it.
        int starred = Integer.parseInt(importantCounter(dashboard));

        // the sync alarm fires: SyncController starts SyncService, which asks for the latest sync
        app.sendBroadcast(new Intent("com.norrilia.android.SyncController"));
        shadowOf(Looper.getMainLooper()).idle();
        // The first service started after the broadcast must be SyncService.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(SyncService.class.getName(), service.getComponent().getClassName());
        ShadowAlarmManager.ScheduledAlarm next = alarm("com.norrilia.android.SyncController");
        // This gives whole minutes until the next alarm. Integer division rounds down, so a 15
        // minute interval reads 15, or 14 once any time has passed since the alarm was set.
        long minutes = (next.triggerAtTime - System.currentTimeMillis()) / 60000;
        assertTrue(minutes >= 14 && minutes <= 15);
        Robolectric.buildService(SyncService.class, service).create().startCommand(0, 1);
        // SyncService asks for the latest sync from its own thread, so the test waits until a
        // start is recorded before draining the starts.
        waitUntil(() -> shadowOf(app).peekNextStartedService() != null);
        runRequestedLatestSync();

        // every change type reached the database, and the open dashboard shows the starred item
        assertEquals(Collections.singletonList("10"), rows("select importance from task where name=?", "Seats"));
        assertEquals(Collections.singletonList("friend@example.com"), rows("select email from contact"));
        assertEquals(Collections.singletonList("ticket.txt:7"), rows("select filename||':'||size from media"));
        // The Concert task's medias column must hold the attachment's extId as stored in the media
        // table.
        assertEquals(rows("select extId from media"), rows("select medias from task where name=?", "Concert"));
        assertFalse(Globals.getBoolean("move_completed", true, app));
        // Clearing the cached user makes getInstance rebuild it, so the setting is checked as
        // stored rather than as held in memory.
        User.user = null;
        assertEquals("false", User.getInstance(app).getSetting("move_completed"));
        String nowStarred = rows("select count(*) from task where importance=10 and status=0").get(0);
        // There must be more open starred items than the dashboard counted before the sync.
        assertTrue(Integer.parseInt(nowStarred) > starred);
        // The open dashboard must update its counter by itself, with no reload by the test.
        waitUntil(() -> importantCounter(dashboard).equals(nowStarred));
    }

    @Test
    public void refreshMenuFullSyncReplacesTheLocalCopy() throws Exception {
        String email = newEmail();
        signUpAndLogIn(app, email, "secret1");
        new TaskController(app).add(null, "Picnic", 0, true);
        syncLatest();

        Device other = new Device(app, "other");
        other.swap();
        startNewInstall();
        logIn(email, "secret1");
        TaskController tasks = new TaskController(app);
        assertTrue(tasks.updateName(taskId("Picnic"), "Beach picnic"));
        tasks.add(tasks.getTask(taskId("Beach picnic")), "Sandwiches", 0, true);
        syncLatest();
        other.swap();

        // here, a checklist kept only on this device; then Refresh from the dashboard menu
        new TaskController(app).add(null, "Scribbles", 0, false);
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        waitUntil(() -> dashboard.currentTask != null);
        assertTrue(dashboard.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh)));
        // The success toast marks the end of the full sync that Refresh started in the background.
        waitUntil(() -> app.getString(R.string.common_sync_success).equals(ShadowToast.getTextOfLatestToast()));

        List<String> names = taskNames();
        assertTrue(names.containsAll(Arrays.asList("Beach picnic", "Sandwiches")));
        assertFalse(names.contains("Picnic"));
        assertFalse(names.contains("Scribbles"));
        waitUntil(() -> checklistNames(dashboard).contains("Beach picnic"));
    }

    @Test
    public void theFullSyncStoresTheUserSoThatItReloadsWithNamesAndEmail() throws Exception {
        String email = newEmail();
        signUpAndLogIn(app, email, "secret1");
        // Sign-up must leave the email stored as Globals.USERNAME.
        assertEquals(email, Globals.getString(Globals.USERNAME, null, app));

        // the next start reads the saved user back
        User.user = null;
        User user = User.getInstance(app);
        // The asserted names are those of the account that signUpAndLogIn created.
        assertEquals("Ann", user.getContact("firstName"));
        assertEquals("Smith", user.getContact("lastName"));
        assertEquals(email, user.getToken().getUsername());
    }

    @Test
    public void aSyncServiceThatStoppedItselfEndsItsThreadWhenDestroyed() throws Exception {
        // The count is taken first because threads from earlier tests may still be alive.
        int before = syncServiceThreads();
        ServiceController<SyncService> service = Robolectric.buildService(SyncService.class).create().startCommand(0, 1);
        // The service stops itself once its start has nothing to do; destroy must then end its
        // thread.
        waitUntil(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        waitUntil(() -> syncServiceThreads() == before);
    }

    private static int syncServiceThreads() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only live threads named ServiceStartArguments are counted.
            if (thread.getName().equals("ServiceStartArguments") && thread.isAlive()) {
                count++;
            }
        }
        return count;
    }

    private static List<String> checklistNames(Dashboard dashboard) {
        List<String> names = new ArrayList<>();
        // These are the names of the direct children of the dashboard's current task.
        for (Task t : dashboard.currentTask.getSubTasks()) {
            names.add(t.getName());
        }
        return names;
    }

    private static String importantCounter(Dashboard dashboard) {
        // This reads the counter view inside the important row.
        return ((TextView) dashboard.findViewById(R.id.important).findViewById(R.id.counter)).getText().toString();
    }
}
