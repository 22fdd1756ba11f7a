/*
 * Sends the user to this app's page in system settings, addressed by a package: URI built from the
 * activity's own package name.
 */
package com.zentenia.util.permission;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class PermissionCompat {

    /**
     * Opens the system's details screen of this app.
     */
    public static void gotoAppDetailsActivity(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }
}
