/*
 * Robolectric tests of the remote-desktop screen against the local backend and MQTT broker that
 * `Backend` starts. `connect` signs user 1001 in over HTTP, connects device dev1, and plays the PC
 * side as a Paho client that records the `handleId` of the app's offer. It then opens
 * `RtcDesktopActivity` and keeps the first of two data channels, whose `sent` list `assertSent`
 * reads and clears in order. The input tests compare exact JSON strings built by `mouse`, so field
 * order matters. The last three tests drive SDK objects of their own through `Loopback` and a
 * proxy `recorder` instead of the screen.
 */
package com.quavomex.brid.windows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quavomex.brid.windows.model.Account;
import com.quavomex.brid.windows.model.Device;
import com.quavomex.brid.windows.service.MqttTestHost;
import com.quavomex.brid.windows.service.WRCMqttService;
import com.zentenia.util.JsonUtils;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quarira.sdk.MessageChannel;
import org.quarira.sdk.PeerConnectionClient;
import org.quarira.sdk.coturn.VideoCall;
import org.quarira.sdk.coturn.VideoCallMessageChannel;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDisplay;
import org.webrtc.DataChannel;
import org.webrtc.MediaStream;

import backend.Backend;

/** Remote desktop: user 1001 controls the seed's PC dev1 (user 2001) through the backend/PC stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RtcDesktopActivityTest {
    /**
     * The MQTT service started for each test; `tearDown` stops it after the activity is destroyed.
     */
    private ServiceController<WRCMqttService> service;
    private ActivityController<RtcDesktopActivity> controller;
    private RtcDesktopActivity activity;
    /**
     * The PC-side data channel. Its `sent` list collects every string the app writes, and
     * `assertSent` compares the list and then empties it.
     */
    private DataChannel channel;
    private MqttClient pc;
    /**
     * Written by the Paho callback thread when the offer arrives and polled by the test thread,
     * hence volatile.
     */
    private volatile String handleId;
    /**
     * Size of the remote video view after setup lays it out; `mouse` appends it as `w` and `h` to
     * every expected touch message.
     */
    private int w;
    private int h;

    @Before
    public void connect() throws Exception {
        // `start` and then `reset` give each test the seed data, whatever an earlier test changed.
        Backend.start();
        Backend.reset();
        // `CHANNELS` is static, so it is cleared first; otherwise the wait for a count of 2 and
        // index 0 would see channels from an earlier test.
        DataChannel.CHANNELS.clear();
        service = MqttTestHost.startService();
        // as the login page and the Remote tab do before the desktop opens
        JSONObject account = post("/user/login", null, new JSONObject().put("phone", "13800000001").put("password", "123456"));
        // The login response's data is parsed into an `Account` and stored as the login page
        // would; the token from the same response authorizes the device call below.
        MqttTestHost.login(JsonUtils.fromJson(account.toString(), Account.class));
        JSONObject device = post("/device/connect", account.getString("token"),
                new JSONObject().put("authCode", "111111111").put("authPassword", "111111"));
        WRCApplication.getInstance().getDataCenter().connectDevice(JsonUtils.fromJson(device.toString(), Device.class));
        // the PC's end of the signaling, seen from the broker: it names its session in the offer
        pc = new MqttClient("tcp://127.0.0.1:" + Backend.brokerPort(), "pc2001", new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName("wrc");
        options.setPassword("wrc-local".toCharArray());
        pc.connect(options);
        // The app publishes to user 1001's topic. The callback keeps the offer's `handleId`, which
        // the hang-up test must echo back.
        pc.subscribe("wrc/android/webrtc/1001", (topic, message) -> {
            JSONObject json = new JSONObject(new String(message.getPayload(), StandardCharsets.UTF_8));
            if ("offer".equals(json.optString("command"))) handleId = json.getJSONObject("data").getString("handleId");
        });

        // `target_userid` is passed as a long (2001L), the owner of dev1; `setup` runs the full
        // create, start and resume sequence.
        controller = Robolectric.buildActivity(RtcDesktopActivity.class,
                new Intent().putExtra("userid", "1001").putExtra("target_userid", 2001L)).setup();
        activity = controller.get();
        // the first channel made is the one the PC's offer asked for; the app then opens its own
        MqttTestHost.await(() -> DataChannel.CHANNELS.size() == 2);
        channel = DataChannel.CHANNELS.get(0);
        assertEquals("channel", channel.label());
        assertEquals(DataChannel.State.OPEN, channel.state());
        View render = activity.findViewById(R.id.remote_rtc_video_view);
        w = render.getWidth();
        h = render.getHeight();
    }

    @After
    public void tearDown() throws Exception {
        // Null if `connect` failed before the activity was built; the service and the PC client
        // are still shut down.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        MqttTestHost.stop(service);
        pc.disconnect();
    }

    @Test
    public void inputReachesThePcAsRemoteControlJson() throws Exception {
        // The backend stores the app's answer for dev1. An `m=application` line shows that the
        // answer carries the data channel the input travels on.
        MqttTestHost.await(() -> Backend.rtcAnswer("dev1") != null);
        assertTrue(Backend.rtcAnswer("dev1").contains("m=application"));
        View desktop = activity.findViewById(R.id.windows_desktop_view);

        // a tap: the pointer moves there, then a left single tap once no second tap follows
        touch(desktop, MotionEvent.ACTION_DOWN, 40, 50);
        touch(desktop, MotionEvent.ACTION_UP, 40, 50);
        // 400 ms lets the wait for a second tap run out, so the single tap is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertSent(mouse(0, 0, 2, 40, 50), mouse(0, 1, 0, 40, 50));

        // a long press holds the left button down, and a cancelled touch lets it go
        touch(desktop, MotionEvent.ACTION_DOWN, 40, 50);
        // Holding 600 ms passes the long-press delay, so the move is followed by a left press
        // (state 1); the cancel then sends the release (state 0).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        touch(desktop, MotionEvent.ACTION_CANCEL, 40, 50);
        assertSent(mouse(0, 0, 2, 40, 50), mouse(0, 0, 1, 40, 50), mouse(0, 0, 0, 40, 50));

        // The right button on the control bar sends press then release at (0, 0), not at the last
        // pointer position.
        activity.findViewById(R.id.control_mouse_right).performClick();
        assertSent(mouse(2, 0, 1, 0, 0), mouse(2, 0, 0, 0, 0));

        activity.findViewById(R.id.control_roller_up).performClick();
        // The scroll-up control sends type 2 with delta 1, and no coordinates.
        assertSent("{\"msg_type\":\"REMOTE_CONTROL\",\"data\":{\"type\":2,\"data\":{\"delta\":1}}}");

        EditText source = activity.findViewById(R.id.source);
        // A delete key released in the hidden input field becomes key 8 on the soft-keyboard
        // channel.
        source.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        assertSent("{\"msg_type\":\"REMOTE_CONTROL\",\"data\":{\"data\":{\"key\":8},\"type\":\"SOFTKEYBOARD\"}}");

        // Typed text is sent whole, with key -1, as a single message.
        source.append("hi");
        assertSent("{\"msg_type\":\"REMOTE_CONTROL\",\"data\":{\"data\":{\"text\":\"hi\",\"key\":-1},\"type\":\"SOFTKEYBOARD\"}}");

        // back while a mouse hovers over the desktop is a right click there, and the screen stays
        hover(desktop, MotionEvent.ACTION_HOVER_ENTER, 60, 70);
        hover(desktop, MotionEvent.ACTION_HOVER_MOVE, 60, 70);
        assertSent(mouse(0, 0, 2, 60, 70));
        // Back while hovering sends the move again, then a right press and release at the hover
        // point. Finishing would end the session, so the next assertion checks it stays open.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertSent(mouse(0, 0, 2, 60, 70), mouse(2, 0, 1, 60, 70), mouse(2, 0, 0, 60, 70));
        assertFalse(activity.isFinishing());

        // two fingers tapped and lifted before the mouse detector's timer are a right click
        activity.mMouseDetector.onTouchEvent(TestActivityTest.event(MotionEvent.ACTION_DOWN, 30, 40));
        activity.mMouseDetector.onTouchEvent(TestActivityTest.event(MotionEvent.ACTION_POINTER_DOWN | 1 << 8, 30, 40, 50, 40));
        activity.mMouseDetector.onTouchEvent(TestActivityTest.event(MotionEvent.ACTION_POINTER_UP | 1 << 8, 30, 40, 50, 40));
        activity.mMouseDetector.onTouchEvent(TestActivityTest.event(MotionEvent.ACTION_UP, 30, 40));
        assertSent(mouse(2, 0, 1, 30, 40), mouse(2, 0, 0, 30, 40));

        // leaving the screen briefly keeps the session: input still reaches the PC on return
        controller.pause().stop().restart().resume();
        activity.findViewById(R.id.control_roller_up).performClick();
        assertSent("{\"msg_type\":\"REMOTE_CONTROL\",\"data\":{\"type\":2,\"data\":{\"delta\":1}}}");
    }

    @Test
    public void theKeyboardBarShowsAboveTheSoftKeyboard() {
        View bar = activity.findViewById(R.id.keyboard_ext);
        // the visible frame is the display's here: the soft keyboard takes its lower half
        int top = activity.getResources().getDisplayMetrics().heightPixels / 2;
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(top);
        // A new layout pass makes the activity measure the visible frame again; the 400 ms idle
        // lets it place the bar.
        activity.getWindow().getDecorView().requestLayout();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The bar's bottom must sit exactly at the visible frame's edge.
        assertEquals(top, bar.getBottom());
        // a touch on the desktop moves the pointer and lays out again: the bar stays
        touch(activity.findViewById(R.id.windows_desktop_view), MotionEvent.ACTION_DOWN, 40, 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(top, bar.getBottom());
    }

    @Test
    public void thePcHangingUpClosesTheScreen() throws Exception {
        // `handleId` is only known once the app's offer reached the PC, so the hang-up waits for
        // it.
        MqttTestHost.await(() -> handleId != null);
        // The hang-up is published on the app's own topic with the session's `handleId` and sender
        // 2001, as the PC would send it.
        pc.publish("wrc/android/webrtc/1001", new JSONObject().put("command", "hangup").put("data",
                new JSONObject().put("handleId", handleId).put("sender", 2001)).toString().getBytes(StandardCharsets.UTF_8), 1, false);
        MqttTestHost.await(activity::isFinishing);
    }

    // The SDK under the screen, on objects of its own: media controls, a call's life, keepalives

    @Test
    public void muteTurnsTheCameraAndMicrophoneOffAndUnmuteOn() throws Exception {
        // Camera "0" is added to the shadow camera service so that `prepareCamera` finds a device
        // to open.
        CameraManager cameras = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        // A separate `VideoCall`, independent of the activity's session, supplies the client under
        // test.
        PeerConnectionClient client = new VideoCall(activity.getApplication()).getPeerConnectionClient();
        client.prepareCamera();
        // The stream id appears asynchronously, so the test waits for it before looking up the
        // stream.
        MqttTestHost.await(() -> client.getCameraStreamId() != null);
        MediaStream stream = client.getWebrtcEngine().getStreamForTag(client.getCameraStreamId());
        client.muteCamera(true);
        client.muteMicPhone(true);
        // Muting is checked on the first video and audio track of the camera stream, and it may
        // take effect asynchronously, so it is awaited.
        MqttTestHost.await(() -> !stream.videoTracks.get(0).enabled() && !stream.audioTracks.get(0).enabled());
        client.muteCamera(false);
        client.muteMicPhone(false);
        MqttTestHost.await(() -> stream.videoTracks.get(0).enabled() && stream.audioTracks.get(0).enabled());
    }

    /** Logged in again right after a logout, a call offers and connects on the PC's answer. */
    @Test
    public void aCallLoggedInAgainConnectsOnTheAnswerToItsOffer() throws Exception {
        // The call signals only through `Loopback`, so the offer can be read from `sent` and the
        // answer injected by hand.
        Loopback server = new Loopback();
        List<Object> events = new CopyOnWriteArrayList<>();
        VideoCall call = new VideoCall(activity.getApplication());
        call.setMessageChannel(server);
        call.setOnVideoCallListener(recorder(VideoCall.OnVideoCallListener.class, events));
        call.login();
        call.logout();
        call.login();
        // Two `EVENT_LOGIN_SUCCESS` codes prove that the second login after the logout succeeded
        // too.
        MqttTestHost.await(() -> Collections.frequency(events, VideoCall.EVENT_LOGIN_SUCCESS) == 2);
        call.startPublish();
        MqttTestHost.await(() -> server.last("offer") != null);
        JsonObject offer = server.last("offer").getAsJsonObject("data");
        // The answer reuses the offer's own SDP and `handleId`. It enters through the callback
        // handed to `setCallback`, as if the server had replied.
        server.callback.onMessage(new JSONObject().put("command", "answer").put("data", new JSONObject()
                .put("handleId", offer.get("handleId").getAsString()).put("jsep", new JSONObject().put("type", "answer")
                        .put("sdp", offer.getAsJsonObject("jsep").get("sdp").getAsString()))).toString());
        MqttTestHost.await(() -> events.contains(VideoCall.EVENT_PEER_CONNECTION_STATE_CONNECTED));
        call.logout();
    }

    /** A keepalive answered in time raises nothing; one left unanswered for 5 s is reported. */
    @Test
    public void anUnansweredKeepaliveIsReported() throws Exception {
        // The same `Loopback` stands in for the server; keepalives show up in its `sent` list.
        Loopback server = new Loopback();
        List<Object> calls = new CopyOnWriteArrayList<>();
        VideoCallMessageChannel signaling = new VideoCallMessageChannel();
        signaling.setMessageChannel(server);
        signaling.setDelegate(recorder(VideoCallMessageChannel.Callback.class, calls));
        signaling.connect();
        // After 25 s of looper time a keepalive has been sent. The ack echoes its `transaction`,
        // which `last` finds as the newest keepalive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        server.callback.onMessage(new JSONObject().put("command", "ack")
                .put("transaction", server.last("keepalive").get("transaction").getAsString()).toString());
        // Another 25 s with the ack in place records no timeout, but 5 s more leaves the next
        // keepalive unanswered long enough to be reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertFalse(calls.contains("onServerAckTimeout"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(calls.contains("onServerAckTimeout"));
        signaling.disconnect();
    }

    /** A signaling channel with no server behind it: it opens at once and keeps what is sent. */
    private static class Loopback implements MessageChannel {
        /**
         * `CopyOnWriteArrayList`, so `last` can scan the list while messages are being added.
         */
        final List<JsonObject> sent = new CopyOnWriteArrayList<>();
        Callback callback;

        /** The last message sent with this command, or null. */
        JsonObject last(String command) {
            // Scans from the end, so the newest match wins. Every recorded message must carry a
            // `command` string, because `getAsString` is called on the result of `get`.
            for (int i = sent.size() - 1; i >= 0; i--) {
                if (command.equals(sent.get(i).get("command").getAsString())) return sent.get(i);
            }
            return null;
        }

        @Override public void setCallback(Callback cb) { callback = cb; }
        @Override public void setSender(long sender) { }
        @Override public void setTo(long to) { }
        /**
         * The channel reports itself connected even before `connect` is called.
         */
        @Override public boolean isConnected() { return true; }
        @Override public void sendMessage(String message) { sent.add(JsonParser.parseString(message).getAsJsonObject()); }
        /**
         * `onOpen` is called synchronously, so `setCallback` must have run first, or `callback` is
         * null.
         */
        @Override public void connect() { callback.onOpen(); }
        @Override public void close() { }
    }

    /** A listener that records each call's name, or for onEvent its code. */
    @SuppressWarnings("unchecked")
    private static <T> T recorder(Class<T> type, List<Object> calls) {
        // A JDK dynamic proxy implementing only `type`. Because it returns null, every listener
        // method must return void or an object type; a primitive return would fail on unboxing.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // For `onEvent`, the first argument (the event code) is stored instead of the name,
            // which is why tests look for `EVENT_*` values in the list.
            calls.add(method.getName().equals("onEvent") ? args[0] : method.getName());
            return null;
        });
    }

    /**
     * Builds the exact text the app is expected to send, with keys in the serializer's order,
     * since `assertSent` compares whole strings. For example, `mouse(2, 0, 1, 0, 0)` is a
     * right-button press at the origin.
     */
    private String mouse(int button, int clickCount, int state, int x, int y) {
        return "{\"msg_type\":\"REMOTE_CONTROL\",\"data\":{\"data\":{\"button\":" + button + ",\"clickCount\":" + clickCount
                + ",\"state\":" + state + ",\"x\":" + x + ",\"y\":" + y + ",\"w\":" + w + ",\"h\":" + h + "},\"type\":\"TOUCHEVENT\"}}";
    }

    /** What the PC's data channel took since the last check, in order. */
    private void assertSent(String... json) throws InterruptedException {
        // Waits until at least as many messages arrived as expected, then demands an exact,
        // ordered match, so any extra message fails the assertion.
        MqttTestHost.await(() -> channel.sent.size() >= json.length);
        assertEquals(String.join("\n", json), String.join("\n", channel.sent));
        channel.sent.clear();
    }

    /**
     * A single-pointer event with the same down time and event time, dispatched straight to the
     * view rather than through the activity.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static void hover(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        // Marking the source as a mouse makes the view treat the generic event as a hover.
        event.setSource(InputDevice.SOURCE_MOUSE);
        view.dispatchGenericMotionEvent(event);
    }

    /** A backend call as the app's pages make it; returns the data of {ret, msg, data}. */
    private static JSONObject post(String path, String token, JSONObject body) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(Backend.baseUrl() + path).openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/json");
        // Only the device call sends a token; login passes null and gets no `User-Token` header.
        if (token != null) http.setRequestProperty("User-Token", token);
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("data");
    }
}
