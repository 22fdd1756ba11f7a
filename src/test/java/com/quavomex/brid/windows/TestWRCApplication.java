package com.quavomex.brid.windows;

import timber.log.Timber;

/**
 * The application Robolectric makes for every test in place of WRCApplication (its Test-prefixed
 * name). Each test has an application of its own, but what lives in static fields outlasts it.
 */
public class TestWRCApplication extends WRCApplication {
    @Override
    public void onCreate() {
        // Timber's forest is static: keep the one tree that onCreate plants
        Timber.uprootAll();
        super.onCreate();
    }
}
