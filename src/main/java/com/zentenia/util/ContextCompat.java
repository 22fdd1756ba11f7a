package com.zentenia.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import timber.log.Timber;

public class ContextCompat {

    /**
     * Returns the started service's name, or null when the system refuses the start (for
     * example a background start on Android 8 and later).
     */
    public static ComponentName startService(Context context, Intent intent) {
        try {
            return context.startService(intent);
        } catch (Exception e) {
            Timber.e(e, "startService failed");
            return null;
        }
    }
}
