/*
 * Covers small helpers: DateUtils week numbers, day differences and formatting, ImageUtil decoding
 * of a base64 data URL, and ActivityUtils density scaling together with its background check
 * against the running process list.
 */
package com.zentenia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.zentenia.common.ActivityMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilCallsTest {

    @Test
    public void dateRules() {
        assertEquals(7, DateUtils.getWeek("2024-06-02 10:00:00")); // a Sunday
        // Weeks count Monday as 1, and the line above shows Sunday as 7.
        assertEquals(1, DateUtils.getWeek("2024-06-03 10:00:00"));
        // Text that does not match yyyy-MM-dd HH:mm:ss gives -1 instead of throwing.
        assertEquals(-1, DateUtils.getWeek("June 3rd"));
        // The two times are 36 hours apart and count as one day, so the difference is truncated to
        // whole days.
        assertEquals(1, DateUtils.diffDay(DateUtils.toDate("2024-06-03 12:00:00"), DateUtils.toDate("2024-06-02 00:00:00")));
        // The two-argument toDate parses with the given pattern, so 03/06/2024 read as dd/MM/yyyy
        // is the third of June.
        assertEquals("2024-06-03", DateUtils.format(DateUtils.toDate("03/06/2024", "dd/MM/yyyy").getTime(), "yyyy-MM-dd"));
    }

    @Test
    public void decodesABase64DataUrl() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 3 by 2 PNG is produced so that decode can be checked by the size of its result.
        Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // decode receives the whole data URL, including the data:image/png;base64, prefix.
        Bitmap bitmap = ImageUtil.decode("data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.DEFAULT));
        assertEquals(3, bitmap.getWidth());
        assertEquals(2, bitmap.getHeight());
        assertNull(ImageUtil.decode(null));
    }

    @Test
    public void densityFitsThreeHundredSixtyDpAndBackgroundFollowsTheProcess() {
        ActivityMgr.getInstance().init(RuntimeEnvironment.getApplication());
        // With no process listed, the app counts as being in the background.
        assertTrue(ActivityUtils.isBackground());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityUtils.setCustomDensity(activity);
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Density is scaled so that the screen width equals 360 dp: a screen 1080 px wide gives
        // density 3 and densityDpi 160 * 1080 / 360 = 480.
        assertEquals(metrics.widthPixels / 360f, metrics.density, 0.001f);
        assertEquals((int) (160 * metrics.widthPixels / 360f), metrics.densityDpi);

        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = activity.getPackageName();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.singletonList(process));
        // A foreground process under the package name makes isBackground false.
        assertFalse(ActivityUtils.isBackground());
        // The same process object is changed here, so the shadow's list now reports it as cached,
        // and a cached process counts as background.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        assertTrue(ActivityUtils.isBackground());
    }
}
