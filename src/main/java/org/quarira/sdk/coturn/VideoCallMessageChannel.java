/*
 * Runs the signalling side of a one-to-one video call, sending and receiving JSON commands over a
 * MessageChannel. When the channel opens, onOpen starts a keepalive loop on a main-looper Handler,
 * tells the delegate a session exists, and may create a publisher handle. Outgoing methods build
 * requests from command, data (sender, user, handleId) and a random 12-character transaction id,
 * and some record a Transaction so that an ack, success or error reply with that id reaches its
 * callbacks. onMessage parses each incoming message and, by command, calls the Callback delegate,
 * ignoring most messages for a handleId other than the current one. setMessageChannel must come
 * before connect or setTo, because both use the channel without a null check.
 */
package org.quarira.sdk.coturn;

import android.os.Handler;
import android.os.Looper;

import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;
import org.quarira.sdk.LOG;
import org.quarira.sdk.MessageChannel;

public class VideoCallMessageChannel implements MessageChannel.Callback {
    private static final String TAG = "VideoCall";
    /**
     * 25 * 1000 gives 25000 ms between client keepalives; the field is static, so every instance
     * shares it.
     */
    static int kKeepAliveTimeMs = 25 * 1000;
    private MessageChannel channel;
    /**
     * Pending outgoing requests keyed by transaction id. An entry is removed when an ack, success
     * or error reply with its id arrives, and stays in the map if no reply ever comes.
     */
    private ConcurrentHashMap<String, Transaction> transactions = new ConcurrentHashMap<>();
    /**
     * Milliseconds keepAlive waits for any reply to its own request before serverKeepAliveTimeout
     * reports a missed answer.
     */
    private int serverAckTimeout = 5000;
    private Callback delegate;
    private Handler mHandler;
    private boolean mAutoPublish;
    /**
     * Holds only the reply watchdog, so cancelling it leaves the keepalive loop on mHandler
     * untouched.
     */
    private Handler keepAliveTimer;
    /**
     * Sends a keepalive and posts itself again, so once posted it repeats every kKeepAliveTimeMs
     * until removed from mHandler.
     */
    private Runnable fireKeepAlive = new Runnable() {
        @Override
        public void run() {
            keepAlive();
            mHandler.postDelayed(fireKeepAlive, kKeepAliveTimeMs);
        }
    };
    /**
     * Reaches the delegate only if no reply to the last keepalive removed this runnable in time.
     */
    private Runnable serverKeepAliveTimeout = new Runnable() {
        @Override
        public void run() {
            if (delegate != null)
                delegate.onServerAckTimeout();
        }
    };

    /**
     * The current call handle. It is set by publisherCreateHandle, setHandleId or an incoming
     * offer, and answer, candidate and hangup messages naming another handle are dropped.
     */
    private String handleId;
    private long sender;
    private long to;

    /**
     * Registers this object as the channel's callback, which is how onOpen, onMessage and onError
     * reach this class.
     */
    public void setMessageChannel(MessageChannel channel) {
        this.channel = channel;
        channel.setCallback(this);
    }

    public void setDelegate(Callback delegate) {
        this.delegate = delegate;
    }

    /**
     * Both handlers post to the main looper, so keepalives, the watchdog and the delegate calls
     * they trigger all run on the main thread.
     */
    public VideoCallMessageChannel() {
        this.mHandler = new Handler(Looper.getMainLooper());
        keepAliveTimer = new Handler(Looper.getMainLooper());
    }

    /**
     * Copies the stored sender and peer into the channel before opening it; when it opens, onOpen
     * calls createSession.
     */
    public void connect() {
        channel.setSender(this.sender);
        channel.setTo(this.to);
        channel.connect();
    }

    public long getSender() {
        return sender;
    }

    public void setSender(long sender) {
        this.sender = sender;
    }

    public long getTo() {
        return to;
    }

    /**
     * Also updates the channel at once, so the channel must already be set.
     */
    public void setTo(long to) {
        this.to = to;
        channel.setTo(to);
    }

    public String getHandleId() {
        return handleId;
    }

    public void setHandleId(String handleId) {
        this.handleId = handleId;
    }

    public MessageChannel getChannel() {
        return channel;
    }

    public interface Callback {
        void onCreateSession();

        void onError(String msg);

        void onSignalErrorInfo(int errorCode, String msg);

        void onUserJoined(String handleId, long user);

        void onUserLeaving(String handleId, long user);

        void onUnpublished(String handleId, long feedId);

        void onServerAckTimeout();

        void onOffer(String handleId, JSONObject jsep);

        void onMediaState(String handleId, String media, boolean on);

        void onWebrtcState(String handleId, boolean on, String reason);

        void onHangUp(String handleId);

        void onPublisherJoined(String handleId);

        void onAnswer(String handleId, JSONObject jsep);

        void onIceCandidate(String handleId, JSONObject candidate);
    }

    @Override
    public void finalize() {
        disconnect();
    }

    /**
     * Removes both scheduled runnables before closing the channel, so no keepalive is sent on a
     * closed channel. Clearing the delegate makes later null-checked callbacks do nothing.
     * Exceptions are printed, not thrown.
     */
    public void disconnect() {
        try {
            mHandler.removeCallbacks(fireKeepAlive);
            keepAliveTimer.removeCallbacks(serverKeepAliveTimeout);
            if (channel != null)
                channel.close();
            this.delegate = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a hangup for the current handle and peer. The registered transaction has empty
     * callbacks, so a reply only removes its entry.
     */
    public void leave() {
        String tid = randomString(12);
        VideoCallMessageChannel.Transaction txn = new VideoCallMessageChannel.Transaction();
        txn.success = new VideoCallMessageChannel.TransactionCallback() {
            @Override
            public void onResult(JSONObject obj) {

            }
        };
        txn.error = new VideoCallMessageChannel.TransactionCallback() {
            @Override
            public void onResult(JSONObject obj) {

            }
        };
        transactions.put(tid, txn);
        try {
            JSONObject request = new JSONObject();
            JSONObject data = new JSONObject();
            data.putOpt("sender", sender);
            data.putOpt("user", to);
            data.putOpt("handleId", handleId);
            request.putOpt("command", "hangup");
            request.putOpt("data", data);
            request.putOpt("transaction", tid);
            sendMessage(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removing before posting keeps a single keepalive chain if the channel opens again; the first
     * keepalive goes out 25000 ms after open. A publisher handle is made only when auto-publish is
     * on and a delegate is set.
     */
    private void createSession() {
        mHandler.removeCallbacks(fireKeepAlive);
        mHandler.postDelayed(fireKeepAlive, kKeepAliveTimeMs);
        if (delegate != null)
            delegate.onCreateSession();
        if (mAutoPublish && delegate != null)
            publisherCreateHandle();
    }

    public void setAutoPublish(boolean mAutoPublish) {
        this.mAutoPublish = mAutoPublish;
    }

    /**
     * The handle id is the current time in milliseconds since the epoch, as a decimal string.
     */
    public void publisherCreateHandle() {
        this.handleId = String.valueOf(System.currentTimeMillis());
        if (delegate != null)
            delegate.onPublisherJoined(this.handleId);
    }

    /**
     * Sends the local SDP as an "offer" with audio, video and data flags all true and feedId 0,
     * recording a transaction whose callbacks do nothing.
     */
    public void publisherCreateOffer(String handleId, SessionDescription sdp) {
        String tid = randomString(12);
        VideoCallMessageChannel.Transaction txn = new VideoCallMessageChannel.Transaction();
        txn.tid = tid;
        txn.success = new VideoCallMessageChannel.TransactionCallback() {
            @Override
            public void onResult(JSONObject obj) {

            }
        };
        txn.error = new VideoCallMessageChannel.TransactionCallback() {
            @Override
            public void onResult(JSONObject obj) {

            }
        };
        transactions.put(tid, txn);

        JSONObject publish = new JSONObject();
        JSONObject jsep = new JSONObject();
        JSONObject data = new JSONObject();
        JSONObject request = new JSONObject();
        try {
            publish.putOpt("audio", true);
            publish.putOpt("video", true);
            publish.putOpt("data", true);
            jsep.putOpt("type", sdp.type);
            jsep.putOpt("sdp", sdp.description);
            data.putOpt("sender", sender);
            data.putOpt("user", to);
            data.putOpt("handleId", handleId);
            data.putOpt("feedId", 0);
            data.putOpt("publish", publish);
            data.putOpt("jsep", jsep);
            request.putOpt("command", "offer");
            request.putOpt("data", data);
            request.putOpt("transaction", tid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendMessage(request);
    }

    /**
     * Builds the same payload shape as an offer under the "answer" command. No transaction is
     * recorded, so a reply with this id finds no entry and nothing is called.
     */
    public void subscriberCreateAnswer(String handleId, SessionDescription sdp) {
        String tid = randomString(12);
        JSONObject publish = new JSONObject();
        JSONObject jsep = new JSONObject();
        JSONObject data = new JSONObject();
        JSONObject request = new JSONObject();
        try {
            publish.putOpt("audio", true);
            publish.putOpt("video", true);
            publish.putOpt("data", true);
            jsep.putOpt("type", sdp.type);
            jsep.putOpt("sdp", sdp.description);
            data.putOpt("sender", sender);
            data.putOpt("user", to);
            data.putOpt("handleId", handleId);
            data.putOpt("feedId", 0);
            data.putOpt("publish", publish);
            data.putOpt("jsep", jsep);
            request.putOpt("command", "answer");
            request.putOpt("data", data);
            request.putOpt("transaction", tid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendMessage(request);
    }

    /**
     * Sends one ICE candidate as candidate, sdpMid and sdpMLineIndex under the "candidate"
     * command.
     */
    public void trickleCandidate(String handleId, IceCandidate candidate) {
        String tid = randomString(12);
        JSONObject candidateJson = new JSONObject();
        JSONObject data = new JSONObject();
        JSONObject request = new JSONObject();
        try {
            candidateJson.putOpt("candidate", candidate.sdp);
            candidateJson.putOpt("sdpMid", candidate.sdpMid);
            candidateJson.putOpt("sdpMLineIndex", candidate.sdpMLineIndex);
            data.putOpt("sender", sender);
            data.putOpt("user", to);
            data.putOpt("handleId", handleId);
            data.putOpt("feedId", 0);
            data.putOpt("candidate", candidateJson);
            request.putOpt("command", "candidate");
            request.putOpt("data", data);
            request.putOpt("transaction", tid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendMessage(request);
    }

    /**
     * The end of gathering is sent under the same "candidate" command, with a candidate object
     * holding only completed: true.
     */
    public void trickleCandidateComplete(String handleId) {
        String tid = randomString(12);
        JSONObject candidateJson = new JSONObject();
        JSONObject data = new JSONObject();
        JSONObject request = new JSONObject();
        try {
            candidateJson.putOpt("completed", true);
            data.putOpt("sender", sender);
            data.putOpt("user", to);
            data.putOpt("handleId", handleId);
            data.putOpt("feedId", 0);
            data.putOpt("candidate", candidateJson);
            request.putOpt("command", "candidate");
            request.putOpt("data", data);
            request.putOpt("transaction", tid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendMessage(request);
    }

    /**
     * Reuses the server's transaction id so the server can match this ack to its keepalive.
     */
    private void ack(String tid) {
        JSONObject data = new JSONObject();
        JSONObject request = new JSONObject();
        try {
            data.putOpt("sender", sender);
            data.putOpt("user", to);
            data.putOpt("handleId", handleId);
            request.putOpt("command", "ack");
            request.putOpt("data", data);
            request.putOpt("transaction", tid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendMessage(request);
    }

    /**
     * When no channel is set, the request is dropped without notice.
     */
    private void sendMessage(JSONObject request) {
        if (channel != null) {
            String message = request.toString();
            LOG.debug("sendMessage " + message);
            channel.sendMessage(message);
        }
    }

    /**
     * Channel errors are only logged and are not passed to the delegate.
     */
    @Override
    public void onError(int errorCode, String err) {
        LOG.error("onError code: " + errorCode + " error: " + err);
    }

    @Override
    public void onOpen() {
        createSession();
    }

    @Override
    public void onClosed() {
    }

    /**
     * The command is lowercased, so "KeepAlive" and "keepalive" match the same case. A message
     * that isn't JSON, or has no "command", throws JSONException and is reported through
     * delegate.onError.
     */
    @Override
    public void onMessage(String message) {
        LOG.debug(message);
        try {
            JSONObject json = new JSONObject(message);
            String command = json.getString("command");
            command = command.toLowerCase();
            switch (command) {
                // A server keepalive gets an ack only when it carries a non-empty transaction id.
                case "keepalive": {
                    LOG.vdebug("Got a keepalive on session ");
                    String tid = json.optString("transaction");
                    if (!tid.isEmpty()) {
                        ack(tid);
                    }
                    break;
                }
                // ack and success are handled the same way: the pending success callback runs,
                // then the entry is dropped. For a keepalive this cancels the reply watchdog.
                case "ack": {
                    LOG.debug("Got an ack on session ");
                    String tid = json.optString("transaction");
                    Transaction txn = transactions.get(tid);
                    if (txn != null && txn.success != null)
                        txn.success.onResult(json);
                    transactions.remove(tid);
                    break;
                }
                case "success": {
                    LOG.debug("Got a success on session ");
                    String tid = json.optString("transaction");
                    Transaction txn = transactions.get(tid);
                    if (txn != null && txn.success != null)
                        txn.success.onResult(json);
                    transactions.remove(tid);
                    break;
                }
                // After any callback runs, a nested error object is logged with its code and
                // reason.
                case "error": {
                    String tid = json.optString("transaction");
                    Transaction txn = transactions.get(tid);
                    if (txn != null && txn.success != null)
                        txn.error.onResult(json);
                    transactions.remove(tid);

                    if (json.has("error")) {
                        JSONObject error = json.optJSONObject("error");
                        String code = error.optString("code");
                        String reason = error.optString("reason");
                        LOG.error("Ooops: " + code + " " + reason);
                        if (reason.contains("Room is disbanded")) {

                        } else if (reason.contains("User is kick out")) {

                        }
                    }
                    break;
                }
                // Unlike the other handle-bound commands, an offer takes on the incoming handleId
                // instead of checking it. A positive sender becomes the new peer, so later
                // requests go to the caller.
                case "offer": {
                    JSONObject data = json.optJSONObject("data");
                    String handleId = data.optString("handleId");
                    if (handleId.isEmpty()) {
                        LOG.warn("Missing handleId...");
                    } else {
                        this.handleId = handleId;
                        long userId = data.optLong("sender");
                        if (userId > 0)
                            setTo(userId);
                        this.delegate.onUserJoined(handleId, userId);
                        JSONObject jsep = data.optJSONObject("jsep");
                        if (jsep != null) {
                            LOG.debug("Handling SDP as well...");
                            LOG.debug(jsep.toString());
                            this.delegate.onOffer(handleId, jsep);
                        }
                    }
                    break;
                }
                // An answer's SDP reaches the delegate only for the current handle and only when a
                // jsep object is present.
                case "answer": {
                    JSONObject data = json.optJSONObject("data");
                    String handleId = data.optString("handleId");
                    if (handleId.isEmpty()) {
                        LOG.warn("Missing handleId...");
                    } else if (!handleId.equals(this.handleId)) {
                        LOG.debug("This handle is not attached to this session");
                    } else {
                        JSONObject jsep = data.optJSONObject("jsep");
                        if (jsep != null) {
                            LOG.debug("Handling SDP as well...");
                            LOG.debug(jsep.toString());
                            this.delegate.onAnswer(handleId, jsep);
                        }
                    }
                    break;
                }
                case "candidate": {
                    JSONObject data = json.optJSONObject("data");
                    String handleId = data.optString("handleId");
                    if (handleId.isEmpty()) {
                        LOG.warn("Missing handleId...");
                    } else if (!handleId.equals(this.handleId)) {
                        LOG.debug("This handle is not attached to this session");
                    } else {
                        JSONObject candidate = data.optJSONObject("candidate");
                        LOG.debug("Got a trickled candidate on session " + handleId);
                        LOG.debug(candidate.toString());
                        if (this.delegate != null) {
                            this.delegate.onIceCandidate(handleId, candidate);
                        }
                    }
                    break;
                }
                // onUserLeaving fires only for a positive sender id, and onHangUp fires for every
                // hangup that matches the current handle.
                case "hangup": {
                    JSONObject data = json.optJSONObject("data");
                    LOG.debug("Got a detached event on session ");
                    String handleId = data.optString("handleId");
                    if (handleId.isEmpty()) {
                        LOG.warn("Missing handleId...");
                    } else if (!handleId.equals(this.handleId)) {
                        LOG.debug("This handle is not attached to this session");
                    } else {
                        String reason = data.optString("reason");
                        long userId = data.optLong("sender");
                        if (userId > 0)
                            this.delegate.onUserLeaving(handleId, userId);
                        this.delegate.onHangUp(handleId);
                    }
                    break;
                }
                // Only checks for a top-level sender and logs; the delegate is not called.
                case "webrtcup": {
                    LOG.debug("Got a detached event on session ");
                    String sender = json.optString("sender");
                    if (sender.isEmpty()) {
                        LOG.warn("Missing sender...");
                    }
                    break;
                }
                // Stops both timers and closes the channel like disconnect, but the delegate stays
                // set.
                case "timeout": {
                    LOG.error("Timeout on session ");
                    mHandler.removeCallbacks(fireKeepAlive);
                    keepAliveTimer.removeCallbacks(serverKeepAliveTimeout);
                    channel.close();
                    break;
                }
                default: {
                    LOG.warn("Unknown message/event  '" + command + "' on session ");
                    break;
                }
            }
        } catch (JSONException e) {
            if (this.delegate != null)
                this.delegate.onError(e.getMessage());
        }
    }

    /**
     * Example: a keepalive sent at 25 s posts the watchdog for 30 s; an ack at 25.2 s runs the
     * success callback and removes it. With no reply, onServerAckTimeout fires at 30 s, and
     * fireKeepAlive still sends the next keepalive at 50 s.
     */
    private void keepAlive() {
        String tid = randomString(12);
        VideoCallMessageChannel.Transaction txn = new VideoCallMessageChannel.Transaction();
        txn.tid = tid;
        txn.success = new VideoCallMessageChannel.TransactionCallback() {
            @Override
            public void onResult(JSONObject obj) {
                keepAliveTimer.removeCallbacks(serverKeepAliveTimeout);
            }
        };
        txn.error = new VideoCallMessageChannel.TransactionCallback() {
            @Override
            public void onResult(JSONObject obj) {
                keepAliveTimer.removeCallbacks(serverKeepAliveTimeout);
            }
        };
        transactions.put(tid, txn);
        JSONObject data = new JSONObject();
        JSONObject request = new JSONObject();
        try {
            data.putOpt("sender", sender);
            data.putOpt("user", to);
            data.putOpt("handleId", handleId);
            request.putOpt("command", "keepalive");
            request.putOpt("data", data);
            request.putOpt("transaction", tid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Without a reply within serverAckTimeout, onServerAckTimeout fires; one check at a time.
        keepAliveTimer.removeCallbacks(serverKeepAliveTimeout);
        keepAliveTimer.postDelayed(serverKeepAliveTimeout, serverAckTimeout);
        sendMessage(request);
    }

    /**
     * Builds an id by drawing each character independently from the 62-symbol alphabet; the
     * callers use length 12.
     */
    public String randomString(int length) {
        String alphabet = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        Random random = new Random();

        StringBuilder buffer = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // 62 is the alphabet length (10 digits plus 26 lower- and 26 upper-case letters), so
            // every index drawn is valid.
            int index = random.nextInt(62);
            buffer.append(alphabet.charAt(index));
        }
        return buffer.toString();
    }

    /**
     * Pairs a transaction id with optional reply callbacks; onMessage looks it up by the reply's
     * transaction field.
     */
    private class Transaction {
        public String tid;
        // Optional, per-transaction success callback
        public TransactionCallback success;
        // Optional, per-transaction error callback
        public TransactionCallback error;
    }

    /** Callback for the reply to a pending transaction. */
    private interface TransactionCallback {
        public void onResult(JSONObject message);
    }
}
