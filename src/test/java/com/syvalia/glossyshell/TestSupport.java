package com.syvalia.glossyshell;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.google.firebase.provider.FirebaseInitProvider;
import com.syvalia.glossyshell.tabactivity.GSTabsActivity;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.StandInBackend;

/**
 * Shared steps of the tests: the stand-in backend with the sample configuration, a fresh
 * process state, and running the main looper until something has happened.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Starts (or resets) the backend, starts the providers a device starts with the process, and
     * clears what a real process would not carry over.
     */
    public static StandInBackend backend() throws Exception {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.syvalia.glossyshell.app.firebaseinitprovider");
        GlossyShell.sUserAgent = null;
        Field channels = com.syvalia.glossyshell.gspush.GSPushChannelsSubcriptionManager.class.getDeclaredField("sInstanceHolder");
        channels.setAccessible(true);
        channels.set(null, null);
        return StandInBackend.start();
    }

    /** Runs the main looper (and real time, for background work) until the condition holds. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not reached in time");
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(20);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static ActivityController<GSTabsActivity> launch() {
        return Robolectric.buildActivity(GSTabsActivity.class).setup();
    }
}
