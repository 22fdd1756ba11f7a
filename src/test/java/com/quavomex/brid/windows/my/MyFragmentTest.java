/*
 * Exercises the "my" tab: the user header, the settings pages, account removal, logout and the
 * version check with its optional and forced update paths. Each test signs in and loads the user
 * before hosting MyFragment. Robolectric only records the activities the app starts, so the
 * helpers read those intents and the tests build any screen they need by hand. Logout, removal and
 * the update work finish on HTTP threads, so the helpers wait for the next started intent instead
 * of reading it at once.
 */
package com.quavomex.brid.windows.my;

import static com.quavomex.brid.windows.TabTestHost.await;
import static com.quavomex.brid.windows.TabTestHost.click;
import static com.quavomex.brid.windows.TabTestHost.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dallerio.component.ComponentActivity;
import com.quavomex.brid.windows.DataCenter;
import com.quavomex.brid.windows.LoginActivity;
import com.quavomex.brid.windows.R;
import com.quavomex.brid.windows.TabTestHost;
import com.quavomex.brid.windows.WRCApplication;
import com.quavomex.brid.windows.activity.RemoveAccountActivity;
import com.quavomex.brid.windows.activity.SettingActivity;
import com.quavomex.brid.windows.update.ForceUpAppActivity;

import java.io.File;

import backend.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyFragmentTest {
    private AppCompatActivity activity;

    @Before
    public void setUp() throws Exception {
        TabTestHost.signIn();
        DataCenter.getInstance().refreshUserInfo();
        // The fragment is hosted only once the user is loaded, so the header test can read the
        // nickname without waiting.
        await(() -> DataCenter.getInstance().getUser() != null);
        activity = TabTestHost.host(new MyFragment());
    }

    /**
     * Pops the next intent recorded as started from the application, or null when none is queued;
     * each call uses up one intent.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Asserts that the next started intent targets expected and builds that activity from it
     * through setup, so its views can be clicked.
     */
    private static <T extends Activity> T startNext(Class<T> expected) {
        Intent intent = nextStarted();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** The URL of the page that WebFragment.openUrl started in a component screen. */
    private static String webPage() {
        Intent page = nextStarted();
        assertEquals(ComponentActivity.class.getName(), page.getComponent().getClassName());
        // The URL travels inside the component_args bundle, not as a top-level extra of the
        // intent.
        return page.getBundleExtra("component_args").getString("url");
    }

    /** The next activity started after the HTTP work the test set going. */
    private static Intent awaitStarted() throws Exception {
        // A one-element array lets the lambda keep the intent it popped; nextStarted uses it up,
        // so calling it again would return the next one.
        Intent[] started = new Intent[1];
        await(() -> (started[0] = nextStarted()) != null);
        return started[0];
    }

    /** Waits for the installer to be offered the downloaded APK of version 3.0.5. */
    private static void awaitInstall() throws Exception {
        // The install offer is a VIEW intent whose data path is the APK; a non-empty file shows
        // the download wrote its bytes.
        Intent install = awaitStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        File apk = new File(install.getData().getPath());
        assertEquals("app-3.0.5.apk", apk.getName());
        assertTrue(apk.length() > 0);
    }

    @Test
    public void showsTheUserAndOpensTheSettingsPages() {
        assertEquals("测试用户", ((TextView) activity.findViewById(R.id.user_nickname)).getText().toString());
        // Glide keeps the avatar's request on the view
        assertNotNull(activity.findViewById(R.id.user_icon).getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag));
        activity.findViewById(R.id.item_setting).performClick();
        // Settings opens as its own activity, so the rest of the test clicks on that instance, not
        // on the fragment's host.
        SettingActivity setting = startNext(SettingActivity.class);

        setting.findViewById(R.id.item_license).performClick();
        assertEquals("file:///android_asset/www/license.html", webPage());
        setting.findViewById(R.id.item_private).performClick();
        assertEquals("file:///android_asset/www/private.html", webPage());
        setting.findViewById(R.id.tv_remove).performClick();
        // Only the start of account removal is checked here; the removal flow itself is covered by
        // the next test.
        assertEquals(RemoveAccountActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void removingTheAccountAfterConfirmationReturnsToLogin() throws Exception {
        // RemoveAccountActivity is built directly, without going through settings, and shows the
        // signed-in account's number.
        RemoveAccountActivity remove = Robolectric.buildActivity(RemoveAccountActivity.class).setup().get();
        assertEquals("13800000001", ((TextView) remove.findViewById(R.id.tv_account)).getText().toString());
        remove.findViewById(R.id.tv_remove).performClick();
        // 确定 confirms the removal dialog; the request then runs off the main thread, so the login
        // screen is awaited.
        click("确定");
        Intent login = awaitStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Removal opens login.html with the removeuser query, whereas logout opens it with no
        // query.
        assertEquals("file:///android_asset/www/login.html?removeuser", login.getStringExtra("url"));
        assertEquals("账号注销成功", ShadowToast.getTextOfLatestToast());
        // Both the removal screen and the tab's host activity finish, and the stored account is
        // cleared.
        assertTrue(remove.isFinishing() && activity.isFinishing());
        assertNull(WRCApplication.getAppStore().getAccount());
    }

    @Test
    public void logoutAsksThenReturnsToLogin() throws Exception {
        activity.findViewById(R.id.item_logout).performClick();
        click("确定");
        Intent login = awaitStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("file:///android_asset/www/login.html", login.getStringExtra("url"));
        assertTrue(activity.isFinishing());
        assertNull(WRCApplication.getAppStore().getAccount());
    }

    @Test
    public void versionCheckSaysTheAppIsLatest() throws Exception {
        activity.findViewById(R.id.item_version).performClick();
        // Without setLatestVersion only a toast answers, and it is awaited because the check is an
        // HTTP call.
        await(() -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void updateDialogDownloadsTheApkForInstall() throws Exception {
        // With false, 3.0.5 is offered as an optional update in a dialog whose text includes
        // 修复已知问题; confirming starts the download.
        Backend.setLatestVersion("3.0.5", false);
        activity.findViewById(R.id.item_version).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "修复已知问题") != null);
        click("确定");
        awaitInstall();
    }

    @Test
    public void forcedUpdateScreenDownloadsWithProgress() throws Exception {
        // With true, the app starts ForceUpAppActivity instead of a dialog, and the test builds
        // that screen from the recorded intent.
        Backend.setLatestVersion("3.0.5", true);
        activity.findViewById(R.id.item_version).performClick();
        Intent force = awaitStarted();
        ForceUpAppActivity screen = Robolectric.buildActivity(ForceUpAppActivity.class, force).setup().get();
        assertEquals("新版本V3.0.5", ((TextView) screen.findViewById(R.id.tv_up_title)).getText().toString());

        screen.findViewById(R.id.tv_up_app).performClick();
        awaitInstall();
        // The progress dialog is still the latest dialog after the install is offered, and it
        // reads 100% once the APK is complete.
        TextView percent = ShadowDialog.getLatestDialog().findViewById(R.id.tv_loading_value);
        assertEquals("100%", percent.getText().toString());
    }
}
