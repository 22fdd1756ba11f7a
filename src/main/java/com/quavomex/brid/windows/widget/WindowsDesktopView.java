/*
 * Hosts a WebRTC video view that shows a remote desktop and turns local input into desktop events
 * for registered listeners. Touches in onTouchEvent are remapped from layout coordinates to
 * unscaled render-view coordinates by transRenderViewMotionEvent, fed to two gesture detectors,
 * and drive the on-screen pointer view. Hover moves and scroll-wheel motion go straight to the
 * WindowsEventListener. Text and key input arrive either through the hidden EditText source or
 * through this view's own input connection, and both paths forward inserted text and mapped key-up
 * codes to WindowsInputListener. The first decoded frame attaches this view as a frame listener,
 * so the latest bitmap supplies the desktop size.
 */
package com.quavomex.brid.windows.widget;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import org.quarira.sdk.util.LOG;
import com.quavomex.brid.windows.R;
import com.quarira.org.RTCVideoView;
import com.quarira.org.WindowsTouchGestureDetector;
import com.quarira.org.WindowsViewGestureDetector;

import org.webrtc.EglRenderer;

import timber.log.Timber;

/**
 * Implements FrameListener to receive frame bitmaps, and OnHoverListener, which the constructor
 * registers on this view itself for mouse hover tracking.
 */
public class WindowsDesktopView extends FrameLayout implements EglRenderer.FrameListener, View.OnHoverListener {

    public static final  String                   TAG = "WindowsDesktopView";
    /**
     * Latest frame from onFrame; it stays null until the first frame callback, and until then
     * getDesktopSize reports 0 by 0.
     */
    private              Bitmap                   videoBitmap;
    /**
     * Receives text and mapped key codes from both the EditText path and the input connection; it
     * may be null, and each call site checks it.
     */
    public               WindowsInputListener     mWindowsInputListener;
    protected            WindowInsetsControllerCompat windowInsetsController;
    private              InputMethodManager       inputMethodManager;
    /**
     * Reused by getWindowSize, so every call returns the same array and a caller holding it sees
     * later overwrites.
     */
    private              int[]                    mWindowSize     = new int[2];
    Paint                                         paint;
    Rect                                          rect            = new Rect();

    public WindowsDesktopView(Context context) {
        this(context, null);
    }

    public WindowsDesktopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Fills the KeyCode lookup used by onKeyCode and sendKeyEvent; it has to run before any
        // key event reaches them.
        KeyCode.init();
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);


        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                isShowSoftInput();
            }
        });

        setOnHoverListener(this);

    }

    /**
     * Moves the keyboard_ext child so that its bottom edge sits keyboardExtHeight pixels below
     * this layout's top. Example: height 800, measured child height 100 and current top 900 give
     * offset -200, which places the top at 700 and the bottom at 800.
     */
    public void showKeyboardExt(int keyboardExtHeight) {
        View keyboardExt = findViewById(R.id.keyboard_ext);
        keyboardExt.setVisibility(VISIBLE);
        int offset = keyboardExtHeight-keyboardExt.getMeasuredHeight()-keyboardExt.getTop();
        ViewCompat.offsetTopAndBottom(keyboardExt,offset);

    }

    public void hideKeyboardExt() {
        int parentHeight = getMeasuredHeight();
        View keyboardExt = findViewById(R.id.keyboard_ext);
        // Animates the child from its current y down to this layout's height, just below the
        // bottom edge, over 300 ms.
        ValueAnimator valueAnimator = ValueAnimator.ofInt((int) keyboardExt.getY(), parentHeight);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                    // Offsetting by the difference from the current top lands the top exactly on
                    // value in each frame, whatever offsets were applied before.
                    ViewCompat.offsetTopAndBottom(keyboardExt, value - keyboardExt.getTop());
                // The child is hidden only on the frame whose value equals parentHeight, which is
                // the animator's end value.
                if (value == parentHeight) keyboardExt.setVisibility(INVISIBLE);
            }
        });
        valueAnimator.setDuration(300);
        valueAnimator.start();
    }


    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        LOG.d(TAG, "onKeyPreIme: keyCode:" + keyCode);
        return super.onKeyPreIme(keyCode, event);
    }

    /**
     * Looked up in onFinishInflate; these stay null before inflation finishes or in edit mode.
     */
    private RTCVideoView   renderView;
    private EditText       source;
    private View           pointerView;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Layout editor previews stop here, leaving all children and listeners unset.
        if (isInEditMode()) return;

        renderView = findViewById(R.id.remote_rtc_video_view);
        // The frame listener is attached only once the first frame has arrived, with 1 passed as
        // the scale argument.
        renderView.setFirstFrameEventListener(new Runnable() {
            @Override
            public void run() {
                renderView.addFrameListener(WindowsDesktopView.this, 1);

            }
        });
        source = findViewById(R.id.source);
        source.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // Takes only the newly inserted range. A deletion has count 0, so it gives an
                    // empty sequence and is not forwarded.
                    CharSequence charSequence = s.subSequence(start, start + count);
                    Timber.d("onTextChanged %s", charSequence);
                    if (!TextUtils.isEmpty(charSequence)) {
                        onInputText(charSequence);
                    }
                } catch (Exception e) {
                    // Errors from subSequence or the listener are logged and swallowed, so a
                    // failure does not escape the text watcher.
                    Timber.e(e, "获取输入文字错误");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                TextUtils.isEmpty(source.getText());
            }
        });
        // Key presses on the EditText go to onKeyCode. Returning false still lets the EditText
        // handle the key itself.
        source.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                onKeyCode(event);
                return false;
            }
        });

        // The on-screen buttons send clicks with coordinates 0, 0 and carry no touch position.
        findViewById(R.id.key_left).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWindowsEventListener != null) {
                    mWindowsEventListener.onMouseLeft(0, 0);
                }
            }
        });

        findViewById(R.id.key_right).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWindowsEventListener != null) {
                    mWindowsEventListener.onMouseRight(0, 0);
                }
            }
        });
        pointerView = findViewById(R.id.pointer);

        mWindowsVirtualMenuView = findViewById(R.id.windows_virtual_menu_view);
        // Virtual menu actions: the keyboard action toggles the soft input, the mouse action sends
        // a left or right click, and the wheel action sends one step of +1 or -1.
        mWindowsVirtualMenuView.setWindowsVirtualListener(new WindowsVirtualMenuView.WindowsVirtualListener() {
            @Override
            public void onKeyboard() {

                switchSoftInput();
            }

            @Override
            public void onMouse(boolean left) {
                if (mWindowsEventListener != null) {
                    if (left) {
                        mWindowsEventListener.onMouseLeft(0, 0);
                    } else {
                        mWindowsEventListener.onMouseRight(0, 0);
                    }
                }
                pointerView.getVisibility();
            }

            @Override
            public void onWheel(boolean isDown) {
                // isDown gives +1 and otherwise -1; the listener receives the same float type that
                // hardware wheel events deliver in onGenericMotionEvent.
                float distanceOfWheel = 0;
                if (isDown) {
                    distanceOfWheel = 1;
                } else {
                    distanceOfWheel = -1;
                }
                if (distanceOfWheel < 0) {
                    LOG.i(TAG, "向下滚动 " + distanceOfWheel);
                } else {
                    LOG.i(TAG, "向上滚动 " + distanceOfWheel);
                }
                if (mWindowsEventListener != null) {
                    mWindowsEventListener.onMouseWheel(distanceOfWheel);
                }
            }
        });

        // Created once renderView exists. A listener set earlier through setWindowsMotionEvent is
        // handed over here; later listeners reach the detector through that setter.
        mWindowsGestureDetector = new WindowsTouchGestureDetector(renderView);
        if (mWindowsEventListener != null) {
            mWindowsGestureDetector.setWindowsEventListener(mWindowsEventListener);
        }

    }

    private Runnable mPointerGoneRunnable = new Runnable() {
        @Override
        public void run() {
            pointerView.setVisibility(GONE);
        }
    };

    /**
     * Called by the text watcher with non-empty inserted text only; subclasses may override it.
     */
    protected void onInputText(CharSequence text) {
        Timber.d("onInputText %s", text.toString());
        if (mWindowsInputListener != null) {
            mWindowsInputListener.onTextChange(text);
        }
    }

    /**
     * Only ACTION_UP events that have a KeyCode mapping are forwarded, so each press sends one
     * code and unmapped keys are dropped. The true result does not affect the OnKeyListener, which
     * returns false regardless.
     */
    protected boolean onKeyCode(KeyEvent event) {
        int keyCode = event.getKeyCode();
        Timber.d("action %s, keyCode: %s", event.getAction(), keyCode);
        if (mWindowsInputListener != null) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                Integer windowsKeyCode = KeyCode.code.get(keyCode);
                if (windowsKeyCode != null) {

                    mWindowsInputListener.onKeyCode(windowsKeyCode);
                }
            }

        }
        return true;
    }

    /**
     * Only the reference is kept, so getDesktopSize reads whichever frame arrived last; the rest
     * only logs the frame, view and display sizes.
     */
    @Override
    public void onFrame(Bitmap bitmap) {
        videoBitmap = bitmap;
        Timber.d("bitmap:" + bitmap.getWidth() + "/" + bitmap.getHeight());
        Timber.d("bitmap:" + renderView.getWidth() + "/" + renderView.getHeight());
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        Timber.d("bitmap:" + displayMetrics.widthPixels + "/" + displayMetrics.heightPixels);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    public RTCVideoView getRenderView() {
        return renderView;
    }

    /**
     * Bounding rectangle of the scaled render view in window coordinates: the offset comes from
     * getLocationInWindow and the size is width and height times scale. Example: width 1000 at
     * scale 1.5 with location x 20 gives left 20 and right 1520.
     */
    public RectF getWindowRect() {
        float scaleX = renderView.getScaleX();
        float scaleY = renderView.getScaleY();
        int[] location = new int[2];
        renderView.getLocationInWindow(location);
        RectF rectF = new RectF(0, 0, renderView.getWidth() * scaleX, renderView.getHeight() * scaleY);
        rectF.offset(location[0], location[1]);
        return rectF;
    }

    /**
     * 返回view的 宽和高
     *
     * @return
     */
    public int[] getWindowSize() {
        // Unscaled layout size of the render view, written into the shared mWindowSize array.
        int width = renderView.getWidth();
        int height = renderView.getHeight();
        mWindowSize[0] = width;
        mWindowSize[1] = height;

        return mWindowSize;
    }

    /**
     * 返回桌面的分辨率
     *
     * @return
     */
    public int[] getDesktopSize() {
        // A new array is returned on each call; callers get zeros until the first frame has
        // arrived.
        Bitmap bitmap = videoBitmap;
        if (bitmap == null) {
            return new int[]{0, 0};
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        return new int[]{w, h};
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Only pointer-class sources are handled here. ACTION_SCROLL sends the raw vertical axis
        // value and consumes the event; any other action falls through to the default handling.
        if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_SCROLL:
                    final float distanceOfWheel = event.getAxisValue(MotionEvent.AXIS_VSCROLL);

                    if (distanceOfWheel < 0) {
                        LOG.i(TAG, "向下滚动 " + distanceOfWheel);
                    } else {
                        LOG.i(TAG, "向上滚动 " + distanceOfWheel);
                    }
                    if (mWindowsEventListener != null) {
                        mWindowsEventListener.onMouseWheel(distanceOfWheel);
                    }
                    return true;
                default:
                    break;
            }
        }
        return super.onGenericMotionEvent(event);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        Log.d(TAG, "drawChild: ");
        return super.drawChild(canvas, child, drawingTime);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        return super.onInterceptTouchEvent(ev );
    }

    WindowsViewGestureDetector mWindowsViewGestureDetector;
    /**
     * Every touch is consumed. The view-level detector sees the raw event, while the desktop
     * detector sees a copy moved into render coordinates, which is skipped when the touch lies
     * outside the scaled video. MOVE events reach the desktop detector only while
     * mWindowsViewGestureDetector.isAction() is false; all other actions reach it whenever the
     * point is inside.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Created lazily on the first touch, because renderView exists only after inflation.
        if (mWindowsViewGestureDetector == null) {
            mWindowsViewGestureDetector = new WindowsViewGestureDetector(renderView);
        }
        float[] renderPoint = transRenderViewMotionEvent(e.getX(), e.getY());
        MotionEvent realEvent = null;
        if (renderPoint != null) {
            Timber.e("屏幕 x:" + renderPoint[0] + " y:" + renderPoint[1]);
            // obtain makes a copy, so setLocation does not change the coordinates that the
            // view-level detector reads from e.
            realEvent = MotionEvent.obtain(e);
            realEvent.setLocation(renderPoint[0], renderPoint[1]);
        } else {
            Timber.e("屏幕外");
        }
        mWindowsViewGestureDetector.onTouchEvent(e);
        int action = e.getAction();
        if(action!= MotionEvent.ACTION_MOVE){
            if (realEvent != null) {
                mWindowsGestureDetector.onTouchEvent(realEvent);
            }
        }else{
            if(!mWindowsViewGestureDetector.isAction()){
                if(realEvent!=null){

                    mWindowsGestureDetector.onTouchEvent(realEvent);
                }
            }
        }

        // The copy is recycled only after both detectors have used it, and it must not be touched
        // afterwards.
        if (realEvent != null) {
            realEvent.recycle();
        }
        // The pointer follows the raw touch in layout coordinates, even when the touch falls
        // outside the video.
        moveMousePointerView((int) e.getX(), (int) e.getY());
        return true;
    }

    /**
     * Returns true when the matrix-mapped left edge of the render view lies right of 0, or sits
     * exactly at 0 and adding dx would move it right; dy does not affect the result.
     */
    private boolean overstepWindows(float dx, float dy) {
        Context ctx = getContext();
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        Matrix m = renderView.getMatrix();
        float sx = renderView.getScaleX();
        float sy = renderView.getScaleY();
        int left = renderView.getLeft(); //旋转前的左边
        int top = renderView.getTop();//旋转前的顶部
        int right = renderView.getRight();
        float[] xys = {0, 0};//这个点位置由matrix 决定
        m.mapPoints(xys);
        float x = xys[0];
        float y = xys[1];
        float maxX = x + renderView.getWidth() * sx;
        float maxY = y + renderView.getHeight() * sy;


        if (x > 0) {
            return true;
        } else if (x == 0) {
            if ((x + dx) > 0) {
                return true;
            }
        }

        return false;
    }

    private void restoreWindows() {
        Context ctx = getContext();
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        Matrix m = renderView.getMatrix();
        float sx = renderView.getScaleX();
        float sy = renderView.getScaleY();
        int left = renderView.getLeft(); //旋转前的左边
        int top = renderView.getTop();//旋转前的顶部
        int right = renderView.getRight();
        float[] xys = {0, 0};//这个点位置由matrix 决定
        m.mapPoints(xys);
        float x = renderView.getMeasuredWidth() / 2f;
        float y = renderView.getMeasuredHeight() / 2f;
        x = xys[0];
        y = xys[1];
    }

    /**
     * Positions the pointer with margins, so its top-left corner, not its centre, sits on the
     * point; updateViewLayout triggers a new layout pass.
     */
    private void moveMousePointerView(int x, int y) {
        Timber.e("moveMousePointer x:" + x + " y:" + y);
        FrameLayout.LayoutParams layoutParams = (LayoutParams) pointerView.getLayoutParams();
        layoutParams.leftMargin = x;
        layoutParams.topMargin = y;
        updateViewLayout(pointerView, layoutParams);
    }

    /**
     * Mouse-event sink shared with mWindowsGestureDetector; it is null until setWindowsMotionEvent
     * is called, and every use checks it.
     */
    private WindowsTouchGestureDetector.WindowsEventListener mWindowsEventListener;
    private WindowsTouchGestureDetector                      mWindowsGestureDetector;
    private WindowsVirtualMenuView                           mWindowsVirtualMenuView;
    private WindowsVirtualNumberView                         mWindowsVirtualNumberView;

    @Deprecated
    public interface WindowsMotionEventListener extends OnTouchListener {

        void onMouseRight();

        void onMouseLeft();

        void onMouseMove(float x, float y);

        void onMouseWheel(float distanceOfWheel);


    }

    /**
     * Can be called before or after inflation: the listener is stored here and pushed to the
     * detector if the detector already exists, otherwise onFinishInflate hands it over.
     */
    public void setWindowsMotionEvent(WindowsTouchGestureDetector.WindowsEventListener windowsEventListener) {
        this.mWindowsEventListener = windowsEventListener;
        if (mWindowsGestureDetector != null) {
            mWindowsGestureDetector.setWindowsEventListener(windowsEventListener);
        }

    }

    RectF tempF = new RectF();

    /**
     * Maps a point in this layout to the render view's unscaled coordinates. The view matrix
     * places the view's own origin, so left/top plus the mapped origin gives its on-screen
     * top-left. The offset from that corner is divided by the scale. Example: left 0, mapped
     * origin -100, scale 2, touch x 300 gives dx 400 and renderX 200. Returns null outside the
     * scaled area. A zero width or height always gives null. tempF is shared by every call, so
     * this must stay on one thread.
     */
    public float[] transRenderViewMotionEvent(float x, float y) {
        final Matrix matrix = renderView.getMatrix();
        float sx = renderView.getScaleX();
        float sy = renderView.getScaleY();
        int left = renderView.getLeft(); //旋转前的左边
        int top = renderView.getTop();//旋转前的顶部
        float[] xys = {0, 0};//这个点位置由matrix 决定
        matrix.mapPoints(xys);
        float realX = left + xys[0];
        float realY = top + xys[1];
        float maxX = renderView.getWidth() * sx;
        float maxY = renderView.getHeight() * sy;
        float dx = x - realX;
        float dy = y - realY;
        float renderX = dx / sx;
        float renderY = dy / sy;
        tempF.set(0, 0, maxX, maxY);
        LOG.d(TAG, "sxy: " + dx + "," + dy + " rxy: " + renderX + "," + renderY);
        if (!tempF.contains(dx, dy)) {
            return null;
        }


        return new float[]{renderX, renderY};
    }

    /**
     * Writes into the caller's array only when the point is inside. Outside, pointerCoords keeps
     * its previous values and is still returned, so the return value is the same array in both
     * cases.
     */
    public float[] transRenderViewMotionEvent(float x, float y, float[] pointerCoords) {
        float[] renderPoint = transRenderViewMotionEvent(x, y);
        if (renderPoint != null) {
            pointerCoords[0] = renderPoint[0];
            pointerCoords[1] = renderPoint[1];
        }

        return pointerCoords;
    }

    /**
     * Maps with a caller-supplied rect and one factor for both axes. Example: rect left 100 and
     * top 50, factor 2, point (150, 80) gives (100, 60). The contains test uses truncated ints,
     * and Rect.contains excludes the right and bottom edges.
     */
    public float[] transRenderViewMotionEvent(float x, float y, Rect windowRect, float scaleX, float[] pointerCoords) {


        final int mx = (int) x;
        final int my = (int) y;

        if (!windowRect.contains(mx, my)) {
            return null;
        }
        float rx = (x - windowRect.left) * scaleX;
        float ry = (y - windowRect.top) * scaleX;
        pointerCoords[0] = rx;
        pointerCoords[1] = ry;
        return pointerCoords;
    }

    /**
     * Reads the event position and allocates a new result array; it returns null outside
     * windowRect.
     */
    public float[] transRenderViewMotionEvent(MotionEvent event, Rect windowRect, float scaleX) {
        float x = event.getX();
        float y = event.getY();

        final int mx = (int) x;
        final int my = (int) y;

        if (!windowRect.contains(mx, my)) {
            return null;
        }
        return transRenderViewMotionEvent(x, y, windowRect, scaleX, new float[2]);

    }


    /**
     * Asks the input method to show for this view itself, so input then comes through
     * onCreateInputConnection rather than the EditText.
     */
    public void showSoftInput() {
        inputMethodManager.showSoftInput(this, 0);

    }

    public void showSoftKeyboard(View view) {
        if(view.requestFocus()){
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Clears the EditText first, so each later insertion is reported from an empty buffer. It then
     * focuses the EditText in touch mode and requests the keyboard twice: once implicitly through
     * showSoftKeyboard, only if focus succeeded, and once more unconditionally with flags 0.
     */
    public void switchSoftInput() {
        source.setText("");
        source.setFocusableInTouchMode(true);
        source.requestFocus();
        source.requestFocusFromTouch();

        showSoftKeyboard(source);


        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(source, 0);
    }

    public void showBlueSoftInput() {
        source.requestFocus();
        showSoftKeyboard(source);

    }

    /**
     * Hides the input method for this window only when the manager is active, then injects a BACK
     * key press; any exception from the injection is printed and ignored.
     */
    public void hideSoftInput() {
        if (inputMethodManager.isActive()) {
            inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
        }
        try {
            Instrumentation inst = new Instrumentation();
            inst.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True whenever the real display height exceeds the usable height, as measured by
     * getSoftButtonsBarHeight.
     */
    public boolean isShowSoftInput() {
        int barHeight = getSoftButtonsBarHeight();
        if (barHeight > 0) {
            return true;
        }
        return false;

    }

    /***
     * 底部虚拟按键栏的高度
     *
     * @return
     */
    private int getSoftButtonsBarHeight() {
        // Returns real display height minus usable height. Example: real 2400 and usable 2280 give
        // 120, and any difference of zero or less gives 0. The cast throws if the view was built
        // with a Context that is not an Activity.
        DisplayMetrics metrics = new DisplayMetrics();
        // 这个方法获取可能不是真实屏幕的高度
        Activity activity = (Activity) getContext();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int usableHeight = metrics.heightPixels;
        // 获取当前屏幕的真实高度
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        int realHeight = metrics.heightPixels;
        if (realHeight > usableHeight) {
            return realHeight - usableHeight;
        } else {
            return 0;
        }
    }

    /**
     * Used when this view itself holds input-method focus. TYPE_NULL requests key-style input
     * without an editable text model, and IME_FLAG_NO_EXTRACT_UI keeps the full-screen extract
     * editor off.
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        WindowsInputConnection connection = new WindowsInputConnection(false);
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        outAttrs.inputType = EditorInfo.TYPE_NULL;
        return connection;
    }


    /**
     * Non-editor connection: committed text and mapped key-ups go to mWindowsInputListener, and
     * both methods return true to mark the input handled.
     */
    private class WindowsInputConnection extends BaseInputConnection {

        public WindowsInputConnection(boolean fullEditor) {
            super(WindowsDesktopView.this, fullEditor);
        }


        @Override
        public boolean clearMetaKeyStates(int states) {
            return super.clearMetaKeyStates(states);
        }

        @Override
        public boolean setComposingText(CharSequence text, int newCursorPosition) {
            return super.setComposingText(text, newCursorPosition);
        }

        /**
         * Each commit is forwarded whole, including multi-character input; no text is kept in an
         * editable.
         */
        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            Timber.d("text %s", text.toString());
            if (mWindowsInputListener != null) {
                mWindowsInputListener.onTextChange(text);
            }
            return true;
        }


        /**
         * Same rule as onKeyCode: only key-up events with a KeyCode mapping are sent, giving one
         * code per press, and unmapped keys are dropped.
         */
        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            int keyCode = event.getKeyCode();
            Timber.d("event:%s keycode: %s", event.getAction(), keyCode);

            if (mWindowsInputListener != null) {

                if (event.getAction() == KeyEvent.ACTION_UP) {
                    Integer windowsKeyCode = KeyCode.code.get(keyCode);
                    if (windowsKeyCode != null) {

                        mWindowsInputListener.onKeyCode(windowsKeyCode);
                    }
                }

            }
            return true;
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {

            LOG.d(TAG, "deleteSurroundingText");
            return super.deleteSurroundingText(beforeLength, afterLength);
        }

        @Override
        public boolean finishComposingText() {
            LOG.d(TAG, "finishComposingText");


            return super.finishComposingText();
        }
    }

    /**
     * Receiver for keyboard output: inserted text, and key codes already translated through
     * KeyCode.code.
     */
    public interface WindowsInputListener {
        void onTextChange(CharSequence text);

        void onKeyCode(int keyCode);

    }


    boolean mouseHover;
    float[]         mouseHoverEvent;

    /**
     * Converts the position on every hover event. Outside the video the array keeps its previous
     * values, so a move there repeats the last inside point, or 0, 0 for a newly created array.
     * ENTER and EXIT only set the hover flag, and EXIT drops the array, which is recreated on the
     * next event. Returning false lets normal hover handling continue.
     */
    @Override
    public boolean onHover(View view, MotionEvent event) {
        final int action = event.getAction();
        if (mouseHoverEvent == null) {
            mouseHoverEvent = new float[2];
        }
        transRenderViewMotionEvent(event.getX(), event.getY(), mouseHoverEvent);
        switch (action) {
            case MotionEvent.ACTION_HOVER_MOVE:
                LOG.d(TAG, "ACTION_HOVER_MOVE 鼠标在view上");
                if (mWindowsEventListener != null) {
                    mWindowsEventListener.onMouseMove(mouseHoverEvent[0], mouseHoverEvent[1]);
                }
                break;
            case MotionEvent.ACTION_HOVER_ENTER:
                LOG.d(TAG, "ACTION_HOVER_ENTER 鼠标进入view");
                mouseHover = true;
                break;
            case MotionEvent.ACTION_HOVER_EXIT:
                LOG.d(TAG, "ACTION_HOVER_EXIT 鼠标离开view");
                mouseHover = false;
                mouseHoverEvent = null;
                break;
        }

        return false;
    }


    public boolean isMouseHover() {
        return mouseHover;
    }

    /**
     * Returns the live array, not a copy; it is null after a hover exit.
     */
    public float[] getMouseHoverEvent() {
        return mouseHoverEvent;
    }

    public void setWindowsInputListener(WindowsInputListener windowsInputListener) {
        mWindowsInputListener = windowsInputListener;
    }
}
