/*
 * Settings screen whose items open the bundled license and privacy pages in WebFragment, close the
 * screen, or open RemoveAccountActivity. Each click is routed by view id through one onClick.
 */
package com.quavomex.brid.windows.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.quavomex.brid.windows.BaseActivity;
import com.quavomex.brid.windows.R;
import com.quavomex.brid.windows.WebFragment;
import com.qmuiteam.qmui.util.QMUIStatusBarHelper;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        QMUIStatusBarHelper.translucent(this);
        initView();
    }

    private void initView() {
        // All four clickable views share this activity as their listener.
        findViewById(R.id.item_license).setOnClickListener(this);
        findViewById(R.id.item_private).setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.tv_remove).setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // These pages load from the app's assets folder under www, so they are read from the
            // package itself.
            case R.id.item_license:
                WebFragment.openUrl("file:///android_asset/www/license.html");
                break;
            case R.id.item_private:
                WebFragment.openUrl("file:///android_asset/www/private.html");
                break;
            case R.id.iv_back:
                finish();
                break;
            // Account removal happens in its own activity, which asks for confirmation first.
            case R.id.tv_remove:
                startActivity(new Intent(this, RemoveAccountActivity.class));
                break;

        }
    }
}
