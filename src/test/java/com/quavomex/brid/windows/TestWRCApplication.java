package com.quavomex.brid.windows;

import android.app.Activity;

import androidx.test.platform.app.InstrumentationRegistry;

import com.zentenia.common.ActivityMgr;

import java.lang.reflect.Method;

import org.robolectric.TestLifecycleApplication;

import timber.log.Timber;

/**
 * The application Robolectric makes for every test in place of WRCApplication (its Test-prefixed
 * name). Each test has an application of its own, but what lives in static fields and threads
 * outlasts it: this ends a test as the end of the app's process would, so nothing of one test
 * acts in the next.
 */
public class TestWRCApplication extends WRCApplication implements TestLifecycleApplication {
    @Override
    public void onCreate() {
        // Timber's forest is static: keep the one tree that onCreate plants
        Timber.uprootAll();
        super.onCreate();
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    /**
     * Destroys the screens the test left open. A Cordova page that is never destroyed keeps its
     * 20 s load timer (Robolectric's web view never finishes a load), which then opens Cordova's
     * "Application Error" dialog in a later test; a MainActivity keeps its EventBus subscription.
     */
    @Override
    public void afterTest(Method method) {
        for (Activity activity; (activity = ActivityMgr.getInstance().getLastActivity()) != null; ) {
            InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(activity);
        }
    }
}
