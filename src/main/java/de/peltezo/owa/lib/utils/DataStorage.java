/*
 * Static helpers over one private SharedPreferences file. Writes use apply, so a read sees them at
 * once while the disk write happens later.
 */
package de.peltezo.owa.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String values of the survey flow, kept in the app's preferences.
 */
public class DataStorage {

    private static final String PREFERENCES = "de.peltezo.owa.lib.DataStorage";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static void setValue(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static String getStringValue(Context context, String key) {
        // Null when the key was never set or after clearData.
        return getPreferences(context).getString(key, null);
    }

    /**
     * Clears only this file's keys, not the app's other preferences.
     */
    public static void clearData(Context context) {
        getPreferences(context).edit().clear().apply();
    }
}
