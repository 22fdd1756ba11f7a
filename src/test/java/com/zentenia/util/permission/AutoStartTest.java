/*
 * Checks where AutoStart.goSetting sends the user. By default it opens the app details settings
 * page for this package. When Build reports a manufacturer whose manager app resolves for a
 * launcher intent, it starts that manager's main activity instead.
 */
package com.zentenia.util.permission;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AutoStartTest {

    @Test
    public void opensTheMakersManagerElseTheAppDetails() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AutoStart.goSetting(activity);
        Intent details = shadowOf(activity).getNextStartedActivity();
        // The fallback is the standard app details screen, addressed by a package: URI for this
        // app.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + activity.getPackageName(), details.getDataString());

        // a Samsung phone without the China build of the manager gets the global one
        ShadowBuild.setManufacturer("samsung");
        ResolveInfo manager = new ResolveInfo();
        manager.activityInfo = new ActivityInfo();
        manager.activityInfo.packageName = "com.samsung.android.sm";
        manager.activityInfo.name = "com.samsung.android.sm.Main";
        // Registers a launcher activity for the manager package, so that the lookup in goSetting
        // resolves to it.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.samsung.android.sm"), manager);
        AutoStart.goSetting(activity);
        // Started activities are queued and the first one was taken above, so this reads the
        // second start.
        assertEquals("com.samsung.android.sm.Main", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
