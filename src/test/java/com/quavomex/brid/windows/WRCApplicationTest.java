package com.quavomex.brid.windows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.quavomex.brid.windows.service.WRCMqttService;
import com.zentenia.util.SharePrefsUtil;

import io.sentry.Sentry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class WRCApplicationTest {

    /**
     * The manifest has no DSN, so Sentry stays disabled even once set up; with a local DSN
     * (nothing listens there) a set-up Sentry shows as enabled.
     */
    public static class LocalDsnApplication extends TestWRCApplication {
        @Override
        public void onCreate() {
            shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName())
                    .applicationInfo.metaData.putString("io.sentry.dsn", "http://key@127.0.0.1:9/1");
            super.onCreate();
        }
    }

    /** The app as it starts once the agreement was accepted on an earlier run. */
    public static class AgreedApplication extends LocalDsnApplication {
        @Override
        public void onCreate() {
            SharePrefsUtil.setBoolean("agreementAgree", true);
            super.onCreate();
        }
    }

    @After
    public void closeSentry() {
        Sentry.close();
    }

    @Test
    @Config(application = LocalDsnApplication.class)
    public void startsToTheMqttServiceWithoutSentryBeforeAgreement() {
        // starting the MQTT service is the last step of onCreate
        assertEquals(WRCMqttService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService().getComponent().getClassName());
        assertFalse(Sentry.isEnabled());
    }

    @Test
    @Config(application = AgreedApplication.class)
    public void setsUpSentryOnceTheAgreementIsStored() {
        assertTrue(Sentry.isEnabled());
    }
}
