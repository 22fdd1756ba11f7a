/*
 * Drives a remote-desktop screen that joins an RTC room, shows the remote peer's video, and sends
 * touch, mouse, wheel and soft-keyboard input back as JSON text over the same room. onCreate reads
 * the intent extras in init, configures the room and its video view, then logs in. Touch gestures
 * from the desktop view or the touch detector become button, state and click-count values that
 * sendMouseEvent packs with the view's window size. Room events toggle the loading spinner or
 * close the screen on failure. A global-layout listener, active between onStart and onStop,
 * detects the soft keyboard and shows or hides the desktop view's keyboard bar.
 */
package com.quavomex.brid.windows;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.quarira.sdk.util.LOG;
import com.quavomex.brid.windows.util.Utils;
import com.quavomex.brid.windows.widget.MouseGestureDetector;
import com.quavomex.brid.windows.widget.WindowsDesktopView;
import com.quarira.org.ShoveGestureDetector;
import com.quarira.org.BaiduRtcRoom;
import com.quarira.org.RTCVideoView;
import com.quarira.org.WindowsTouchGestureDetector;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.RendererCommon;

import timber.log.Timber;

public class RtcDesktopActivity extends BaseActivity
        implements BaiduRtcRoom.BaiduRtcRoomDelegate, WindowsDesktopView.WindowsMotionEventListener, WindowsDesktopView.WindowsInputListener, View.OnClickListener {

    public static final String TAG = "RtcWindowsActivity";
    private RTCVideoView mRTCVideoView;
    protected String iceServers;
    MouseGestureDetector mMouseDetector;
    WindowsTouchGestureDetector mWindowsGestureDetector;
    /**
     * Last measured visible frame height in pixels; 0 means nothing has been measured yet, and
     * this value is also passed on as the keyboard bar height.
     */
    int mVisibleHeight;
    private TextView input;
    private WindowsDesktopView mWindowsDesktopView;
    public boolean publish = false;

    /**
     * The intent carries no extras, yet init reads its settings from extras, so a caller must add
     * at least "userid" (a numeric string) before starting the screen.
     */
    public static Intent newIntent(Activity activity) {
        return new Intent(activity, RtcDesktopActivity.class);
    }

    /**
     * Pins the font scale to 1 and sets scaledDensity equal to density, so sp-sized text ignores
     * the system font-size setting; it runs before setContentView so the inflated views pick it
     * up.
     */
    protected void initFontScale() {
        Configuration configuration = getResources().getConfiguration();
        configuration.fontScale = 1; //0.85 小、1 标准大小、1.15 大、1.3 超大
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        metrics.scaledDensity = configuration.fontScale * metrics.density;
        getResources().updateConfiguration(configuration, metrics);
    }

    /**
     * Order matters: init needs the views found here and creates the room, and login needs that
     * room.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        keepScreenOn();
        initFontScale();
        initMouseEvent(this);
        setContentView(R.layout.activity_rtc_windows);
        mRTCVideoView = findViewById(R.id.remote_rtc_video_view);
        mWindowsDesktopView = findViewById(R.id.windows_desktop_view);
        loading = findViewById(R.id.loading);

        input = findViewById(R.id.btn_input);
        input.setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);

        init();
        login();
    }

    /**
     * The flag keeps the display awake while this window is visible; a failure is only printed and
     * the screen still opens.
     */
    private void keepScreenOn() {
        try {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // The input button toggles the soft keyboard through the desktop view, whose text and key
        // callbacks then reach onTextChange and onKeyCode.
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.btn_input:
                mWindowsDesktopView.switchSoftInput();
        }
    }

    // The keyboard counts as shown when the visible frame is below two thirds of the screen height.
    private boolean isVisibleKeyboard() {
        Rect r = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        int visibleHeight = r.height();
        // The first measurement only records a baseline and reports no keyboard. An unchanged
        // height reports the same state again, so a later layout keeps the keyboard bar.
        if (mVisibleHeight == 0) {
            mVisibleHeight = visibleHeight;
            return false;
        } else if (mVisibleHeight == visibleHeight) {
            return visibleHeight < screenHeight / 3 * 2;
        }
        mVisibleHeight = visibleHeight;
        // Integer division runs first: on a 2000-pixel screen, 2000 / 3 is 666 and times 2 gives
        // 1332, so a visible height of 1200 counts as a keyboard and 1500 does not.
        return visibleHeight < screenHeight / 3 * 2;
    }

    /**
     * Runs on every layout pass of the decor view, so showing and hiding can repeat many times
     * while the keyboard slides.
     */
    ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            boolean visibleKeyboard = isVisibleKeyboard();
            LOG.d(TAG, "onGlobalLayout " + visibleKeyboard + " height:" + mVisibleHeight);
            if (visibleKeyboard) {
                // The bar is shown 300 ms later and reads mVisibleHeight when it runs, not when it
                // is posted; hiding happens at once.
                mMainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LOG.d(TAG, "onGlobalLayout showKeyboardExt ");
                        mWindowsDesktopView.showKeyboardExt(mVisibleHeight);
                    }
                }, 300);
            } else {
                mWindowsDesktopView.hideKeyboardExt();
            }
        }
    };

    /**
     * Session settings, filled from the intent extras by init; the defaults here hold only when an
     * extra is absent.
     */
    protected boolean callMode = false;
    protected String mAppId = "YOUR_BAIDU_RTC_APP_ID";
    protected String mTokenStr = "";
    protected String mUserId = "";
    protected String mUserName = "";
    protected String mRoomName = "";
    protected String mVideoResolution = "640x480";
    boolean mAudioOnly = false;
    boolean mDisableBuildInNs = false;
    boolean mTestDataChannel = false;
    protected long mTargetUserId = 0;
    private BaiduRtcRoom mVideoRoom;

    /**
     * Throws if the intent has no extras at all. String extras that are missing come back as null
     * and boolean ones as false.
     */
    protected void init() {
        Timber.d(getIntent().getExtras().toString());
        callMode = getIntent().getExtras().getBoolean("callMode");
        mUserId = getIntent().getExtras().getString("userid");
        iceServers = getIntent().getExtras().getString("iceServers");
        mTargetUserId = getIntent().getExtras().getLong("target_userid", 0);
        mUserName = getIntent().getExtras().getString("username");
        mRoomName = getIntent().getExtras().getString("roomname");
        mAudioOnly = getIntent().getExtras().getBoolean("audio_only");
        mDisableBuildInNs = getIntent().getExtras().getBoolean("disable_builtin_ns");
        mTestDataChannel = getIntent().getExtras().getBoolean("datachannel_test");
        boolean tokenTest = getIntent().getExtras().getBoolean("test");
        String resolution = getIntent().getExtras().getString("video_resolution");
        // An empty or missing resolution keeps the 640x480 default.
        if (resolution != null && !resolution.isEmpty()) {
            mVideoResolution = resolution;
        }
        // An empty or missing room name falls back to the string resource; the app id below does
        // the same with its own resource.
        if (mRoomName == null || mRoomName.isEmpty()) {
            mRoomName = getString(R.string.pref_default_room_name);
        }
        mAppId = getIntent().getExtras().getString("appid");
        if (mAppId == null || mAppId.isEmpty()) {
            mAppId = getString(R.string.baidu_rtc_app_id);
        }

        LOG.i(TAG, "BaiduRTC(BRTC) SDK version is: " + BaiduRtcRoom.version());
        // mTokenStr is still empty here, because nothing in init assigns it.
        mVideoRoom = BaiduRtcRoom.initWithAppID(getApplication(), mAppId, mTokenStr);
        mVideoRoom.setTest(tokenTest);
        mVideoRoom.enableAns(mDisableBuildInNs);
        // The delegate is set before login, so the room events that login triggers reach
        // onRoomEventUpdate.
        mVideoRoom.setBaiduRtcRoomDelegate(this);

        // Expects a JSON array of objects with url, username and credential; a missing field
        // becomes an empty string through optString. Any exception ends the loop and is only
        // logged, and servers added before it remain.
        if (!TextUtils.isEmpty(iceServers)) {
            try {
                JSONArray jsonArray = new JSONArray(iceServers);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    String url = jsonObject.optString("url");
                    String username = jsonObject.optString("username");
                    String credential = jsonObject.optString("credential");
                    mVideoRoom.addIceServer(url, username, credential);
                }
            } catch (Exception e) {
                Timber.e(e);
            }

        }

        // The same listener object also serves the touch gesture detector created in onTouch, so
        // both input paths send identical events.
        mWindowsDesktopView.setWindowsMotionEvent(mWindowsEventListener);
        mWindowsDesktopView.setWindowsInputListener(this);

        mRTCVideoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        mVideoRoom.setRemoteVideoView(mRTCVideoView);
        BaiduRtcRoom.setVerbose(false);
    }

    public void login() {
        if (Build.MANUFACTURER.contains("Ainemo") || Build.MODEL.contains("NV6001") ||
                Build.MODEL.contains("NV6101") || Build.MODEL.contains("NV2001") ||
                Build.MODEL.contains("NV5001")) {
        }
        Timber.d("开始登录: mRoomName:" + mRoomName + " mUserId:" + mUserId);
        // Long.parseLong throws if the "userid" extra is null or not a number, which would end
        // onCreate with a crash; a target of 0 is used when "target_userid" is absent.
        mVideoRoom.loginRtcRoomWithRoomName(Long.parseLong(mUserId), mTargetUserId);
    }

    /**
     * Logs out before destroying, so the room is left while the engine still exists.
     */
    public void stopBaiduRtcRoom() {
        mVideoRoom.logoutRtcRoom();
        mVideoRoom.destroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * A stop only removes the keyboard listener, which onStart adds again. The room is logged out
     * and destroyed with the screen, so the session survives leaving the screen briefly.
     */
    @Override
    protected void onStop() {
        super.onStop();
        getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
    }

    @Override
    protected void onDestroy() {
        // The room is torn down before super.onDestroy, so every finish() path, including the
        // failure cases in onRoomEventUpdate, ends the session here.
        stopBaiduRtcRoom();
        super.onDestroy();
    }

    private ProgressBar loading;

    @Override
    public void onRoomEventUpdate(final int roomEvents, long data, String extra_info) {
        // The map is rebuilt on every event only to label the log line; an event with no entry
        // logs "null".
        Map<Integer, String> roomStatesMap = new HashMap<>();
        roomStatesMap.put(RTC_ROOM_EVENT_LOGIN_OK, "登录房间成功");
        roomStatesMap.put(RTC_ROOM_EVENT_LOGIN_TIMEOUT, "登录房间超时");
        roomStatesMap.put(RTC_ROOM_EVENT_LOGIN_ERROR, "登录房间出错");
        roomStatesMap.put(RTC_ROOM_EVENT_CONNECTION_LOST, "与服务器连接丢失");
        roomStatesMap.put(RTC_ROOM_EVENT_REMOTE_COMING, "开始订阅远端流");
        roomStatesMap.put(RTC_ROOM_EVENT_REMOTE_LEAVING, "远端视频正在离开");
        roomStatesMap.put(RTC_ROOM_EVENT_REMOTE_RENDERING, "远端视频到达");
        roomStatesMap.put(RTC_ROOM_EVENT_REMOTE_GONE, "远端视频离开");

        roomStatesMap.put(RTC_ROOM_EVENTS_DISBAND_ROOM, "解散房间");
        roomStatesMap.put(RTC_ROOM_EVENTS_SOMEBODY_SHUTUPED, "禁言");
        roomStatesMap.put(RTC_ROOM_EVENTS_SOMEBODY_DISSHUTUPED, "解禁");
        roomStatesMap.put(RTC_ROOM_EVENTS_SOMEBODY_KICKOFFED, "踢人");

        roomStatesMap.put(RTC_ROOM_EVENTS_LIVE_PUBLISH_SUCCESS, "转推成功");
        roomStatesMap.put(RTC_ROOM_EVENTS_LIVE_PUBLISH_FAIL, "转推失败");
        roomStatesMap.put(RTC_ROOM_EVENTS_LIVE_INTRERRUPT, "转推中断");

        roomStatesMap.put(RTC_ROOM_EVENT_AVAILABLE_SEND_BITRATE, "当前发送端可用上行带宽");
        roomStatesMap.put(RTC_ROOM_EVENT_ON_USER_JOINED_ROOM, "用户进入房间");
        roomStatesMap.put(RTC_ROOM_EVENT_ON_USER_LEAVING_ROOM, "用户离开房间");
        roomStatesMap.put(RTC_ROOM_EVENT_ON_USER_MESSAGE, "消息");
        roomStatesMap.put(RTC_ROOM_EVENT_ON_USER_ATTRIBUTE, "用户属性");

        Timber.d("房间用户状态信息通知: roomEvents:" + roomEvents + "-" + roomStatesMap.get(roomEvents) + " data:" + data + " extra_info:" + extra_info);
        // View changes and finish() are posted to the UI thread.
        WRCApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The spinner is hidden once remote video renders and shown again when it leaves.
                // Login error, login timeout, connection loss and room disbanding each show a
                // toast and close the screen.
                switch (roomEvents) {
                    case RTC_ROOM_EVENT_REMOTE_RENDERING:
                        loading.setVisibility(View.GONE);
                        break;
                    case RTC_ROOM_EVENT_REMOTE_LEAVING:
                    case RTC_ROOM_EVENT_REMOTE_GONE:
                        loading.setVisibility(View.VISIBLE);
                        break;
                    case RTC_ROOM_EVENT_LOGIN_OK:
                        Timber.d("登录房间成功");
                        break;
                    case RTC_ROOM_EVENT_LOGIN_ERROR:
                        Utils.showToast("连接设备错误");
                        finish();
                        break;
                    case RTC_ROOM_EVENT_LOGIN_TIMEOUT:
                        Utils.showToast("连接设备超时");
                        finish();
                        break;
                    case RTC_ROOM_EVENT_CONNECTION_LOST:
                        Utils.showToast("连接设备出错");
                        finish();
                        break;
                    case RTC_ROOM_EVENTS_DISBAND_ROOM:
                        Utils.showToast("设备断开");
                        finish();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public void onPeerConnectStateUpdate(final int connectState) {
        Timber.d("server连接状态通知: connectStates:%s", connectState);
    }

    @Override
    public void onEngineStatisticsInfo(int status) {

    }

    @Override
    public void onStreamInfoUpdate(String[] track) {

    }

    @Override
    public void onErrorInfoUpdate(int errorInfo) {
        Timber.d("错误信息通知: errorInfo:%s", errorInfo);
    }

    @Override
    public void onRoomDataMessage(ByteBuffer byteBuffer) {
        // Decodes every remaining byte with the platform default charset and only logs the text;
        // decoding moves the buffer position to its end.
        Log.i(TAG, "onRoomDataMessage : " + Charset.defaultCharset().decode(byteBuffer).toString());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The detector is bound to the first view that delivers a touch and is reused for all
        // later events; every event is consumed.
        if (mWindowsGestureDetector == null) {
            mWindowsGestureDetector = new WindowsTouchGestureDetector(v);
            mWindowsGestureDetector.setWindowsEventListener(mWindowsEventListener);
        }
        mWindowsGestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Maps gestures to remote mouse actions; each method sends one or more JSON messages straight
     * away on the calling thread.
     */
    WindowsTouchGestureDetector.WindowsEventListener mWindowsEventListener = new WindowsTouchGestureDetector.WindowsEventListener() {
        @Override
        public void onMouseMove(float x, float y) {
            sendEventMouseMove(x, y);
        }

        @Override
        public void onMousePress(float x, float y, boolean pressed) {
            // A press first vibrates for 30 ms; if the vibrator is unavailable the error is logged
            // and the button-down is still sent.
            if (pressed) {
                try {
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(30);
                } catch (Exception e) {
                    Timber.e(e, "onMousePress vibrator");
                }
                sendEventMouseLeftDown(x, y);
            } else {
                sendEventMouseLeftUp(x, y);
            }
        }

        @Override
        public void onMouseWheel(float delta) {
            sendEventWheel(delta);
        }

        @Override
        public void onDoubleMouseLeft(float x, float y) {
            sendEventMouseLeftDoubleTap(x, y);
        }

        @Override
        public void onMouseLeft(float x, float y) {
            sendEventMouseLeftSingleTap(x, y);
        }

        @Override
        public void onMouseRight(float x, float y) {
            // A right click is a down followed at once by an up at the same point.
            sendEventMouseRightDown(x, y);
            sendEventMouseRightUp(x, y);
        }
    };

    @Override
    public void onMouseMove(float x, float y) {
        sendEventMouseMove(x, y);
    }

    /**
     * These callbacks carry no position, so the click goes to (0, 0), which sendMouseEvent sends
     * as x 0 and y 0.
     */
    @Override
    public void onMouseLeft() {
        sendEventMouseLeftDown(0, 0);
        sendEventMouseLeftUp(0, 0);
    }

    @Override
    public void onMouseRight() {
        sendEventMouseRightDown(0, 0);
        sendEventMouseRightUp(0, 0);
    }

    @Override
    public void onMouseWheel(float delta) {
        sendEventWheel(delta);
    }

    private void initMouseEvent(final Context context) {
        mMouseDetector = new MouseGestureDetector(getApplicationContext(), new TouchMouseListener());
    }

    /**
     * Bound to the looper of the thread that constructs the activity, which is the main thread, so
     * delayed tasks can touch views.
     */
    private Handler mMainHandler = new Handler(Looper.myLooper());

    @Override
    public void onTextChange(CharSequence seq) {
        // Text changes send the text with key -1, and key codes send no text, so each message
        // carries one kind of input.
        sendInputEvent(seq, -1);
    }

    @Override
    public void onKeyCode(int keyCode) {
        sendInputEvent(null, keyCode);
    }

    /**
     * Handles gestures from the mouse detector built in initMouseEvent, turning them into button
     * and move messages at the event's own coordinates.
     */
    private class TouchMouseListener extends MouseGestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onMouseRightDown(MotionEvent e) {
            sendEventMouseRightDown(e.getX(), e.getY());
            return true;
        }

        @Override
        public boolean onMouseRightUp(MotionEvent e) {
            sendEventMouseRightUp(e.getX(), e.getY());
            return true;
        }

        @Override
        public boolean onMouseLeftDown(MotionEvent e) {
            // The first left-down sends a move to the same point before the press, then suppresses
            // that extra move for 300 ms; a second press 100 ms later is sent without a move.
            if (moveMouse) {
                moveMouse = false;
                onMouseMove(e);
                mMainHandler.postDelayed(() -> moveMouse = true, 300);
            }
            sendEventMouseLeftDown(e.getX(), e.getY());
            return true;
        }

        @Override
        public boolean onMouseLeftUp(MotionEvent e) {
            sendEventMouseLeftUp(e.getX(), e.getY());
            return true;
        }

        @Override
        public boolean onMouseMove(MotionEvent e) {
            sendEventMouseMove(e.getX(), e.getY());
            return true;
        }

    }

    /**
     * Gate for the pre-press move in TouchMouseListener; it is changed only on the main handler's
     * thread.
     */
    private boolean moveMouse = true;
    float mAlpha = 0;

    private class ShoveListener extends ShoveGestureDetector.SimpleOnShoveGestureListener {
        @Override
        public boolean onShove(ShoveGestureDetector detector) {
            // The shove distance is added and the total clamped to 0–255: from 250 a delta of 20
            // stops at 255, and from 10 a delta of -30 stops at 0.
            mAlpha += detector.getShovePixelsDelta();
            if (mAlpha > 255) {
                mAlpha = 255;
            } else if (mAlpha < 0) {
                mAlpha = 0;
            }
            Timber.e("event: onShove " + "mAlpha:" + mAlpha);
            return true;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With the mouse hovering, back becomes a right click at the hover point, preceded by a
        // move there; any other key, or back without hover, goes to the default handling.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                if (mWindowsDesktopView.isMouseHover()) {
                    float[] hoverPoint = mWindowsDesktopView.getMouseHoverEvent();
                    if (hoverPoint != null) {
                        Timber.d("onKeyDown: MouseRightDown");
                        float x = hoverPoint[0];
                        float y = hoverPoint[1];
                        sendEventMouseMove(x, y);
                        sendEventMouseRightDown(x, y);
                        sendEventMouseRightUp(x, y);
                    }
                    // Back is consumed whenever the mouse hovers, even when no hover point is
                    // available and nothing is sent.
                    return true;
                }
        }
        return super.onKeyDown(keyCode, event);
    }

    //event: MouseRightDown
    public void sendEventMouseRightDown(float x, float y) {
        Timber.d("event: MouseRightDown");
        sendRightButtonEvent(1, x, y);
    }

    //event: MouseRightUp
    public void sendEventMouseRightUp(float x, float y) {
        Timber.d("event: MouseRightUp");
        sendRightButtonEvent(0, x, y);
    }

    //event: MouseLeftDown
    public void sendEventMouseLeftDown(float x, float y) {
        Timber.d("event: MouseLeftDown");
        sendLeftButtonEvent(1, 0, x, y);
    }

    //event: MouseLeftMove
    public void sendEventMouseMove(float x, float y) {
        Timber.d("event: MouseLeftMove");
        sendLeftButtonEvent(2, 0, x, y);
    }

    //event: MouseLeftUp
    public void sendEventMouseLeftUp(float x, float y) {
        Timber.d("event: MouseLeftUp");
        sendLeftButtonEvent(0, 0, x, y);
    }

    //event: LeftSingleTap
    public void sendEventMouseLeftSingleTap(float x, float y) {
        Timber.d("event: LeftSingleTap");
        sendLeftButtonEvent(0, 1, x, y);
    }

    //event: LeftDoubleTap
    public void sendEventMouseLeftDoubleTap(float x, float y) {
        Timber.d("event: LeftDoubleTap");
        sendLeftButtonEvent(0, 2, x, y);
    }

    //event:Wheel
    public void sendEventWheel(float delta) {
        try {
            JSONObject envelope = new JSONObject();
            JSONObject control = new JSONObject();
            JSONObject wheelData = new JSONObject();
            envelope.put("msg_type", "REMOTE_CONTROL");
            envelope.put("data", control);
            control.put("type", 2);
            control.put("data", wheelData);
            mWindowsDesktopView.getWindowSize();
            wheelData.put("delta", delta);
            Timber.d("rtc.sendData: userId %s %s", mTargetUserId, envelope);
            Timber.d("mqtt连接状态:" + WRCApplication.getMqtt().isConnected());
            sendEventMessage(envelope);
        } catch (JSONException e) {
            Timber.e(e);
            e.printStackTrace();
        }
    }

    /**
     * Right-button messages use button 2 and never carry a click count.
     */
    public void sendRightButtonEvent(int state, float x, float y) {
        sendMouseEvent(2, state, 0, x, y);
    }

    public void sendLeftButtonEvent(int state, int clickCount, float x, float y) {
        sendMouseEvent(0, state, clickCount, x, y);
    }

    /**
     * Button is 0 for left and 2 for right; state is 1 down, 0 up, 2 move. For example, a double
     * tap at (120.7, 45.2) sends button 0, clickCount 2, state 0, x 120, y 45 in a TOUCHEVENT
     * object inside a REMOTE_CONTROL envelope.
     */
    public void sendMouseEvent(int button, int state, int clickCount, float x, float y) {
        try {
            JSONObject message = new JSONObject();
            JSONObject touchData = new JSONObject();
            message.put("data", touchData);
            message.put("type", "TOUCHEVENT");
            touchData.put("button", button);
            touchData.put("clickCount", clickCount);
            touchData.put("state", state);
            // Coordinates are truncated to whole pixels and sent with the view's width and height,
            // so the receiver can scale them to its own screen.
            int[] size = mWindowsDesktopView.getWindowSize();
            touchData.put("x", (int) x);
            touchData.put("y", (int) y);
            touchData.put("w", size[0]);
            touchData.put("h", size[1]);
            Timber.d("rtc.sendData: userId %s %s", mTargetUserId, wrap(message));
            Timber.d("mqtt连接状态:" + WRCApplication.getMqtt().isConnected());
            sendEventMessage(wrap(message));
        } catch (JSONException e) {
            Timber.e(e);
            e.printStackTrace();
        }
    }

    /**
     * Putting a null text leaves the text field out of the message, since org.json removes a key
     * whose value is null.
     */
    public void sendInputEvent(CharSequence text, int key) {
        try {
            JSONObject message = new JSONObject();
            JSONObject keyboardData = new JSONObject();
            message.put("data", keyboardData);
            message.put("type", "SOFTKEYBOARD");
            keyboardData.put("text", text);
            // The key is sent only when text is null; with text present it is always -1.
            keyboardData.put("key", text == null ? key : -1);
            Timber.d("rtc.sendInputText: userId %s %s", mTargetUserId, wrap(message));
            Timber.d("mqtt连接状态:" + WRCApplication.getMqtt().isConnected());
            sendEventMessage(wrap(message));
        } catch (JSONException e) {
            Timber.e(e);
            e.printStackTrace();
        }
    }

    /**
     * Each call builds a new envelope, so the logged and the sent envelope are separate objects
     * with the same content; a failed put returns null.
     */
    public JSONObject wrap(JSONObject jObject) {
        try {
            JSONObject envelope = new JSONObject();
            envelope.put("msg_type", "REMOTE_CONTROL");
            envelope.put("data", jObject);
            return envelope;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * All control messages travel as text through the RTC room; the MQTT connection state is only
     * logged by the callers.
     */
    public void sendEventMessage(JSONObject jObject) {
        mVideoRoom.sendText(jObject.toString());
    }
}
