// Stand-in for the native-only WebRTC library (org.webrtc has no JVM build). A channel has no
// transport behind it: its peer connection opens and closes it, and what the app sends is kept
// in `sent` (every channel made in this process is listed in CHANNELS) so that a run can read it.
package org.webrtc;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DataChannel {
    public static class Init {
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State {CONNECTING, OPEN, CLOSING, CLOSED}

    /** Stand-in only: every channel made in this process. */
    public static final List<DataChannel> CHANNELS = new CopyOnWriteArrayList<>();
    /** Stand-in only: the payloads send() took while open, in order (text as UTF-8). */
    public final List<String> sent = new CopyOnWriteArrayList<>();

    private final String label;
    private final int id;
    private volatile State state = State.CONNECTING;
    private Observer observer;

    DataChannel(String label, int id) {
        this.label = label;
        this.id = id;
        CHANNELS.add(this);
    }

    public String label() {
        return label;
    }

    public int id() {
        return id;
    }

    public State state() {
        return state;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public boolean send(Buffer buffer) {
        if (state != State.OPEN) return false;
        byte[] bytes = new byte[buffer.data.remaining()];
        buffer.data.duplicate().get(bytes);
        String payload = new String(bytes, StandardCharsets.UTF_8);
        Log.d("DataChannel", label + "/" + id + " sent: " + payload);
        sent.add(payload);
        return true;
    }

    public void close() {
        if (state == State.CLOSED) return;
        setState(State.CLOSING);
        setState(State.CLOSED);
    }

    /** Called by the stand-in PeerConnection as its transport comes up or goes down. */
    void setState(State newState) {
        state = newState;
        Observer o = observer;
        if (o != null) o.onStateChange();
    }
}
