package org.apache.cordova.windows;

import android.app.Activity;
import android.content.Intent;

import com.quavomex.brid.windows.MainActivity;
import com.quavomex.brid.windows.WebActivity;
import com.quavomex.brid.windows.upload.UploadActivity;
import com.qmuiteam.qmui.util.QMUIStatusBarHelper;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;

/**
 * Makes the status bar translucent and sends every URL the web view tries to load to a native
 * activity instead.
 */
public class WindowPlugin extends CordovaPlugin {

    private static final String LOG_TAG = "WindowPlugin";


    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        Activity activity = cordova.getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                QMUIStatusBarHelper.translucent(activity,0);
            }
        });
    }

    /**
     * Override the URL that can be loaded into the browser.
     *
     * @param url           The URL that is being changed
     * @return              Return false to allow the URL to load, return true to prevent the URL from loading.
     */
    @Override
    public boolean onOverrideUrlLoading(String url) {
        Activity activity = cordova.getActivity();
        // Matching is by suffix, so anything after "main.html" falls through to WebActivity. The
        // personalmanage suffix must include its "?down" query exactly.
        if (url.endsWith("main.html") || url.endsWith("remote.html")) {
            activity.startActivity(new Intent(activity,MainActivity.class));
        }else if(url.endsWith("personalmanage.html?down")){
            UploadActivity.openUrl(url);
        } else {
            WebActivity.openUrl(webView.getContext(),url);
        }
        // Always true, so this web view never loads the URL itself.
        return true;
    }


}
