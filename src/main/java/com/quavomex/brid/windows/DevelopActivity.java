/*
 * A Cordova activity that opens the bundled login page from the app's assets when created.
 */
package com.quavomex.brid.windows;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class DevelopActivity extends CordovaActivity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl("file:///android_asset/www/login.html");
    }
}
