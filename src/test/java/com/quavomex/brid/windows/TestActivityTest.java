/*
 * Robolectric tests of the gesture detectors: dragging and pinching the render view of
 * `TestActivity`, the desktop scale detector, and the two-finger shove detector. Each test builds
 * its events with `event`, which makes touch-screen events with any number of pointers, and
 * `RtcDesktopActivityTest` reuses it for its two-finger gestures.
 */
package com.quavomex.brid.windows;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.quarira.org.ShoveGestureDetector;
import com.quarira.org.WindowsViewGestureDetector;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Runs with a plain `Application`, so the app's own application class and its startup are not
 * involved.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TestActivityTest {

    @Test
    public void dragMovesAndPinchZoomsTheRenderView() {
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        View render = activity.findViewById(R.id.render);

        // A one-finger drag from (100, 100) to (130, 140) moves the view by (30, 40).
        touch(activity, MotionEvent.ACTION_DOWN, 100, 100);
        touch(activity, MotionEvent.ACTION_MOVE, 130, 140);
        touch(activity, MotionEvent.ACTION_UP, 130, 140);
        assertEquals(30f, render.getTranslationX(), 0.01f);
        assertEquals(40f, render.getTranslationY(), 0.01f);
        // a smaller move back up and left takes the view only part of the way back
        activity.translateGestureDetector.translateX(-10);
        activity.translateGestureDetector.translateY(-10);
        assertEquals(20f, render.getTranslationX(), 0.01f);
        assertEquals(30f, render.getTranslationY(), 0.01f);

        // Pointer index 1 is shifted into the action, so this is the second finger going down.
        int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        touch(activity, MotionEvent.ACTION_DOWN, 100, 100);
        touch(activity, secondDown, 100, 100, 200, 200);
        // The finger spans grow from about 141 to 283, then to 424 pixels.
        touch(activity, MotionEvent.ACTION_MOVE, 100, 100, 300, 300);
        touch(activity, MotionEvent.ACTION_MOVE, 100, 100, 400, 400);
        // the span grows by 1.5, amplified by the detector's speed to 1.75
        assertEquals(1.75f, render.getScaleX(), 0.01f);
        assertEquals(1.75f, render.getScaleY(), 0.01f);
    }

    @Test
    public void theDesktopDetectorsScaleTheViewAndFollowASecondFinger() {
        View render = Robolectric.buildActivity(TestActivity.class).setup().get().findViewById(R.id.render);
        // X and y scales are applied separately and set directly on the view.
        new WindowsViewGestureDetector(render).scale(1.25f, 1.5f);
        assertEquals(1.25f, render.getScaleX(), 0.01f);
        assertEquals(1.5f, render.getScaleY(), 0.01f);

        AtomicInteger shoves = new AtomicInteger();
        ShoveGestureDetector shove = new ShoveGestureDetector(new ShoveGestureDetector.SimpleOnShoveGestureListener() {
            @Override
            public boolean onShove(ShoveGestureDetector detector) {
                shoves.incrementAndGet();
                return true;
            }
        });
        // Two fingers 100 pixels apart on one row move down together by 10, which must count as
        // exactly one shove.
        shove.onTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 100));
        shove.onTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100));
        shove.onTouchEvent(event(MotionEvent.ACTION_MOVE, 100, 110, 200, 110));
        assertEquals(1, shoves.get());
    }

    /**
     * Sends the event through the activity's dispatch, so the detectors it wires up see it before
     * the view does.
     */
    private static void touch(Activity activity, int action, float... xy) {
        activity.dispatchTouchEvent(event(action, xy));
    }

    /** A touch-screen event with a pointer at each x, y pair. */
    static MotionEvent event(int action, float... xy) {
        // Pointer ids are 0, 1 and so on, in pairs order; an odd trailing value is ignored.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Down time and event time are 0, with no meta or button state, unit precision, device 0
        // and no flags; only the source (touch screen) is set.
        return MotionEvent.obtain(0, 0, action, count, properties, coords,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }
}
