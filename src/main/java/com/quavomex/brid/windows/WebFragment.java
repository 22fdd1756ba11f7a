/*
 * Cordova fragment that shows one URL passed in its arguments under "url". openUrl packs the URL
 * into a Bundle and asks Components to start this fragment on top of the most recent activity
 * known to ActivityMgr; init later reads the same key and loads it, finishing when it is absent.
 * The engine is built with cookies enabled.
 */
package com.quavomex.brid.windows;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.dallerio.component.Components;
import com.zentenia.common.ActivityMgr;

import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.LOG;

import timber.log.Timber;

public class WebFragment extends CordovaFragment {

    public static final String TAG = "WebFragment";


    public static void openUrl( String url) {
        try {
            // The host is whichever activity ActivityMgr last recorded; any exception while
            // starting is logged rather than thrown.
            Activity activity = ActivityMgr.getInstance().getLastActivity();
            Bundle bundle = new Bundle();
            bundle.putString("url", url);
            Components.getInstance().startComponent(activity, WebFragment.class, bundle);
        } catch (Exception e) {
            LOG.e(TAG, "error: openUrl " + url, e);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Timber.d("UI:" + context.getClass().getName());
    }


    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void init() {
        super.init();
        Bundle args = getArguments();
        // Missing arguments and an empty URL both end the fragment without loading anything.
        if (args == null) {
            Timber.e("error: url is null");
            finish();
            return;
        }
        String url = args.getString("url", null);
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
        engine.getCookieManager().setCookiesEnabled(true);
        return engine;
    }
}
