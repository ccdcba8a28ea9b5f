/*
 * Shared base for the Robolectric tests. It starts one in-process ChecklistServer for the whole
 * run, clears the app's static state after each test, and offers helpers to register and log in,
 * to follow started activities and to poll the main looper. Tests drive screens and use waitUntil
 * for anything that background threads finish. resetAppStatics waits for a running welcome task
 * before clearing, so that task cannot write into the next test.
 */
package com.norrilia.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.norrilia.android.api.API;
import com.norrilia.android.api.SyncManager;
import com.norrilia.android.api.SyncServiceStarter;
import com.norrilia.android.app.ChecklistApp;
import com.norrilia.android.config.AppConfigManager;
import com.norrilia.android.controllers.UserController;
import com.norrilia.android.globals.Globals;
import com.norrilia.android.models.User;
import com.norrilia.stubs.server.ChecklistServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Base of the app's tests: the replacement server runs in-process on the port that app-config.xml
 * names, and text toasts keep their view as for the manifest's targetSdk 23.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TextToastShadow.class)
public abstract class AppTestCase {

    protected static ChecklistServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The field is static, so the null check keeps later test classes on the server the first
        // one started, and accounts made earlier stay on it.
        if (server == null) {
            server = ChecklistServer.start(8765);
        }
    }

    /** The app keeps caches in static fields, which outlive Robolectric's per-test application. */
    @After
    public void resetAppStatics() throws Exception {
        // Waiting first keeps the welcome task from finishing after the statics below have been
        // cleared.
        if (ChecklistApp.welcomeTask != null) {
            waitUntil(() -> ChecklistApp.welcomeTask == null);
        }
        User.user = null;
        SyncServiceStarter.waitCounter = 0;
        setStatic(SyncManager.class, "killThyself", false);
        setStatic(AppConfigManager.class, "appConfig", null);
        setStatic(User.class, "isWizardEnabled", null);
        setStatic(Globals.class, "sTheme", null);
    }

    /**
     * Reflection reaches private static fields. getDeclaredField looks only at fields declared on
     * type itself and throws NoSuchFieldException when the name is not there.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static String newEmail() {
        // nanoTime gives each call a new address, so a test that registers on the shared server
        // never meets an account an earlier test created.
        return "user" + System.nanoTime() + "@example.com";
    }

    /** Creates the account on the server, then logs in as the app's LoginTask does: token, full sync. */
    protected static void signUpAndLogIn(Context context, String email, String password) {
        // Each step is asserted, so a failed registration, login or full sync stops the test here
        // rather than later on a screen.
        assertNotNull(new UserController(context).register(email, password, "Ann Smith", "gb"));
        assertNotNull(new API(context).loginWithUsernamePassword(email, password));
        assertTrue(SyncServiceStarter.startFullSync(context));
    }

    /** The activity the screen started last, once it is of this type. */
    protected static Intent started(final Activity from, final Class<?> type) throws Exception {
        // peekNextStartedActivity leaves the queue alone, so the loop can keep looking until the
        // wanted activity appears; only then does getNextStartedActivity take it off.
        waitUntil(() -> {
            Intent next = shadowOf(from).peekNextStartedActivity();
            return next != null && next.getComponent() != null && type.getName().equals(next.getComponent().getClassName());
        });
        return shadowOf(from).getNextStartedActivity();
    }

    /** Builds the activity the screen started last, once it is of this type. */
    protected static <T extends Activity> T follow(Activity from, Class<T> type) throws Exception {
        // setup takes the new activity through create, start and resume with the intent that was
        // actually started.
        return Robolectric.buildActivity(type, started(from, type)).setup().get();
    }

    /** Runs the main looper until the condition holds, for work that background threads hand back. */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Gives up after 20 seconds, checking about every 20 ms. Before each check, idle runs
        // whatever background threads have posted to the main looper.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met in time");
    }
}
