/*
 * Checks how ActivityMgr tracks the activity stack. After init with the application it reports
 * that no activity was created. It then records each activity, reports the newest as the last one,
 * drops an activity when it is destroyed, and finishes the rest with finishAll.
 */
package com.zentenia.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ActivityMgrTest {

    @Test
    public void tracksActivitiesAndFinishesAll() {
        ActivityMgr mgr = ActivityMgr.getInstance();
        mgr.init(RuntimeEnvironment.getApplication());
        assertFalse(mgr.hasActivityCreated());

        Activity first = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityController<FragmentActivity> second = Robolectric.buildActivity(FragmentActivity.class).setup();
        // The activity set up second is the newest, so it is reported as the last one.
        assertSame(second.get(), mgr.getLastActivity());
        assertTrue(mgr.contains(FragmentActivity.class.getName()));

        second.destroy();
        // After the destroy, the first activity becomes the last again, so the manager keeps the
        // order and not only the newest entry.
        assertSame(first, mgr.getLastActivity());
        assertFalse(mgr.contains(FragmentActivity.class.getName()));

        mgr.finishAll();
        // finishAll calls finish on the activities that remain, which shows as isFinishing.
        assertTrue(first.isFinishing());
    }
}
