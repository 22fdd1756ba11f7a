/*
 * Runs MainActivity against a local backend and checks its tab navigation, its start-up update
 * dialog and the two ways it logs out to the login page. Each test begins signed in with the
 * agreement already accepted. The await helper polls until a condition holds, since results arrive
 * asynchronously.
 */
package com.quavomex.brid.windows;

import static com.quavomex.brid.windows.TabTestHost.await;
import static com.quavomex.brid.windows.TabTestHost.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.quavomex.brid.windows.device.DeviceFragment;
import com.quavomex.brid.windows.event.LoginEvent;
import com.quavomex.brid.windows.model.Account;
import com.quavomex.brid.windows.remote.RemoteFragment;
import com.zentenia.util.SharePrefsUtil;

import backend.Backend;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Holds the account signed in by setUp, so a test can change its token and store it again.
     */
    private Account account;

    /** Before any app is made: net.Urls takes the backend's address when first loaded. */
    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.start();
    }

    @Before
    public void setUp() throws Exception {
        account = TabTestHost.signIn();
        SharePrefsUtil.setBoolean("agreementAgree", true);
    }

    /**
     * Selects a bottom-navigation item, runs the main looper so the navigation takes effect, then
     * returns the nav host's current fragment.
     */
    private static Fragment tab(MainActivity main, int itemId) {
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(itemId);
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /**
     * The one-slot array lets the lambda keep the intent it found, since getNextStartedActivity
     * removes it. The check also requires the main screen to finish and the stored account to be
     * cleared.
     */
    private static void awaitLoginPage(MainActivity main) throws Exception {
        Intent[] login = new Intent[1];
        await(() -> (login[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(LoginActivity.class.getName(), login[0].getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertNull(WRCApplication.getAppStore().getAccount());
    }

    @Test
    public void tabsKeepOneFragmentEachAndTheStartOffersTheUpdate() throws Exception {
        Backend.setLatestVersion("3.0.5", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The start of MainActivity must have requested permissions with code 463.
        assertEquals(463, shadowOf(main).getLastRequestedPermission().requestCode);
        // Waits for a dialog whose view tree holds the update's release-note text.
        await(() -> ShadowDialog.getLatestDialog() != null
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "修复已知问题") != null);

        Fragment remote = tab(main, R.id.navigation_remote);
        assertTrue(remote instanceof RemoteFragment);
        Fragment device = tab(main, R.id.navigation_device);
        assertTrue(device instanceof DeviceFragment);
        // Leaving for the "my" tab and coming back must return the same fragment objects, so each
        // tab's fragment is kept, not rebuilt.
        tab(main, R.id.navigation_my);
        assertSame(device, tab(main, R.id.navigation_device));
        assertSame(remote, tab(main, R.id.navigation_remote));
    }

    @Test
    public void anExpiredAccountLogsOutToTheLoginPage() throws Exception {
        // The token "expired" is stored so the activity's requests carry it. The test then waits
        // for the expiry toast before checking the logout.
        account.setToken("expired");
        WRCApplication.getAppStore().setAccount(account);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> "账号过期,请重新登录".equals(ShadowToast.getTextOfLatestToast()));
        awaitLoginPage(main);
    }

    @Test
    public void aLoginEventFalseLogsOutToTheLoginPage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Posting a failed LoginEvent on the default bus alone is enough to trigger the logout.
        EventBus.getDefault().post(new LoginEvent(false));
        awaitLoginPage(main);
    }
}
