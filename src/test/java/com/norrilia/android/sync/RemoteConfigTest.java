/*
 * Checks the remote app config cycle. The alarm that app start set for ConfigTimer is replayed,
 * the timer starts ConfigService, and that service is run by hand to fetch the file the server
 * serves. Each test writes that file through servedConfig, which points the
 * checklist.server.appConfig system property at a temp file. The @After method clears the
 * property, so later tests get the bundled asset again. The tests change the bundled
 * sync-refresh-interval from 15 to 30 to tell a freshly loaded config from the one already in use.
 */
package com.norrilia.android.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.norrilia.android.config.AppConfigManager;
import com.norrilia.android.config.ConfigService;
import com.norrilia.android.config.ConfigTimer;
import com.norrilia.android.globals.Globals;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Issue 4 item 13: the remote app config. */
public class RemoteConfigTest extends SyncTestCase {

    @After
    public void serveTheBundledConfigAgain() {
        // Without this, the next test's app would still fetch this test's temp file.
        System.clearProperty("checklist.server.appConfig");
    }

    @Test
    public void configTimerReloadsTheConfigFromConfigLocation() throws Exception {
        String bundled = bundledConfig();
        File served = servedConfig();

        // the app's start asked for the config to be fetched, by an alarm for ConfigTimer
        Intent timer = shadowOf(alarm(ConfigTimer.ACTION_NAME).operation).getSavedIntent();

        // an answer that is no config keeps the one in use
        Files.write(served.toPath(), "<html><body>Sign in to the network</body></html>".getBytes(StandardCharsets.UTF_8));
        // The HTML answer is rejected: the interval stays 15, and config_last_loaded_time keeps
        // its -1 default because it was never written.
        fire(timer);
        assertEquals("15", AppConfigManager.getAppConfig(app).getSettings().get("sync-refresh-interval"));
        assertEquals(-1L, Globals.getLong("config_last_loaded_time", -1L, app));

        // the served config replaces it, and is kept for the next start
        Files.write(served.toPath(), bundled.replace(">15<", ">30<").getBytes(StandardCharsets.UTF_8));
        fire(timer);
        assertEquals("30", AppConfigManager.getAppConfig(app).getSettings().get("sync-refresh-interval"));
        // The raw served XML must appear in the default SharedPreferences under AppConfig.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getString("AppConfig", "").contains(">30<"));
        assertTrue(Globals.getLong("config_last_loaded_time", -1L, app) > 0);
    }

    @Test
    public void configWithNoSpaceBetweenTagsKeepsEveryTemplateTask() throws Exception {
        File served = servedConfig();
        // This is the same config with all whitespace between tags removed. The counts below must
        // still match the bundled templates: one template with five subtasks.
        Files.write(served.toPath(), bundledConfig().replace(">15<", ">30<").replaceAll(">\\s+<", "><").getBytes(StandardCharsets.UTF_8));
        fire(shadowOf(alarm(ConfigTimer.ACTION_NAME).operation).getSavedIntent());
        assertEquals("30", AppConfigManager.getAppConfig(app).getSettings().get("sync-refresh-interval"));
        assertEquals(1, AppConfigManager.getAppConfig(app).getChecklistTemplates().getSubTasks().size());
        assertEquals(5, AppConfigManager.getAppConfig(app).getChecklistTemplates().getSubTasks().get(0).getSubTasks().size());
    }

    private static String bundledConfig() throws Exception {
        // The path is relative to the working directory, so these tests must run from the module
        // root.
        return new String(Files.readAllBytes(Paths.get("src/main/assets/app-config.xml")), StandardCharsets.UTF_8);
    }

    /** The file that the replacement server serves at config-location, until the test ends. */
    private static File servedConfig() throws Exception {
        File served = File.createTempFile("app-config", ".xml");
        // deleteOnExit only removes the file when the JVM ends; the @After method resets the
        // property after each test.
        served.deleteOnExit();
        System.setProperty("checklist.server.appConfig", served.getPath());
        return served;
    }

    /** The alarm goes off: ConfigTimer starts ConfigService, which runs on its worker. */
    private void fire(Intent timer) {
        app.sendBroadcast(timer);
        // Idling the main looper delivers the broadcast, so ConfigTimer runs and records its
        // service start.
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = null;
        // This drains every recorded service start and keeps the last ConfigService one; other
        // starts are discarded along the way.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(ConfigService.class.getName())) {
                service = started;
            }
        }
        assertNotNull(service);
        // handleIntent runs ConfigService's work on the test thread, so the asserts after fire see
        // its result.
        Robolectric.buildIntentService(ConfigService.class, service).create().handleIntent();
    }
}
