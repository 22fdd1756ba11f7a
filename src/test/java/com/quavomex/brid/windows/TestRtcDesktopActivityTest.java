/*
 * Checks that `TestRtcDesktopActivity` opens under a plain `Application` without finishing and has
 * a list view.
 */
package com.quavomex.brid.windows;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TestRtcDesktopActivityTest {

    @Test
    public void opens() {
        TestRtcDesktopActivity activity = Robolectric.buildActivity(TestRtcDesktopActivity.class).setup().get();
        assertFalse(activity.isFinishing());
        assertNotNull(activity.getListView());
    }
}
