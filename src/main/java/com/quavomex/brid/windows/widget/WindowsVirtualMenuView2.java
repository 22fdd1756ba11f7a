/*
 * The same draggable control bar, with a collapsible menu added. A tap on the handle slides the
 * menu up out of view, or down into place, over 400 ms by animating its translationY, and swaps
 * the handle's background and icon to match. The menu's visibility records whether it is open, and
 * menuAnimator holds the last slide so that switchMenu can ignore taps while a slide runs. Touches
 * first move the whole bar by the finger's raw travel in dispatchTouchEvent, then pass on so the
 * handle and controls still get clicks. Control taps become calls on an outside
 * WindowsVirtualListener.
 */
package com.quavomex.brid.windows.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.quarira.sdk.util.LOG;
import com.quavomex.brid.windows.R;

public class WindowsVirtualMenuView2 extends LinearLayout implements View.OnClickListener{
    private static final String TAG = "WindowsVirtualMenuView";
    private WindowsVirtualListener mWindowsVirtualListener;
    private ImageView controlKeyboard;
    private ImageView controlMouse;
    private ImageView controlRollerUp;
    private ImageView controlRollerDown;
    private View menu;
    private ImageView handle;
    private View handleBg;
    /**
     * Holds the last slide started by hideMenu or showMenu; it stays set after the slide ends, and
     * isStarted then reports false.
     */
    private ValueAnimator menuAnimator;


    public WindowsVirtualMenuView2(Context context) {
        this(context, null);
    }

    public WindowsVirtualMenuView2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WindowsVirtualMenuView2(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public WindowsVirtualMenuView2(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Each of the seven ids must resolve to a child, or the setOnClickListener calls in
        // initView throw NullPointerException. The menu and handle background are looked up only
        // so the slide can move and restyle them.
        initView();
    }

    private void initView() {
        handleBg=findViewById(R.id.handle_bg);
        handle=findViewById(R.id.handle);
        menu=findViewById(R.id.menu);
        controlKeyboard=findViewById(R.id.control_keyboard);
        controlMouse=findViewById(R.id.control_mouse);
        controlRollerUp=findViewById(R.id.control_roller_up);
        controlRollerDown=findViewById(R.id.control_roller_down);

        handle.setOnClickListener(this);
        controlKeyboard.setOnClickListener(this);
        controlMouse.setOnClickListener(this);
        controlRollerUp.setOnClickListener(this);
        controlRollerDown.setOnClickListener(this);
    }


    /**
     * Hit test in parent coordinates with half-open bounds: with left 10 and right 50, x 10 hits
     * and x 50 misses. A null view never hits.
     */
    public boolean isViewUnder(View view, int x, int y) {
        if (view == null) return false;
        return x >= view.getLeft()
                   && x < view.getRight()
                   && y >= view.getTop()
                   && y < view.getBottom();
    }


    public static interface WindowsVirtualListener {
        void onKeyboard();

        void onMouse(boolean leftButton);

        void onWheel(boolean up);
    }

    /**
     * Keeps the bar's total drag offset and applies it on every step.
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

        // Raw screen coordinates are used because coordinates relative to this view shift as the
        // view moves.
        final float x = event.getRawX();
        final float y = event.getRawY();
        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                float dx = mLastFocusX - x;
                float dy = mLastFocusY - y;
                // Sub-pixel steps keep the old reference point so they add up. For example, with
                // the last point at (100, 200) and the finger now at (100, 196), dy is 4, so
                // translate(0, -4) lifts the bar 4 px.
                if (Math.abs(dx) >= 1f || Math.abs(dy) >= 1f) {
                    translate(-dx, -dy);
                    mLastFocusX = x;
                    mLastFocusY = y;
                }
                break;
            case MotionEvent.ACTION_DOWN:
                // A new gesture measures from where the finger landed, not from where the previous
                // drag ended.
                mLastFocusX = x;
                mDownFocusX = x;
                mLastFocusY = y;
                mDownFocusY = y;
                break;
        }
        // The event is always passed on, so a drag never blocks clicks on the handle and controls.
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
            // There is a single mouse control here, and it always reports the left button.
            case R.id.control_mouse:
                if(mWindowsVirtualListener!=null){
                    mWindowsVirtualListener.onMouse(true);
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

    private void switchMenu() {
        // Visibility is the open or closed state; the menu stays VISIBLE until the hide animation
        // ends, so it counts as showing for that whole 400 ms.
        // A tap while a slide is still running is ignored, so two slides never run at once.
        if(menuAnimator!=null&&menuAnimator.isStarted()) return;
        boolean showing=menu.getVisibility()==View.VISIBLE;
        if(showing){
            hideMenu();
        }else{
            showMenu();
        }
    }

    private void hideMenu() {
        // Slides from rest to minus the menu's measured height, moving it up by its own height;
        // for a 300 px menu, from 0 to -300.
        ValueAnimator valueAnimator=ValueAnimator.ofInt(0,-menu.getMeasuredHeight());
        valueAnimator.setDuration(400);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int translationY = (int) valueAnimator.getAnimatedValue();
                menu.setTranslationY(translationY);
            }
        });
        valueAnimator.addListener(new AnimatorListenerAdapter(){
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                menu.setVisibility(GONE);
                handleBg.setBackgroundResource(R.drawable.shape_virtual_box_bg);
                handle.setImageResource(R.drawable.ic_control_1_close);
            }
        });
        valueAnimator.start();
        // Stored after start, so the isStarted check in switchMenu covers this slide.
        menuAnimator=valueAnimator;
    }

    private void showMenu() {
        // The handle background changes before the slide, but the icon changes only after it ends.
        handleBg.setBackgroundResource(R.drawable.shape_virtual_box_top_bg);
        // Parks the menu far away before it becomes visible, so nothing is drawn at its resting
        // place before the animator's first update moves it to minus its height.
        menu.setTranslationY(-10000); //防止闪一下的
        menu.setVisibility(VISIBLE);
        // Slides down from minus the measured height to rest; for a 300 px menu, from -300 to 0.
        ValueAnimator valueAnimator=ValueAnimator.ofInt(-menu.getMeasuredHeight(),0);
        valueAnimator.setDuration(400);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int translationY = (int) valueAnimator.getAnimatedValue();
                menu.setTranslationY(translationY);
            }
        });
        valueAnimator.addListener(new AnimatorListenerAdapter(){
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                handle.setImageResource(R.drawable.ic_control_1);
            }
            @Override
            public void onAnimationStart(Animator animator) {
                super.onAnimationStart(animator);
            }
        });
        valueAnimator.start();
        menuAnimator=valueAnimator;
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
