/*
 * Maps native peer-connection event names to browser-style event types and passes each event to
 * the one Callback registered for that type. Events come in through emit, or through invoke, which
 * unpacks a name and optional JSONObject params. The events map is the only state, and registering
 * under a name already present replaces the earlier listener.
 */
package org.quarira.sdk.webrtc;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.quarira.sdk.util.Callback;

public class PeerConnectionEventEmitter implements Callback {
    public static String TAG = "PeerConnectionEventEmitter";

    public final static String addstream = "addstream";
    public final static String connectionstatechange = "connectionstatechange";
    public final static String datachannel = "datachannel";
    public final static String icecandidate = "icecandidate";
    public final static String icecandidateerror = "icecandidateerror";
    public final static String iceconnectionstatechange = "iceconnectionstatechange";
    public final static String icegatheringstatechange = "icegatheringstatechange";
    public final static String negotiationneeded = "negotiationneeded";
    public final static String removestream = "removestream";
    public final static String signalingstatechange = "signalingstatechange";

    //track的静音状态改变
    public final static String mute = "mute";
    public final static String unmute = "unmute";

    /**
     * Holds at most one listener per event type, keyed by the type strings above rather than by
     * native event names.
     */
    private final Map<String, Callback> events = new HashMap<>();

    public PeerConnectionEventEmitter() {
    }

    public void addListener(String eventName, Callback callback) {
        events.put(eventName, callback);
    }

    public void removeListener(String eventName) {
        events.remove(eventName);
    }

    public void emit(String eventName, JSONObject params) {
        // An unrecognised eventName leaves type null, so the lookup below finds a listener only if
        // one was stored under a null key.
        String type = null;
        switch (eventName) {
            // PeerConnection events
            case "peerConnectionAddedStream":
                type = addstream;
                break;
            case "peerConnectionDidOpenDataChannel":
                type = datachannel;
                break;
            case "peerConnectionIceConnectionChanged":
                type = iceconnectionstatechange;
                break;
            case "peerConnectionGotICECandidate":
                type = icecandidate;
                break;
            case "mediaStreamTrackMuteChanged":
                try {
                    // A null params or a missing "muted" key throws, which is logged, and type
                    // stays null, so no listener is called.
                    type = params.getBoolean("muted") ? mute : unmute;
                } catch (Exception e) {
                    Log.d(TAG, "dispatch: error " + e.getMessage() + " params:" + params);
                }
                break;
            case "peerConnectionOnRenegotiationNeeded":
                type = negotiationneeded;
                break;
            case "peerConnectionSignalingStateChanged":
                type = signalingstatechange;
                break;
            case "peerConnectionIceGatheringChanged":
                // 如果是完成了ice采集
                try {
                    // With state "complete" the icecandidate listener is called first, with the
                    // gathering-state params instead of a candidate, and then the
                    // icegatheringstatechange listener.
                    if ("complete".equals(params.getString("iceGatheringState"))) {
                        // 采集完成时也通知icecandidate监听器
                        Callback callback = events.get(PeerConnectionEventEmitter.icecandidate);
                        if (callback != null) {
                            callback.invoke(PeerConnectionEventEmitter.icecandidate, params);
                        }
                    }
                } catch (Exception e) {
                    Log.d(TAG, "dispatch: error " + e.getMessage());
                }
                // This runs even when the read above threw, so the gathering-state listener still
                // gets the event.
                type = icegatheringstatechange;
                break;
            case "peerConnectionRemovedStream":
                type = removestream;
                break;
            case "peerConnectionStateChanged":
                type = connectionstatechange;
                break;
        }

        Callback callback = events.get(type);
        if (callback != null) {
            callback.invoke(type, params);
        }
    }

    @Override
    public void invoke(Object... args) {
        // args[0] must be a String; args[1], if present, must be a JSONObject, and with one
        // argument params is null.
        String eventName = (String) args[0];
        emit(eventName, args.length > 1 ? (JSONObject) args[1] : null);
    }
}
