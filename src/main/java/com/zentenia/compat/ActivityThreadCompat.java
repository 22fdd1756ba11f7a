/*
 * Reaches the running Application by reflection on the platform's ActivityThread, for code that
 * holds no Context. Any reflection failure becomes an IllegalStateException carrying the cause.
 */
package com.zentenia.compat;

import android.app.Application;

public class ActivityThreadCompat {

    /**
     * The running application, from the hidden android.app.ActivityThread.currentApplication().
     */
    public static Application currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("no current application", e);
        }
    }
}
