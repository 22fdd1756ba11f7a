/*
 * Turns raw touch events into mouse-style button presses, releases and moves, reported through
 * OnMouseGestureListener. One finger held or dragged becomes a left-button press, and a second
 * finger arriving before any press is reported switches to a right-button press. Press decisions
 * come from delayed messages posted to a Handler on ACTION_DOWN and ACTION_POINTER_DOWN, which
 * either fire after their timeout or are consumed early by a move or a release.
 * handleStartProgressEvent runs this decision phase and handleInProgressEvent forwards moves and
 * the final release, both sharing the button, finger and focus fields, while mGestureInProgress
 * holds the listener's answer to the press callback.
 */
package com.quavomex.brid.windows.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.quavomex.brid.windows.widget.multitouch.BaseGestureDetector;

import timber.log.Timber;

public class MouseGestureDetector extends BaseGestureDetector {

    /**
     * Button codes double as Handler message ids: MOUSE_BUTTON_LEFT and MOUSE_BUTTON_RIGHT are the
     * what values of the pending-press messages, and mouseButton stays MOUSE_BUTTON_NONE until a
     * press is reported.
     */
    public static final int MOUSE_BUTTON_NONE = 0;
    public static final int MOUSE_BUTTON_LEFT = 1;
    public static final int MOUSE_BUTTON_RIGHT = 2;
    public static final int MOUSE_BUTTON_WHEEL = 3;

    /**
     * System timeouts in milliseconds, read once when the class loads; DOUBLE_TAP_TIMEOUT delays
     * the one-finger press and TAP_TIMEOUT the two-finger press.
     */
    private static final int LONGPRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();
    private static final int TAP_TIMEOUT = ViewConfiguration.getTapTimeout();
    private static final int DOUBLE_TAP_TIMEOUT = ViewConfiguration.getDoubleTapTimeout();
    private static final int WHEEL_DOWN = 6;
    private static final int WHEEL_UP = 7;
    private static final int WHEEL_MOVE = 8;

    /**
     * Kept squared so the move check compares dx*dx + dy*dy without a square root.
     */
    private final int mTouchSlopSquare;
    private final int mDoubleTapSlopSquare;
    private Handler mHandler;
    private OnMouseGestureListener mListener;

    /**
     * Set on ACTION_POINTER_DOWN and cleared only by resetState, so a gesture stays two-finger
     * after the second finger lifts.
     */
    private boolean twoFingers;
    private int mouseButton;

    /**
     * mDownFocus holds the focus at ACTION_DOWN and is the fixed origin that move distances are
     * measured from.
     */
    private float mLastFocusX = 0;
    private float mLastFocusY = 0;
    private float mDownFocusX = 0;
    private float mDownFocusY = 0;

    public MouseGestureDetector(Context context, OnMouseGestureListener listener) {
        super(context);
        mouseButton = MOUSE_BUTTON_NONE;
        mListener = listener;
        // The no-argument GestureHandler binds to the Looper of the constructing thread, so the
        // detector must be built on a thread with a Looper, and timed presses are reported on that
        // thread.
        mHandler = new GestureHandler();

        ViewConfiguration configuration = ViewConfiguration.get(context);
        int touchSlop = configuration.getScaledTouchSlop();
        int doubleTapSlop = configuration.getScaledDoubleTapSlop();
        // For example, a scaled touch slop of 8 pixels gives 64.
        mTouchSlopSquare = touchSlop * touchSlop;
        mDoubleTapSlopSquare = doubleTapSlop * doubleTapSlop;
    }

    @Override
    protected void resetState() {
        super.resetState();
        twoFingers = false;
        mouseButton = MOUSE_BUTTON_NONE;
        mDownFocusX = 0;
        mDownFocusY = 0;
        mLastFocusX = 0;
        mLastFocusY = 0;
        // Only the pending left-press message is removed here; cancelTaps removes both.
        mHandler.removeMessages(MOUSE_BUTTON_LEFT);
    }

    @Override
    protected void handleStartProgressEvent(int actionCode, MotionEvent event) {
        // On ACTION_POINTER_UP the lifting pointer is still in the event, so its index is skipped
        // to get the focus of the fingers that remain.
        final boolean pointerUp = actionCode == MotionEvent.ACTION_POINTER_UP;
        final int skipIndex = pointerUp ? event.getActionIndex() : -1;

        float sumX = 0, sumY = 0;
        final int count = event.getPointerCount();
        for (int i = 0; i < count; i++) {
            if (skipIndex == i) continue; // skipped for event MotionEvent.ACTION_POINTER_UP
            sumX += event.getX(i);
            sumY += event.getY(i);
        }
        // With three pointers and one lifting, the sum is divided by 2; remaining fingers at (100,
        // 200) and (300, 400) give a focus of (200, 300).
        final int div = pointerUp ? count - 1 : count;
        final float focusX = sumX / div;
        final float focusY = sumY / div;

        switch (actionCode) {
            case MotionEvent.ACTION_DOWN:
                resetState();
                // Copied so the first touch stays available after this call; a press reported
                // later by the timer or on release carries this event.
                mPrevEvent = MotionEvent.obtain(event);
                mTimeDelta = 0;

                updateStateByEvent(event);

                mLastFocusX = focusX;
                mDownFocusX = focusX;
                mLastFocusY = focusY;
                mDownFocusY = focusY;

                // If nothing else happens within the double-tap timeout, GestureHandler reports a
                // left press with mPrevEvent.
                mHandler.sendEmptyMessageDelayed(MOUSE_BUTTON_LEFT, DOUBLE_TAP_TIMEOUT);
                break;
            case MotionEvent.ACTION_UP:
                // Lifted before the timer fired: the pending press is sent as down then up, a
                // click, with the left button for one finger and the right for two. resetState
                // clears the button and twoFingers, so the right branch below does not also run.
                if (mouseButton == MOUSE_BUTTON_LEFT || mouseButton == MOUSE_BUTTON_NONE && !twoFingers) {
                    if (mHandler.hasMessages(MOUSE_BUTTON_LEFT)) {
                        mHandler.removeMessages(MOUSE_BUTTON_LEFT);
                        mouseButton = MOUSE_BUTTON_LEFT;
                        mListener.onMouseLeftDown(mPrevEvent);
                    }
                    mListener.onMouseLeftUp(event);
                    resetState();
                }
                if (mouseButton == MOUSE_BUTTON_RIGHT || mouseButton == MOUSE_BUTTON_NONE && twoFingers) {
                    if (mHandler.hasMessages(MOUSE_BUTTON_RIGHT)) {
                        mHandler.removeMessages(MOUSE_BUTTON_RIGHT);
                        mouseButton = MOUSE_BUTTON_RIGHT;
                        mListener.onMouseRightDown(mPrevEvent);
                    }
                    mListener.onMouseRightUp(event);
                    resetState();
                }
                break;
            // Once a press is reported, mouseButton is no longer NONE, so later extra fingers only
            // set twoFingers.
            case MotionEvent.ACTION_POINTER_DOWN:
                twoFingers = true;
                if (mouseButton == MOUSE_BUTTON_NONE) {
                    // A second finger turns the pending press into a right-button press.
                    cancelTaps();
                    mHandler.sendEmptyMessageDelayed(MOUSE_BUTTON_RIGHT, TAP_TIMEOUT);
                }

                break;
            case MotionEvent.ACTION_POINTER_UP:

                break;
            case MotionEvent.ACTION_MOVE:
                // A drag before the timer fires reports the left press at once with this move
                // event instead of waiting out the timeout; if the timer already fired,
                // mouseButton is set and nothing repeats.
                if (!twoFingers && mouseButton == MOUSE_BUTTON_NONE) {
                    if (mHandler.hasMessages(MOUSE_BUTTON_LEFT)) {
                        mHandler.removeMessages(MOUSE_BUTTON_LEFT);
                        mouseButton = MOUSE_BUTTON_LEFT;
                        mGestureInProgress = mListener.onMouseLeftDown(event);
                    }
                }
                if (twoFingers && mouseButton == MOUSE_BUTTON_NONE) {
                    if (mHandler.hasMessages(MOUSE_BUTTON_RIGHT)) {
                        mHandler.removeMessages(MOUSE_BUTTON_RIGHT);
                        mouseButton = MOUSE_BUTTON_RIGHT;
                        mGestureInProgress = mListener.onMouseRightDown(event);
                    }
                }

                break;
            case MotionEvent.ACTION_CANCEL:

                resetState();
                break;
        }
    }

    /**
     * Forwards moves once the focus leaves the slop circle around the down focus, and releases the
     * held button when the last finger lifts.
     */
    @Override
    protected void handleInProgressEvent(int actionCode, MotionEvent event) {
        final boolean pointerUp = actionCode == MotionEvent.ACTION_POINTER_UP;
        final int skipIndex = pointerUp ? event.getActionIndex() : -1;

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
            case MotionEvent.ACTION_DOWN:

                break;
            case MotionEvent.ACTION_MOVE:
                // Differences are truncated to int before squaring, so fractional pixels are
                // dropped.
                final int dx = (int) (focusX - mDownFocusX);
                final int dy = (int) (focusY - mDownFocusY);
                // With touch slop 8, dx 5 and dy 6 give 61, not above 64, so no move is sent; dx 6
                // and dy 6 give 72 and it is. Since the origin is the down focus, every later move
                // past the slop is forwarded.
                final int distance = dx * dx + dy * dy;
                // Two-finger drags are measured against the double-tap slop rather than the touch
                // slop.
                if (twoFingers) {
                    if (distance > mDoubleTapSlopSquare) {
                        mListener.onMouseMove(event);
                    }
                } else {
                    if (distance > mTouchSlopSquare) {
                        mListener.onMouseMove(event);
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:

                break;
            case MotionEvent.ACTION_POINTER_DOWN:

                break;
            // The held button gets its up callback with this final event, then state resets; a
            // still-queued timer message is consumed first so the down callback precedes the up.
            case MotionEvent.ACTION_UP:
                if (mouseButton == MOUSE_BUTTON_LEFT) {
                    if (mHandler.hasMessages(MOUSE_BUTTON_LEFT)) {
                        mHandler.removeMessages(MOUSE_BUTTON_LEFT);
                        mouseButton = MOUSE_BUTTON_LEFT;
                        mListener.onMouseLeftDown(mPrevEvent);
                    }
                    mListener.onMouseLeftUp(event);
                    resetState();
                }
                if (mouseButton == MOUSE_BUTTON_RIGHT) {
                    if (mHandler.hasMessages(MOUSE_BUTTON_RIGHT)) {
                        mHandler.removeMessages(MOUSE_BUTTON_RIGHT);
                        mouseButton = MOUSE_BUTTON_RIGHT;
                        mListener.onMouseRightDown(mPrevEvent);
                    }
                    mListener.onMouseRightUp(event);
                    resetState();
                }

                break;
            case MotionEvent.ACTION_CANCEL:
                resetState();
                break;
        }
    }

    /**
     * Each case checks that the finger count still matches and no button is reported yet, so a
     * message finding a different finger count or an existing press does nothing.
     */
    private class GestureHandler extends Handler {

        GestureHandler() {
            super();
        }

        GestureHandler(Handler handler) {
            super(handler.getLooper());
        }

        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case MOUSE_BUTTON_LEFT:
                    if (!twoFingers && mouseButton == MOUSE_BUTTON_NONE) {
                        mouseButton = MOUSE_BUTTON_LEFT;
                        mGestureInProgress = mListener.onMouseLeftDown(mPrevEvent);
                    }
                    break;
                case MOUSE_BUTTON_RIGHT:
                    if (twoFingers && mouseButton == MOUSE_BUTTON_NONE) {
                        mouseButton = MOUSE_BUTTON_RIGHT;
                        mGestureInProgress = mListener.onMouseRightDown(mPrevEvent);
                    }
                    break;
            }
        }
    }

    /**
     * Drops both pending press timers, so after a second finger only the newly posted right-press
     * timer remains.
     */
    private void cancelTaps() {
        mHandler.removeMessages(MOUSE_BUTTON_LEFT);
        mHandler.removeMessages(MOUSE_BUTTON_RIGHT);
    }

    /**
     * Only the results of onMouseLeftDown and onMouseRightDown are used here, stored in
     * mGestureInProgress when the press comes from the timer or a move.
     */
    public interface OnMouseGestureListener {

        boolean onMouseMove(MotionEvent event);

        boolean onMouseLeftDown(MotionEvent event);

        boolean onMouseLeftUp(MotionEvent event);

        boolean onMouseRightDown(MotionEvent event);

        boolean onMouseRightUp(MotionEvent event);

        boolean onMouseWheel(MotionEvent event);
    }

    /**
     * Logs the direction code through Timber at debug level; dx and dy are not read.
     */
    protected void onMouseWheel(int button, float dx, float dy) {
        Timber.d("event: onMouseWheel: direction:" + button);
    }

    /**
     * Adapter whose callbacks all return false, so a subclass overrides only the events it needs.
     */
    public static class SimpleOnGestureListener implements OnMouseGestureListener {

        @Override
        public boolean onMouseLeftDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onMouseLeftUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onMouseRightDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onMouseRightUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onMouseMove(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onMouseWheel(MotionEvent event) {
            return false;
        }

    }
}
