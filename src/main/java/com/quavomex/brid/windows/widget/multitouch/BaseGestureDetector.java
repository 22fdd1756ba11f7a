package com.quavomex.brid.windows.widget.multitouch;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Base of the touch gesture detectors: until a subclass marks a gesture in progress, events go to
 * handleStartProgressEvent, then to handleInProgressEvent.
 */
public abstract class BaseGestureDetector {
    protected boolean mGestureInProgress;
    protected MotionEvent mPrevEvent;
    /** Time from the previous event to the current one, in ms. */
    protected long mTimeDelta;

    public BaseGestureDetector(Context context) {
    }

    public boolean onTouchEvent(MotionEvent event) {
        final int actionCode = event.getAction() & MotionEvent.ACTION_MASK;
        if (!mGestureInProgress) {
            handleStartProgressEvent(actionCode, event);
        } else {
            handleInProgressEvent(actionCode, event);
        }
        return true;
    }

    protected abstract void handleStartProgressEvent(int actionCode, MotionEvent event);

    protected abstract void handleInProgressEvent(int actionCode, MotionEvent event);

    /** Keeps the time since the previous event. */
    protected void updateStateByEvent(MotionEvent curr) {
        mTimeDelta = mPrevEvent == null ? 0 : curr.getEventTime() - mPrevEvent.getEventTime();
    }

    /** Drops the kept events and ends the gesture. */
    protected void resetState() {
        if (mPrevEvent != null) {
            mPrevEvent.recycle();
            mPrevEvent = null;
        }
        mGestureInProgress = false;
    }
}
