/*
 * Applies ActivityUtils.setCustomDensity right after the standard creation step for every activity
 * extending it.
 */
package com.quavomex.brid.windows;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zentenia.util.ActivityUtils;

public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityUtils.setCustomDensity(this);
    }
}
