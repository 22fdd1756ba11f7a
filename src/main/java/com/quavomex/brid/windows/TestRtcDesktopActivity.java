/*
 * A PreferenceActivity whose creation only delegates to the base class, adding no preferences or
 * layout of its own.
 */
package com.quavomex.brid.windows;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class TestRtcDesktopActivity  extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
}
