package de.peltezo.owa.lib.utils;

import android.util.Log;

import de.peltezo.owa.lib.DebugMode;

/**
 * Debug and info lines are written only while mode is ON; errors always.
 */
public class OWALogger {

    /**
     * This is one public static setting shared by every caller.
     */
    public static DebugMode mode = DebugMode.OFF;

    public static void logDebugMessage(String tag, String message) {
        if (mode == DebugMode.ON) {
            // String.valueOf turns a null message into "null", which Log accepts.
            Log.d(tag, String.valueOf(message));
        }
    }

    public static void logInfoMessage(String tag, String message) {
        if (mode == DebugMode.ON) {
            Log.i(tag, String.valueOf(message));
        }
    }

    public static void logErrorMessage(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
