/*
 * Turns touch events on one view into pan and pinch gestures by forwarding them to a pinch-to-zoom
 * detector and a translate detector, both built around that view. onTouchEvent averages the active
 * pointers into a focus point and tests its distance from the ACTION_DOWN focus against the
 * squared system touch slop. From that test and the flags it decides, per event, which detector
 * sees the event. twoFingerMove and mGestureInProgress carry state across events and are cleared
 * on ACTION_UP. After each move, limitWindowLocation issues translations that pull the transformed
 * view back inside its layout edges.
 */
package com.quarira.org;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class WindowsViewGestureDetector {
    /**
     * Set when a second finger lands and kept until ACTION_UP, so a gesture that ever had two
     * fingers is never panned with one finger.
     */
    protected boolean twoFingerMove;  //双指移动
    private View view;  // target
    private PinchToZoomGestureDetector scaleGestureDetector; //放大缩小器
    private TranslateGestureDetector translateGestureDetector;  //移动器
    private int mTouchSlopSquare; //移动几个像素开始出发TouchEvent事件
    private final int touchSlop; //最小触发移动像素值
    /**
     * Switched on by the first MOVE past the slop, but only after the pan check has run, so
     * panning starts with the following MOVE.
     */
    protected boolean mGestureInProgress; //是否开始事件处理
    private float mLastFocusX;  //选中视野的中心坐标点X
    private float mLastFocusY;  //选中视野的中心坐标点Y
    private float mDownFocusX;  //事件按下的时候的X
    private float mDownFocusY;  //事件按下的时候的Y

    public WindowsViewGestureDetector(View view) {  //初始化绘视口的视图，放大缩小组件、移动组件等
        this.view = view;
        scaleGestureDetector = new PinchToZoomGestureDetector(this.view); //放大缩小组件
        translateGestureDetector = new TranslateGestureDetector(this.view); //移动组件
        touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop(); //最小触发移动像素值
        mTouchSlopSquare = touchSlop * touchSlop; //最小触发移动的平方
    }

    /**
     * 手势，事件响应
     * @param ev 触屏事件
     * @return 是否触发事件
     */
    public boolean onTouchEvent(MotionEvent ev) {
        final boolean pointerUp = (ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP; //是否多指触屏中的其中一个面抬起
        final int skipIndex = pointerUp ? ev.getActionIndex() : -1;   //多指触屏中的索引第几手指

        //计算中心点坐标
        float sumX = 0f;    //计算所有手指的X值之和
        float sumY = 0f;    //计算所有手指的Y值之和
        final int count = ev.getPointerCount();     // 获取当前触屏几个点（手指）
        for (int i = 0; i < count; i++) {
            if (skipIndex == i) {  //正在抬起的手指不参与计算
                continue;
            }
            sumX += ev.getX(i); //X坐标值相加
            sumY += ev.getY(i); //Y坐标值相加
        }
        // POINTER_UP means at least two pointers, so div stays at least 1. Fingers at (100,200)
        // and (300,400) give focus (200,300); if the second finger is lifting, the focus is
        // (100,200).
        final int div = pointerUp ? count - 1 : count; //求平均得出中心点坐标
        final float focusX = sumX / div;
        final float focusY = sumY / div;

        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN://触屏
                mDownFocusX = mLastFocusX = focusX; //按下的坐标X
                mDownFocusY = mLastFocusY = focusY; //按下的坐标Y
                scaleGestureDetector.onTouchEvent(ev); //开始进行操作是否放大缩小事件
                translateGestureDetector.onTouchEvent(ev); //开始是否进行是否移动
                break;
            case MotionEvent.ACTION_POINTER_DOWN: //当前触屏第二手指点进行
                // Not forwarded to either detector; it only blocks one-finger panning for the rest
                // of the gesture.
                twoFingerMove = true; //设置双指移动标志
                break;
            case MotionEvent.ACTION_MOVE:   //滑动
                boolean isScale = scaleGestureDetector.isScale();   //是否滑动放大缩小事件
                boolean isTranslate = translateGestureDetector.isTranslate(); //是否发生移动事件
                final int dfx = (int) (focusX - mDownFocusX);   //相对按下点的偏移X
                final int dfy = (int) (focusY - mDownFocusY);   //相对按下点的偏移Y
                // Offsets are truncated to int first. With a slop square of 64, an offset of (5,6)
                // gives 61 and is no move, while (6,6) gives 72 and is one.
                final boolean isMove = dfx * dfx + dfy * dfy > mTouchSlopSquare; //是否有进行移动操作
                if (isMove) { //有移动操作
                    mLastFocusX = focusX; //设置中心点X
                    mLastFocusY = focusY; //设置中心点Y
                }
                int pointerCount = ev.getPointerCount(); //点的数量
                if (!isScale && pointerCount == 1 && isMove && !twoFingerMove && mGestureInProgress) { //移动操作进行
                    translateGestureDetector.onTouchEvent(ev); //开始进行操作是否移动事件
                }
                if (isMove) { mGestureInProgress = true;} //可以进行手势操作
                // Once the translate detector reports translating, the pinch detector stops
                // receiving moves, so a pan excludes scaling.
                if (!isTranslate) { scaleGestureDetector.onTouchEvent(ev);  } //开始是否进行是否放大缩小事件
                limitWindowLocation();
                break;
            case MotionEvent.ACTION_UP:
                scaleGestureDetector.onTouchEvent(ev);
                translateGestureDetector.onTouchEvent(ev);
                twoFingerMove = false;
                mGestureInProgress = false;
                break;
            default:
                scaleGestureDetector.onTouchEvent(ev);
                translateGestureDetector.onTouchEvent(ev);
                break;
        }

        return false;
    }

    // 获取缩放比例
    protected float getScale() {
        return scaleGestureDetector.getZoomRatio();
    }

    // 获取X方向的偏移值
    public float getTranslateX() {
        return  translateGestureDetector.getTranslationX();
    }

    // 获取Y方向的偏移值
    protected float getTranslateY() {
        return translateGestureDetector.getTranslationY();
    }

    /**
     * Maps the view's corner (0,0) through its current matrix to find where the transformed
     * content sits, then corrects each side where a gap opens. Example: left and top 0, size 1000
     * by 500, scale 2 about the centre maps the corner to (-500,-250). Then rightGap 1000-1500 and
     * bottomGap 500-750 are negative, so nothing moves. After a 600 pixel pan right the corner is
     * at 100, and translate(-100,0) pulls it back.
     */
    public void limitWindowLocation() {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        DisplayMetrics displayMetrics = view.getResources().getDisplayMetrics();
        int height = displayMetrics.heightPixels;

        // 限制视图位置
        Matrix matrix = view.getMatrix();
        float scaleX = view.getScaleX();
        float scaleY = view.getScaleY();
        int left = view.getLeft();
        int top = view.getTop();
        int bottom = view.getBottom();
        int right = view.getRight();
        int xPadding = left *2 ;
        int width = view.getWidth();
        int viewHeight = view.getHeight();

        float[] values = new float[]{0.0F, 0.0F};
        matrix.mapPoints(values);
        float x = values[0];
        float y = values[1];
        float scaledWidth = scaleX * width - (left * 2);
        float x1 = left + values[0];
        float y1 = top + values[1];
        float x2 = x1 + scaledWidth;
        float y2 = y1 + scaleY * viewHeight;
        RectF edge = new RectF(left, top, width - xPadding + left, bottom);

        float rightGap = 0.0F;
        // Wider content measures the right gap against the full width and keeps the left offset in
        // x1; narrower content uses the edge rectangle and the mapped corner alone.
        if(scaledWidth > width) {
            rightGap = width - x2;
        } else {
            rightGap = edge.right - x2;
            x1 = x;
        }

        float bottomGap = edge.bottom - y2;
        y1 = y;

        // 上下左右四个方向移动
        if(x1 > 0.0F) {
            translate(-x1, 0);
        }
        if(rightGap > 0.0F) {
            translate(rightGap, 0);
        }
        if(y1 > 0.0F) {
            translate(0, -y1);
        }
        if(bottomGap > 0.0F) {
            translate(0, bottomGap);
        }
    }


    public void translate(float offsetX, float offsetY) {
        translateGestureDetector.translate(offsetX, offsetY); //完成平移
    }

    public void scale(float scaleX, float scaleY) {
        view.setScaleX(scaleX); //完成缩放
        view.setScaleY(scaleY);
    }

    /**
     * 如果有操作
     */
    public boolean isAction() {
        boolean isScale = scaleGestureDetector.isScale(); //是否滑动放大缩小事件
        boolean isTranslate = translateGestureDetector.isTranslate();// 是否滑动移动事件
        return  isScale || isTranslate;
    }

}
