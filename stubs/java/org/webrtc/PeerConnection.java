// Stand-in for the native-only WebRTC library (org.webrtc has no JVM build). A peer connection
// with no network behind it: it writes and reads plain SDP, answers an offer with the offer's own
// m-sections, keeps the signaling states, gathers one host candidate, and counts as connected as
// soon as both descriptions are set (there is no ICE or DTLS to run). It then opens its own data
// channels and the ones the remote SDP asks for: one per "a=label:<name>" line (the RFC 4574
// label attribute) in an m=application section. Audio and video that the remote SDP sends arrive
// as streams (named by a=msid) whose tracks carry no frames.
package org.webrtc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PeerConnection {
    public enum IceConnectionState {NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED}

    public enum PeerConnectionState {NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED}

    public enum IceGatheringState {NEW, GATHERING, COMPLETE}

    public enum SignalingState {STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED}

    public enum IceTransportsType {NONE, RELAY, NOHOST, ALL}

    public enum BundlePolicy {BALANCED, MAXBUNDLE, MAXCOMPAT}

    public enum RtcpMuxPolicy {NEGOTIATE, REQUIRE}

    public enum CandidateNetworkPolicy {ALL, LOW_COST}

    public enum KeyType {RSA, ECDSA}

    public enum ContinualGatheringPolicy {GATHER_ONCE, GATHER_CONTINUALLY}

    public static class IceServer {
        /**
         * The url is dropped here, and the username and password setters below ignore their
         * values; WebRTC's IceServer keeps all three.
         */
        public static Builder builder(String url) {
            return new Builder();
        }

        public static class Builder {
            public Builder setUsername(String username) {
                return this;
            }

            public Builder setPassword(String password) {
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer();
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public CandidateNetworkPolicy candidateNetworkPolicy = CandidateNetworkPolicy.ALL;
        public KeyType keyType = KeyType.ECDSA;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public int iceCandidatePoolSize;
        public int audioJitterBufferMaxPackets = 50;
        public boolean audioJitterBufferFastAccelerate;
        public int iceConnectionReceivingTimeout = -1;
        public int iceBackupCandidatePairPingInterval = -1;
        public boolean pruneTurnPorts;
        public boolean presumeWritableWhenFullyRelayed;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onConnectionChange(PeerConnectionState newState);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onAddStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);
    }

    /** One m-section of an SDP, as far as this stand-in reads it. */
    private static class Section {
        String kind;
        String mLine;
        String mid;
        String direction = "sendrecv";
        final List<String> formatLines = new ArrayList<>();
        final List<String> labels = new ArrayList<>();
        String[] msid;
    }

    private final RTCConfiguration configuration;
    private Observer observer;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private PeerConnectionState connectionState = PeerConnectionState.NEW;
    private IceGatheringState iceGatheringState = IceGatheringState.NEW;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<>();
    private final List<DataChannel> dataChannels = new ArrayList<>();
    private final List<String> remoteLabelsOpened = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private final String sessionId = String.valueOf(Math.abs(UUID.randomUUID().getMostSignificantBits()));
    private final String iceUfrag = UUID.randomUUID().toString().substring(0, 8);
    private final String icePwd = UUID.randomUUID().toString().replace("-", "");
    private int sdpVersion = 1;
    private int nextChannelId;

    PeerConnection(RTCConfiguration configuration, Observer observer) {
        this.configuration = configuration;
        this.observer = observer;
    }

    public synchronized boolean addStream(MediaStream stream) {
        return !localStreams.contains(stream) && localStreams.add(stream);
    }

    public synchronized void removeStream(MediaStream stream) {
        localStreams.remove(stream);
    }

    public synchronized DataChannel createDataChannel(String label, DataChannel.Init init) {
        if (signalingState == SignalingState.CLOSED) return null;
        DataChannel channel = new DataChannel(label, nextChannelId++);
        dataChannels.add(channel);
        // A channel made after the connection is up opens before this method returns; WebRTC opens
        // it asynchronously.
        if (connectionState == PeerConnectionState.CONNECTED) channel.setState(DataChannel.State.OPEN);
        return channel;
    }

    /**
     * Here the observer is called before createOffer returns and while this object's lock is held;
     * WebRTC calls it later, from its own signaling thread.
     */
    public synchronized void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (signalingState == SignalingState.CLOSED) {
            sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed.");
            return;
        }
        List<Section> sections = new ArrayList<>();
        // Only Opus and VP8 are offered, each under a single fixed payload type, where WebRTC
        // lists every codec its factories support.
        for (String kind : new String[]{"audio", "video"}) {
            boolean send = hasLocalTrack(kind);
            boolean receive = wants(constraints, kind.equals("audio") ? "OfferToReceiveAudio" : "OfferToReceiveVideo");
            if (send || receive) {
                Section s = new Section();
                s.kind = kind;
                s.mLine = kind.equals("audio") ? "m=audio 9 UDP/TLS/RTP/SAVPF 111" : "m=video 9 UDP/TLS/RTP/SAVPF 96";
                s.formatLines.add(kind.equals("audio") ? "a=rtpmap:111 opus/48000/2" : "a=rtpmap:96 VP8/90000");
                s.direction = send && receive ? "sendrecv" : send ? "sendonly" : "recvonly";
                sections.add(s);
            }
        }
        if (!dataChannels.isEmpty()) {
            Section s = new Section();
            s.kind = "application";
            s.mLine = "m=application 9 UDP/DTLS/SCTP webrtc-datachannel";
            s.formatLines.add("a=sctp-port:5000");
            sections.add(s);
        }
        for (int i = 0; i < sections.size(); i++) sections.get(i).mid = String.valueOf(i);
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, write(sections, "actpass")));
    }

    public synchronized void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
            sdpObserver.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription.");
            return;
        }
        List<Section> sections = parse(remoteDescription.description);
        for (Section s : sections) {
            if (s.kind.equals("application")) continue;
            boolean remoteSends = s.direction.equals("sendrecv") || s.direction.equals("sendonly");
            boolean send = hasLocalTrack(s.kind) && (s.direction.equals("sendrecv") || s.direction.equals("recvonly"));
            s.direction = send && remoteSends ? "sendrecv" : send ? "sendonly" : remoteSends ? "recvonly" : "inactive";
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, write(sections, "active")));
    }

    /**
     * Success is reported synchronously here, and gathering and connecting run on the caller's
     * thread before this method returns.
     */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        String error = setDescription(sdp, true);
        if (error != null) {
            sdpObserver.onSetFailure(error);
            return;
        }
        sdpObserver.onSetSuccess();
        gather();
        connectIfNegotiated();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        String error = setDescription(sdp, false);
        if (error != null) {
            sdpObserver.onSetFailure(error);
            return;
        }
        sdpObserver.onSetSuccess();
        connectIfNegotiated();
    }

    /**
     * Candidates are only stored here; nothing reads remoteCandidates, and the connection never
     * depends on them.
     */
    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        if (remoteDescription == null || candidate.sdp == null || candidate.sdp.isEmpty()) return false;
        return remoteCandidates.add(candidate);
    }

    /**
     * The report is always empty here, whereas WebRTC fills it with transport, codec and track
     * statistics.
     */
    public void getStats(RTCStatsCollectorCallback callback) {
        callback.onStatsDelivered(new RTCStatsReport(new LinkedHashMap<>()));
    }

    public void close() {
        List<DataChannel> channels;
        synchronized (this) {
            if (signalingState == SignalingState.CLOSED) return;
            channels = new ArrayList<>(dataChannels);
        }
        for (DataChannel channel : channels) channel.close();
        setSignalingState(SignalingState.CLOSED);
        setIceConnectionState(IceConnectionState.CLOSED);
        setConnectionState(PeerConnectionState.CLOSED);
    }

    public void dispose() {
        close();
        observer = null;
    }

    private boolean hasLocalTrack(String kind) {
        for (MediaStream stream : localStreams) {
            if (!(kind.equals("audio") ? stream.audioTracks : stream.videoTracks).isEmpty()) return true;
        }
        return false;
    }

    private static boolean wants(MediaConstraints constraints, String key) {
        if (constraints == null) return false;
        for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
            if (pair.getKey().equals(key)) return "true".equals(pair.getValue());
        }
        return false;
    }

    /** Checks the description against the signaling state and takes it; returns an error or null. */
    private String setDescription(SessionDescription sdp, boolean local) {
        SignalingState next;
        List<MediaStream> added = new ArrayList<>();
        synchronized (this) {
            SignalingState s = signalingState;
            boolean offer = sdp.type == SessionDescription.Type.OFFER;
            boolean answer = sdp.type == SessionDescription.Type.ANSWER;
            // Only offers and answers pass this check here; WebRTC also accepts provisional
            // answers.
            if (offer && (s == SignalingState.STABLE || s == (local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER))) {
                next = local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
            } else if (answer && s == (local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER)) {
                next = SignalingState.STABLE;
            } else {
                return "Failed to set " + (local ? "local " : "remote ") + sdp.type.canonicalForm() + " sdp: Called in wrong state: " + s;
            }
            if (local) {
                localDescription = sdp;
            } else {
                remoteDescription = sdp;
                for (Section section : parse(sdp.description)) {
                    if (section.kind.equals("application") || !(section.direction.equals("sendrecv") || section.direction.equals("sendonly"))) continue;
                    String streamId = section.msid != null ? section.msid[0] : "default";
                    String trackId = section.msid != null && section.msid.length > 1 ? section.msid[1] : section.kind + section.mid;
                    MediaStream stream = remoteStreams.get(streamId);
                    if (stream == null) {
                        stream = new MediaStream(streamId);
                        remoteStreams.put(streamId, stream);
                        added.add(stream);
                    }
                    if (section.kind.equals("audio")) stream.addTrack(new AudioTrack(trackId));
                    else if (section.kind.equals("video")) stream.addTrack(new VideoTrack(trackId));
                }
            }
        }
        setSignalingState(next);
        Observer o = observer;
        if (o != null) for (MediaStream stream : added) o.onAddStream(stream);
        return null;
    }

    private void gather() {
        String mid;
        synchronized (this) {
            if (iceGatheringState != IceGatheringState.NEW) return;
            iceGatheringState = IceGatheringState.GATHERING;
            List<Section> sections = parse(localDescription.description);
            mid = sections.isEmpty() ? "0" : sections.get(0).mid;
        }
        Observer o = observer;
        if (o == null) return;
        o.onIceGatheringChange(IceGatheringState.GATHERING);
        if (configuration.iceTransportsType != IceTransportsType.NONE) {
            o.onIceCandidate(new IceCandidate(mid, 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host generation 0 ufrag " + iceUfrag));
        }
        synchronized (this) {
            iceGatheringState = IceGatheringState.COMPLETE;
        }
        o.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    /** With both descriptions agreed, the connection comes up and the data channels open. */
    private void connectIfNegotiated() {
        List<DataChannel> toOpen = new ArrayList<>();
        List<DataChannel> remoteOpened = new ArrayList<>();
        boolean connecting;
        synchronized (this) {
            if (signalingState != SignalingState.STABLE || localDescription == null || remoteDescription == null) return;
            connecting = connectionState == PeerConnectionState.NEW;
            for (DataChannel channel : dataChannels) {
                if (channel.state() == DataChannel.State.CONNECTING) toOpen.add(channel);
            }
            for (Section section : parse(remoteDescription.description)) {
                if (!section.kind.equals("application")) continue;
                for (String label : section.labels) {
                    if (remoteLabelsOpened.contains(label)) continue;
                    remoteLabelsOpened.add(label);
                    DataChannel channel = new DataChannel(label, nextChannelId++);
                    dataChannels.add(channel);
                    remoteOpened.add(channel);
                }
            }
        }
        if (connecting) {
            setIceConnectionState(IceConnectionState.CHECKING);
            setConnectionState(PeerConnectionState.CONNECTING);
            setIceConnectionState(IceConnectionState.CONNECTED);
            setConnectionState(PeerConnectionState.CONNECTED);
        }
        for (DataChannel channel : toOpen) channel.setState(DataChannel.State.OPEN);
        Observer o = observer;
        for (DataChannel channel : remoteOpened) {
            if (o != null) o.onDataChannel(channel);
            channel.setState(DataChannel.State.OPEN);
        }
    }

    private void setSignalingState(SignalingState state) {
        synchronized (this) {
            if (signalingState == state) return;
            signalingState = state;
        }
        Observer o = observer;
        if (o != null) o.onSignalingChange(state);
    }

    private void setIceConnectionState(IceConnectionState state) {
        synchronized (this) {
            if (iceConnectionState == state) return;
            iceConnectionState = state;
        }
        Observer o = observer;
        if (o != null) o.onIceConnectionChange(state);
    }

    private void setConnectionState(PeerConnectionState state) {
        synchronized (this) {
            if (connectionState == state) return;
            connectionState = state;
        }
        Observer o = observer;
        if (o != null) o.onConnectionChange(state);
    }

    private static List<Section> parse(String sdp) {
        List<Section> sections = new ArrayList<>();
        Section current = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                current = new Section();
                current.mLine = line;
                current.kind = line.substring(2).split(" ")[0];
                current.mid = String.valueOf(sections.size());
                sections.add(current);
            } else if (current != null && line.startsWith("a=")) {
                String a = line.substring(2);
                if (a.startsWith("mid:")) current.mid = a.substring(4);
                else if (a.matches("sendrecv|sendonly|recvonly|inactive")) current.direction = a;
                else if (a.startsWith("label:")) current.labels.add(a.substring(6));
                else if (a.startsWith("msid:")) current.msid = a.substring(5).split(" ");
                else if (a.startsWith("rtpmap:") || a.startsWith("fmtp:") || a.startsWith("sctp-port:")
                        || a.startsWith("max-message-size:")) current.formatLines.add(line);
            }
        }
        return sections;
    }

    private String write(List<Section> sections, String setup) {
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0\r\no=- ").append(sessionId).append(' ').append(sdpVersion++).append(" IN IP4 127.0.0.1\r\n")
                .append("s=-\r\nt=0 0\r\na=group:BUNDLE");
        for (Section s : sections) sdp.append(' ').append(s.mid);
        sdp.append("\r\na=msid-semantic: WMS\r\n");
        for (Section s : sections) {
            String[] m = s.mLine.split(" ");
            // Every m-line is written with port 9, whatever port the parsed or built line had.
            m[1] = "9";
            sdp.append(String.join(" ", m)).append("\r\nc=IN IP4 0.0.0.0\r\n")
                    .append("a=ice-ufrag:").append(iceUfrag).append("\r\na=ice-pwd:").append(icePwd)
                    .append("\r\na=setup:").append(setup).append("\r\na=mid:").append(s.mid).append("\r\n");
            if (!s.kind.equals("application")) {
                sdp.append("a=").append(s.direction).append("\r\n");
                if (s.direction.startsWith("send")) {
                    for (MediaStream stream : localStreams) {
                        for (MediaStreamTrack t : s.kind.equals("audio") ? stream.audioTracks : stream.videoTracks) {
                            sdp.append("a=msid:").append(stream.getId()).append(' ').append(t.id()).append("\r\n");
                        }
                    }
                }
            }
            for (String line : s.formatLines) sdp.append(line).append("\r\n");
        }
        return sdp.toString();
    }
}
