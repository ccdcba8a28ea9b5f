/*
 * Shared helpers for the sync tests, all working on the running Robolectric application. rows
 * reads the app's SQLite database directly, and alarm finds scheduled alarms. startNewInstall,
 * logIn and syncLatest drive an install through the app's own start-up, login and sync paths.
 * runRequestedLatestSync is the step that actually runs a latest sync: it takes the
 * SyncIntentService start the app recorded and handles it on the test thread. The helpers assert
 * as they go, so a failed login or a missing sync request fails inside the helper.
 */
package com.norrilia.android.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norrilia.android.AppTestCase;
import com.norrilia.android.DAO.BaseDAO;
import com.norrilia.android.api.API;
import com.norrilia.android.api.SyncIntentService;
import com.norrilia.android.api.SyncServiceStarter;
import com.norrilia.android.app.ChecklistApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

/** Helpers of the sync tests: reading the running install's database, starting and syncing installs. */
abstract class SyncTestCase extends AppTestCase {

    final Application app = RuntimeEnvironment.getApplication();

    List<String> rows(String sql, String... args) {
        // Each call opens a fresh read-only connection, so it sees whatever the app last
        // committed.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(BaseDAO.DATABASE_NAME).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery(sql, args);
        List<String> out = new ArrayList<>();
        while (c.moveToNext()) {
            // Only the first column is read, as text, so counts and ids come back as strings such
            // as "0"; no rows gives an empty list.
            out.add(c.getString(0));
        }
        c.close();
        // The cursor and the database are closed on every call, so no connection stays open
        // between queries.
        db.close();
        return out;
    }

    List<String> taskNames() {
        // Rows with status -1 are left out, the same filter that taskId uses.
        return rows("select name from task where status<>-1");
    }

    long taskId(String name) {
        List<String> ids = rows("select id from task where status<>-1 and name=?", name);
        // This fails, with the name as message, unless exactly one live task has that name, so
        // duplicate or missing names stop the test.
        assertEquals(name, 1, ids.size());
        return Long.parseLong(ids.get(0));
    }

    /** The alarm set for a broadcast action, or null. */
    ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        // If several alarms carry the action, the last one listed wins; if none does, the result
        // is null.
        ShadowAlarmManager.ScheduledAlarm found = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                found = alarm;
            }
        }
        return found;
    }

    /** A new install starts: the app's own start-up on the empty database and preferences that Device.swap left. */
    void startNewInstall() throws Exception {
        ((ChecklistApp) app).onCreate();
        // This waits for the app's start-up work to clear ChecklistApp.welcomeTask.
        waitUntil(() -> ChecklistApp.welcomeTask == null);
    }

    /** Logs in to an existing account as the app's LoginTask does: token, then the full sync. */
    void logIn(String email, String password) {
        assertNotNull(new API(app).loginWithUsernamePassword(email, password));
        // The result of startFullSync is asserted, so a failed full sync fails the login.
        assertTrue(SyncServiceStarter.startFullSync(app));
    }

    /** A latest sync as a local change, the alarm or a push asks for it, run once its wait is over. */
    void syncLatest() {
        SyncServiceStarter.startLatestSync(app);
        runRequestedLatestSync();
    }

    /**
     * Runs the latest sync that the app asked for: the SyncIntentService start that
     * SyncServiceStarter.startLatestSync made, once its 60 second wait is over.
     */
    void runRequestedLatestSync() {
        Intent intent = null;
        // This drains the whole start queue and keeps the last SyncIntentService start; draining
        // also leaves the queue empty for the next check.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(SyncIntentService.class.getName())) {
                intent = started;
            }
        }
        assertNotNull("no latest sync was asked for", intent);
        // Zeroing waitCounter before handling is how this helper treats the wait as over.
        SyncServiceStarter.waitCounter = 0;
        // handleIntent runs the sync synchronously, so the caller's asserts see its writes.
        Robolectric.buildIntentService(SyncIntentService.class, intent).create().handleIntent();
    }
}
