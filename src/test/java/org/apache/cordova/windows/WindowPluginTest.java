/*
 * Opens personalmanage.html in a WebActivity and checks how its plugins route links.
 * PluginManager.onOverrideUrlLoading is called as the web view calls it before following a URL,
 * and each true result must come with an activity start recorded by Robolectric. main.html opens
 * MainActivity, the same page with "?down" opens UploadActivity, and configure.html opens another
 * WebActivity; the last two carry the URL as the "url" extra.
 */
package org.apache.cordova.windows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.quavomex.brid.windows.MainActivity;
import com.quavomex.brid.windows.WebActivity;
import com.quavomex.brid.windows.upload.UploadActivity;

import org.apache.cordova.PageCalls;
import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class WindowPluginTest {
    private static final String WWW = "file:///android_asset/www/";

    @Test
    public void linksOpenTheirScreens() {
        WebActivity activity = Robolectric.buildActivity(WebActivity.class,
                new Intent().putExtra("url", WWW + "personalmanage.html")).setup().get();
        // the web view asks its plugins before it follows a link
        PluginManager pm = PageCalls.pluginManager(activity.findViewById(100));
        // The shadow queues started intents in order, so each getNextStartedActivity call reads
        // the intent that its own link just started.
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

        assertTrue(pm.onOverrideUrlLoading(WWW + "main.html"));
        assertEquals(MainActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());

        // Only the "?down" query separates this URL from the page already shown, yet it routes to
        // UploadActivity.
        assertTrue(pm.onOverrideUrlLoading(WWW + "personalmanage.html?down"));
        Intent upload = app.getNextStartedActivity();
        assertEquals(UploadActivity.class.getName(), upload.getComponent().getClassName());
        assertEquals(WWW + "personalmanage.html?down", upload.getStringExtra("url"));

        assertTrue(pm.onOverrideUrlLoading(WWW + "configure.html"));
        Intent page = app.getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(WWW + "configure.html", page.getStringExtra("url"));
    }
}
