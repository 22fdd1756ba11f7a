/*
 * Cordova activity that shows one URL passed in the "url" intent extra; openUrl builds that intent
 * and onCreate reads it back, finishing at once when it is empty. Its web engine is created with
 * cookies enabled.
 */
package com.quavomex.brid.windows;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.LOG;

public class WebActivity extends CordovaActivity {

    public static final String TAG = "WebActivity";

    public static void openUrl(Context context, String url) {
        openUrl(context, WebActivity.class, url);
    }

    /** Starts the page activity with the URL, as openUrl does for WebActivity. */
    protected static void openUrl(Context context, Class<? extends WebActivity> page, String url) {
        try {
            Intent intent = new Intent(context, page);
            intent.putExtra("url", url);
            context.startActivity(intent);
        } catch (Exception e) {
            LOG.e(TAG, "error: openUrl " + url, e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("url");
        // An empty or missing URL closes the activity before anything is loaded.
        if (TextUtils.isEmpty(url)) {
            LOG.e(TAG, "error: url is null");
            finish();
            return;
        }
        loadUrl(url);
    }

    @Override
    protected CordovaWebViewEngine makeWebViewEngine() {
        CordovaWebViewEngine engine = super.makeWebViewEngine();
        // Cookies are switched on for the engine the base class creates, before it is returned.
        engine.getCookieManager().setCookiesEnabled(true);
        return engine;
    }
}
