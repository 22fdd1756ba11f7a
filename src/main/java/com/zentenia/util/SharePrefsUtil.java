/*
 * Reads and writes values in the package's default preferences file. It finds the app through
 * ActivityThreadCompat, so callers need no Context.
 */
package com.zentenia.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.zentenia.compat.ActivityThreadCompat;

/**
 * The app's default SharedPreferences, reached through the current application.
 */
public class SharePrefsUtil {

    private static SharedPreferences prefs() {
        Context context = ActivityThreadCompat.currentApplication();
        // packageName + "_preferences" is the file name PreferenceManager uses by default, so both
        // see the same values.
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public static void setBoolean(String key, boolean value) {
        // apply() writes to disk in the background; the new value is readable at once.
        prefs().edit().putBoolean(key, value).apply();
    }

    public static String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }
}
