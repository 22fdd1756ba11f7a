/*
 * A draggable floating control bar. When attached to a window, it looks up six image children by
 * id and becomes their click listener. It turns their taps into keyboard, mouse-button and wheel
 * calls on a WindowsVirtualListener that is set from outside. Every touch passes first through
 * dispatchTouchEvent, which moves the whole bar by the finger's travel on screen and then hands
 * the event on unchanged, so the children still get their clicks.
 */
package com.quavomex.brid.windows.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.quarira.sdk.util.LOG;
import com.quavomex.brid.windows.R;

public class WindowsVirtualMenuView extends LinearLayout implements View.OnClickListener{
    private static final String TAG = "WindowsVirtualMenuView";
    /**
     * Receives the control calls; while it is null, taps on the controls do nothing.
     */
    private WindowsVirtualListener mWindowsVirtualListener;
    private ImageView handle;
    private ImageView controlKeyboard;
    private ImageView controlMouseLeft;
    private ImageView controlMouseRight;
    private ImageView controlRollerUp;
    private ImageView controlRollerDown;


    public WindowsVirtualMenuView(Context context) {
        this(context, null);
    }

    public WindowsVirtualMenuView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WindowsVirtualMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public WindowsVirtualMenuView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Each of the six ids must resolve to a child of this view, or the setOnClickListener
        // calls in initView throw NullPointerException.
        initView();
    }

    private void initView() {
        handle=findViewById(R.id.handle);
        controlKeyboard=findViewById(R.id.control_keyboard);
        controlMouseLeft=findViewById(R.id.control_mouse_left);
        controlMouseRight=findViewById(R.id.control_mouse_right);
        controlRollerUp=findViewById(R.id.control_roller_up);
        controlRollerDown=findViewById(R.id.control_roller_down);

        handle.setOnClickListener(this);
        controlKeyboard.setOnClickListener(this);
        controlMouseRight.setOnClickListener(this);
        controlMouseLeft.setOnClickListener(this);
        controlRollerUp.setOnClickListener(this);
        controlRollerDown.setOnClickListener(this);
    }


    /**
     * Hit test in the parent's coordinate space, because getLeft and the other bounds are
     * parent-relative. Bounds are half-open: with left 10 and right 50, x 10 hits and x 50 misses.
     * A null view never hits.
     */
    public boolean isViewUnder(View view, int x, int y) {
        if (view == null) return false;
        return x >= view.getLeft()
                   && x < view.getRight()
                   && y >= view.getTop()
                   && y < view.getBottom();
    }


    /**
     * onMouse(true) means the left button, and onWheel(true) means wheel up.
     */
    public static interface WindowsVirtualListener {
        void onKeyboard();

        void onMouse(boolean leftButton);

        void onWheel(boolean up);
    }

    /**
     * Adds the step to running totals and applies them, so the bar's offset is the sum of every
     * drag step so far.
     */
    private int translate(float x, float y) {
        translateX += x;
        translateY += y;
        setTranslationX(translateX);
        setTranslationY(translateY);
        return 0;
    }
    private float mLastFocusX;
    private float mLastFocusY;
    private float mDownFocusX;
    private float mDownFocusY;
    private float translateX;
    private float translateY;
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        LOG.d(TAG,"dispatchTouchEvent x:"+event.getX()+" y:"+event.getY());

        // Raw screen coordinates are used because coordinates relative to this view would shift as
        // the view itself is dragged, which would skew each delta.
        final float x = event.getRawX();
        final float y = event.getRawY();
        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                float dx = mLastFocusX - x;
                float dy = mLastFocusY - y;
                // A step under one pixel on both axes keeps the old reference point, so slow
                // motion still adds up. For example, with the last point at (100, 200) and a move
                // to (103, 200), dx is -3, translate(3, 0) shifts the bar 3 px right, and the last
                // point becomes (103, 200).
                if (Math.abs(dx) >= 1f || Math.abs(dy) >= 1f) {
                    translate(-dx, -dy);
                    mLastFocusX = x;
                    mLastFocusY = y;
                }
                break;
            case MotionEvent.ACTION_DOWN:
                // A new gesture resets the reference point, so the first move is measured from
                // where the finger landed rather than from where the previous drag ended.
                mLastFocusX = x;
                mDownFocusX = x;
                mLastFocusY = y;
                mDownFocusY = y;
                break;
        }
        // The event is always passed on, so dragging never consumes it.
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id){
            case R.id.handle:
                switchMenu();
                break;
            case R.id.control_keyboard:
                if(mWindowsVirtualListener!=null){
                    mWindowsVirtualListener.onKeyboard();
                }
                break;
            case R.id.control_mouse_left:
                if(mWindowsVirtualListener!=null){
                    mWindowsVirtualListener.onMouse(true);
                }
                break;
            case R.id.control_mouse_right:
                if(mWindowsVirtualListener!=null){
                    mWindowsVirtualListener.onMouse(false);
                }
                break;
            case R.id.control_roller_up:
                if(mWindowsVirtualListener!=null){
                    mWindowsVirtualListener.onWheel(true);
                }
                break;
            case R.id.control_roller_down:
                if(mWindowsVirtualListener!=null){
                    mWindowsVirtualListener.onWheel(false);
                }
                break;
        }
    }
    private void hideMenu() {


    }

    private void showMenu() {


    }

    private void switchMenu() {

    }


    public void setWindowsVirtualListener(WindowsVirtualListener windowsVirtualListener) {
        this.mWindowsVirtualListener=windowsVirtualListener;
    }

    /**
     * Looks the platform dimension up by name; getIdentifier gives 0 when it is absent, and then
     * this method returns 0.
     */
    public static int getStatusBarHeight(Context context) {
        // 获得状态栏高度
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }



}
