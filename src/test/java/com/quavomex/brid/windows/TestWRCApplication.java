package com.quavomex.brid.windows;

import backend.Backend;

/**
 * The application Robolectric makes for every test (it takes Test + the manifest's application
 * class when there is one): the backend stand-in runs before the app starts, so net.Urls, loaded
 * once per test run, takes the stand-in's address whichever test comes first.
 */
public class TestWRCApplication extends WRCApplication {

    @Override
    public void onCreate() {
        try {
            Backend.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
