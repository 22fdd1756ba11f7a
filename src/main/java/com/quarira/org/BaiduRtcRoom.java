/*
 * Runs a receive-only WebRTC session that shows a remote desktop's video and audio, with
 * signalling carried over MQTT. Callers add ICE servers, set the delegate and the remote view, and
 * then call loginRtcRoomWithRoomName. That method builds an MqttMessageChannel whose topics depend
 * on the test flag, wires a VideoCall to it and logs in. VideoCall reports back through the
 * listener methods: login success triggers call(), which asks DeviceManager to ring the prepared
 * device; remote render attaches the incoming video track to the view; and a peer disconnect while
 * still connected schedules a hang-up and re-call on the main thread. Outcomes reach the delegate
 * as integer codes from the nested interface.
 */
package com.quarira.org;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.quarira.sdk.util.LOG;
import com.quavomex.brid.windows.DeviceManager;
import com.quavomex.brid.windows.WRCApplication;
import com.quavomex.brid.windows.model.Device;

import java.nio.ByteBuffer;
import java.util.List;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.webrtc.EglBase;
import org.webrtc.MediaStream;
import org.webrtc.VideoTrack;
import org.quarira.sdk.PeerConnectionConfiguration;
import org.quarira.sdk.coturn.VideoCall;
import org.quarira.sdk.webrtc.EglUtils;
import org.quarira.sdk.webrtc.WebrtcEngine;

import timber.log.Timber;

public class BaiduRtcRoom implements VideoCall.OnVideoCallListener {
    private static final String TAG = "BaiduRtcRoom";
    private VideoCall videoCall;
    private RTCVideoView remoteVideoView;
    private BaiduRtcRoomDelegate mBaiduRtcRoomDelegate;
    MqttMessageChannel mMessageChannel;
    /**
     * Set only when VideoCall reports login success; sendText reads it, but only to decide whether
     * to log.
     */
    private boolean login;
    private long userId;
    private long targetUserId;
    /**
     * Main-thread handler; view initialisation and the automatic re-call are posted here.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private Context context;

    /**
     * Created in the constructor with mesh ICE and the "all" transport policy, extended by
     * addIceServer and handed to VideoCall at login, so servers should be added before login.
     */
    PeerConnectionConfiguration peerConnectionConfiguration;
    /**
     * True from login until logout; a peer disconnect schedules recall only while this is true.
     */
    private boolean connected;
    /**
     * Picks the topic family used by the channel built at login, so it must be set before login.
     */
    private boolean test;

    public BaiduRtcRoom(Context context) {
        this.context = context;
        peerConnectionConfiguration = new PeerConnectionConfiguration();
        peerConnectionConfiguration.setIceTransportType(PeerConnectionConfiguration.IceServerType.MESH);
        peerConnectionConfiguration.setIceTransportPolicy("all");
    }

    /**
     * Returns null for a null context and otherwise a fresh room on every call; no instance is
     * kept.
     */
    public synchronized static BaiduRtcRoom initWithAppID(Context context, String appID, String authorization) {
        if (context != null) {
            return new BaiduRtcRoom(context);
        }
        return null;
    }

    public void addIceServer(String url, String username, String password) {
        peerConnectionConfiguration.addIceServer(url, username, password);

    }

    public static void setVerbose(boolean verbose) {

    }

    public static String version() {
        return "0.0.1";
    }

    public void setTest(boolean test) {
        this.test = test;
    }

    public boolean loginRtcRoomWithRoomName(long userID, long targetID) {
        connected = true;
        this.userId = userID;
        this.targetUserId = targetID;
        // The anonymous subclass overrides both topics: with test off and sender 42 the channel
        // listens on "wrc/android/webrtc/42", and with test on it listens on "webrtc/android/42".
        // The target id feeds the pc-side topic the same way.
        mMessageChannel = new MqttMessageChannel() {
            @Override
            protected String getSenderTopic() {
                if (test)
                    return "webrtc/android/" + getSender();
                else
                    return "wrc/android/webrtc/" + getSender();
            }

            @Override
            protected String getToTopic() {
                if (test)
                    return "webrtc/pc/" + getTo();
                else
                    return "wrc/pc/webrtc/" + getTo();
            }
        };
        // The context must be an Application instance, or this cast throws ClassCastException.
        videoCall = new VideoCall((Application) context);
        videoCall.setMessageChannel(mMessageChannel);
        // Defaults are added only when no server was configured beforehand, so any earlier
        // addIceServer call suppresses the whole default pair.
        if (peerConnectionConfiguration.getIceServers().isEmpty()) {
            addIceServer("stun:203.0.113.10:3478", null, null);
            addIceServer("turn:203.0.113.10:3478", "TURN_USERNAME", "TURN_PASSWORD");
        }
        videoCall.setPeerConnectionConfiguration(peerConnectionConfiguration);
        // The session sends nothing and only receives remote video and audio.
        videoCall.setHasVideoSend(false);
        videoCall.setHasAudioSend(false);
        videoCall.setHasVideoRecv(true);
        videoCall.setHasAudioRecv(true);
        videoCall.setOnVideoCallListener(this);
        videoCall.setSender(userID);
        videoCall.setTo(targetID);
        // Completion comes back asynchronously as EVENT_LOGIN_SUCCESS in onEvent, which then
        // places the call; the true returned below does not mean login worked.
        videoCall.login();
        return true;
    }

    /**
     * Hangs up the stale connection before ringing the device again; any exception is swallowed so
     * a failed retry does not escape the handler task.
     */
    private void recall() {
        try {
            videoCall.hangup();
            call();
        } catch (Exception ignore) {
        }
    }

    public boolean logoutRtcRoom() {
        try {
            // Cleared first so that a disconnect event produced by the logout itself finds
            // connected false and does not schedule recall.
            connected = false;
            videoCall.logout();
            remoteVideoView.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public synchronized void destroy() {

    }

    public boolean setBaiduRtcRoomDelegate(BaiduRtcRoomDelegate baiduRtcRoomDelegate) {
        this.mBaiduRtcRoomDelegate = baiduRtcRoomDelegate;
        return true;
    }

    public void setRemoteVideoView(RTCVideoView videoView) {
        remoteVideoView = videoView;
        // View initialisation is posted to the main thread; with no root EGL context it logs and
        // leaves the view uninitialised.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                EglBase.Context eglBaseContext = EglUtils.getRootEglBaseContext();

                // Create video renderer.
                if (eglBaseContext == null) {
                    LOG.e(TAG, "Failed to render a VideoTrack!");
                    return;
                }

                remoteVideoView.init(eglBaseContext, null);
                remoteVideoView.setEnableHardwareScaler(true /* enabled */);
            }
        });
    }

    public void setLocalDisplay(RTCVideoView videoView) {

    }

    public void enableAns(boolean enable) {

    }


    @Override
    public void onEvent(int event) {
        switch (event) {
            // disconnected
            case VideoCall.EVENT_PEER_CONNECTION_STATE_DISCONNECTED:
                // Reports the local userId, not the peer's, and the delegate must already be set,
                // since it is called without a null check.
                mBaiduRtcRoomDelegate.onRoomEventUpdate(BaiduRtcRoomDelegate.RTC_ROOM_EVENT_REMOTE_GONE, userId, null);
                if (connected)
                    mHandler.post(this::recall);
                break;
            // logged in
            case VideoCall.EVENT_LOGIN_SUCCESS:
                login = true;
                mBaiduRtcRoomDelegate.onRoomEventUpdate(BaiduRtcRoomDelegate.RTC_ROOM_EVENT_LOGIN_OK, userId, null);
                // Login success is what starts the device call; the only other caller in this
                // class is recall.
                call();
                break;
        }
    }

    @Override
    public void onLocalRender(final String streamURL) {
        Timber.d("onLocalRender");
    }

    @Override
    public void onRemoteRender(final long userId, final String streamURL) {
        Timber.d("onRemoteRender");
        final VideoTrack videoTrack = getVideoTrackForStreamURL(streamURL);
        try {
            // The listener reports REMOTE_RENDERING with the room's own userId through
            // BaiduRtcRoom.this, because this method's userId parameter shadows the field.
            remoteVideoView.setFirstFrameEventListener(new Runnable() {
                @Override
                public void run() {
                    mBaiduRtcRoomDelegate.onRoomEventUpdate(BaiduRtcRoomDelegate.RTC_ROOM_EVENT_REMOTE_RENDERING, BaiduRtcRoom.this.userId, null);
                }
            });
            // When no track was found, videoTrack is null, addSink throws, and the catch below
            // releases the view.
            videoTrack.addSink(remoteVideoView);
        } catch (Throwable e) {
            LOG.e(TAG, "Failed to add renderer", e);
            remoteVideoView.release();
        }
    }

    /**
     * 通过视频流的id拿到视频流的存储者，然后得到他的视频轨迹。
     */
    protected VideoTrack getVideoTrackForStreamURL(String streamURL) {
        // The engine is fetched before streamURL is checked. The result is null for a null URL, a
        // missing engine, an unknown tag or a stream without video tracks, and otherwise it is the
        // stream's first video track.
        WebrtcEngine webrtcEngine = videoCall.getPeerConnectionClient().getWebrtcEngine();
        if (streamURL != null) {
            if (webrtcEngine == null) {
                return null;
            }
            MediaStream stream = webrtcEngine.getStreamForTag(streamURL);
            List<VideoTrack> videoTracks;
            if (stream != null && (videoTracks = stream.videoTracks).size() > 0) {
                return videoTracks.get(0);
            }
        }
        return null;
    }

    @Override
    public void onUserJoined(long userId, String streamURL) {
        Timber.d("onUserJoined");
    }

    @Override
    public void onUserLeaving(long userId) {
        Timber.d("onUserLeaving");
        // Unlike the other events, this one carries the leaving user's id from the parameter.
        mBaiduRtcRoomDelegate.onRoomEventUpdate(BaiduRtcRoomDelegate.RTC_ROOM_EVENTS_DISBAND_ROOM, userId, null);
    }

    public void call() {
        // The device to call is whatever the data center holds as prepared; with none,
        // CONNECTION_LOST is reported and no MQTT call is made.
        Device device = WRCApplication.getInstance().getDataCenter().getPrepareDevice();
        if (device == null) {
            Timber.e("控制设备信息不能位空");
            mBaiduRtcRoomDelegate.onRoomEventUpdate(BaiduRtcRoomDelegate.RTC_ROOM_EVENT_CONNECTION_LOST, userId, null);
            return;
        }
        Timber.d("呼叫远程桌面上线");
        // Success only means the request was sent, and the peer's arrival is seen later through
        // VideoCall callbacks; a failure reports CONNECTION_LOST.
        DeviceManager.getInstance().rcWindowsDesktop(device, new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken asyncActionToken) {
                Timber.d("呼叫成功，等待对方上线");
            }

            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                mBaiduRtcRoomDelegate.onRoomEventUpdate(BaiduRtcRoomDelegate.RTC_ROOM_EVENT_CONNECTION_LOST, userId, null);
                Timber.e("远程协助失败, mqtt可能未连接");
            }
        });
    }


    @Override
    public void onMessage(String message) {
        Timber.e("收到消息:" + message);
    }

    public void sendText(String msg) {
        // A missing login is only logged; the send is still attempted, and its exceptions are
        // printed rather than thrown.
        if (!login)
            Timber.e("发送消息失败，未登录");
        try {
            videoCall.sendText(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * These codes are passed as the first argument of onRoomEventUpdate, and in this class the
     * second argument is always a user id. This class emits only LOGIN_OK, CONNECTION_LOST,
     * REMOTE_RENDERING, REMOTE_GONE and DISBAND_ROOM.
     */
    public interface BaiduRtcRoomDelegate {
        int RTC_ROOM_EVENT_LOGIN_OK = 100;
        int RTC_ROOM_EVENT_LOGIN_TIMEOUT = 101;
        int RTC_ROOM_EVENT_LOGIN_ERROR = 102;
        int RTC_ROOM_EVENT_CONNECTION_LOST = 103;
        int RTC_ROOM_EVENT_REMOTE_COMING = 104;
        int RTC_ROOM_EVENT_REMOTE_LEAVING = 105;
        int RTC_ROOM_EVENT_REMOTE_RENDERING = 106;
        int RTC_ROOM_EVENT_REMOTE_GONE = 107;
        int RTC_ROOM_EVENT_REMOTE_AUDIO_ARRIVED = 108;
        int RTC_ROOM_EVENT_REMOTE_AUDIO_REMOVED = 109;
        int RTC_ROOM_EVENTS_DISBAND_ROOM = 112;
        int RTC_ROOM_EVENTS_SOMEBODY_SHUTUPED = 113;
        int RTC_ROOM_EVENTS_SOMEBODY_DISSHUTUPED = 114;
        int RTC_ROOM_EVENTS_SOMEBODY_KICKOFFED = 115;
        int RTC_ROOM_EVENTS_LIVE_PUBLISH_SUCCESS = 116;
        int RTC_ROOM_EVENTS_LIVE_PUBLISH_FAIL = 117;
        int RTC_ROOM_EVENTS_LIVE_INTRERRUPT = 118;
        int RTC_ROOM_EVENT_ON_USER_JOINED_ROOM = 300;
        int RTC_ROOM_EVENT_ON_USER_LEAVING_ROOM = 301;
        int RTC_ROOM_EVENT_ON_USER_MESSAGE = 302;
        int RTC_ROOM_EVENT_ON_USER_ATTRIBUTE = 303;
        int RTC_ROOM_EVENT_REMOTE_VIDEO_SIZE_CHANGE = 500;
        int RTC_ROOM_SET_EXTERNAL_SURFACE_ERROR = 600;
        int RTC_ROOM_SO_LATER_DOWNLOADING_FAIL = 400;
        int RTC_ROOM_SO_LATER_LOADING_FAIL = 401;
        int RTC_ROOM_SERVER_KEEPALIVE_TIMEOUT_ERROR = 402;
        int RTC_ROOM_USERID_ALREADY_EXIST_ERROR = 436;
        int RTC_ROOM_PEER_CONNECTION_ERROR = 10000;
        int RTC_STATE_SENDING_MEDIA_OK = 2001;
        int RTC_STATE_SENDING_MEDIA_FAILED = 2002;
        int RTC_STATE_STREAM_DOWN = 2003;
        int RTC_STATE_STREAM_UP = 2000;
        int RTC_STATE_STREAM_SLOW_LINK_LEVEL0 = 2100;
        int RTC_STATE_STREAM_SLOW_LINK_LEVEL1 = 2101;
        int RTC_STATE_STREAM_SLOW_LINK_LEVEL2 = 2102;
        int RTC_STATE_STREAM_SLOW_LINK_LEVEL3 = 2103;
        int RTC_STATE_STREAM_SLOW_LINK_LEVEL4 = 2104;
        int RTC_STATE_STREAM_SLOW_LINK_LEVEL5 = 2105;
        int RTC_STATE_STREAM_SLOW_LINK_LEVEL6 = 2106;
        int RTC_STATE_STREAM_SLOW_LINK_LEVEL7 = 2107;
        int RTC_STATE_STREAM_SLOW_LINK_LEVEL8 = 2108;
        int RTC_STATE_STREAM_SLOW_LINK_LEVEL9 = 2109;
        int RTC_ROOM_EVENT_AVAILABLE_SEND_BITRATE = 200;
        int RTC_ROOM_EVENT_AVAILABLE_SEND_PACKET_LOSS = 201;

        void onRoomEventUpdate(int eventType, long data, String extraInfo);

        void onRoomDataMessage(ByteBuffer msg);

        void onStreamInfoUpdate(String[] streamInfo);

        void onErrorInfoUpdate(int error);

        void onEngineStatisticsInfo(int engineStatisticsInfo);

        void onPeerConnectStateUpdate(int state);


    }


}
