/*
 * Applies pinch-to-zoom directly to a View by setting its scaleX and scaleY from a
 * ScaleGestureDetector. Because the superclass needs a listener before this object exists, a
 * private static proxy is created first and then pointed back at this detector, so its own
 * onScale, onScaleBegin and onScaleEnd receive the callbacks. onScaleBegin moves the view's pivot
 * to the gesture focus so zoom centres on the fingers. onScale amplifies each step by speed and
 * clamps the running ratio between the min and max, and mInScale lets callers ask through isScale
 * whether a pinch is under way.
 */
package com.quarira.org;

import android.content.Context;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class PinchToZoomGestureDetector extends ScaleGestureDetector implements ScaleGestureDetector.OnScaleGestureListener {

    private View view;
    private boolean mInScale;
    private float pivotX;
    private float pivotY;
    /**
     * Current scale applied to both axes; it starts at 1 and is kept within minZoomRatio and
     * maxZoomRatio by onScale.
     */
    private float zoomRatio;
    private float maxZoomRatio;
    private float minZoomRatio;
    /**
     * Multiplier on each event's change: at 1.5 a 10% step becomes 15%.
     */
    private float speed;

    public PinchToZoomGestureDetector(View view) {
        // The proxy is built before this object exists, and the private constructor then points it
        // back at this detector.
        this(view.getContext(), new ScaleListenerProxy());
        zoomRatio = 1;
        minZoomRatio = 1;
        maxZoomRatio = 2;
        speed = 1.5f;
        this.view = view;
    }

    private PinchToZoomGestureDetector(Context context, ScaleListenerProxy listener) {
        super(context, listener);
        listener.setListener(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);
        // The flag is also cleared when the gesture's last finger lifts, besides onScaleEnd.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            mInScale = false;
        }
        return handled;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float scaleFactor = detector.getScaleFactor();
        // The deviation from 1 is scaled by speed: with speed 1.5 a factor of 1.1 becomes 1.15,
        // and 0.9 becomes 0.85. At ratio 1.8 a factor of 1.15 gives 2.07, clamped to the default
        // max of 2; at ratio 1 a factor of 0.85 gives 0.85, raised to the default min of 1.
        if (scaleFactor > 1) {
            scaleFactor = (scaleFactor - 1) * speed + 1;
        } else {
            scaleFactor = 1 - ((1 - scaleFactor) * speed);
        }
        float zoomLevel = getZoomRatio() * scaleFactor;
        zoomLevel = rangeLimit(zoomLevel, getMaxZoomRatio(), getMinZoomRatio());
        setZoomRatio(zoomLevel);
        mInScale = true;
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        mInScale = true;
        pivotX = view.getPivotX();
        pivotY = view.getPivotY();

        // The unscaled width and height, used to keep the focal and pivot points inside the view's
        // own bounds.
        float[] viewSize = getViewSize(view);
        float vw = viewSize[0];
        float vh = viewSize[1];

        //Event Focal Point In View
        float viewFocalX = detector.getFocusX();
        float viewFocalY = detector.getFocusY();

        viewFocalX = clamp(viewFocalX, 0, vw);
        viewFocalY = clamp(viewFocalY, 0, vh);

        // Translate on Parent coordinates
        float[] convertPoint = convertViewPoint(view, viewFocalX, viewFocalY, false);
        float pX = convertPoint[0];
        float pY = convertPoint[1];

        pX = clamp(pX, 0, vw);
        pY = clamp(pY, 0, vh);

        // Moving the pivot to the fingers makes the following scale changes grow or shrink around
        // the gesture focus instead of the previous pivot.
        view.setPivotX(pX);
        view.setPivotY(pY);
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        mInScale = false;
    }

    public boolean isScale() {
        return mInScale;
    }

    public float getZoomRatio() {
        return zoomRatio;
    }

    public void setZoomRatio(float zoomRatio) {
        this.zoomRatio = zoomRatio;
        if (view != null) {
            view.setScaleX(this.zoomRatio);
            view.setScaleY(this.zoomRatio);
        }
    }

    public float getMaxZoomRatio() {
        return maxZoomRatio;
    }

    public void setMaxZoomRatio(float maxZoomRatio) {
        this.maxZoomRatio = maxZoomRatio;
    }

    public float getMinZoomRatio() {
        return minZoomRatio;
    }

    public void setMinZoomRatio(float minZoomRatio) {
        this.minZoomRatio = minZoomRatio;
    }

    private float rangeLimit(float n, float max, float min) {
        // Note the argument order, max before min, which is the reverse of clamp; with max 2 and
        // min 1, 2.07 gives 2 and 0.85 gives 1.
        return Math.min(Math.max(n, min), max);
    }

    /**
     * Forwards all three callbacks to mListener, which the private constructor sets before any
     * touch event can arrive.
     */
    private static class ScaleListenerProxy extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        private OnScaleGestureListener mListener;

        void setListener(OnScaleGestureListener listener) {
            mListener = listener;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            return mListener.onScale(detector);
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return mListener.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            mListener.onScaleEnd(detector);
        }
    }

    /**
     * 获取view缩放的大小
     * <p>getViewScaleSize</p>
     *
     * @return float[] [vw(视图缩放后的宽度),vh（视图缩放后的高度）]
     */
    public float[] getViewScaleSize(View view) {
        // For example, a 200-pixel-wide view at scale 1.5 gives 300.
        float sx = view.getScaleX();
        float sy = view.getScaleY();
        int viewWidth = view.getWidth();
        int viewHeight = view.getHeight();
        return new float[]{viewWidth * sx, viewHeight * sy};
    }

    public float[] getViewSize(View view) {
        float sx = view.getScaleX();
        float sy = view.getScaleY();
        int viewWidth = view.getWidth();
        int viewHeight = view.getHeight();
        // Returns the unscaled layout size; the scale factors read above do not affect it.
        int vw = viewWidth;
        int vh = viewHeight;
        return new float[]{vw, vh};
    }

    /**
     * view上一个点转换到parent上的坐标
     *
     * @return float[] [pX,pY]
     */
    public float[] convertViewPoint(View view, float viewX, float viewY,
                                    boolean hasScale) {
        // Mapping (0,0) through the view's matrix gives where the view's top-left corner lands
        // after translation, scale and pivot; adding left and top then places it in parent
        // coordinates.
        Matrix matrixToParent = view.getMatrix(); // view 到 parent 的变换矩阵
        float sx = view.getScaleX();
        float sy = view.getScaleY();
        int viewLeft = view.getLeft();
        int viewTop = view.getTop();
        float point[] = new float[]{0, 0};
        matrixToParent.mapPoints(point);
        float mapX = viewLeft + point[0];
        float mapY = viewTop + point[1];
        int viewWidth = view.getWidth();
        int viewHeight = view.getHeight();
        // For example, with left and top 0 and scale 2 about pivot (100,100), the origin maps to
        // (-100,-100); a point at x 50 gives pX 150, which becomes 75 after dividing by the scale.
        float pX = viewX - mapX;
        float pY = viewY - mapY;
        if (hasScale) {
            // 在parent上的坐标
            return new float[]{pX, pY};
        }
        //全部换算为原大小
        pX = pX / sx;
        pY = pY / sy;
        return new float[]{pX, pY};
    }

    /**
     * If min exceeds max, the second check wins and max is returned.
     */
    public static float clamp(float value, float min, float max) {
        if (value < min) {
            value = min;
        }
        if (value > max) {
            value = max;
        }
        return value;
    }
}
