/*
 * Turns touch events on one view into mouse-style events for a listener: left click, double click,
 * button press and release for dragging, cursor move, wheel steps and right click. onTouchEvent
 * passes every event, in the same order, to the platform GestureDetector (taps, long press,
 * fling), then to the two-finger wheel detector, then to the two-finger-hold right-click detector,
 * and only then runs its own handling of move and release. The outer fields mInShowPress,
 * mInDoubleTap and mInTwoFingerLongPress are shared between these paths; the last is written by
 * both inner detectors. All outgoing events go through DebugWindowsEventListener, which logs each
 * one and forwards it only once a listener has been set with setWindowsEventListener. The
 * right-click timer uses a Handler built with no looper argument, so the constructor must run on a
 * thread that has a Looper.
 */
package com.quarira.org;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import org.quarira.sdk.util.LOG;
import com.quavomex.brid.windows.widget.multitouch.BaseGestureDetector;

import timber.log.Timber;

public class WindowsTouchGestureDetector {
    private final static String TAG = "WindowsTouchGestureDetector";

    /**
     * System long-press timeout in milliseconds; the right-click detector waits twice this long
     * before firing.
     */
    private static final int LONGPRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();

    private static final int TAP_TIMEOUT = ViewConfiguration.getTapTimeout();

    /**
     * System double-tap timeout in milliseconds; the double-tap flag is cleared 1.5 times this
     * long after a double tap.
     */
    private static final int DOUBLE_TAP_TIMEOUT = ViewConfiguration.getDoubleTapTimeout();

    /**
     * True while a press sent as onMousePress(x, y, true) still waits for its release; set by
     * onLongPress or onShowPress, and cleared on down, up and cancel.
     */
    private boolean mInShowPress;

    /**
     * True for a short time after a double tap, so the down event of that tap does not also send a
     * cursor move.
     */
    private boolean mInDoubleTap;

    /**
     * Shared by both inner detectors: the wheel detector sets it once scrolling starts and the
     * right-click detector sets it when it fires, so later moves and extra fingers are ignored
     * until a reset or an up.
     */
    private boolean mInTwoFingerLongPress;

    /**
     * The slop is kept squared so it can be compared with squared distances without a square root;
     * a slop of 8 px gives 64.
     */
    private int mTouchSlopSquare;

    private int mMinimumFlingVelocity;

    private int mMaximumFlingVelocity;

    /**
     * Last focal point, moved forward each time movement passes the slop.
     */
    private float mLastFocusX;
    private float mLastFocusY;

    /**
     * Focal point at the last down or pointer change; the slop is measured from here.
     */
    private float mDownFocusX;
    private float mDownFocusY;

    private View desktop;
    private Context context;
    private GestureDetector mouseGestureDetector;
    private WindowsEventListener mWindowsEventListener;
    /**
     * Decides whether a held press starts in onLongPress (true) or in onShowPress (false); it also
     * gates wheel events from a fling.
     */
    private boolean mIsLongpressEnabled = true;

    private WheelGestureDetector wheelGestureDetector;
    private RightClickGestureDetector rightClickGestureDetector;
    /**
     * Main-looper handler, used only to clear mInDoubleTap after a delay.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Builds the three detectors before init because init configures mouseGestureDetector; until a
     * listener is set, events are only logged.
     */
    public WindowsTouchGestureDetector(View view) {
        this.desktop = view;
        this.context = view.getContext();
        mouseGestureDetector = new GestureDetector(context, new MouseOnGestureListener());
        mWindowsEventListener = new DebugWindowsEventListener();
        wheelGestureDetector = new WheelGestureDetector(context);
        rightClickGestureDetector = new RightClickGestureDetector(context);
        init(context);
    }

    /**
     * Reads the scaled touch slop and fling velocities from the view's context and passes the
     * long-press setting to the platform detector.
     */
    private void init(Context context) {
        mIsLongpressEnabled = true;

        int touchSlop;
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        mMinimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaximumFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        // For example, a scaled slop of 8 px stores 64.
        mTouchSlopSquare = touchSlop * touchSlop;

        mouseGestureDetector.setIsLongpressEnabled(mIsLongpressEnabled);
    }

    /**
     * Always returns true so that the view keeps getting the rest of the gesture.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        final boolean pointerUp =
                (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP;
        // On a pointer-up event, the finger that is lifting is left out of the focal point, so the
        // centroid follows only the fingers that stay down.
        final int skipIndex = pointerUp ? ev.getActionIndex() : -1;

        // Determine focal point
        float sumX = 0, sumY = 0;
        final int count = ev.getPointerCount();
        for (int i = 0; i < count; i++) {
            if (skipIndex == i) continue;
            sumX += ev.getX(i);
            sumY += ev.getY(i);
        }
        // With two fingers and one lifting, count is 2, div is 1 and the focus is the remaining
        // finger; otherwise the focus is the mean of all pointers.
        final int div = pointerUp ? count - 1 : count;
        final float focusX = sumX / div;
        final float focusY = sumY / div;

        // The detectors run before the switch below, so callbacks fired during this event are
        // already applied: for example, the second down of a double tap calls onDoubleTap here,
        // which sets mInDoubleTap before the ACTION_DOWN case checks it.
        mouseGestureDetector.onTouchEvent(ev);
        wheelGestureDetector.onTouchEvent(ev);
        rightClickGestureDetector.onTouchEvent(ev);

        switch (action & MotionEvent.ACTION_MASK) {
            // When the number of fingers changes, both focus points are re-based so that the jump
            // of the centroid does not count as movement.
            case MotionEvent.ACTION_POINTER_DOWN: {
                mLastFocusX = focusX;
                mDownFocusX = focusX;
                mLastFocusY = focusY;
                mDownFocusY = focusY;
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                mLastFocusX = focusX;
                mDownFocusX = focusX;
                mLastFocusY = focusY;
                mDownFocusY = focusY;
                break;
            }
            // A new gesture: any earlier press is forgotten and the focus is re-based on the first
            // finger.
            case MotionEvent.ACTION_DOWN: {
                mLastFocusX = focusX;
                mDownFocusX = focusX;
                mLastFocusY = focusY;
                mDownFocusY = focusY;
                // Cancel long press and taps
                mInShowPress = false;

                if (!mInDoubleTap) {
                    // Moves the cursor to the touch point so that a click or press that follows
                    // lands there; this is skipped while a double tap is in progress.
                    mWindowsEventListener.onMouseMove(ev.getX(), ev.getY());
                }

                break;
            }
            case MotionEvent.ACTION_MOVE: {
                final float scrollY = mLastFocusY - focusY;
                final int deltaX = (int) (focusX - mDownFocusX);
                final int deltaY = (int) (focusY - mDownFocusY);
                // Squared distance from the down focus, truncated to whole pixels; with a slop of
                // 8, a move of (6, 6) gives 72, which is more than 64, so the movement counts.
                int distance = (deltaX * deltaX) + (deltaY * deltaY);

                if (distance > mTouchSlopSquare) {
                    if (mInShowPress) {
                        // A button is held from a long press, so the movement becomes a drag of
                        // the pressed cursor.
                        mWindowsEventListener.onMouseMove(ev.getX(), ev.getY());
                    } else {
                        // Without a held press, vertical movement is only logged here; wheel
                        // events come from the wheel detector and from onFling.
                        if (scrollY < 0) {
                            LOG.d(TAG, "向下滚动 " + -1.0F);
                        } else if (scrollY > 0) {
                            LOG.d(TAG, "向上滚动 " + 1.0F);
                        }
                    }
                    // The last focus moves forward only after the slop is passed, so small jitter
                    // does not build up.
                    mLastFocusX = focusX;
                    mLastFocusY = focusY;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            // Cancel is handled like up, so an interrupted gesture still releases the held button.
            case MotionEvent.ACTION_CANCEL: {
                float x = ev.getX();
                float y = ev.getY();

                // This releases a press started by onLongPress or onShowPress, also when the
                // gesture is cancelled, so every press down gets a matching release.
                if (mInShowPress) {
                    mWindowsEventListener.onMousePress(x, y, false);
                }
                mInShowPress = false;
                break;
            }
        }
        return true;
    }

    /**
     * Maps single-finger gestures from the platform detector to mouse actions: a confirmed tap
     * becomes a left click, a double tap a double click, a long press a held button and a fling a
     * wheel amount.
     */
    private class MouseOnGestureListener implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

        /**
         * @param event The down motion event.
         */
        @Override
        public boolean onDown(MotionEvent event) {
            LOG.d(TAG, "gesture onDown " + event.getX() + "," + event.getY() + " pointerCount:" + event.getPointerCount());
            // The returned value only becomes the result of mouseGestureDetector.onTouchEvent,
            // which onTouchEvent ignores.
            return true;
        }

        /**
         * The user has performed a down {@link MotionEvent} and not performed
         * a move or up yet. This event is commonly used to provide visual
         * feedback to the user to let them know that their action has been
         * recognized i.e. highlight an element.
         *
         * @param event The down motion event
         */
        @Override
        public void onShowPress(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            LOG.d(TAG, "gesture onShowPress " + x + "," + y);
            // Starts a held press on show-press only when long press is turned off, so exactly one
            // of this method and onLongPress begins the press.
            if (!mIsLongpressEnabled){
                mInShowPress = true;
                mWindowsEventListener.onMousePress(x, y, true);
            }
        }

        /**
         * Notified when a tap occurs with the up {@link MotionEvent}
         * that triggered it.
         *
         * @param event The up motion event that completed the first tap.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            LOG.d(TAG, "gesture onSingleTapUp " + event.getX() + "," + event.getY());
            return true;
        }

        /**
         * @param e1        The first down motion event that started the scrolling.
         * @param e2        The move motion event that triggered the current onScroll.
         * @param distanceX The distance along the X axis that has been scrolled since the last
         *                  call to onScroll.
         * @param distanceY The distance along the Y axis that has been scrolled since the last
         *                  call to onScroll.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            LOG.d(TAG, "gesture onScroll " + e2.getX() + "," + e2.getY());
            // Scrolling is not turned into mouse events here; two-finger scrolling belongs to
            // WheelGestureDetector.
            return false;
        }

        /**
         * The user has performed a down {@link MotionEvent} and kept the pointer
         * stationary for {@link ViewConfiguration#getLongPressTimeout()}.
         *
         * @param event The motion event that occurred.
         */
        @Override
        public void onLongPress(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();

            // Starts a held button at the touch point; setting mInShowPress makes later moves drag
            // and makes up or cancel send the release.
            if (mIsLongpressEnabled) {
                mInShowPress = true;
                mWindowsEventListener.onMousePress(x, y, true);
            }
            LOG.d(TAG, "gesture onLongPress " + x + "," + y);
        }

        /**
         * @param e1        The first down motion event that started the fling.
         * @param e2        The move motion event that triggered the current onFling.
         * @param velocityX The velocity of this fling measured in pixels per second
         *                  along the x axis.
         * @param velocityY The velocity of this fling measured in pixels per second
         *                  along the y axis.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            LOG.d(TAG, "onFling " + e1.getX() + "," + e1.getY() + " velocityX:" + velocityX + " velocityY:" + velocityY);
            float deltaY = e2.getY() - e1.getY();
            // A fling becomes a wheel event only when long press is off and no button is held, so
            // it cannot move the page during a drag.
            if (!mIsLongpressEnabled && !mInShowPress) {
                if (velocityY < 0) {
                    LOG.i(TAG, "向下滚动 " + -1.0F);
                } else if (velocityY > 0) {
                    LOG.i(TAG, "向上滚动 " + 1.0F);
                }
                // Scales pixels per second down to wheel units: a velocity of -2500 gives -2.5. A
                // negative velocityY means an upward fling.
                mWindowsEventListener.onMouseWheel(velocityY / 1000);
            }
            return false;
        }

        /**
         * Notified when a single-tap occurs, after the detector is confident
         * that the first tap is not followed by a second tap.
         *
         * @param e The down motion event of the single-tap.
         * @return true if the event is consumed, else false
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

            float x = e.getX();
            float y = e.getY();
            LOG.d(TAG, "gesture onSingleTapConfirmed " + x + "," + y + " showPress:" + mInShowPress + " doubleTap:" + mInDoubleTap);

            // A held press already stands for this touch, so the left click is sent only when no
            // button is held.
            if (!mInShowPress) {
                mWindowsEventListener.onMouseLeft(x, y);
            }
            return true;
        }

        /**
         * Notified when a double-tap occurs.
         *
         * @param e The down motion event of the first tap of the double-tap.
         * @return true if the event is consumed, else false
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            float x = e.getX();
            float y = e.getY();
            LOG.d(TAG, "gesture onDoubleTap " + x + "," + y);
            // The flag is cleared on the main looper after 1.5 times the double-tap timeout, for
            // example 450 ms when the timeout is 300 ms, which lasts past the down event of the
            // second tap.
            mInDoubleTap = true;
            // 一段时间后清除双击标记
            mHandler.postDelayed(() -> mInDoubleTap = false, (long) (DOUBLE_TAP_TIMEOUT * 1.5F));

            mWindowsEventListener.onDoubleMouseLeft(x, y);
            // Returns false, and the platform detector's result is ignored by onTouchEvent in any
            // case.
            return false;
        }

        /**
         * Notified when an event within a double-tap gesture occurs, including
         * the down, move, and up events.
         *
         * @param e The motion event that occurred during the double-tap gesture.
         * @return true if the event is consumed, else false
         */
        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            LOG.d(TAG, "gesture onDoubleTapEvent " + e.getX() + "," + e.getY());
            return false;
        }
    }


    /**
     * 滚轮Wheel
     */
    private class WheelGestureDetector extends BaseGestureDetector {
        /**
         * The unsquared slop, compared with movement along a single axis.
         */
        private final float mSlop;
        /**
         * This detector keeps its own focus fields, separate from those of the outer class.
         */
        private float mLastFocusX;
        private float mLastFocusY;
        private float mDownFocusX;
        private float mDownFocusY;

        public WheelGestureDetector(Context context) {
            super(context);
            ViewConfiguration configuration = ViewConfiguration.get(context);
            mSlop = configuration.getScaledTouchSlop();
        }

        @Override
        protected void handleStartProgressEvent(int actionCode, MotionEvent event) {
            final boolean pointerUp =
                    (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP;
            final int skipIndex = pointerUp ? event.getActionIndex() : -1;

            // Determine focal point
            float sumX = 0, sumY = 0;
            int count = event.getPointerCount();
            for (int i = 0; i < count; i++) {
                if (skipIndex == i) continue;
                sumX += event.getX(i);
                sumY += event.getY(i);
            }
            int div = pointerUp ? count - 1 : count;
            float focusX = sumX / div;
            float focusY = sumY / div;

            switch (actionCode) {
                case MotionEvent.ACTION_DOWN: {
                    mLastFocusX = focusX;
                    mDownFocusX = focusX;
                    mLastFocusY = focusY;
                    mDownFocusY = focusY;
                    break;
                }
                // A second finger starts a fresh gesture: the base-class state is reset and a copy
                // of this event is kept before updateStateByEvent runs.
                case MotionEvent.ACTION_POINTER_DOWN: {
                    mLastFocusX = focusX;
                    mDownFocusX = focusX;
                    mLastFocusY = focusY;
                    mDownFocusY = focusY;
                    // Reset gesture state.
                    resetState();
                    // Stores potentially important properties such as
                    // stroke length and angle to compare with later.
                    mPrevEvent = MotionEvent.obtain(event);
                    mTimeDelta = 0;

                    updateStateByEvent(event);
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    if (mGestureInProgress) {
                        return;
                    }

                    final float scrollY = mLastFocusY - focusY;

                    boolean pastTouchSlop = Math.abs(scrollY) >= mSlop;
                    // Needs both exactly two counted fingers and at least the slop of vertical
                    // travel; with a slop of 8, a focus moving from y 500 to 491 gives scrollY 9
                    // and starts the gesture. No wheel step is sent on this event.
                    if (pastTouchSlop && div == 2) {
                        mLastFocusX = focusX;
                        mLastFocusY = focusY;
                        mGestureInProgress = true;
                    }
                }
                break;
                case MotionEvent.ACTION_POINTER_UP: {
                    resetState();
                }
                break;
            }
        }

        @Override
        protected void handleInProgressEvent(int actionCode, MotionEvent event) {
            boolean pointerUp = (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP;
            int skipIndex = pointerUp ? event.getActionIndex() : -1;

            // Determine focal point
            float sumX = 0, sumY = 0;
            final int count = event.getPointerCount();
            for (int i = 0; i < count; i++) {
                if (skipIndex == i) continue;
                sumX += event.getX(i);
                sumY += event.getY(i);
            }
            final int div = pointerUp ? count - 1 : count;
            final float focusX = sumX / div;
            final float focusY = sumY / div;

            switch (actionCode) {
                case MotionEvent.ACTION_MOVE: {
                    final float scrollY = mLastFocusY - focusY;
                    // The two-finger check is repeated so that a third finger or a finger lifting
                    // stops steps without ending the gesture.
                    boolean pastTouchSlop = Math.abs(scrollY) >= mSlop && div == 2;
                    if (pastTouchSlop) {
                        LOG.e(TAG, "滑动Wheel...");
                        mLastFocusX = focusX;
                        mLastFocusY = focusY;
                        // Setting the shared flag makes the right-click detector ignore later
                        // moves and pointer-downs while scrolling goes on.
                        mInTwoFingerLongPress = true;
                        if (mWindowsEventListener != null) {
                            // A positive scrollY means the focus moved up the screen (smaller y),
                            // which gives +1; moving down gives -1. Because the last focus moves
                            // forward at each step, 40 px of travel with a slop of 8 gives about 5
                            // steps.
                            boolean isUp = scrollY > 0;
                            float mouseWheel = isUp ? 1 : -1;
                            if (mouseWheel < 0) {
                                LOG.i(TAG, "向下滚动 " + mouseWheel);
                            } else {
                                LOG.i(TAG, "向上滚动 " + mouseWheel);
                            }
                            mWindowsEventListener.onMouseWheel(mouseWheel);
                        }
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    updateStateByEvent(event);

                    resetState();
                    break;
                }
                case MotionEvent.ACTION_CANCEL: {
                    resetState();
                }
                break;
            }
        }

        /**
         * Also clears the shared flag, so the end of a scroll frees the right-click detector as
         * well.
         */
        @Override
        protected void resetState() {
            super.resetState();
            mInTwoFingerLongPress = false;
            mGestureInProgress = false;
            mDownFocusX = mDownFocusY = 0;
        }
    }

    /**
     * Sends a right click when two fingers stay down and almost still for twice the long-press
     * timeout; moving, adding or lifting a finger, or cancelling, removes the pending message.
     */
    private class RightClickGestureDetector {
        // 是否仍在点击区域内
        private boolean mAlwaysInTapRegion;
        // 手指第一个按下时候的对象
        private MotionEvent mCurrentDownEvent;

        /**
         * Created with the no-argument Handler constructor, so messages run on the looper of the
         * thread that built this detector.
         */
        private GestureHandler mHandler;
        // 长按类型 - 长按
        private static final int LONG_PRESS = 0x2;

        private float mLastFocusX;
        private float mLastFocusY;
        private float mDownFocusX;
        private float mDownFocusY;

        public RightClickGestureDetector(Context context) {
            mHandler = new GestureHandler();
        }

        public boolean onTouchEvent(MotionEvent ev) {
            final int action = ev.getAction();
            final boolean pointerUp =
                    (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP;
            final int skipIndex = pointerUp ? ev.getActionIndex() : -1;

            // Determine focal point
            float sumX = 0, sumY = 0;
            final int count = ev.getPointerCount();
            for (int i = 0; i < count; i++) {
                if (skipIndex == i) continue;
                sumX += ev.getX(i);
                sumY += ev.getY(i);
            }
            final int div = pointerUp ? count - 1 : count;
            final float focusX = sumX / div;
            final float focusY = sumY / div;

            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_POINTER_DOWN: {
                    mLastFocusX = focusX;
                    mDownFocusX = focusX;
                    mLastFocusY = focusY;
                    mDownFocusY = focusY;
                    //更新中心点
                    if (mInTwoFingerLongPress) {
                        return false;
                    }
                    // Exactly two fingers restart the timer; with a 500 ms long-press timeout the
                    // right click comes after 1000 ms. Any other count cancels it.
                    if (ev.getPointerCount() == 2) {
                        //开始计时
                        mInTwoFingerLongPress = false;
                        mAlwaysInTapRegion = true;
                        mHandler.removeMessages(LONG_PRESS);
                        mHandler.sendEmptyMessageDelayed(LONG_PRESS, LONGPRESS_TIMEOUT * 2);
                    } else {
                        //取消计时
                        mInTwoFingerLongPress = false;
                        mHandler.removeMessages(LONG_PRESS);
                    }
                    break;
                }
                // A first finger alone never starts the timer; it only clears old state and saves
                // a copy of the down event.
                case MotionEvent.ACTION_DOWN: {
                    mLastFocusX = focusX;
                    mDownFocusX = focusX;
                    mLastFocusY = focusY;
                    mDownFocusY = focusY;
                    if (mCurrentDownEvent != null) {
                        mCurrentDownEvent.recycle();
                    }
                    mCurrentDownEvent = MotionEvent.obtain(ev);
                    mInTwoFingerLongPress = false;
                    mAlwaysInTapRegion = true;
                    mHandler.removeMessages(LONG_PRESS);
                    break;
                }
                // Lifting either finger of the pair cancels a right click that has not fired yet.
                case MotionEvent.ACTION_POINTER_UP: {
                    mLastFocusX = focusX;
                    mDownFocusX = focusX;
                    mLastFocusY = focusY;
                    mDownFocusY = focusY;
                    mInTwoFingerLongPress = false;
                    mHandler.removeMessages(LONG_PRESS);
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    if (mInTwoFingerLongPress) {
                        mHandler.removeMessages(LONG_PRESS);
                        mInTwoFingerLongPress = false;
                    }

                    mInTwoFingerLongPress = false;
                    mAlwaysInTapRegion = false;
                    mHandler.removeMessages(LONG_PRESS);
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    if (mInTwoFingerLongPress) {
                        break;
                    }
                    // Movement since the last re-base, used only after the focus has left the tap
                    // region.
                    final float scrollX = mLastFocusX - focusX;
                    final float scrollY = mLastFocusY - focusY;
                    boolean stillInsideRegion = true;
                    if (mAlwaysInTapRegion) {
                        final int deltaX = (int) (focusX - mDownFocusX);
                        final int deltaY = (int) (focusY - mDownFocusY);
                        int distance = (deltaX * deltaX) + (deltaY * deltaY);
                        // Half of the squared slop: with a slop of 8 this is 32, so a move of (5,
                        // 4), squared 41, leaves the region and cancels the timer.
                        int slopSquare = mTouchSlopSquare / 2;
                        stillInsideRegion = distance <= slopSquare;

                        if (!stillInsideRegion) {
                            // Once outside the region, tracking re-bases on the first pointer's
                            // position, not on the centroid.
                            mLastFocusX = ev.getX();
                            mLastFocusY = ev.getY();
                            mAlwaysInTapRegion = false;
                        }
                    } else {
                        // After the region is left, any step of 1 px or more on either axis counts
                        // as movement.
                        stillInsideRegion = Math.abs(scrollX) < 1f && Math.abs(scrollY) < 1f;
                        if (!stillInsideRegion) {
                            mLastFocusX = ev.getX();
                            mLastFocusY = ev.getY();
                        }
                    }
                    if (!stillInsideRegion) {
                        mInTwoFingerLongPress = false;
                        mHandler.removeMessages(LONG_PRESS);
                    }
                    break;
                }
                case MotionEvent.ACTION_CANCEL: {
                    cancel();
                    break;
                }
            }
            return true;
        }

        /**
         * Runs from the handler message. It sets the shared flag so that later moves and
         * pointer-downs are ignored until up, then vibrates for 30 ms and sends the right click at
         * the stored down focus. A vibrator failure is only logged and does not stop the click.
         */
        void dispatchLongPress() {
            mInTwoFingerLongPress = true;
            if (mWindowsEventListener != null) {
                try {
                    Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(30);
                } catch (Exception e) {
                    Timber.e(e, "onMouseRight vibrator");
                }
                mWindowsEventListener.onMouseRight(mDownFocusX, mDownFocusY);
            }
        }

        private class GestureHandler extends Handler {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case LONG_PRESS:
                        dispatchLongPress();
                        break;
                }
            }
        }

        /**
         * Clears the pending message and both flags, so nothing fires after a cancel.
         */
        private void cancel() {
            mHandler.removeMessages(LONG_PRESS);
            mInTwoFingerLongPress = false;
            mAlwaysInTapRegion = false;
        }
    }


    /**
     * Logs the begin, progress and end of a shove; each callback that returns a value returns
     * true.
     */
    private class WheelShoveGestureListener extends ShoveGestureDetector.SimpleOnShoveGestureListener {
        @Override
        public boolean onShove(ShoveGestureDetector detector) {
            LOG.e(TAG, "onShove");
            return true;
        }

        @Override
        public boolean onShoveBegin(ShoveGestureDetector detector) {
            LOG.e(TAG, "onShoveBegin");

            return true;
        }

        @Override
        public void onShoveEnd(ShoveGestureDetector detector) {
            LOG.e(TAG, "onShoveEnd");
        }

    }
    //  设置相应监听
    public void setWindowsEventListener(WindowsEventListener listener) {
        mWindowsEventListener = new DebugWindowsEventListener(listener);
    }

    /**
     * Coordinates come from MotionEvent.getX and getY and so are in the view's own pixels. isDown
     * is true for a press and false for its release; the wheel value is +1 or -1 from two fingers,
     * or velocity divided by 1000 from a fling.
     */
    public interface WindowsEventListener {
        void onMousePress(float x, float y, boolean isDown);

        void onMouseMove(float x, float y);

        void onMouseWheel(float mouseWheel);

        void onDoubleMouseLeft(float x, float y);

        void onMouseLeft(float x, float y);

        void onMouseRight(float x, float y);
    }

    /**
     * Logs each mouse event and passes it on to the wrapped listener when there is one; the
     * no-argument constructor gives a delegate that only logs.
     */
    private class DebugWindowsEventListener implements WindowsEventListener {
        WindowsEventListener listener;

        public DebugWindowsEventListener() {

        }

        public DebugWindowsEventListener(WindowsEventListener listener) {
            this.listener = listener;
        }

        @Override
        public void onMousePress(float x, float y, boolean isDown) {
            LOG.d(TAG, "mouse onMousePress " + x + "," + y + " press:" + isDown);
            if (listener != null) {
                listener.onMousePress(x, y, isDown);
            }
        }

        @Override
        public void onMouseMove(float x, float y) {
            LOG.d(TAG, "mouse onMouseMove " + x + "," + y);
            if (listener != null) {
                listener.onMouseMove(x, y);
            }

        }


        @Override
        public void onMouseWheel(float mouseWheel) {
            LOG.d(TAG, "mouse onMouseWheel delta:" + mouseWheel);
            if (listener != null) {
                listener.onMouseWheel(mouseWheel);
            }
        }

        @Override
        public void onDoubleMouseLeft(float x, float y) {
            LOG.d(TAG, "mouse onDoubleMouseLeft ");
            if (listener != null) {
                listener.onDoubleMouseLeft(x, y);
            }
        }

        @Override
        public void onMouseLeft(float x, float y) {
            LOG.d(TAG, "mouse onMouseLeft ");
            if (listener != null) {
                listener.onMouseLeft(x, y);
            }
        }

        @Override
        public void onMouseRight(float x, float y) {
            LOG.d(TAG, "mouse onMouseRight ");
            if (listener != null) {
                listener.onMouseRight(x, y);
            }
        }
    }

    /**
     * Only logs down, scroll, long press and confirmed single tap with their pointer counts; the
     * constructor does not use its context.
     */
    private class WheelGestureDetectorListener extends GestureDetector.SimpleOnGestureListener {

        public WheelGestureDetectorListener(Context context) {

        }

        @Override
        public void onLongPress(MotionEvent event) {
            super.onLongPress(event);
            Timber.e("onLongPress pointerCount: " + event.getPointerCount());
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            Timber.e("onScroll pointerCount: " + e2.getPointerCount());
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            Timber.e("onDown pointerCount: " + e.getPointerCount());
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Timber.e("onSingleTapConfirmed pointerCount: " + e.getPointerCount());
            return true;
        }
    }


}
