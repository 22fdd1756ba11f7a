/*
 * Joins a signaling channel (VideoCallMessageChannel, wrapping MQTT by default) to a
 * PeerConnectionClient for a call between sender and to. login pushes ids and media flags down and
 * connects signaling on the ThreadUtils executor. Offers, answers and ICE candidates from
 * signaling are turned into SessionDescription and IceCandidate objects for the peer connection
 * client, and its local descriptions and candidates go back through the channel. Events reach
 * OnVideoCallListener, some posted to the main thread through mainHandler and the rest on the
 * reporting thread. logout hands off and clears the peer connection client, so the next login
 * builds a new one.
 */
package org.quarira.sdk.coturn;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.quarira.sdk.LOG;
import org.quarira.sdk.MessageChannel;
import org.quarira.sdk.PeerConnectionClient;
import org.quarira.sdk.PeerConnectionConfiguration;
import org.quarira.sdk.webrtc.ThreadUtils;
import org.quarira.sdk.webrtc.WebrtcVideoView;

public class VideoCall implements VideoCallMessageChannel.Callback, PeerConnectionClient.PeerConnectionEvents {

    public static final int EVENT_LOGIN_SUCCESS = 1000;

    /**
     * onEvent receives EVENT_LOGIN_SUCCESS, the two peer-connection events and also raw signaling
     * error codes from onSignalErrorInfo, so all of them share one integer space.
     */
    public interface OnVideoCallListener{
        void onEvent(int event);
        void onUserJoined(long feedId, String display);// 有新成员登录
        void onUserLeaving(long feedId);// 有成员掉线
        void onRemoteRender(long feedId, String streamTag);
        void onLocalRender(String streamUid);
        void onMessage(String message);
    }


    /**
     * Sent when the peer connection reaches FAILED; its partner 2001 is sent on CONNECTED.
     */
    public static final int EVENT_PEER_CONNECTION_STATE_DISCONNECTED = 2000;
    public static final int EVENT_PEER_CONNECTION_STATE_CONNECTED =  2001;

    private boolean mHasAudioSend = true;
    private boolean mHasVideoSend = true;
    private boolean mHasDataSend = true;
    private boolean mHasAudioRecv = true;
    private boolean mHasVideoRecv = true;
    private boolean mHasDataRecv = true;
    /**
     * Stays -1 until onDataChannel reports a channel labeled "channel"; sendText sends on whatever
     * this holds.
     */
    private int defaultDataChannelId = -1;
    /**
     * Id of the connection that already got its "channel" data channel, so
     * onDataChannelStateChanged creates it only once for that connection.
     */
    private String dataChannelChatId;


    /**
     * Replaces only the inner transport; login then skips building its default MQTT channel.
     */
    public void setMessageChannel(MessageChannel messageChannel) {
        this.mMessageChannel.setMessageChannel(messageChannel);
    }

    private Application application;
    private Handler mainHandler;
    private VideoCallMessageChannel mMessageChannel;
    private PeerConnectionClient mPeerConnectionClient;
    private PeerConnectionConfiguration configuration;
    private OnVideoCallListener mOnVideoCallListener;

    public VideoCall(Application application) {
        this.application = application;
        initPeerConnectionClient();// 创建音视频管理连接
        // The main looper is used so listener calls posted through this handler run on the UI
        // thread.
        mainHandler = new Handler(Looper.getMainLooper());
        mMessageChannel = new VideoCallMessageChannel();
        mMessageChannel.setDelegate(this);
        mPeerConnectionClient.setPeerConnectionEvents(this);
    }

    private void initPeerConnectionClient() {
        if (this.mPeerConnectionClient == null) {
            this.mPeerConnectionClient = new PeerConnectionClient(application);
            this.mPeerConnectionClient.setPeerConnectionEvents(this);
            // configuration is still null during construction, so this applies only when login
            // rebuilds the client after a logout.
            if (configuration != null) {
                this.mPeerConnectionClient.setConfiguration(configuration);
            }
        }
    }

    public void setHasAudioSend(boolean hasAudio) {
        mHasAudioSend = hasAudio;
    }
    public void setHasVideoSend(boolean hasVideo) {
        mHasVideoSend = hasVideo;
    }

    public void setHasDataSend(boolean hasData) {
        mHasDataSend = hasData;
    }

    public void setHasAudioRecv(boolean hasAudio) {
        mHasAudioRecv = hasAudio;
    }
    public void setHasVideoRecv(boolean hasVideo) {
        mHasVideoRecv = hasVideo;
    }

    public void setHasDataRecv(boolean hasData) {
        mHasDataRecv =   hasData;
    }

	private long sender;
	private long to;

    public void setSender(long sender) {
        this.sender = sender;
        // Forwarded now and again at login, so the channel has the id whichever is called first.
        mMessageChannel.setSender(sender);
    }

    public void setTo(long to) {
        this.to = to;
        mMessageChannel.setTo(to);
    }

    public void setPeerConnectionConfiguration(PeerConnectionConfiguration configuration) {
        this.configuration = configuration;
        // Kept in a field as well so a client rebuilt after logout gets the same configuration.
        mPeerConnectionClient.setConfiguration(configuration);
    }

    public  PeerConnectionClient getPeerConnectionClient() {
		return mPeerConnectionClient;
	}

    public void login() {
        initPeerConnectionClient();// 创建音视频管理连接
        // The default MQTT channel is built only when no channel was set through
        // setMessageChannel.
        if (mMessageChannel.getChannel() == null) {
            mMessageChannel.setMessageChannel(new MqttMessageChannel());
        }

        mMessageChannel.setSender(sender);
        mMessageChannel.setTo(to);
        // Media flags are copied into the client only here, so setters called after login take
        // effect only at the next login.
        mPeerConnectionClient.setHasAudioSend(mHasAudioSend);
        mPeerConnectionClient.setHasVideoSend(mHasVideoSend);
        mPeerConnectionClient.setHasAudioRecv(mHasAudioRecv);
        mPeerConnectionClient.setHasVideoRecv(mHasVideoRecv);
        mPeerConnectionClient.setHasDataSend(mHasDataSend);
        mPeerConnectionClient.setHasDataRecv(mHasDataRecv);
        // connect can block up to the connection timeout, so it runs on the ThreadUtils executor
        // rather than the caller's thread. The delegate is set there too, after the disconnect of
        // a logout queued before this login, which clears it.
        ThreadUtils.runOnExecutor(new Runnable() {
			@Override
			public void run() {
				mMessageChannel.setDelegate(VideoCall.this);
				mMessageChannel.connect();
			}
		});  
    }
    
    // 发送消息
    public void sendText(String text) {
		if (mPeerConnectionClient != null) {
			// Text needs a handle id from signaling; it goes on the data channel captured in
			// onDataChannel, whose id is still -1 before that.
			if (mMessageChannel != null && mMessageChannel.getHandleId() != null) {
				String handleId = mMessageChannel.getHandleId();
				mPeerConnectionClient.dataChannelSend(handleId, defaultDataChannelId, text);
			} else {
				LOG.debug("Invalid message channel :" + text);
			}
		}
    }

    public void startPublish() {
        // to is pushed again before a handle is requested; once signaling reports the publisher
        // joined, onPublisherJoined starts the offer.
        mMessageChannel.setTo(to);
        mMessageChannel.publisherCreateHandle();
    }

    public void hangup() {
        if (mMessageChannel != null && mPeerConnectionClient != null) {
            // Only leaves the session, on the executor; the peer connection client and the
            // signaling connection stay in place.
            ThreadUtils.runOnExecutor(() -> mMessageChannel.leave());
        }
    }

    public void logout() {
        if (mMessageChannel != null && mPeerConnectionClient != null) {
            // The client is cleared at once, so a login, even right after, builds a new one. The
            // order on the executor is: close media, leave, then drop signaling.
            PeerConnectionClient client = mPeerConnectionClient;
            mPeerConnectionClient = null;
            ThreadUtils.runOnExecutor(() -> {
                client.close();
                mMessageChannel.leave();
                mMessageChannel.disconnect();
            });

        }
    }


	public void displayStream(WebrtcVideoView view, String streamUid) {
		view.setWebrtcEngine(mPeerConnectionClient.getWebrtcEngine());
        view.setStream(streamUid);
    }


    public void setOnVideoCallListener( OnVideoCallListener onVideoCallListener) {
        this.mOnVideoCallListener = onVideoCallListener;
    }

    // PeerConnectionEvents
	@Override
	public void onLocalDescription(String id, SessionDescription description) {
		// Chain for an outgoing call: onPublisherJoined calls createOffer, the client reports the
		// offer here, and it is sent through the channel.
		mMessageChannel.publisherCreateOffer(id, description);
	}

	@Override
	public void onRemoteDescription(String id, SessionDescription description) {
		LOG.debug("PeerConnection onRemoteDescription id:"+id);
		// A description reported here is sent through the channel's subscriberCreateAnswer with
		// its connection id.
		mMessageChannel.subscriberCreateAnswer(id, description);
	}

	@Override
	public void onLocalIceCandidate(String id, IceCandidate candidate) {
    	LOG.debug("PeerConnection onLocalIceCandidate id:"+id);
    	// A null candidate marks the end of gathering and is sent as a trickle-complete message
    	// instead of a candidate.
    	if(candidate != null) {
    		mMessageChannel.trickleCandidate(id, candidate);
    	}else {
    		mMessageChannel.trickleCandidateComplete(id);
    	}
    	
	}

	@Override
	public void onIceConnectionStateChange(String id, PeerConnection.IceConnectionState newState) {
	}

	@Override
	public void onIceGatheringStateChange(String id, PeerConnection.IceGatheringState newState) {
	}

	@Override
	public void onHangUp(String id) {
	}

	@Override
	public void onError(String msg) {
	}

	@Override
	public void onDataChannelStateChanged(String chatId, int dataChannelId, DataChannel.State newState) {
		// The first data channel that opens on a connection triggers creating a "channel" data
		// channel, once, so its own opening creates no other. Its id is captured in onDataChannel.
		if(newState == DataChannel.State.OPEN && !chatId.equals(dataChannelChatId)) {
			dataChannelChatId = chatId;
			mPeerConnectionClient.createDataChannel(chatId, "channel");
		}
	}

	@Override
	public void onSignalingStateChange(String id, PeerConnection.SignalingState newState) {
	}

	@Override
	public void onMediaState(String id, String type, boolean on) {
	}

	@Override
	public void onWebrtcState(String id, boolean connected, String reason) {
	}

	@Override
	public void onPeerConnectionStateChange(String id, PeerConnection.PeerConnectionState newState) {
		if (mOnVideoCallListener != null) {
			// Only FAILED and CONNECTED map to listener events, and they are delivered on the
			// reporting thread, not posted to the main thread.
			if (newState == PeerConnection.PeerConnectionState.FAILED) {
				mOnVideoCallListener.onEvent(EVENT_PEER_CONNECTION_STATE_DISCONNECTED);
			}else if (newState == PeerConnection.PeerConnectionState.CONNECTED) {
				mOnVideoCallListener.onEvent(EVENT_PEER_CONNECTION_STATE_CONNECTED);
			}
		}
	}

	@Override
	public void onRemoteRender(String id, String streamId, String streamTag) {
		LOG.debug("PeerConnection onRemoteRender id:"+id +" streamId:"+streamId + " streamTag:"+streamTag);

		if (mOnVideoCallListener != null) {
			// The listener gets the channel's current to as the peer id, so any remote stream is
			// credited to that one peer.
			long peerId = mMessageChannel.getTo();
			mOnVideoCallListener.onRemoteRender(peerId, streamTag);
		}
	}
	@Override
	public void onLocalRender(String streamTag, JSONArray tracks) {
		LOG.debug("PeerConnection onLocalRender streamId:"+streamTag );
		if (mOnVideoCallListener != null) {
			// Local render and data-channel text are passed on the thread that reports them,
			// unlike the user and login events, which are posted to the main thread.
			mOnVideoCallListener.onLocalRender(streamTag);
		}
	}

	@Override
	public void onMessage(String id, int dataChannelId, String type, String text) {
		if (mOnVideoCallListener != null) {
            mOnVideoCallListener.onMessage(text);
        }
	}
	@Override
	public void onDataChannel(String id, int dataChannelId, String label) {
    	if (label.equals("channel")) {
    		// Only the channel labeled "channel" becomes the target for sendText; other data
    		// channels are ignored.
    		defaultDataChannelId = dataChannelId;
    	}
		
	}

	// VideoCallMessageChannel.Callback
	@Override
	public void onCreateSession() {
		LOG.debug("onCreateSession");
		// Login success is reported once signaling has created its session, on the main thread.
		mainHandler.post(() -> mOnVideoCallListener.onEvent(EVENT_LOGIN_SUCCESS));
	}

	@Override
	public void onPublisherJoined(String handleId) {
		LOG.debug("onCreateHandle handleId:" + handleId);
		// Starts the local offer for the new handle; it comes back through onLocalDescription to
		// be sent.
		mPeerConnectionClient.createOffer(handleId);
	}

	@Override
	public void onAnswer(String handleId, JSONObject jsep) {
		LOG.debug("onPublisherRemoteJsep handleId:" + handleId + " jsep:" + jsep);
		// Handle remote jsep
		SessionDescription.Type type = SessionDescription.Type.fromCanonicalForm(jsep.optString("type"));
		String sdp = jsep.optString("sdp");
		SessionDescription sessionDescription = new SessionDescription(type, sdp);
		mPeerConnectionClient.setRemoteDescription(handleId, sessionDescription);
	
	}

	@Override
	public void onOffer(String handleId, JSONObject jsep) {
		LOG.debug("onRemoteJsep handleId:" + handleId + " jsep:" + jsep);
		SessionDescription.Type type = SessionDescription.Type.fromCanonicalForm(jsep.optString("type"));
		String sdp = jsep.optString("sdp");
		SessionDescription sessionDescription = new SessionDescription(type, sdp);
		// A remote offer is handed to createAnswer together with its handle id instead of being
		// set directly.
		mPeerConnectionClient.createAnswer(handleId, sessionDescription);
	}

	@Override
	public void onIceCandidate(String handleId, JSONObject candidate) {
		LOG.debug("onRemoteIceCandidate handleId:" + handleId + " candidate:" + candidate);
		// The candidate's fields are read as sdpMid, sdpMLineIndex and candidate; optInt yields 0
		// when the index is missing.
		IceCandidate iceCandidate = new IceCandidate(candidate.optString("sdpMid"), candidate.optInt("sdpMLineIndex"), candidate.optString("candidate"));
		mPeerConnectionClient.addIceCandidate(handleId, iceCandidate);
	
	}

	@Override
	public void onUserJoined(String handleId, long userId) {
		LOG.debug("onUserJoined feedId:" + userId );
		// Signaling supplies only an id here, so the listener always gets an empty display name.
		final String display = "";
		if (mOnVideoCallListener != null) {
            mainHandler.post(() -> mOnVideoCallListener.onUserJoined(userId, display));
        }
	}

	@Override
	public void onUserLeaving(String handleId, long userId) {
		LOG.debug("onLeaving feedId:" + userId );
        if (mOnVideoCallListener != null) {
            mainHandler.post(() -> mOnVideoCallListener.onUserLeaving(userId));
        }

	}

	@Override
	public void onPeerClosed(String chatId) {
	}

	@Override
	public void onUnpublished(String handleId, long feedId) {
	}

	@Override
	public void onServerAckTimeout() {
		LOG.debug("onServerAckTimeout...");
	}

	@Override
	public void onSignalErrorInfo(int errorCode, String msg) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// The signaling error code is passed on unchanged as the event value, on the main
				// thread.
				mOnVideoCallListener.onEvent(errorCode);
			}
		});
	}


}
