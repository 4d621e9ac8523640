/*
 * Sends page and action events to a SpringMobile tracker that is kept in one shared instance. Call
 * one of the initialize overloads first: until then mSpringTracker is null, and every track call
 * only logs a warning and loses its data. Each track method builds a one-entry map and passes it
 * to commit. commit catches any Error or Exception the library throws, logs it and does not
 * rethrow it.
 */
package com.zalroto.oewa;

import android.content.Context;
import android.util.Log;

import de.ixravan.mobile.SpringMobile;

import java.util.HashMap;

public class OEWAWrapper {

    private static final String TAG = "OEWAWrapper";

    /**
     * Holder-class idiom: the JVM creates the instance when InstanceHolder is first initialized,
     * which happens on the first call here and is thread-safe.
     */
    public static OEWAWrapper instance() {
        return InstanceHolder.instance;
    }

    /**
     * Null until initialize runs; commit checks it before each send.
     */
    private SpringMobile mSpringTracker;

    private OEWAWrapper() {
    }

    /**
     * Calling this again replaces the tracker. The tracker is handed the application context, not
     * the caller's context, and debug output is turned off.
     */
    public synchronized void initialize(String siteId, String library, Context context) {
        mSpringTracker = new SpringMobile(siteId, library, context.getApplicationContext());
        mSpringTracker.setDebug(false);
    }

    public synchronized void initialize(int siteId, int library, Context context) {
        // Same as the String overload, but both values are read from string resources, so an
        // unknown id makes getString throw Resources.NotFoundException.
        mSpringTracker = new SpringMobile(context.getString(siteId), context.getString(library), context.getApplicationContext());
        mSpringTracker.setDebug(false);
    }

    public void trackPage(final String page) {
        final HashMap<String, Object> springData = new HashMap<>();
        // A page is sent under key "cp", while actions and app start/close go under "ac".
        springData.put("cp", page);
        commit(springData);
    }

    public void trackAction(final String action) {
        final HashMap<String, Object> springData = new HashMap<>();
        springData.put("ac", action);
        commit(springData);
    }

    public void trackAppStart() {
        final HashMap<String, Object> springData = new HashMap<>();
        springData.put("ac", "spring.STARTED");
        commit(springData);
    }

    public void trackAppClose() {
        final HashMap<String, Object> springData = new HashMap<>();
        springData.put("ac", "spring.CLOSED");
        commit(springData);
    }

    /**
     * Catching Error as well as Exception means a failure inside the library never reaches the
     * caller.
     */
    private void commit(final HashMap<String, Object> springData) {
        try {
            if (mSpringTracker != null) {
                mSpringTracker.commit(springData);
            } else {
                Log.w(TAG, "OEWAWrapper has not been initialized");
            }
        } catch (Error e) {
            Log.w(OEWAWrapper.class.getName(), "spring mobile library crashed: " + e);
        } catch (Exception e) {
            Log.w(OEWAWrapper.class.getName(), "spring mobile library crashed: " + e);
        }
    }

    private static class InstanceHolder {
        public static final OEWAWrapper instance = new OEWAWrapper();
    }
}
