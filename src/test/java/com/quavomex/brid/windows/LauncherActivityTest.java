/*
 * Starts LauncherActivity and checks where it sends the user. Without stored agreement it first
 * shows the agreement dialog, and accepting opens the main screen. With agreement stored and no
 * sign-in, it opens the login page directly. Either way the launcher finishes.
 */
package com.quavomex.brid.windows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.zentenia.util.SharePrefsUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Before
    public void setUp() {
        // getInstance() keeps the first test's application; each test has its own
        ReflectionHelpers.setStaticField(WRCApplication.class, "sInstance", null);
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call reads the next start. A
     * missing "url" extra prints as "null".
     */
    private static String nextStarted() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent.getComponent().getClassName() + " " + intent.getStringExtra("url");
    }

    @Test
    public void agreementPopupLinksTheTermsAndAcceptingOpensTheMainScreen() throws Exception {
        // The user is signed in but has not agreed, so the launcher shows the agreement dialog.
        TabTestHost.signIn();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        TextView agreement = ShadowDialog.getLatestDialog().findViewById(R.id.tv_agreement);
        Spanned text = (Spanned) agreement.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // The first two clickable spans, in text order, must cover exactly the privacy policy
        // title and then the user licence title.
        assertEquals("《隐私政策》", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        assertEquals("《用户许可协议》", text.subSequence(text.getSpanStart(links[1]), text.getSpanEnd(links[1])).toString());
        // While the dialog waits for an answer, the launcher stays open.
        assertFalse(launcher.isFinishing());

        // Clicking the agree button stores the flag, starts MainActivity with no url extra and
        // finishes the launcher.
        TabTestHost.click("同意");
        assertTrue(SharePrefsUtil.getBoolean("agreementAgree", false));
        assertEquals(MainActivity.class.getName() + " null", nextStarted());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void signedOutGoesStraightToTheLoginPageOnceAgreed() {
        SharePrefsUtil.setBoolean("agreementAgree", true);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // There is no dialog here. The login page is started with the bundled login.html asset as
        // its url.
        assertEquals(LoginActivity.class.getName() + " file:///android_asset/www/login.html", nextStarted());
        assertTrue(launcher.isFinishing());
    }
}
