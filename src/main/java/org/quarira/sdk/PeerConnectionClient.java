/*
 * Drives WebRTC peer connections keyed by a string id through a WebrtcEngine, and turns the
 * engine's named JSON events into typed calls on a PeerConnectionEvents listener. On the offering
 * side, createOffer sets up the connection, attaches the local camera stream (capturing it first
 * if there is none), creates an offer, applies it locally and hands it to the listener. On the
 * answering side, createAnswer applies the received description remotely, optionally attaches
 * media, then creates and applies an answer. Stream ids recorded by the capture methods and the
 * ICE configuration are shared across all connections. Work moves between the calling thread, the
 * engine's executor and the UI thread, and the listener must be set before any of it starts.
 */
package org.quarira.sdk;

import android.app.Application;
import android.text.TextUtils;
import android.util.Base64;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.VideoTrack;
import org.quarira.sdk.util.Callback;
import org.quarira.sdk.util.JSON;
import org.quarira.sdk.util.LOG;
import org.quarira.sdk.util.PromiseImpl;
import org.quarira.sdk.util.UiThreadUtil;
import org.quarira.sdk.util.WritableMap;
import org.quarira.sdk.webrtc.ThreadUtils;
import org.quarira.sdk.webrtc.WebrtcContext;
import org.quarira.sdk.webrtc.WebrtcEngine;

/**
 * One instance owns exactly one engine, created in the constructor and torn down by close(); every
 * peer connection id handled here lives inside that engine.
 */
public class PeerConnectionClient {

    public static final String TAG = "PeerConnectionClient";

    /**
     * Capture size and rate settings; in this class they are read only by isHDVideo, not by the
     * capture constraints built in getUserMedia.
     */
    private int videoWidth = 720;
    private int videoHeight = 1280;
    private int videoFps = 30;

    private boolean mHasAudioSend = true;
    /**
     * Consulted in createAnswer for MESH transport: when false, the answer is created without
     * attaching or capturing a camera stream.
     */
    private boolean mHasVideoSend = true;
    private boolean mHasDataSend = true;
    private boolean mHasAudioRecv = true;
    private boolean mHasVideoRecv = true;
    private boolean mHasDataRecv = true;

    /**
     * Replaced wholesale by setConfiguration, so ICE servers added earlier through addIceServer
     * are lost with the old object; it is serialised afresh in every createPeerConnection call.
     */
    private PeerConnectionConfiguration configuration;

    public void setConfiguration(PeerConnectionConfiguration configuration) {
        this.configuration = configuration;
    }

    public WebrtcEngine getWebrtcEngine() {
        return webrtcEngine;
    }

    private WebrtcEngine webrtcEngine;
    private WebrtcContext webrtcContext;

    /**
     * localStreamId and cameraStreamId are both set to the same id by a successful getUserMedia;
     * they stay null until then. screenStreamId is set only by getDisplayMedia.
     */
    private String localStreamId;
    private String cameraStreamId;
    private String screenStreamId;

    private Map<String, Integer> dataChannelMap = new HashMap<>();

    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    public void setVideoFps(int videoFps) {
        this.videoFps = videoFps;
    }

    public boolean isHDVideo() {
        // Compares pixel area, so orientation does not matter: the default 720x1280 gives 921600,
        // equal to 1280*720, so true; 640x480 gives 307200, so false.
        return this.videoWidth * this.videoHeight >= 1280 * 720;
    }

    public void setHasAudioSend(boolean hasAudioSend) {
        mHasAudioSend = hasAudioSend;
    }

    public void setHasVideoSend(boolean hasVideoSend) {
        mHasVideoSend = hasVideoSend;
    }

    public void setHasDataSend(boolean hasDataSend) {
        mHasDataSend = hasDataSend;
    }

    public void setHasAudioRecv(boolean hasAudioRecv) {
        mHasAudioRecv = hasAudioRecv;
    }

    public void setHasVideoRecv(boolean hasVideoRecv) {
        mHasVideoRecv = hasVideoRecv;
    }

    public void setHasDataRecv(boolean hasDataRecv) {
        mHasDataRecv = hasDataRecv;
    }

    /**
     * Builds the engine and routes every engine event through onPeerConnectionEvent. The engine
     * passes the event name as args[0] and a JSONObject as args[1]. A failed cast, or any
     * exception thrown while handling, including from listener code, is caught and logged here
     * instead of reaching the engine.
     */
    public PeerConnectionClient(Application application) {
        webrtcContext = new WebrtcContext(application);
        webrtcEngine = new WebrtcEngine(webrtcContext);
        webrtcEngine.setEventListener(new Callback() {
            @Override
            public void invoke(Object... args) {
                try {
                    String event = (String) args[0];
                    JSONObject params = (JSONObject) args[1];
                    onPeerConnectionEvent(event, params);
                } catch (Exception e) {
                    LOG.e(TAG, "Error onPeerConnectionEvent " + Arrays.toString(args), e);
                }
            }
        });
        // Default configuration, so addIceServer works even if setConfiguration is never called.
        configuration = new PeerConnectionConfiguration();
    }

    /**
     * Dispatches by event name; unknown names are ignored. Missing string keys come back from
     * optString as "", which every state mapper below turns into null, so the listener can receive
     * a null state. Most events carry the connection id under "id", except "message" and
     * "datachannelstatechanged".
     */
    protected void onPeerConnectionEvent(String event, JSONObject params) {
        LOG.d(TAG, "event:" + event + " params:" + params);
        switch (event) {
            case "connectionstatechange": {
                String id = params.optString("id");
                String connectionState = params.optString("connectionState");
                // Example: {"id":"p1","connectionState":"connected"} reaches the listener as
                // ("p1", CONNECTED).
                peerConnectionEvents.onPeerConnectionStateChange(id, peerConnectionState(connectionState));
                break;
            }
            case "iceconnectionstatechange": {
                String id = params.optString("id");
                String iceConnectionState = params.optString("iceConnectionState");
                LOG.d(TAG, "iceconnectionstatechange id: " + id + " ICE connection state changed to: : " + iceConnectionState);
                peerConnectionEvents.onIceConnectionStateChange(id, iceConnectionState(iceConnectionState));
                break;
            }
            case "icegatheringstatechange": {
                //onIceGatheringStateChange
                String id = params.optString("id");
                String iceGatheringState = params.optString("iceGatheringState");
                // a null candidate signals the end of gathering
                if ("complete".equals(iceGatheringState)) {
                    // The null candidate is delivered before onIceGatheringStateChange, so the
                    // listener sees end-of-candidates before it sees the COMPLETE state.
                    peerConnectionEvents.onLocalIceCandidate(id, null);
                }
                peerConnectionEvents.onIceGatheringStateChange(id, iceGatheringState(iceGatheringState));
                break;
            }
            case "signalingstatechange": {
                //onSignalingStateChange
                String id = params.optString("id");
                String signalingState = params.optString("signalingState");
                LOG.d(TAG, "signalingstatechange id: " + id + " Signaling state changed to: " + signalingState);
                peerConnectionEvents.onSignalingStateChange(id, signalingState(signalingState));
                break;
            }
            case "addstream": {
                //addstream
                String id = params.optString("id");
                String streamId = params.optString("streamId");
                String streamTag = params.optString("streamTag");
                // Only this event is posted to the UI thread; the others reach the listener on
                // whatever thread the engine raises them on.
                UiThreadUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LOG.d(TAG, "debug: onRemoteRender id:" + id + " streamId:" + streamId + " streamTag:" + streamTag);
                        peerConnectionEvents.onRemoteRender(id, streamId, streamTag);
                    }
                });
                break;
            }
            case "message": {
                // Here "id" is the data channel id, and the connection id comes from
                // "peerConnectionId"; a missing "id" yields channel 0 from optInt.
                String id = params.optString("peerConnectionId");
                int channelId = params.optInt("id");
                String type = params.optString("type");
                String data = params.optString("data");
                peerConnectionEvents.onMessage(id, channelId, type, data);
                break;
            }
            case "icecandidate": {
                String id = params.optString("id");
                JSONObject candidateJSONObject = params.optJSONObject("candidate");
                // An icecandidate event without a candidate object is dropped; the end of
                // gathering is reported from the icegatheringstatechange branch instead.
                if (candidateJSONObject != null) {
                    int sdpMLineIndex = candidateJSONObject.optInt("sdpMLineIndex");
                    String sdpMid = candidateJSONObject.optString("sdpMid");
                    String sdp = candidateJSONObject.optString("candidate");
                    IceCandidate iceCandidate = new IceCandidate(sdpMid, sdpMLineIndex, sdp);
                    peerConnectionEvents.onLocalIceCandidate(id, iceCandidate);
                }
                break;
            }
            case "datachannel": {
                String id = params.optString("id");
                JSONObject dataChannel = params.optJSONObject("dataChannel");
                // If the payload has no "dataChannel" object, optJSONObject gives null and this
                // line throws. The constructor's wrapper then logs the exception, and
                // onDataChannel is not called.
                int channelId = dataChannel.optInt("id");
                String label = dataChannel.optString("label");
                peerConnectionEvents.onDataChannel(id, channelId, label);
                break;
            }
            case "datachannelstatechanged": {
                String id = params.optString("peerConnectionId");
                int channelId = params.optInt("id");
                String state = params.optString("state");
                // Example: state "open" maps to DataChannel.State.OPEN; any unrecognised string is
                // passed on as null.
                peerConnectionEvents.onDataChannelStateChanged(id, channelId, dataChannelState(state));
                break;
            }
            default:
                break;
        }
    }

    /**
     * Passes only the label; the null third argument leaves all channel options to the engine.
     */
    public void createDataChannel(String id, String label) {
        webrtcEngine.createDataChannel(id, label, null);
    }

    /**
     * The engine takes data before type, the reverse of this method's parameter order.
     */
    public void dataChannelSend(String id, int channelId, String type, String data) {
        webrtcEngine.dataChannelSend(id, channelId, data, type);
    }

    public void dataChannelSend(String id, int channelId, String data) {
        webrtcEngine.dataChannelSend(id, channelId, data, "text");
    }

    public void dataChannelSend(String id, int channelId, byte[] data) {
        // Base64.DEFAULT wraps lines and appends a newline, so bytes {1,2,3} are sent as the text
        // "AQID\n". The receiver gets a "text" message and must decode it itself.
        webrtcEngine.dataChannelSend(id, channelId, Base64.encodeToString(data, Base64.DEFAULT), "text");
    }

    /**
     * Runs on the executor and toggles only the first video track of the camera stream, leaving it
     * in the stream and attached. Does nothing before a successful getUserMedia or when the stream
     * has no video track.
     */
    public void muteCamera(boolean mute) {
        ThreadUtils.runOnExecutor(() -> {
            if (TextUtils.isEmpty(cameraStreamId))
                return;
            MediaStream mediaStream = webrtcEngine.getStreamForTag(cameraStreamId);
            VideoTrack videoTrack = null;
            if (mediaStream != null) {
                List<VideoTrack> videoTracks = mediaStream.videoTracks;
                if (!videoTracks.isEmpty()) {
                    videoTrack = videoTracks.get(0);
                }
            }

            if (videoTrack != null) {
                videoTrack.setEnabled(!mute);
            }
        });
    }

    /**
     * Unlike muteCamera, goes through the engine by track id, and always disables, never
     * re-enables. The stream itself is not released here.
     */
    public void stopCamera() {
        ThreadUtils.runOnExecutor(() -> {
            if (TextUtils.isEmpty(cameraStreamId))
                return;
            MediaStream mediaStream = webrtcEngine.getStreamForTag(cameraStreamId);
            VideoTrack videoTrack = null;
            if (mediaStream != null) {
                List<VideoTrack> videoTracks = mediaStream.videoTracks;
                if (!videoTracks.isEmpty()) {
                    videoTrack = videoTracks.get(0);
                }
            }

            if (videoTrack != null) {
                webrtcEngine.mediaStreamTrackSetEnabled(videoTrack.id(), false);
            }
        });
    }

    /**
     * The camera stream also carries the microphone track, because getUserMedia requests audio and
     * video together. The audio device module is muted as well, even if no audio track is found,
     * but only once a camera stream id exists because of the early return.
     */
    public void muteMicPhone(boolean mute) {
        ThreadUtils.runOnExecutor(() -> {
            if (TextUtils.isEmpty(cameraStreamId)) return;

            MediaStream mediaStream = webrtcEngine.getStreamForTag(cameraStreamId);
            AudioTrack audioTrack = null;
            if (mediaStream != null) {
                List<AudioTrack> audioTracks = mediaStream.audioTracks;
                if (!audioTracks.isEmpty()) {
                    audioTrack = audioTracks.get(0);
                }
            }

            if (audioTrack != null) {
                audioTrack.setEnabled(!mute);
            }

            // Applies the mute at the device level in addition to the track flag, so capture stops
            // even for tracks not reached above.
            webrtcEngine.getOptions().getAudioDeviceModule().setMicrophoneMute(mute);
        });
    }

    /**
     * Runs synchronously on the calling thread, unlike the mute and stop methods, and acts on the
     * first video track only.
     */
    public void switchCamera() {
        if (TextUtils.isEmpty(cameraStreamId))
            return;
        MediaStream mediaStream = webrtcEngine.getStreamForTag(cameraStreamId);
        VideoTrack videoTrack = null;
        if (mediaStream != null) {
            List<VideoTrack> videoTracks = mediaStream.videoTracks;
            if (!videoTracks.isEmpty()) {
                videoTrack = videoTracks.get(0);
                webrtcEngine.mediaStreamTrackSwitchCamera(videoTrack.id());
            }
        }
    }

    /**
     * True only when a camera stream id is set, the engine still knows that stream, and it has at
     * least one video track.
     */
    public boolean isCameraStream() {
        if (TextUtils.isEmpty(cameraStreamId))
            return false;
        MediaStream mediaStream = webrtcEngine.getStreamForTag(cameraStreamId);
        if (mediaStream != null) {
            List<VideoTrack> videoTracks = mediaStream.videoTracks;
            return !videoTracks.isEmpty();
        }
        return false;
    }

    public void addIceServer(String uri) {
        addIceServer(uri, null, null);
    }

    /**
     * Credentials may be null, as the single-argument overload passes for servers without
     * authentication.
     */
    public void addIceServer(String uri, String username, String password) {
        configuration.addIceServer(uri, username, password);
    }

    /**
     * Initialises the connection with the current configuration, then uses a stats request to
     * decide when to continue. The callback may be null. On resolve it runs on whatever thread
     * settles the promise. On reject it runs after a second initialisation and is posted to the
     * ThreadUtils executor.
     */
    protected void createPeerConnection(String id, Callback callback) {
        LOG.d(TAG, "debug: createPeerConnection id:" + id);
        // The configuration is captured once here and reused for the re-initialisation in the
        // reject path.
        JSONObject conf = JSON.toJSONObject(configuration.json());
        webrtcEngine.peerConnectionInit(conf, id);

        Callback resolveCallback = new Callback() {
            @Override
            public void invoke(Object... args) {
                if (callback != null) {
                    callback.invoke(true);
                }
            }
        };

        // if the stats request fails, initialise the connection again before continuing
        Callback rejectCallback = new Callback() {
            @Override
            public void invoke(Object... args) {
                webrtcEngine.peerConnectionInit(conf, id);
                ThreadUtils.runOnExecutor(() -> {
                    if (callback != null) {
                        callback.invoke(true);
                    }
                });
            }
        };

        // The stats request only signals that the connection set up by peerConnectionInit above
        // is usable. The callback is always invoked with true, whether the promise resolves or
        // rejects, and never with false.
        webrtcEngine.peerConnectionGetStats(id, new PromiseImpl(resolveCallback, rejectCallback));
    }

    public String getLocalStreamId() {
        return this.localStreamId;
    }

    /**
     * Null until getUserMedia succeeds; it then equals getLocalStreamId().
     */
    public String getCameraStreamId() {
        return this.cameraStreamId;
    }

    public String getScreenStreamId() {
        return this.screenStreamId;
    }

    /**
     * Disables every video track of the local stream before releasing it, then releases the whole
     * engine. The stream-id fields keep their values afterwards.
     */
    public void close() {
        // Reads the field once into a local so the null check and all later calls use the same
        // engine reference.
        WebrtcEngine webrtcEngine = this.webrtcEngine;
        if (webrtcEngine == null) {
            return;
        }

        if (this.localStreamId != null) {
            MediaStream mediaStream = webrtcEngine.getStreamForTag(this.localStreamId);
            if (mediaStream != null) {
                List<VideoTrack> videoTracks = mediaStream.videoTracks;
                for (VideoTrack videoTrack : videoTracks) {
                    webrtcEngine.mediaStreamTrackSetEnabled(videoTrack.id(), false);
                }
                webrtcEngine.mediaStreamRelease(this.localStreamId);
            }
        }

        webrtcEngine.release();
    }

    public void mediaStreamRelease(String streamId) {
        WebrtcEngine webrtcEngine = this.webrtcEngine;
        if (webrtcEngine != null) {
            webrtcEngine.mediaStreamRelease(streamId);
        }
    }

    public void peerConnectionClose(String id) {
        WebrtcEngine webrtcEngine = this.webrtcEngine;
        if (webrtcEngine != null) {
            webrtcEngine.peerConnectionClose(id);
        }
    }

    public void peerConnectionRemoveStream(String id, String streamId) {
        WebrtcEngine webrtcEngine = this.webrtcEngine;
        if (webrtcEngine != null) {
            // The engine takes streamId first, the reverse of this method's parameters.
            webrtcEngine.peerConnectionRemoveStream(streamId, id);
        }
    }

    /**
     * 预先初始化摄像头（非必要）
     */
    public void prepareCamera() {
        // With a null id the captured stream is only recorded and rendered locally, not attached
        // to a connection. A later createOffer reuses it through localStreamId, and createAnswer
        // through cameraStreamId.
        getUserMedia(null, null);
    }

    /**
     * 预先初始化屏幕媒体流（非必要）
     */
    public void prepareScreen() {
        // Null id: the screen stream is recorded and rendered, but not attached to any connection.
        getDisplayMedia(null);
    }

    /**
     * 打开屏幕录制
     */
    protected void getDisplayMedia(String id) {
        webrtcEngine.getDisplayMedia(new PromiseImpl(new Callback() {
            @Override
            public void invoke(Object... args) {
                WritableMap param = (WritableMap) args[0];
                String streamId = param.optString("streamId");
                // Overwrites any earlier screen stream id without releasing that stream.
                screenStreamId = streamId;
                JSONObject track = param.optJSONObject("track");
                JSONArray tracks = new JSONArray();
                tracks.put(track);

                if (id != null) {
                    webrtcEngine.peerConnectionAddStream(streamId, id);
                }

                UiThreadUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        peerConnectionEvents.onLocalRender(streamId, tracks);
                    }
                });
            }
        }, new Callback() {
            @Override
            public void invoke(Object... args) {
                LOG.d(TAG, "error getDisplayMedia %s", args[0]);
            }
        }));
    }

    /**
     * 获取摄像头录制
     */
    protected void getUserMedia(String id, Callback callback) {
        JSONObject constraints = JSON.toJSONObject("{" +
                "  \"audio\": {}," +
                "  \"video\": {" +
                "    \"width\": 1280," +
                "    \"height\": 720," +
                "    \"frameRate\": 30," +
                "    \"deviceId\": 1" +
                "  }" +
                "}");
        webrtcEngine.getUserMedia(constraints, new Callback() {
            @Override
            public void invoke(Object... args) {
                String streamId = (String) args[0];
                JSONArray tracks = (JSONArray) args[1];

                // A second successful capture overwrites both ids; the earlier stream is not
                // released here.
                localStreamId = streamId;
                cameraStreamId = streamId;

                LOG.d(TAG, "debug: getUserMedia id:" + id + " streamId:" + streamId + " success.");

                if (id != null) {
                    LOG.d(TAG, "debug: peerConnectionAddStream id:" + id + " streamId:" + streamId);
                    webrtcEngine.peerConnectionAddStream(streamId, id);
                }

                // The callback runs on the executor right after posting the render to the UI
                // thread, so it is not guaranteed to run after onLocalRender.
                webrtcEngine.runOnExecutor(new Runnable() {
                    @Override
                    public void run() {
                        UiThreadUtil.runOnUiThread(() -> {
                            LOG.d(TAG, "debug: onLocalRender id:" + id + " streamId:" + streamId);
                            peerConnectionEvents.onLocalRender(streamId, tracks);
                        });

                        if (callback != null)
                            callback.invoke(true, streamId);
                    }
                });
            }
        }, new Callback() {
            @Override
            public void invoke(Object... err) {
                LOG.d(TAG, "invoke: error " + err[0]);
                if (callback != null) {
                    webrtcEngine.runOnExecutor(new Runnable() {
                        @Override
                        public void run() {
                            callback.invoke(false);
                        }
                    });
                }
            }
        });
    }

    /**
     * Reuses an existing local stream when localStreamId is non-empty; otherwise captures one
     * first. The capture callback's arguments are not checked, so after a failed capture the offer
     * is still created, without local media.
     */
    public void createOffer(String id) {
        LOG.d(TAG, "debug: createOffer id:" + id);
        createPeerConnection(id, new Callback() {
            @Override
            public void invoke(Object... args) {
                LOG.d(TAG, "debug: createPeerConnection1 id:" + id + " success:" + args[0]);
                if (localStreamId != null && !localStreamId.isEmpty()) {
                    LOG.d(TAG, "debug: peerConnectionAddStream id:" + id);
                    webrtcEngine.peerConnectionAddStream(localStreamId, id);
                    offerPeerConnection(id);
                } else {
                    LOG.d(TAG, "debug: getUserMedia id:" + id);
                    getUserMedia(id, new Callback() {
                        @Override
                        public void invoke(Object... args) {
                            offerPeerConnection(id);
                        }
                    });
                }
            }
        });
    }

    /**
     * Asks to receive audio and video, passing string flags. On success, args[1] is a JSONObject
     * with "type" and "sdp". The description is applied locally, with the result only logged, and
     * also handed to onLocalDescription on the executor, without waiting for the local apply to
     * finish. On failure, args[1] is an error string that is only logged.
     */
    protected void offerPeerConnection(String id) {
        LOG.d(TAG, "debug: offerPeerConnection id:" + id);
        WritableMap options = new WritableMap();
        options.putOpt("OfferToReceiveAudio", "true");
        options.putOpt("OfferToReceiveVideo", "true");
        options.putOpt("data", "true");

        Callback callback = new Callback() {
            @Override
            public void invoke(Object... args) {
                boolean success = (boolean) args[0];
                LOG.d(TAG, "debug: offerPeerConnection id:" + id + " success:" + success);
                if (success) {
                    JSONObject json = (JSONObject) args[1];
                    // sdp
                    SessionDescription.Type type = SessionDescription.Type.fromCanonicalForm(json.optString("type"));
                    String sdp = json.optString("sdp");
                    SessionDescription sessionDescription = new SessionDescription(type, sdp);
                    LOG.d(TAG, "debug: setLocalDescription id:" + id);
                    setLocalDescription(id, sessionDescription);
                    ThreadUtils.runOnExecutor(new Runnable() {
                        @Override
                        public void run() {
                            LOG.d(TAG, "debug: sendOffer id:" + id);
                            peerConnectionEvents.onLocalDescription(id, sessionDescription);
                        }
                    });

                } else {
                    String error = (String) args[1];
                    LOG.d(TAG, "invoke: error:" + error);
                }
            }
        };

        webrtcEngine.peerConnectionCreateOffer(id, options, callback);
    }

    /**
     * Applies the given description as the remote one, then branches on transport type. SFU
     * answers without local media. MESH attaches the camera stream, capturing it first if needed,
     * when mHasVideoSend is true, and otherwise answers without it. For any other transport type,
     * neither branch runs and no answer is created.
     */
    public void createAnswer(String id, SessionDescription answer) {
        LOG.d(TAG, "debug: answer 1 createPeerConnection id:" + id);
        createPeerConnection(id, args -> {
            LOG.d(TAG, "debug: answer 2 setRemoteDescription id:" + id);
            setRemoteDescription(id, answer);
            if (configuration.getIceTransportType() == PeerConnectionConfiguration.IceServerType.SFU) {
                answerPeerConnection(id);
            } else if (configuration.getIceTransportType() == PeerConnectionConfiguration.IceServerType.MESH) {
                if (mHasVideoSend) {
                    if (cameraStreamId != null && !cameraStreamId.isEmpty()) {
                        webrtcEngine.peerConnectionAddStream(cameraStreamId, id);
                        answerPeerConnection(id);
                    } else {
                        // The capture result is not checked: the answer is created even if
                        // getUserMedia fails.
                        getUserMedia(id, args1 -> answerPeerConnection(id));
                    }
                } else {
                    answerPeerConnection(id);
                }
            }
        });
    }

    /**
     * Creates the answer with empty options. Here args[1] is a WritableMap, whereas the offer path
     * receives a JSONObject. The created answer is applied locally and then reported through
     * onRemoteDescription, not onLocalDescription. Failures are only logged.
     */
    protected void answerPeerConnection(String id) {
        WritableMap options = new WritableMap();
        Callback callback = args -> {
            boolean success = (boolean) args[0];
            LOG.d(TAG, "debug: answer 3 createAnswer id:" + id + " success:" + success);
            if (success) {
                // type sdp
                WritableMap json = (WritableMap) args[1];
                SessionDescription.Type type = SessionDescription.Type.fromCanonicalForm(json.optString("type"));
                String sdp = json.optString("sdp");
                SessionDescription sessionDescription = new SessionDescription(type, sdp);

                LOG.d(TAG, "debug: answer 4 setLocalDescription id:" + id);
                setLocalDescription(id, sessionDescription);

                ThreadUtils.runOnExecutor(new Runnable() {
                    @Override
                    public void run() {
                        LOG.d(TAG, "debug: answer 5 sendAnswer id:" + id);
                        peerConnectionEvents.onRemoteDescription(id, sessionDescription);
                    }
                });

            } else {
                String error = (String) args[1];
                LOG.d(TAG, "invoke: error:" + error);
            }
        };

        webrtcEngine.peerConnectionCreateAnswer(id, options, callback);
    }

    /**
     * Converts the description to the {type, sdp} shape the engine expects; for example,
     * Type.ANSWER becomes "answer". The result is only logged, and the caller is not told about
     * failure.
     */
    public void setLocalDescription(String id, SessionDescription sessionDescription) {
        WritableMap sessionDescriptionInit = new WritableMap();
        sessionDescriptionInit.putOpt("type", sessionDescription.type.canonicalForm());
        sessionDescriptionInit.putOpt("sdp", sessionDescription.description);
        webrtcEngine.peerConnectionSetLocalDescription(sessionDescriptionInit, id, new Callback() {
            @Override
            public void invoke(Object... args) {
                boolean success = (boolean) args[0];
                String error = success ? "" : " error:" + args[1];
                LOG.d(TAG, "debug: setLocalDescription id:" + id + " success:" + success + error);
            }
        });
    }

    /**
     * Same {type, sdp} conversion as setLocalDescription. Callers continue without waiting for
     * this callback, and failures only reach the log.
     */
    public void setRemoteDescription(String id, SessionDescription sessionDescription) {
        WritableMap sessionDescriptionInit = new WritableMap();
        sessionDescriptionInit.putOpt("type", sessionDescription.type.canonicalForm());
        sessionDescriptionInit.putOpt("sdp", sessionDescription.description);
        webrtcEngine.peerConnectionSetRemoteDescription(sessionDescriptionInit, id, new Callback() {
            @Override
            public void invoke(Object... args) {
                boolean success = (boolean) args[0];
                String error = success ? "" : " error:" + args[1];
                LOG.d(TAG, "debug: setRemoteDescription id:" + id + " success:" + success + error);
            }
        });
    }

    /**
     * Writes the same keys that the "icecandidate" branch reads, so a candidate from one side's
     * onLocalIceCandidate can be passed here on the other side unchanged. The null
     * end-of-gathering candidate must not be passed, because iceCandidate.sdp is read without a
     * check. The result is only logged.
     */
    public void addIceCandidate(String id, IceCandidate iceCandidate) {
        LOG.d(TAG, "debug: answer 6 addIceCandidate id:" + id);
        WritableMap candidate = new WritableMap();
        candidate.putOpt("candidate", iceCandidate.sdp);
        candidate.putOpt("sdpMid", iceCandidate.sdpMid);
        candidate.putOpt("sdpMLineIndex", iceCandidate.sdpMLineIndex);
        webrtcEngine.peerConnectionAddICECandidate(candidate, id, new Callback() {
            @Override
            public void invoke(Object... args) {
                boolean success = (boolean) args[0];
                LOG.d(TAG, "addIceCandidate " + success);
            }
        });
    }

    // Internal
    PeerConnectionEvents peerConnectionEvents;

    /**
     * Must be set before any events or offer/answer flow, since every dispatch branch calls the
     * listener without a null check.
     */
    public void setPeerConnectionEvents(PeerConnectionEvents peerConnectionEvents) {
        this.peerConnectionEvents = peerConnectionEvents;
    }

    /**
     * Callbacks arrive on mixed threads: onRemoteRender and onLocalRender on the UI thread,
     * onLocalDescription and onRemoteDescription on the executor, and the rest on the engine's
     * event thread.
     */
    public interface PeerConnectionEvents {
        /**
         * The state is null when the engine reports a string not covered by iceConnectionState.
         */
        void onIceConnectionStateChange(String id, PeerConnection.IceConnectionState state);

        void onPeerConnectionStateChange(String id, PeerConnection.PeerConnectionState state);

        void onIceGatheringStateChange(String id, PeerConnection.IceGatheringState state);

        void onSignalingStateChange(String id, PeerConnection.SignalingState state);

        /**
         * A null candidate marks the end of ICE gathering.
         */
        void onLocalIceCandidate(String id, IceCandidate candidate);

        /**
         * Receives the locally created offer, after setLocalDescription has been issued.
         */
        void onLocalDescription(String id, SessionDescription description);

        /**
         * Receives the locally created answer, after it has been applied as the local description.
         */
        void onRemoteDescription(String id, SessionDescription description);

        /**
         * tracks holds the track descriptions from the engine; for screen capture it always holds
         * exactly one track.
         */
        void onLocalRender(String streamId, JSONArray tracks);

        void onRemoteRender(String id, String streamId, String streamTag);

        /**
         * For "message" events, type and data are passed through as strings; see
         * dataChannelSend(byte[]) for how binary data is encoded.
         */
        void onMessage(String id, int channelId, String type, String data);

        void onDataChannel(String id, int channelId, String label);

        void onDataChannelStateChanged(String id, int channelId, DataChannel.State state);

        void onPeerClosed(String id);
    }

    /**
     * The string-to-enum mappers below all return null for unrecognised input, including the ""
     * that optString yields for a missing key. optString never returns null, so these switch
     * statements never receive one.
     */
    private DataChannel.State dataChannelState(String state) {
        switch (state) {
            case "closed":
                return DataChannel.State.CLOSED;
            case "connecting":
                return DataChannel.State.CONNECTING;
            case "open":
                return DataChannel.State.OPEN;
            case "closing":
                return DataChannel.State.CLOSING;
        }
        return null;
    }

    /**
     * Example: "failed" maps to FAILED; an empty string maps to null.
     */
    private PeerConnection.PeerConnectionState peerConnectionState(String state) {
        switch (state) {
            case "disconnected":
                return PeerConnection.PeerConnectionState.DISCONNECTED;
            case "closed":
                return PeerConnection.PeerConnectionState.CLOSED;
            case "failed":
                return PeerConnection.PeerConnectionState.FAILED;
            case "connecting":
                return PeerConnection.PeerConnectionState.CONNECTING;
            case "connected":
                return PeerConnection.PeerConnectionState.CONNECTED;
            case "new":
                return PeerConnection.PeerConnectionState.NEW;
        }
        return null;
    }

    /**
     * Covers seven ICE connection states; "checking" is accepted here but not by the
     * peer-connection-state mapper.
     */
    private PeerConnection.IceConnectionState iceConnectionState(String state) {
        switch (state) {
            case "completed":
                return PeerConnection.IceConnectionState.COMPLETED;
            case "disconnected":
                return PeerConnection.IceConnectionState.DISCONNECTED;
            case "closed":
                return PeerConnection.IceConnectionState.CLOSED;
            case "failed":
                return PeerConnection.IceConnectionState.FAILED;
            case "connected":
                return PeerConnection.IceConnectionState.CONNECTED;
            case "new":
                return PeerConnection.IceConnectionState.NEW;
            case "checking":
                return PeerConnection.IceConnectionState.CHECKING;
        }
        return null;
    }

    /**
     * Only three gathering states exist; "complete" here matches the string that triggers the
     * null-candidate signal in onPeerConnectionEvent.
     */
    private PeerConnection.IceGatheringState iceGatheringState(String state) {
        switch (state) {
            case "gathering":
                return PeerConnection.IceGatheringState.GATHERING;
            case "complete":
                return PeerConnection.IceGatheringState.COMPLETE;
            case "new":
                return PeerConnection.IceGatheringState.NEW;
        }
        return null;
    }

    /**
     * Hyphenated names map to underscores, e.g. "have-remote-offer" maps to HAVE_REMOTE_OFFER.
     */
    private PeerConnection.SignalingState signalingState(String state) {
        switch (state) {
            case "closed":
                return PeerConnection.SignalingState.CLOSED;
            case "have-remote-pranswer":
                return PeerConnection.SignalingState.HAVE_REMOTE_PRANSWER;
            case "stable":
                return PeerConnection.SignalingState.STABLE;
            case "have-local-pranswer":
                return PeerConnection.SignalingState.HAVE_LOCAL_PRANSWER;
            case "have-local-offer":
                return PeerConnection.SignalingState.HAVE_LOCAL_OFFER;
            case "have-remote-offer":
                return PeerConnection.SignalingState.HAVE_REMOTE_OFFER;
        }
        return null;
    }
}
