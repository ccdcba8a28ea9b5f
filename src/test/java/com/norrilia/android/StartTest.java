/*
 * Smoke test of a fresh install. It checks, in order, the application class, the database tables,
 * the bundled config, the welcome templates and the launcher entry, and ends on Home with its
 * login form visible.
 */
package com.norrilia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import com.norrilia.android.DAO.BaseDAO;
import com.norrilia.android.activities.Home;
import com.norrilia.android.app.ChecklistApp;
import com.norrilia.android.base.R;
import com.norrilia.android.config.AppConfigManager;
import com.norrilia.android.DAO.TaskDAO;
import com.norrilia.android.globals.Globals;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTestCase {

    @Test
    public void appStartsAndLauncherShowsHome() throws Exception {
        final android.content.Context context = RuntimeEnvironment.getApplication();
        assertTrue(context instanceof ChecklistApp);

        // the database with its four tables
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath(BaseDAO.DATABASE_NAME).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // sqlite_master lists each table once, so a count of 4 means all four names exist.
        Cursor c = db.rawQuery("select name from sqlite_master where type='table' and name in ('task','contact','command','media')", null);
        assertEquals(4, c.getCount());
        c.close();
        db.close();

        // the config from the asset
        assertEquals("http://127.0.0.1:8765", AppConfigManager.getAppConfig(context).getSettings().get("api-prefix"));

        // the welcome templates, from the server, and the tutorial checklist
        waitUntil(() -> ChecklistApp.welcomeTask == null);
        TaskDAO dao = new TaskDAO(context);
        assertTrue(dao.getChecklistNames().size() >= 3);

        // tour_seen is set so that Home shows its form. On a first run Home starts the tour and
        // has no emailField, as HomeTest checks.
        Globals.saveBoolean("tour_seen", true, context);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        // Resolving the launcher intent through the package manager shows that the manifest's
        // launcher entry, not just the class, leads to Home.
        ResolveInfo info = context.getPackageManager().resolveActivity(launch, 0);
        assertEquals(Home.class.getName(), info.activityInfo.name);
        Activity home = Robolectric.buildActivity(Home.class, launch).setup().get();
        View email = home.findViewById(R.id.emailField);
        assertNotNull(email);
        assertEquals(View.VISIBLE, email.getVisibility());
    }
}
