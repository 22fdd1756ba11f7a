/*
 * Robolectric tests that each web-based screen loads its page into the `WebView` with id 100, and
 * that an empty URL closes the page. The static `openUrl` methods only start an activity, so
 * `startNext` takes the intent Robolectric recorded, checks its target and builds that activity
 * from it before the loaded URL is read.
 */
package com.quavomex.brid.windows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.dallerio.component.ComponentActivity;
import com.quavomex.brid.windows.upload.UploadActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    private static final String WWW = "file:///android_asset/www/";

    /**
     * Reads the last URL the shadow web view was asked to load; the view must be a `WebView`.
     */
    private static String loaded(View webView) {
        return shadowOf((WebView) webView).getLastLoadedUrl();
    }

    /** Starts the activity that the last openUrl asked for, as Android would. */
    private static Activity startNext(Class<? extends Activity> expected) {
        // Fails if no activity start was recorded since the last one taken.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    @Test
    public void eachScreenLoadsItsPage() throws Exception {
        WebActivity web = Robolectric.buildActivity(WebActivity.class,
                new Intent().putExtra("url", WWW + "configure.html")).setup().get();
        // `WebActivity` loads the intent's `url` extra unchanged, query string included.
        assertEquals(WWW + "configure.html", loaded(web.findViewById(100)));

        LoginActivity.openUrl(WWW + "login.html?removeuser");
        assertEquals(WWW + "login.html?removeuser", loaded(startNext(LoginActivity.class).findViewById(100)));
        UploadActivity.openUrl(WWW + "personalmanage.html");
        assertEquals(WWW + "personalmanage.html", loaded(startNext(UploadActivity.class).findViewById(100)));
        DevelopActivity develop = Robolectric.buildActivity(DevelopActivity.class).setup().get();
        // With no URL given, `DevelopActivity` loads `login.html`.
        assertEquals(WWW + "login.html", loaded(develop.findViewById(100)));

        // the main screen, as the app shows it: signed in
        TabTestHost.signIn();
        // The main screen is created after sign-in and before `openUrl`, as the app would show it.
        Robolectric.buildActivity(MainActivity.class).setup();
        WebFragment.openUrl(WWW + "license.html");
        AppCompatActivity host = (AppCompatActivity) startNext(ComponentActivity.class);
        // The web fragment sits in `ComponentActivity` under its class name as tag; its root view
        // is the web view whose URL is read.
        WebFragment fragment = (WebFragment) host.getSupportFragmentManager().findFragmentByTag(WebFragment.class.getName());
        assertEquals(WWW + "license.html", loaded(fragment.getView()));
    }

    @Test
    public void anEmptyUrlClosesThePage() {
        // An intent without a `url` makes `WebActivity` finish during setup.
        assertTrue(Robolectric.buildActivity(WebActivity.class, new Intent()).setup().get().isFinishing());

        Robolectric.buildActivity(LauncherActivity.class).setup();
        // An empty URL still starts `ComponentActivity`, which then finishes.
        WebFragment.openUrl("");
        assertTrue(startNext(ComponentActivity.class).isFinishing());
    }
}
