package com.quavomex.brid.windows.upload;

import android.content.Context;
import android.content.Intent;

import com.quavomex.brid.windows.WebActivity;
import com.zentenia.common.ActivityMgr;

import org.apache.cordova.LOG;

/**
 * The transfer page (personalmanage.html), shown as WebActivity shows its pages.
 */
public class UploadActivity extends WebActivity {

    /**
     * Starts from the last activity ActivityMgr tracks; a failure is only logged.
     */
    public static void openUrl(String url) {
        try {
            Context context = ActivityMgr.getInstance().getLastActivity();
            Intent intent = new Intent(context, UploadActivity.class);
            intent.putExtra("url", url);
            context.startActivity(intent);
        } catch (Exception e) {
            LOG.e(TAG, "error: openUrl " + url, e);
        }
    }
}
