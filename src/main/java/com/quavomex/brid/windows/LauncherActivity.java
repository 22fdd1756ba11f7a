/*
 * Decides the first screen at launch. When the agreement flag is unset, it shows a PermissionPopup
 * first, and either button then moves on. next() opens MainActivity if logged in or the login page
 * otherwise, and closes this activity.
 */
package com.quavomex.brid.windows;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zentenia.util.SharePrefsUtil;
import com.quavomex.brid.windows.popup.IPopClickListener;
import com.quavomex.brid.windows.popup.PermissionPopup;
import com.lxj.xpopup.XPopup;

public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean agree = SharePrefsUtil.getBoolean("agreementAgree", false);
        if (!agree) {
            popup = new PermissionPopup(this, new IPopClickListener() {
                @Override
                public void onCancel() {
                    // Cancel still continues; next() finishes this activity before the popup is
                    // dismissed.
                    next();
                    popup.dismiss();
                }

                @Override
                public void onOK() {
                    next();
                }
            });
            new XPopup.Builder(this).asCustom(popup).show();
        } else {
            next();
        }
    }

    PermissionPopup popup;

    private void next() {
        if (WRCApplication.getAppStore().isLogin()) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        } else {
            // Opened through LoginActivity.openUrl, which starts it from the activity ActivityMgr
            // last tracked.
            LoginActivity.openUrl("file:///android_asset/www/login.html");
        }
        finish();
    }
}
