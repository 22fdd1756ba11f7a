/*
 * Connects JSON-shaped requests from a signaling layer to the WebRTC library. It keeps four tables
 * the calls share: Connection objects by caller id, local streams by stream id, local tracks by
 * track id and camera capturers by video track id. Each public operation wraps its work in a task
 * given to runOnExecutor and answers through a Callback or PromiseImpl, never through a return
 * value. Connection is the PeerConnection observer for one id; it turns library events into
 * WritableMap params carrying that id. Callers must run peerConnectionInit for an id before other
 * calls naming it, and getUserMedia before adding its stream.
 */
package org.quarira.sdk.webrtc;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.quarira.sdk.util.Callback;
import org.quarira.sdk.util.LOG;
import org.quarira.sdk.util.PromiseImpl;
import org.quarira.sdk.util.WritableMap;
import org.webrtc.AudioSource;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStats;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * WebRTC for PeerConnectionClient: peer connections and their data channels by id, local streams
 * by id and remote streams by tag. Every call runs on the ThreadUtils executor, one at a time in
 * call order, so a description set before an answer is asked for is in place when it is made.
 * Events reach the listener as (name, params): the peer connection ones through
 * PeerConnectionEventEmitter under the names it maps them to, the data channel ones as
 * "datachannelstatechanged" and "message".
 */
public class WebrtcEngine {
    private static final String TAG = "WebrtcEngine";

    /**
     * Exposes the audio device module built in the constructor, the same instance the factory was
     * given.
     */
    public static class Options {
        private AudioDeviceModule audioDeviceModule;

        public AudioDeviceModule getAudioDeviceModule() {
            return audioDeviceModule;
        }
    }

    private final WebrtcContext context;
    private final Options options = new Options();
    private final PeerConnectionFactory factory;
    /**
     * Fans peer connection events out by type; setEventListener registers the listener on it.
     */
    private final PeerConnectionEventEmitter emitter = new PeerConnectionEventEmitter();
    /**
     * Used by Connection.send for data channel events; until setEventListener is called it is null
     * and those events are dropped.
     */
    private Callback eventListener;
    /**
     * Keyed by the caller's id; each Connection owns its PeerConnection plus its data channel and
     * remote stream tables.
     */
    private final Map<String, Connection> connections = new ConcurrentHashMap<>();
    private final Map<String, MediaStream> localStreams = new ConcurrentHashMap<>();
    /**
     * Filled by getUserMedia so mediaStreamTrackSetEnabled can find a track by its id alone.
     */
    private final Map<String, MediaStreamTrack> localTracks = new ConcurrentHashMap<>();
    /**
     * Keyed by video track id, so stream release and camera switching reach the capturer from the
     * track.
     */
    private final Map<String, VideoCapturer> capturers = new ConcurrentHashMap<>();

    public WebrtcEngine(WebrtcContext context) {
        this.context = context;
        // Built before the factory, so the module set on the factory is the one kept in options
        // and released in release().
        options.audioDeviceModule = JavaAudioDeviceModule.builder(context.getApplication()).createAudioDeviceModule();
        // Null when EGL setup fails, and passed on as it is to both codec factories.
        EglBase.Context eglContext = EglUtils.getRootEglBaseContext();
        // The two encoder flags are the library's enableIntelVp8Encoder and enableH264HighProfile.
        factory = PeerConnectionFactory.builder()
                .setAudioDeviceModule(options.audioDeviceModule)
                .setVideoEncoderFactory(new DefaultVideoEncoderFactory(eglContext, true, true))
                .setVideoDecoderFactory(new DefaultVideoDecoderFactory(eglContext))
                .createPeerConnectionFactory();
    }

    public Options getOptions() {
        return options;
    }

    public void setEventListener(Callback listener) {
        eventListener = listener;
        // The same listener is registered for eight peer connection event types; data channel
        // events skip the emitter and use eventListener.
        for (String type : new String[]{PeerConnectionEventEmitter.addstream, PeerConnectionEventEmitter.connectionstatechange,
                PeerConnectionEventEmitter.datachannel, PeerConnectionEventEmitter.icecandidate,
                PeerConnectionEventEmitter.iceconnectionstatechange, PeerConnectionEventEmitter.icegatheringstatechange,
                PeerConnectionEventEmitter.removestream, PeerConnectionEventEmitter.signalingstatechange}) {
            emitter.addListener(type, listener);
        }
    }

    public void runOnExecutor(Runnable runnable) {
        ThreadUtils.runOnExecutor(runnable);
    }

    /** A local stream by its id, else a remote one by the tag its addstream event carried. */
    public MediaStream getStreamForTag(String tag) {
        // A remote tag is searched across all connections, one by one, and the first match wins.
        MediaStream stream = localStreams.get(tag);
        if (stream == null) {
            for (Connection connection : connections.values()) {
                stream = connection.remoteStreams.get(tag);
                if (stream != null) break;
            }
        }
        return stream;
    }

    /** A connection already under this id is closed and replaced. */
    public void peerConnectionInit(JSONObject configuration, String id) {
        runOnExecutor(() -> {
            // The old connection leaves the map before it is disposed, so later lookups by this id
            // see only the new one.
            Connection old = connections.remove(id);
            if (old != null) old.peerConnection.dispose();
            Connection connection = new Connection(id);
            // The Connection is made first because it is the observer passed to
            // createPeerConnection.
            connection.peerConnection = factory.createPeerConnection(rtcConfiguration(configuration), connection);
            // Stored only after creation, so a lookup by id never finds a Connection whose
            // peerConnection is unset.
            connections.put(id, connection);
        });
    }

    public void peerConnectionClose(String id) {
        runOnExecutor(() -> {
            Connection connection = connections.remove(id);
            // Unknown ids are ignored.
            if (connection != null) connection.peerConnection.dispose();
        });
    }

    public void peerConnectionAddStream(String streamId, String id) {
        runOnExecutor(() -> {
            Connection connection = connections.get(id);
            MediaStream stream = localStreams.get(streamId);
            // Both the connection and the local stream must exist; otherwise nothing happens and
            // nothing is reported.
            if (connection != null && stream != null) connection.peerConnection.addStream(stream);
        });
    }

    public void peerConnectionRemoveStream(String streamId, String id) {
        runOnExecutor(() -> {
            Connection connection = connections.get(id);
            MediaStream stream = localStreams.get(streamId);
            // Same silent no-op for an unknown connection or stream as in peerConnectionAddStream.
            if (connection != null && stream != null) connection.peerConnection.removeStream(stream);
        });
    }

    /** The callback gets (true, {type, sdp}) or (false, error). */
    public void peerConnectionCreateOffer(String id, WritableMap options, Callback callback) {
        runOnExecutor(() -> {
            Connection connection = connections.get(id);
            if (connection == null) {
                // Answers from the task in the same (false, error) shape the observer uses, so
                // callers handle one format.
                callback.invoke(false, "peer connection not found: " + id);
                return;
            }
            // constraints turns options into mandatory pairs; the observer calls back once the
            // library finishes.
            connection.peerConnection.createOffer(createObserver(callback), constraints(options));
        });
    }

    public void peerConnectionCreateAnswer(String id, WritableMap options, Callback callback) {
        runOnExecutor(() -> {
            Connection connection = connections.get(id);
            if (connection == null) {
                callback.invoke(false, "peer connection not found: " + id);
                return;
            }
            // Needs the remote offer set first; otherwise the library reports onCreateFailure,
            // which reaches the callback as (false, error).
            connection.peerConnection.createAnswer(createObserver(callback), constraints(options));
        });
    }

    /** The callback gets (true) or (false, error). */
    public void peerConnectionSetLocalDescription(WritableMap description, String id, Callback callback) {
        runOnExecutor(() -> {
            Connection connection = connections.get(id);
            if (connection == null) {
                callback.invoke(false, "peer connection not found: " + id);
                return;
            }
            // The description must hold "type" in canonical form (offer, pranswer, answer or
            // rollback) and "sdp".
            connection.peerConnection.setLocalDescription(setObserver(callback), sessionDescription(description));
        });
    }

    public void peerConnectionSetRemoteDescription(WritableMap description, String id, Callback callback) {
        runOnExecutor(() -> {
            Connection connection = connections.get(id);
            if (connection == null) {
                callback.invoke(false, "peer connection not found: " + id);
                return;
            }
            // Setting a remote offer here is what lets a later peerConnectionCreateAnswer succeed
            // on this id.
            connection.peerConnection.setRemoteDescription(setObserver(callback), sessionDescription(description));
        });
    }

    /** The callback gets whether the candidate was taken. */
    public void peerConnectionAddICECandidate(WritableMap candidate, String id, Callback callback) {
        runOnExecutor(() -> {
            Connection connection = connections.get(id);
            // Missing fields fall back to empty text and index 0 through optString and optInt; an
            // unknown id gives false without touching WebRTC.
            boolean added = connection != null && connection.peerConnection.addIceCandidate(new IceCandidate(
                    candidate.optString("sdpMid"), candidate.optInt("sdpMLineIndex"), candidate.optString("candidate")));
            callback.invoke(added);
        });
    }

    /** Resolves with the report as {stats id: {type, timestamp, members...}}. */
    public void peerConnectionGetStats(String id, PromiseImpl promise) {
        runOnExecutor(() -> {
            Connection connection = connections.get(id);
            if (connection == null) {
                promise.reject("peer connection not found: " + id);
                return;
            }
            // The report arrives asynchronously in the library's stats callback, and the promise
            // settles there.
            connection.peerConnection.getStats(report -> {
                WritableMap result = new WritableMap();
                for (RTCStats stats : report.getStatsMap().values()) {
                    WritableMap entry = new WritableMap().putOpt("type", stats.getType())
                            .putOpt("timestamp", stats.getTimestampUs() / 1000.0);
                    for (Map.Entry<String, Object> member : stats.getMembers().entrySet()) {
                        // Members are copied by name after type and timestamp, so a member with
                        // either of those names replaces it.
                        entry.putOpt(member.getKey(), member.getValue());
                    }
                    result.putOpt(stats.getId(), entry);
                }
                promise.resolve(result);
            });
        });
    }

    /**
     * A channel made here reports neither state nor messages; only the ones the peer opens do.
     */
    public void createDataChannel(String id, String label, JSONObject config) {
        runOnExecutor(() -> {
            Connection connection = connections.get(id);
            if (connection == null) {
                // Only logged; this call has no callback to report the failure to.
                LOG.e(TAG, "createDataChannel: peer connection not found: " + id);
                return;
            }
            // The channel is created with default Init settings.
            DataChannel channel = connection.peerConnection.createDataChannel(label, new DataChannel.Init());
            // Stored by the channel's id so dataChannelSend can find it; a null channel is not
            // stored.
            if (channel != null) connection.dataChannels.put(channel.id(), channel);
        });
    }

    /** type "binary" sends data Base64-decoded as binary; anything else sends it as UTF-8 text. */
    public void dataChannelSend(String id, int channelId, String data, String type) {
        runOnExecutor(() -> {
            Connection connection = connections.get(id);
            // A missing connection and a missing channel end in the same log line.
            DataChannel channel = connection == null ? null : connection.dataChannels.get(channelId);
            if (channel == null) {
                LOG.e(TAG, "dataChannelSend: no data channel " + channelId + " on " + id);
                return;
            }
            boolean binary = "binary".equals(type);
            // Example: "hi" as text sends 2 UTF-8 bytes in a text frame; as binary, the data must
            // be Base64 and is sent decoded.
            byte[] bytes = binary ? Base64.decode(data, Base64.DEFAULT) : data.getBytes(StandardCharsets.UTF_8);
            // send returns false when the channel does not take the data; the channel's state is
            // logged with the failure.
            if (!channel.send(new DataChannel.Buffer(ByteBuffer.wrap(bytes), binary))) {
                LOG.e(TAG, "dataChannelSend: channel " + channelId + " is " + channel.state());
            }
        });
    }

    /**
     * Captures what the constraints ask for: "audio" gives a microphone track, "video" a camera
     * track (width, height, frameRate; deviceId picks the camera by index). Success gets
     * (streamId, tracks), failure (error).
     */
    public void getUserMedia(JSONObject constraints, Callback success, Callback error) {
        runOnExecutor(() -> {
            // The random id becomes the localStreams key and is the stream id returned to success.
            MediaStream stream = factory.createLocalMediaStream(UUID.randomUUID().toString());
            // A microphone track is added whenever constraints has an "audio" key.
            if (constraints.has("audio")) {
                AudioSource source = factory.createAudioSource(new MediaConstraints());
                stream.addTrack(factory.createAudioTrack(UUID.randomUUID().toString(), source));
            }
            // Only an object under "video" turns on the camera; its fields set size, rate and
            // device.
            JSONObject video = constraints.optJSONObject("video");
            if (video != null) {
                Camera2Enumerator enumerator = new Camera2Enumerator(context.getApplication());
                String[] names = enumerator.getDeviceNames();
                if (names.length == 0) {
                    // The half-built stream is disposed before reporting, so nothing is registered
                    // when there is no camera.
                    stream.dispose();
                    error.invoke("no camera");
                    return;
                }
                int index = video.optInt("deviceId", 0);
                // An index past the end falls back to the first camera: with two cameras, deviceId
                // 5 picks names[0].
                CameraVideoCapturer capturer = enumerator.createCapturer(names[index < names.length ? index : 0], null);
                VideoSource source = factory.createVideoSource(false);
                // The capture thread's texture helper uses the process-wide EGL context from
                // EglUtils.
                capturer.initialize(SurfaceTextureHelper.create("CaptureThread", EglUtils.getRootEglBaseContext()),
                        context.getApplication(), source.getCapturerObserver());
                // Absent fields default to 1280x720 at 30 fps.
                capturer.startCapture(video.optInt("width", 1280), video.optInt("height", 720), video.optInt("frameRate", 30));
                VideoTrack track = factory.createVideoTrack(UUID.randomUUID().toString(), source);
                // Keyed by the video track id so mediaStreamRelease and
                // mediaStreamTrackSwitchCamera can reach this capturer.
                capturers.put(track.id(), capturer);
                stream.addTrack(track);
            }
            // Track descriptions are built first, then tracks and stream are registered, and only
            // then is success called.
            JSONArray tracks = tracks(stream);
            for (MediaStreamTrack track : stream.audioTracks) localTracks.put(track.id(), track);
            for (MediaStreamTrack track : stream.videoTracks) localTracks.put(track.id(), track);
            localStreams.put(stream.getId(), stream);
            success.invoke(stream.getId(), tracks);
        });
    }

    /** Screen capture needs the user's MediaProjection grant, which no caller hands to the engine. */
    public void getDisplayMedia(PromiseImpl promise) {
        runOnExecutor(() -> promise.reject("screen capture needs a MediaProjection permission result"));
    }

    public void mediaStreamRelease(String streamId) {
        runOnExecutor(() -> {
            // Removing first makes a second release of the same id a no-op.
            MediaStream stream = localStreams.remove(streamId);
            if (stream == null) return;
            // Audio and video tracks go into one list so both kinds leave localTracks.
            List<MediaStreamTrack> tracks = new ArrayList<>(stream.audioTracks);
            tracks.addAll(stream.videoTracks);
            for (MediaStreamTrack track : tracks) {
                localTracks.remove(track.id());
                VideoCapturer capturer = capturers.remove(track.id());
                if (capturer != null) {
                    try {
                        // Only video tracks have a capturer; an interruption while stopping still
                        // lets dispose run.
                        capturer.stopCapture();
                    } catch (InterruptedException ignored) {
                    }
                    capturer.dispose();
                }
            }
            // The stream is disposed last, after its capturers are gone.
            stream.dispose();
        });
    }

    public void mediaStreamTrackSetEnabled(String trackId, boolean enabled) {
        runOnExecutor(() -> {
            MediaStreamTrack track = localTracks.get(trackId);
            // Unknown track ids are ignored; a disabled track stays registered and can be enabled
            // again.
            if (track != null) track.setEnabled(enabled);
        });
    }

    public void mediaStreamTrackSwitchCamera(String trackId) {
        runOnExecutor(() -> {
            VideoCapturer capturer = capturers.get(trackId);
            // Only camera capturers switch; the null handler means no switch result is reported.
            if (capturer instanceof CameraVideoCapturer) ((CameraVideoCapturer) capturer).switchCamera(null);
        });
    }

    /** Closes every connection and stream; the engine is not used after this. */
    public void release() {
        // Each stream release is queued as its own task before the task below, which disposes the
        // connections, the factory and the audio module.
        for (String streamId : localStreams.keySet()) mediaStreamRelease(streamId);
        runOnExecutor(() -> {
            for (Connection connection : connections.values()) connection.peerConnection.dispose();
            connections.clear();
            // The factory goes after the peer connections it made, and the audio module after the
            // factory that used it.
            factory.dispose();
            options.audioDeviceModule.release();
        });
    }

    private static PeerConnection.RTCConfiguration rtcConfiguration(JSONObject configuration) {
        List<PeerConnection.IceServer> servers = new ArrayList<>();
        // Each server uses the singular "url" key plus "username" and "credential"; missing values
        // become empty text.
        JSONArray array = configuration.optJSONArray("iceServers");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject server = array.optJSONObject(i);
            servers.add(PeerConnection.IceServer.builder(server.optString("url"))
                    .setUsername(server.optString("username")).setPassword(server.optString("credential")).createIceServer());
        }
        PeerConnection.RTCConfiguration conf = new PeerConnection.RTCConfiguration(servers);
        // Each enum field starts from the library default in conf and changes only when option()
        // finds a match, e.g. "relay" under iceTransportPolicy gives RELAY.
        conf.iceTransportsType = option(configuration, "iceTransportPolicy", conf.iceTransportsType);
        conf.bundlePolicy = option(configuration, "bundlePolicy", conf.bundlePolicy);
        conf.rtcpMuxPolicy = option(configuration, "rtcpMuxPolicy", conf.rtcpMuxPolicy);
        conf.candidateNetworkPolicy = option(configuration, "candidateNetworkPolicy", conf.candidateNetworkPolicy);
        conf.keyType = option(configuration, "keyType", conf.keyType);
        conf.continualGatheringPolicy = option(configuration, "continualGatheringPolicy", conf.continualGatheringPolicy);
        // Numeric and boolean fields use the current value as fallback, so an absent key changes
        // nothing.
        conf.iceCandidatePoolSize = configuration.optInt("iceCandidatePoolSize", conf.iceCandidatePoolSize);
        conf.audioJitterBufferMaxPackets = configuration.optInt("audioJitterBufferMaxPackets", conf.audioJitterBufferMaxPackets);
        conf.audioJitterBufferFastAccelerate = configuration.optBoolean("audioJitterBufferFastAccelerate", conf.audioJitterBufferFastAccelerate);
        conf.iceConnectionReceivingTimeout = configuration.optInt("iceConnectionReceivingTimeout", conf.iceConnectionReceivingTimeout);
        conf.iceBackupCandidatePairPingInterval = configuration.optInt("iceBackupCandidatePairPingInterval", conf.iceBackupCandidatePairPingInterval);
        conf.pruneTurnPorts = configuration.optBoolean("pruneTurnPorts", conf.pruneTurnPorts);
        conf.presumeWritableWhenFullyRelayed = configuration.optBoolean("presumeWritableWhenFullyRelayed", conf.presumeWritableWhenFullyRelayed);
        return conf;
    }

    /** "max-bundle" gives MAXBUNDLE, "gather_once" GATHER_ONCE; a missing or unknown value keeps the default. */
    private static <T extends Enum<T>> T option(JSONObject configuration, String key, T fallback) {
        try {
            // Locale.US keeps upper-casing independent of the device locale, such as Turkish
            // dotted i. A missing key makes getString throw, which also lands in the catch.
            return Enum.valueOf(fallback.getDeclaringClass(), configuration.getString(key).toUpperCase(Locale.US).replace("-", ""));
        } catch (Exception e) {
            return fallback;
        }
    }

    /** Each option becomes a mandatory constraint, its value as text ("OfferToReceiveVideo": "true"). */
    private static MediaConstraints constraints(JSONObject options) {
        MediaConstraints constraints = new MediaConstraints();
        // A null options object or one without keys gives empty constraints.
        JSONArray names = options == null ? null : options.names();
        for (int i = 0; names != null && i < names.length(); i++) {
            String key = names.optString(i);
            // Values are read as text, so a boolean true becomes "true".
            constraints.mandatory.add(new MediaConstraints.KeyValuePair(key, options.optString(key)));
        }
        return constraints;
    }

    private static SessionDescription sessionDescription(JSONObject description) {
        return new SessionDescription(SessionDescription.Type.fromCanonicalForm(description.optString("type")),
                description.optString("sdp"));
    }

    private static SdpObserver createObserver(Callback callback) {
        // Only the create outcomes reach the callback; the set methods are left empty.
        return new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sdp) {
                // The description comes back as {type, sdp}, with type in canonical form such as
                // "offer".
                callback.invoke(true, new WritableMap().putOpt("type", sdp.type.canonicalForm()).putOpt("sdp", sdp.description));
            }

            @Override
            public void onSetSuccess() {
            }

            @Override
            public void onCreateFailure(String error) {
                callback.invoke(false, error);
            }

            @Override
            public void onSetFailure(String error) {
            }
        };
    }

    private static SdpObserver setObserver(Callback callback) {
        // The counterpart of createObserver: only set outcomes reach the callback.
        return new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sdp) {
            }

            @Override
            public void onSetSuccess() {
                callback.invoke(true);
            }

            @Override
            public void onCreateFailure(String error) {
            }

            @Override
            public void onSetFailure(String error) {
                callback.invoke(false, error);
            }
        };
    }

    private static JSONArray tracks(MediaStream stream) {
        JSONArray tracks = new JSONArray();
        // Audio tracks are listed before video tracks.
        List<MediaStreamTrack> all = new ArrayList<>(stream.audioTracks);
        all.addAll(stream.videoTracks);
        for (MediaStreamTrack track : all) {
            // The label is the track id, and readyState goes through state(), so LIVE becomes
            // "live".
            tracks.put(new WritableMap().putOpt("id", track.id()).putOpt("kind", track.kind()).putOpt("label", track.id())
                    .putOpt("enabled", track.enabled()).putOpt("readyState", state(track.state())));
        }
        return tracks;
    }

    /** HAVE_REMOTE_OFFER gives "have-remote-offer", the form the listener reads. */
    private static String state(Enum<?> state) {
        // Only case and underscores change: NEW becomes "new", HAVE_LOCAL_PRANSWER becomes
        // "have-local-pranswer".
        return state.name().toLowerCase(Locale.US).replace('_', '-');
    }

    /** One peer connection, its data channels by id and the remote streams it got by tag. */
    private class Connection implements PeerConnection.Observer {
        final String id;
        /**
         * Set by peerConnectionInit right after construction, since this object must exist to be
         * passed as the observer.
         */
        PeerConnection peerConnection;
        /**
         * Holds channels from createDataChannel and ones the peer opens, keyed by channel id.
         */
        final Map<Integer, DataChannel> dataChannels = new ConcurrentHashMap<>();
        /**
         * Keyed by a random tag per onAddStream, not by the stream's own id.
         */
        final Map<String, MediaStream> remoteStreams = new ConcurrentHashMap<>();

        Connection(String id) {
            this.id = id;
        }

        private WritableMap params(String key, Object value) {
            // Each emitted event carries this connection's id plus one named value.
            return new WritableMap().putOpt("id", id).putOpt(key, value);
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState newState) {
            // State enums become lowercase dashed text through state().
            emitter.emit("peerConnectionSignalingStateChanged", params("signalingState", state(newState)));
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            emitter.emit("peerConnectionIceConnectionChanged", params("iceConnectionState", state(newState)));
        }

        @Override
        public void onConnectionChange(PeerConnection.PeerConnectionState newState) {
            emitter.emit("peerConnectionStateChanged", params("connectionState", state(newState)));
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
            emitter.emit("peerConnectionIceGatheringChanged", params("iceGatheringState", state(newState)));
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            // The candidate goes out under the same field names peerConnectionAddICECandidate
            // reads back: candidate, sdpMid and sdpMLineIndex.
            emitter.emit("peerConnectionGotICECandidate", params("candidate", new WritableMap()
                    .putOpt("candidate", candidate.sdp).putOpt("sdpMid", candidate.sdpMid).putOpt("sdpMLineIndex", candidate.sdpMLineIndex)));
        }

        @Override
        public void onAddStream(MediaStream stream) {
            // A fresh tag per stream keeps two connections that report the same stream id apart in
            // getStreamForTag.
            String tag = UUID.randomUUID().toString();
            remoteStreams.put(tag, stream);
            emitter.emit("peerConnectionAddedStream", params("streamId", stream.getId()).putOpt("streamTag", tag)
                    .putOpt("tracks", tracks(stream)));
        }

        /** A channel the peer opened: its state changes and messages go to the listener. */
        @Override
        public void onDataChannel(DataChannel channel) {
            // Stored under the peer's channel id so dataChannelSend can answer on it.
            dataChannels.put(channel.id(), channel);
            channel.registerObserver(new DataChannel.Observer() {
                @Override
                public void onBufferedAmountChange(long previousAmount) {
                }

                @Override
                public void onStateChange() {
                    send("datachannelstatechanged", new WritableMap().putOpt("peerConnectionId", id)
                            .putOpt("id", channel.id()).putOpt("state", state(channel.state())));
                }

                @Override
                public void onMessage(DataChannel.Buffer buffer) {
                    // Copies the remaining bytes out of the buffer before building the event.
                    byte[] bytes = new byte[buffer.data.remaining()];
                    buffer.data.get(bytes);
                    send("message", new WritableMap().putOpt("peerConnectionId", id).putOpt("id", channel.id())
                            .putOpt("type", buffer.binary ? "binary" : "text")
                            .putOpt("data", buffer.binary ? Base64.encodeToString(bytes, Base64.NO_WRAP) : new String(bytes, StandardCharsets.UTF_8)));
                }
            });
            // Announces the channel's id and label so the caller can address it in
            // dataChannelSend.
            emitter.emit("peerConnectionDidOpenDataChannel", params("dataChannel", new WritableMap()
                    .putOpt("id", channel.id()).putOpt("label", channel.label())));
        }

        private void send(String event, JSONObject params) {
            // Read once, so the null check and the call use the same listener.
            Callback listener = eventListener;
            if (listener != null) listener.invoke(event, params);
        }
    }
}
