/*
 * Starts LoginActivity with a url extra from the activity ActivityMgr last tracked, so callers
 * need no Context; any failure is logged and swallowed.
 */
package com.quavomex.brid.windows;

import android.content.Context;
import android.content.Intent;

import com.zentenia.common.ActivityMgr;

import org.apache.cordova.LOG;

public class LoginActivity extends WebActivity {

    public static void openUrl(String url) {

        try {
            Context context = ActivityMgr.getInstance().getLastActivity();
            Intent intent = new Intent(context, LoginActivity.class);
            intent.putExtra("url", url);
            context.startActivity(intent);
        } catch (Exception e) {
            LOG.e("WebActivity", "error: openUrl " + url, e);
        }

    }

}
