package com.norrilia.android;

import static org.robolectric.Shadows.shadowOf;

import android.compat.Compatibility;
import android.os.Looper;

import com.norrilia.stubs.server.ChecklistServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.concurrent.Callable;

/**
 * Base of the app's tests: the replacement server runs in-process on the port that app-config.xml
 * names, and the host behaves as Android does for the manifest's targetSdk 23.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /** Toasts of apps that target SDK 29 or lower keep their view (CHANGE_TEXT_TOASTS_IN_THE_SYSTEM). */
    private static final long TEXT_TOASTS_IN_THE_SYSTEM = 147798919L;

    protected static ChecklistServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = ChecklistServer.start(8765);
        }
    }

    @Before
    public void targetSdkBehaviour() {
        Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.<Long>emptySet(),
                Collections.singleton(TEXT_TOASTS_IN_THE_SYSTEM)));
    }

    @After
    public void clearOverrides() {
        Compatibility.clearOverrides();
    }

    /** Runs the main looper until the condition holds, for work that background threads hand back. */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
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
