/*
 * Drives a Janus video-room signalling session over a WebSocket for an Android WebRTC client.
 * Opening the socket creates a session, which starts a keepalive loop. Unless the delegate
 * intercepts, it then attaches a publisher handle, checks whether the room exists, creates it if
 * needed and joins as publisher. Each outgoing request carries a random transaction id; requests
 * with a follow-up step store success and error callbacks in the transactions map, and onMessage
 * dispatches replies by that id. Plugin events, routed by sender handle id, report joins,
 * publishers, leavers and SDP to JanusCallback, and may attach a subscriber handle per remote
 * feed.
 */
package org.quarira.sdk.janus;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.math.BigInteger;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;
import org.quarira.sdk.util.Callback;
import org.quarira.sdk.util.LOG;


/**
 * Registers itself as the socket callback so that onOpen starts the session chain and onMessage
 * routes every reply and event. Callers set the URL, room, user and delegate before calling
 * connect.
 */
public class JanusVideoRoomPlugin implements WebSocketChannel.WebSocketCallback {
	private static final String TAG = "JanusClient";
	/**
	 * Stays null until the create reply arrives; putOpt skips null values, so a request built
	 * before then carries no session_id.
	 */
	private BigInteger sessionId; //会话标识 用于标识创建的session
	/**
	 * Holds every attached handle, the publisher's and each subscriber's, keyed by the Janus
	 * handle id; every plugin event is routed by looking its sender up here.
	 */
	private ConcurrentHashMap<BigInteger, PluginHandle> handles = new ConcurrentHashMap();
	/**
	 * Pending requests keyed by transaction id; onMessage removes an entry when a reply of type
	 * ack, success, error or server_info carries that id.
	 */
	private ConcurrentHashMap<String, JanusTransaction> transactions = new ConcurrentHashMap();
	/**
	 * Maps a remote publisher's feed id to the subscriber handle watching it; the same objects
	 * also sit in handles, so leaving or unpublished events can find the handle to detach.
	 */
	private ConcurrentHashMap<BigInteger, PluginHandle> feeds = new ConcurrentHashMap();//订阅的用户列表
	private WebSocketChannel ws;
	/**
	 * These three flags are copied into the configure body by publisherCreateOffer.
	 */
	private boolean mHasVideo = true;
	private boolean mHasAudio = true;
	private boolean mHasData = false;
	private String mVideoCodec = "h264";
	/**
	 * Receives all protocol notifications; disconnect sets it to null.
	 */
	private JanusCallback delegate; //回调接口
	private boolean mAsPublisher=true;//主播模式或者观众模式
	/**
	 * Automatic subscription to announced publishers happens only when both this and
	 * mAutoSubScribe are true.
	 */
	private boolean mAsListener=true;
	public boolean mAutoPublish = true;//是否立即推送视频
	public boolean mAutoSubScribe = true;//是否立即接受所有视频推送信息
/**
 * Creates the one channel this object uses and registers this object for its events; both connect
 * overloads reuse it.
 */
public JanusVideoRoomPlugin() {

	ws = new WebSocketChannel();
	ws.setWebSocketCallback(this);
}
//----------------get 和 set---------------
	public PluginHandle getHandle(BigInteger handleId) {

		return handles.get(handleId);
	}
	public Map<BigInteger, PluginHandle> getHandles() {

		return handles;
	}
	public PluginHandle getHandleWithFeedId(BigInteger feedId) {

		return feeds.get(feedId);
	}
	public void  setDelegate(JanusCallback delegate) {

		this.delegate = delegate;
	}
	public void setJanusUrl(String janusUrl){
		this.janusUrl = janusUrl;
	}
	public void setRoomId(long roomId){
		this.mRoomId = roomId;
	}
	public void setRoomName(String roomName){
		this.mRoomName=roomName;
	}
	public void setUserId(long userId){
		this.mUserId=userId;
	}
	public void setDisplayName(String displayname){
		this.mDisplayName=displayname;
	}
	public String getDisplayName(){
		// Falls back to the user id as text only when the name is null, which takes an explicit
		// setDisplayName(null) because the field starts as "rtc".
		return mDisplayName==null? String.valueOf(mUserId) :mDisplayName;
	}
	public void setAutoPublish(boolean enable){
		this.mAutoPublish=enable;
	}
	//是否订阅
	public void setAutoSubScribe(boolean enable){
		this.mAutoSubScribe=enable;
	}


	//----------------网络请求----------------
	private String janusUrl;
	private  long mRoomId;
	private String mRoomName;

	/**
	 * Default id derived from the device serial: the Java remainder keeps the sign of hashCode, so
	 * the term lies in -99999..99999 and the id in 78557896..78757894.
	 */
	private long mUserId = (Build.SERIAL.hashCode() % 100000) + 78657895;
	private String mDisplayName="rtc";

	/**
	 * Opens the socket at the stored URL; the whole session chain then starts from onOpen.
	 */
	public void connect() {
		ws.connect(janusUrl);
	}

	/**
	 * Stores URL, room and user first so createSession, the join and the room check read the new
	 * values once the socket opens.
	 */
	public void connect(String janusUrl, long roomId, long userid) {
		LOG.d(TAG,"connect janusUrl:"+janusUrl+" roomId:"+roomId+" userId:"+userid);
		this.janusUrl = janusUrl;
		this.mRoomId = roomId;
		this.mUserId = userid;
		ws.connect(this.janusUrl);
	}
	@Override
	public void finalize(){
		disconnect();
	}
	/**
	 * Cancels the keepalive loop and any pending reply timeout before closing, so no timer fires
	 * against a closed socket; exceptions are printed rather than thrown.
	 */
	public void disconnect() {
		try {
			this.mHandler.removeCallbacks(this.fireKeepAlive);
			this.keepAliveTimer.removeCallbacks(serverKeepAliveTimeout);
			this.delegate=null;
			if(this.ws!=null){
				this.ws.close();
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Sends a videoroom leave on every stored handle, publisher and subscribers alike; handles and
	 * feeds are not changed here.
	 */
	public void leave(){
		int len = this.handles.size();
		for (int i = 0; i < len; i++) {
			PluginHandle handle = (PluginHandle) this.handles.values().toArray()[i];
			 this.doLeaveRoom(handle);
		}
	}
	/**
	 * Sends the plugin leave request for one handle; both callbacks are empty, so the reply only
	 * clears the transaction entry.
	 */
	private void doLeaveRoom(final  PluginHandle handle){
		final String tid = this.randomString(12);
		JanusTransaction transaction = new JanusTransaction();
		//成功回调
		transaction.success = new TransactionCallback() {
			@Override
			public void onResult(JSONObject json) {

			}
		};
		//失败回调
		transaction.error = new TransactionCallback() {
			@Override
			public void onResult(JSONObject json) {

			}
		};
		// Registering the transaction lets the reply remove it; no other step depends on it.
		this.transactions.put(tid, transaction);
		JSONObject message = new JSONObject();
		try {
			// leave is a request of the videoroom plugin, sent in a plugin message
			message.put("janus", "message");
			message.put("body", new JSONObject().put("request", "leave"));
			message.putOpt("session_id", this.sessionId);
			message.put("transaction", tid);
			message.putOpt("handle_id", handle.handleId);
this.sendMessage(message);


		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * First request after the socket opens; its reply supplies the session id that every later
	 * request needs.
	 */
	private void createSession() {
		LOG.d(TAG,"createSession");
		final String tid = this.randomString(12);
		JanusTransaction transaction = new JanusTransaction();

		transaction.success = new TransactionCallback() {
			@Override
			public void onResult(JSONObject json) {
				JSONObject data = json.optJSONObject("data");
				// The id is parsed from its string form into a BigInteger, which holds ids of any
				// size without overflow.
				sessionId = new BigInteger(data.optString("id"));
				// Removing before posting keeps a single keepalive chain after a reopened socket.
				mHandler.removeCallbacks(fireKeepAlive);
				mHandler.postDelayed(fireKeepAlive, kKeepAliveTimeMs);

				// With no delegate nothing further happens; the default onCreateSession returns
				// false, so the publisher handle is attached unless the delegate returns true.
				if(delegate != null && !delegate.onCreateSession(sessionId) ){
					//创建推流handle
					publisherCreateHandle();
				}
			}
		};

		transaction.error = new TransactionCallback() {
			@Override
			public void onResult(JSONObject json) {

			}
		};

		this.transactions.put(tid, transaction);

		try {

			JSONObject message = new JSONObject();
			// A create request carries no session_id because the session does not exist yet.
			message.put("janus", "create");
			message.put("transaction", tid);
			this.sendMessage(message);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	//创建连接
	private void publisherCreateHandle() {
			// Attaches the videoroom plugin for the local publisher; the success reply's data.id
			// becomes the handle id, and the chain continues into createOrJoinRoom.
			final String transactionId = this.randomString(12);
			JanusTransaction transaction = new JanusTransaction();
			transaction.tid = transactionId;

			transaction.success = new TransactionCallback() {
				@Override
				public void onResult(JSONObject data) {

					PluginHandle handle = new PluginHandle();
					BigInteger handleId = new BigInteger(data.optJSONObject("data").optString("id"));
					handle.handleId = handleId;

					// Invoked from onMessage when an event for this handle reports videoroom
					// "joined", with the handle as args[0].
					handle.onJoined = new Callback() {
						@Override
						public void invoke(Object... args) {
							//执行到这 表示已加入房间
							if (delegate != null) {
								PluginHandle handle = (PluginHandle) args[0];
								delegate.onPublisherJoined(handle.handleId);
							}
						}
					};

					// The handle is stored before the delegate is asked, so events for it can
					// already be routed; returning true from onPublisherAttached stops the
					// automatic room check and join.
					handles.put(handleId, handle);

					org.quarira.sdk.LOG.log("Plugin attached!" + " (" + handle.plugin + ", id=" + handle.handleId + ")");
					org.quarira.sdk.LOG.log("  -- This is a publisher/manager");
					//delegate 回调  如果不处理则默认 调用createOrJoinRoom 加入房间
					if (delegate!=null && !delegate.onPublisherAttached( handle.handleId) )  {
						//加入房间
						createOrJoinRoom(mRoomId, mRoomName, handle);
					}
				}
			};

			transaction.error = new TransactionCallback() {
				@Override
				public void onResult(JSONObject data) {

				}
			};
			//保存本次消息的事务记录 以便消息回复的时候知道是哪条消息
			this.transactions.put(transactionId, transaction);
			JSONObject message = new JSONObject();
			try {
				// An attach carries the session but no handle_id; the server answers with the new
				// handle id.
				message.putOpt("janus", "attach");
				message.putOpt("plugin", "janus.plugin.videoroom");
				message.putOpt("transaction", transactionId);
				message.putOpt("session_id", this.sessionId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Sent even if building the JSON failed, in which case the message lacks the fields
			// added after the failure.
			this.sendMessage(message);
	}

	//--------------------加入房间流程--------------------------

	//销毁连接
	public void destroySession() {

		// Asks the server to destroy the session; timers stop only when the server confirms with a
		// success reply.
		final String tid = this.randomString(12);
		JanusTransaction transaction = new JanusTransaction();
		transaction.success = new TransactionCallback() {
			// 销毁成功的时候调用
			public void onResult(JSONObject json) {
				// A confirmed destroy stops the keepalives, disarms the pending reply timeout and
				// reports the old session id.
				mHandler.removeCallbacks(fireKeepAlive);
				keepAliveTimer.removeCallbacks(serverKeepAliveTimeout);
				if (delegate != null) {
					delegate.onDestroySession(sessionId);
				}
			}
		};
		//失败回调
		transaction.error = new TransactionCallback() {
			public void onResult(JSONObject data) {

			}
		};
		//保存请求事务信息
		this.transactions.put(tid, transaction);

		try {
			JSONObject message = new JSONObject();
			message.put("janus", "destroy");
			message.put("transaction", tid);
			message.put("session_id", this.sessionId);
			this.sendMessage(message);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}


	//判断是否有房间存在  没有则建房
	public void createOrJoinRoom(final long roomId, String roomText, final PluginHandle handle){

		// Queries whether the room exists before joining; the answer comes in the success reply
		// under plugindata.data.exists, and a missing field counts as false.
		final String tid = this.randomString(12);

		JanusTransaction transaction = new JanusTransaction();
		transaction.tid = tid;
		//成功回调
		transaction.success = new TransactionCallback() {
			@Override
			public void onResult(JSONObject json) {
				try {
					// If plugindata or data is absent, the NullPointerException is caught and
					// printed, and neither join nor create follows.
					boolean exists = json.optJSONObject("plugindata")
							.optJSONObject("data").optBoolean("exists", false);
					if (exists == true) {
						//加入房间
						publisherJoinRoom(handle.handleId);
					} else {
						//创建房间
						createRoom(handle.handleId);
					}
				}catch(NullPointerException error){
					error.printStackTrace();

				}
			}
		};
		//失败回调
		transaction.error = new TransactionCallback() {
			@Override
			public void onResult(JSONObject json) {

			}
		};
		this.transactions.put(tid, transaction);

		JSONObject body = new JSONObject();
		JSONObject message = new JSONObject();

		try {

			// The room id argument is sent here, but createRoom and publisherJoinRoom later use
			// the mRoomId field instead.
			body.putOpt("request", "exists");
			body.putOpt("room", roomId);

			message.putOpt("janus", "message");
			message.putOpt("body",body);
			message.putOpt("transaction", tid);
			message.putOpt("session_id", this.sessionId);
			message.putOpt("handle_id", handle.handleId);

		}catch (JSONException e){
			e.printStackTrace();
		}

		this.sendMessage(message);
	}

	//创建房间
	public void createRoom(final BigInteger handleId){

		// Creates a non-permanent, listable room with mRoomId, then joins it as publisher on
		// either outcome.
		final String tid = this.randomString(12);
		JanusTransaction transaction = new JanusTransaction();
		transaction.tid = tid;

		//成功回调
		transaction.success = new TransactionCallback() {
			@Override
			public void onResult(JSONObject data) {
				//房间创建完成 加入房间
				publisherJoinRoom(handleId);
			}
		};
		//失败回调
		transaction.error = new TransactionCallback() {
			// An error reply also leads to a join, which covers the case where the room already
			// exists.
			@Override
			public void onResult(JSONObject data) {


				//如果创建失败（已经存在了），那么尝试join看看
				publisherJoinRoom(handleId);
			}
		};

		this.transactions.put(tid, transaction);
		JSONObject body = new JSONObject();
		JSONObject notification = new JSONObject();
		JSONObject message = new JSONObject();
        JSONObject parameter = new JSONObject();
		try {
			body.putOpt("request", "create");
			body.putOpt("room", mRoomId);
			body.putOpt("permanent", false);
			// Allows up to 1000 concurrent publishers in the new room.
			body.putOpt("publishers",1000);
			body.putOpt("is_private", false);//是否私有，私有房间 不允许list 同时如果设置PIN 那么只允许同房间号和pin一致才能加入，默认是false
			message.putOpt("janus", "message");
			message.putOpt("body",body);
			message.putOpt("transaction",tid);
			message.putOpt("session_id", this.sessionId);
			message.putOpt("handle_id", handleId);
		}catch (JSONException e){
			e.printStackTrace();
		}
		this.sendMessage(message);

	}

	/**
	 * Sends the local offer with a configure request; the answer returns through onMessage as an
	 * event jsep and reaches delegate.onAnswer.
	 */
	public void publisherCreateOffer(BigInteger handleId, SessionDescription sdp) {
		JSONObject message = new JSONObject();
		JSONObject body = new JSONObject();
		JSONObject jsep = new JSONObject();
		try {
			body.putOpt("request", "configure");
			body.putOpt("audio", mHasAudio);
			body.putOpt("video", mHasVideo);
			body.putOpt("data", mHasData);
			jsep.putOpt("type", sdp.type);
			jsep.putOpt("sdp", sdp.description);
			message.putOpt("janus", "message");
			message.putOpt("body", body);
			message.putOpt("jsep", jsep);
			// This transaction id is not stored, so acks for it find no entry and the remove is a
			// no-op.
			message.putOpt("transaction", this.randomString(12));
			message.putOpt("session_id", this.sessionId);
			message.putOpt("handle_id", handleId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		this.sendMessage(message);
	}

	/**
	 * Forwards one local ICE candidate to the handle, using the candidate field names the Janus
	 * trickle request expects.
	 */
	public void trickleCandidate(BigInteger handleId, IceCandidate candidate) {
		JSONObject message = new JSONObject();
		JSONObject candidateObject = new JSONObject();
		try {
			candidateObject.putOpt("candidate", candidate.sdp);
			candidateObject.putOpt("sdpMid", candidate.sdpMid);
			candidateObject.putOpt("sdpMLineIndex", candidate.sdpMLineIndex);

			message.putOpt("janus", "trickle");
			message.putOpt("candidate", candidateObject);
			message.putOpt("transaction", this.randomString(12));
			message.putOpt("session_id", this.sessionId);
			message.putOpt("handle_id", handleId);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		this.sendMessage(message);
	}

	/**
	 * Tells the server that no further local candidates will follow on this handle.
	 */
	public void trickleCandidateComplete(BigInteger handleId) {
		JSONObject message = new JSONObject();
		JSONObject candidateObject = new JSONObject();
		try {
			candidateObject.putOpt("completed", true);

			message.putOpt("janus", "trickle");
			message.putOpt("candidate", candidateObject);
			message.putOpt("transaction", this.randomString(12));
			message.putOpt("session_id", this.sessionId);
			message.putOpt("handle_id", handleId);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		this.sendMessage(message);
	}

	/**
	 * Joins as publisher with no stored transaction; the result arrives as an event with videoroom
	 * "joined", which calls onJoined and then delegate.onPublisherJoined.
	 */
	private void publisherJoinRoom(BigInteger handleId) {
		//请求成功后则加入
		JSONObject message = new JSONObject();
		JSONObject body = new JSONObject();
		try {
			body.putOpt("request", "join");
			body.putOpt("room", mRoomId);
			body.putOpt("ptype", "publisher");
			body.putOpt("display", getDisplayName());
			// Requests mUserId as this publisher's id in the room.
			body.putOpt("id", mUserId);//用户id

			message.putOpt("janus", "message");
			message.putOpt("body", body);
			message.putOpt("transaction", this.randomString(12));
			message.putOpt("session_id", this.sessionId);
			message.putOpt("handle_id", handleId);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		this.sendMessage(message);

	}

	//--------------------发送answer, 开始订阅--------------------------
	public void subscriberCreateAnswer(BigInteger handleId, SessionDescription sdp) {

		// Sends the local answer with a start request, which begins the flow from the subscribed
		// feed.
		JSONObject message = new JSONObject();
		JSONObject body = new JSONObject();
		JSONObject jsep = new JSONObject();
		try {
			body.putOpt("request", "start");
			body.putOpt("room", mRoomId);

			jsep.putOpt("type", sdp.type);
			jsep.putOpt("sdp", sdp.description);

			message.putOpt("janus", "message");
			message.putOpt("body", body);
			message.putOpt("jsep", jsep);
			message.putOpt("transaction", this.randomString(12));
			message.putOpt("session_id", this.sessionId);
			message.putOpt("handle_id", handleId);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		this.sendMessage(message);
	}

	//发送订阅连接  建立连接
	public void subscriberCreateHandle(final BigInteger feedId, final String display) {

		// Attaches a separate plugin handle for one remote feed; the success reply records it in
		// both handles and feeds, then sends the subscriber join.
		final String tid = this.randomString(12);

		JanusTransaction transaction = new JanusTransaction();
		transaction.tid = tid;

		transaction.success = new TransactionCallback() {
			@Override
			public void onResult(JSONObject json) {

				PluginHandle handle = new PluginHandle();
				BigInteger handleId = new BigInteger(json.optJSONObject("data").optString("id"));
				handle.handleId = handleId;
				handle.feedId = feedId;
				handle.display = display;
				// Invoked from onMessage when the feed leaves or unpublishes, with the handle as
				// args[0], and starts the detach.
				handle.onLeaving = new Callback() {
					@Override
					public void invoke(Object... args) {
						PluginHandle handle=(PluginHandle)args[0];
						subscriberOnLeaving(handle);
					}
				};

				// Both maps must hold the handle: handles routes this handle's events, feeds lets
				// leave and unpublish notices find it by feed id.
				JanusVideoRoomPlugin.this.handles.put(handleId, handle);
				JanusVideoRoomPlugin.this.feeds.put(handle.feedId, handle);

				// Joining is sent only after the handle id is known, because the join must carry
				// handle_id.
				subscriberJoinRoom(handle);
			}
		};

		transaction.error = new TransactionCallback() {
			@Override
			public void onResult(JSONObject data) {

			}
		};


		this.transactions.put(tid, transaction);

		JSONObject message = new JSONObject();
		try {
			message.putOpt("janus", "attach");
			message.putOpt("plugin", "janus.plugin.videoroom");
			message.putOpt("transaction", tid);
			message.putOpt("session_id", this.sessionId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		this.sendMessage(message);
	}


	/**
	 * Subscribes to handle.feedId; the server's offer comes back as an event jsep, is passed to
	 * delegate.onOffer, and the caller replies through subscriberCreateAnswer.
	 */
	private void subscriberJoinRoom(PluginHandle handle) {

		JSONObject message = new JSONObject();
		JSONObject body = new JSONObject();
		try {
			body.putOpt("request", "join");
			body.putOpt("room", mRoomId);
			body.putOpt("ptype", "subscriber");
			body.putOpt("feed", handle.feedId);
			body.putOpt("id", mUserId);
			body.putOpt("room_name", mRoomName);

			message.putOpt("janus", "message");
			message.putOpt("body", body);
			message.putOpt("transaction", this.randomString(12));
			message.putOpt("session_id", this.sessionId);
			message.putOpt("handle_id", handle.handleId);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		this.sendMessage(message);
	}
	/**
	 * Detaches a subscriber handle; only after the server confirms does it notify the delegate and
	 * drop the handle from both maps, so events for it are still routed until then.
	 */
	public void  subscriberOnLeaving( final  PluginHandle handle){
		final String tid  = this.randomString(12);
		JanusTransaction transaction = new JanusTransaction();
		transaction.tid = tid;
		transaction.success = new TransactionCallback() {
			@Override
			public void onResult(JSONObject data) {
				delegate.onUserLeavingRoom(handle.feedId);
				JanusVideoRoomPlugin.this.handles.remove(handle.handleId);
				JanusVideoRoomPlugin.this.feeds.remove(handle.feedId);
			}
		};
		transaction.error = new TransactionCallback() {
			@Override
			public void onResult(JSONObject data) {
			}
		};
		this.transactions.put(tid, transaction);
		JSONObject message = new JSONObject();
		try {
			message.putOpt("janus", "detach");
			message.putOpt("transaction", tid);
			message.putOpt("session_id", this.sessionId);
			message.putOpt("handle_id", handle.handleId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		this.sendMessage(message);
	}



	//----------------------------------
	private void sendMessage(JSONObject message){
		// Serializes and sends the message only when ws is non-null.
		if(ws !=null){
			String msg = message.toString();
			LOG.d(TAG,"sendMessage "+msg );
			ws.send(msg);
		}
	}

	//websocket交互-------------------------start------------------------------
	//连接成功 创建session
	@Override
	public void onOpen() {
		// Each socket open starts a new session request, so a reopened socket gets a new session
		// id and keepalive chain.
		this.createSession();
	}
	@Override
	public void onClosed() {

	}
	/**
	 * Parses each frame and switches on its janus type. Replies that answer a request are matched
	 * through transactions, while events are routed through handles by their sender id.
	 */
	@Override
	public void onMessage(String message) {
		org.quarira.sdk.LOG.debug( message );

		//Janus中的消息类型及分类：
		//1、从客户端发出的动作（如创建一个session等）。
		//2、Transport层的事件通知信息（如Client端与gateway实例连接状态变化等）。
		//3、Plugin层的事件通知信息。
		try {
			JSONObject json = new JSONObject(message);
			// getString throws if the janus field is missing; the JSONException goes to the catch
			// below and is reported through onError.
			String what = json.getString("janus");
			switch (what){
				case "keepalive":
					org.quarira.sdk.LOG.vdebug("Got a keepalive on session " + this.sessionId);
					break;
				// 服务器的一些信息，当客户端发起 "request": "info"的请求后此为返回
				case "server_info":
					org.quarira.sdk.LOG.debug("Got info on the Janus instance");
					final String servertid = json.optString("transaction");
					// Looks up the callback by the reply's transaction, runs its success callback,
					// then drops the entry whether or not one was found.
					JanusTransaction txServerInfo = this.transactions.get(servertid);
					if (txServerInfo != null && txServerInfo.success != null) {
						txServerInfo.success.onResult(json);
					}
					transactions.remove(servertid);
					break;
				// 当一个后台服务器收到一个请求，如果需要花一段时间处理时，它发送一个回复表示该请求已经被
				// 接受待处理，这时ack就是标记该回复的类型。 当gateway 进程处理长请求时就会收到ack消息。
				case "ack":
					org.quarira.sdk.LOG.debug("Got an ack on session " + this.sessionId);
					final String tid = json.optString("transaction");
					// A keepalive reply can arrive as an ack; running its success callback here
					// cancels the pending reply timeout armed in keepAlive.
					JanusTransaction tx = this.transactions.get(tid);
					if (tx != null && tx.success != null) {
						tx.success.onResult(json);
					}
					transactions.remove(tid);
					break;
				/*
				 *	{
				 *		"janus": "success",	// Request was successful, Unix timestamp
				 *		"session_id": <Session identifier>,	// Session related to this message, if any
				 *		"transaction": <Request transaction identifier>,	// Optional, only if present in the request
				 *		"data": {	// Optional, only if the success implies something has been created
				 *			"id": <Just created instance identifier, as an object; can be a session, a plugin handle, a Janus instance token, ..; absent if still being created>
				 *		}
				 *	}
				 *	3. 表明Transport层创建session成功，返回SessionId。如上，主要关注的是data中的id，这是创建成功的session id。
				 */
				case "success":
					org.quarira.sdk.LOG.debug("Got a success on session " + this.sessionId);
					final String successTid = json.optString("transaction");
					// Replies to create, attach, destroy, exists and create-room arrive here;
					// their success callbacks continue the join chain.
					JanusTransaction successTx = this.transactions.get(successTid);
					if (successTx != null && successTx.success != null) {
						successTx.success.onResult(json);
					}
					transactions.remove(successTid);
					break;
				// 当你使用trickle ICE 库时，你会预期 webrtc 产生候选时，应当把它们放到janus服务器。
				// 在janus中，有多种调用活动的方法，最简单的就是把候选作为属性包含到相应的offer, answer
				// 消息中。同时，你也可以使用专用的“trickle ”请求。
				case "trickle":
					// optString returns an empty string when sender is absent, which stops
					// processing of this frame.
					String sender = json.optString("sender");
					if(sender.isEmpty()){
						org.quarira.sdk.LOG.warn("Missing sender...");
						return;
					}
					// Only handles attached by this object are in the map; a candidate for any
					// other sender is dropped.
					PluginHandle pluginHandle = this.handles.get(new BigInteger(sender));
					if(pluginHandle == null ) {
						org.quarira.sdk.LOG.debug("This handle is not attached to this session");
						return;
					}
					JSONObject candidate = json.optJSONObject("candidate");
					org.quarira.sdk.LOG.debug("Got a trickled candidate on session " + this.sessionId);
					org.quarira.sdk.LOG.debug(candidate.toString());

					if(this.delegate != null) {
						this.delegate.onIceCandidate(pluginHandle.getHandleId(), candidate);
					}
					break;
				/*
				 *	{
				 *		"janus" : "webrtcup",
				 *		"sender": <handle ID>
				 *	}
				 *	当ICE完成，并且DTLS握手建立后，该事件代表PeerConnection建立完成。
				 */
				case "webrtcup":
					org.quarira.sdk.LOG.debug("Got a detached event on session " + this.sessionId);
					String webrtcsender = json.optString("sender");
					if(webrtcsender.isEmpty()){
						org.quarira.sdk.LOG.warn("Missing sender...");
						return;
					}
					PluginHandle webrtcpluginHandle = this.handles.get(new BigInteger(webrtcsender));
					if(webrtcpluginHandle == null ) {
						org.quarira.sdk.LOG.debug("This handle is not attached to this session");
						return;
					}
					// The peer connection for this handle is up; the delegate is told with an
					// empty reason.
					delegate.onWebrtcState(webrtcpluginHandle.getHandleId(), true, "");
					break;
				/*
				 *	{
				 *		"janus": "hangup",
				 *		"session_id": <agent session ID>,
				 *		"sender": <handle ID of the plugin that sent the event>,
				 *		"reason": <string with the reason description (e.g., DTLS alert)>
				 *	}
				 *	当WebRTC的PeerConnection被关闭，Gateway会通知上层服务。
				 */
				case "hangup":
					org.quarira.sdk.LOG.debug("Got a detached event on session " + this.sessionId);
					String hangupsender = json.optString("sender");
					if(hangupsender.isEmpty()){
						org.quarira.sdk.LOG.warn("Missing sender...");
						return;
					}
					PluginHandle hangwebRtcpluginHandle = this.handles.get(new BigInteger(hangupsender));
					if(hangwebRtcpluginHandle == null ) {
						org.quarira.sdk.LOG.debug("This handle is not attached to this session");
						return;
					}
					// The delegate gets the state change with the server's reason first, then
					// onHangUp for the same handle.
					String reason = json.optString("reason");
					delegate.onWebrtcState(hangwebRtcpluginHandle.getHandleId(), false, reason);
					delegate.onHangUp(hangwebRtcpluginHandle.getHandleId());
					break;
				/*
				 *	{
				 *		"janus" : "detached",
				 *		"sender": <handle ID>
				 *	}
				 *	会话通过此HandleId占用的插件资源被释放，不属于正常销毁流程。
				 */
				case "detached":
					org.quarira.sdk.LOG.debug("Got a detached event on session " + this.sessionId);
					String detachedsender  = json.optString("sender");
					if(detachedsender.isEmpty()){
						org.quarira.sdk.LOG.warn("Missing sender...");
						return;
					}
					PluginHandle detachedhandle = this.handles.get(new BigInteger(detachedsender));
					if(detachedhandle == null ) {
						org.quarira.sdk.LOG.debug("This handle is not attached to this session");
						return;
					}
					// Only reported to the delegate; the handle stays in handles and feeds.
					delegate.onDetached(detachedhandle.getHandleId());
					break;
				/*
				 *	{
				 *		"janus": "media",
				 *		"session_id": <agent session ID>,
				 *		"type": "<audio|video>",
				 *		"receiving": <true|false>
				 *	}
				 *	事件通知内容是“音频/视频”，表示 PeerConnection正在发送/接收音视频。
				 */
				case "media":
					org.quarira.sdk.LOG.debug("Got a media event on session " + this.sessionId);
					String mediasender = json.optString("sender");
					if(mediasender.isEmpty()){
						org.quarira.sdk.LOG.warn("Missing sender...");
						return;
					}
					PluginHandle mediahandle = this.handles.get(new BigInteger(mediasender));
					if(mediahandle  == null ) {
						org.quarira.sdk.LOG.debug("This handle is not attached to this session");
						return;
					}
					// Unlike the optString reads, getString and getBoolean throw if type or
					// receiving is missing, sending the frame to the onError path.
					String type = json.getString("type");
					Boolean receiving = json.getBoolean("receiving");
					delegate.onMediaState(mediahandle.getHandleId(), type, receiving);
					break;
				/*
				 *	{
				 *		"janus": "slowlink",
				 *		"session_id": <agent session ID>,
				 *		"sender": <handle ID of the plugin that sent the event>,
				 *		"uplink": <true|false>
				 *	}
				 *	该事件通知上行流或下行流可能有问题。
				 */
				case "slowlink":
					org.quarira.sdk.LOG.debug("Got a slowlink event on session " + this.sessionId);
					String slowlinksender = json.optString("sender");
					if(slowlinksender.isEmpty()){
						org.quarira.sdk.LOG.warn("Missing sender...");
						return;
					}
					PluginHandle slowlinkhandle = this.handles.get(new BigInteger(slowlinksender));
					if(slowlinkhandle  == null ) {
						org.quarira.sdk.LOG.debug("This handle is not attached to this session");
						return;
					}
					// Missing uplink or nacks fields arrive as false and 0.
					delegate.onSlowLink(json.optBoolean("uplink"), json.optInt("nacks"));
					break;
				// 回复失败。此消息应该是robust responses，包含一个error结构
				case "error":
					final String errorTid = json.optString("transaction");
					// Looks up the request's transaction, calls its error callback and then
					// removes the entry.
					JanusTransaction errorTx = this.transactions.get(errorTid);
					if (errorTx != null && errorTx.success != null) {
						errorTx.error.onResult(json);
					}
					transactions.remove(errorTid);
					/*
					*	{
					*		"janus": "error",
					 *		"session_id": <Session identifier>,	// Optional, only if present in the request
					 *		"transaction": <Request transaction identifier>,	// Optional, only if present in the request
					 *		"error": {							// Error description
							*			"code": <Numeric error code>,	// Int
							*			"reason": <Text describing the error>,	// String
						*		}
					 *	}
					 */
					if (json.has("error")) {
						JSONObject error = json.optJSONObject("error");
						String ecode = error.optString("code");
						String ereason = error.optString("reason");
						org.quarira.sdk.LOG.error("Ooops: " + ecode + " " + ereason);
						if (ereason.contains("Room is disbanded")) {
							if (delegate != null) {
							}


						} else if (ereason.contains("User is kick out")) {
							if (delegate != null) {
							}

						}
					}
					break;

				//事件回调 判断是否用户加入与离开 发布与停止发布
				case "event":

					org.quarira.sdk.LOG.debug("Got a plugin event on session " + this.sessionId);
					String eventsender = json.optString("sender");
					if(eventsender.isEmpty()){
						org.quarira.sdk.LOG.warn("Missing sender...");
						return;
					}
					/*
					 *	{"janus":"event",
					 *	 "session_id": <session id>,
					 *	 "sender": <plugin handle id>,
					 *	 "plugindata": {"plugin": "janus.plugin.videoroom",
			         *	 				"data": <JSON object as defined in the events category>
					 *  }
					 */
					JSONObject pluginData = json.optJSONObject("plugindata");
					// Events without plugindata are dropped after a warning.
					if(pluginData==null){
						org.quarira.sdk.LOG.warn("Missing plugindata...");
						return;
					}
					org.quarira.sdk.LOG.debug("-- Event is coming from " + eventsender +" ("+pluginData.opt("plugin")+")");
					JSONObject body =pluginData.optJSONObject("data");
					if(body!=null){
						org.quarira.sdk.LOG.debug( body.toString() );
					}
				 // Events from a sender not in handles are dropped, so events for an already
				 // detached handle stop here.
				 PluginHandle handle = this.handles.get(new BigInteger(eventsender));
					if(handle == null ) {
						org.quarira.sdk.LOG.debug("This handle is not attached to this session");
						return;
					}

					//解析返回结果
					JSONObject data= json.optJSONObject("plugindata").optJSONObject("data");

					// optString yields "" when videoroom is absent, so none of the branches below
					// match and the checks that follow still run.
					String videoRoom=data.optString("videoroom");
					if(videoRoom.equals("joined")){//创建房加入房间
						// Only the publisher handle sets onJoined.
						handle.onJoined.invoke(handle);
					}
					//加入房间失败 表示别人在推流（加入房间失败）并不影响观众观看
					else if(videoRoom.equals("event")){//创建房加入房间失败
                      	// Any error code in a videoroom event is passed to the delegate before the
                      	// specific 436 handling below.
                      	if(data.has("error_code")){
							delegate.onSignalErrorInfo(data.optInt("error_code"),data.optString("error"));
						}
						//{"videoroom":"event","error_code":436,"error":"Can't add publisher, already in the room"}
                      	if(data.optInt("error_code")==436){//在某些的手机 会因为已经存在发布链接 不能立即加入 需要退出后重连
                      		Log.e(TAG, "error_code 436， so try again。");
                      		mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									//加入房间
									 publisherJoinRoom(handle.handleId);
								}
							},1000);
						}
					}
					else if(videoRoom.equals("slow_link")){//服务器缓冲信息
						int currentBitRate = data.optInt("current-bitrate");
					}else if (videoRoom.equals("attached")){ //加入房间成功
						//todo订阅所有已经存在推流信息
						/*
						 *  data = {videoroom=attached, room=1234, id=2897026764298987, display=<name>}
						 */
						String attachedId = data.optString("id");
						BigInteger feedId = new BigInteger(attachedId);
						String display = data.optString("display");
						delegate.onUserJoinedRoom(feedId,display,"");
					}

					//-------------------------------
					//{"videoroom":"joined","room":6893876945679764,
					// "description":"有视频的多人视频","id":69223230925620260,"private_id":2021516115,"unpublished":"ok"}
					//订阅进程
					/*
					 *	{"videoroom":"event","room":6893876945679764,"publishers":[
					 *		{"id":43182993819796277,"display":"<name>","audio_codec":"opus","video_codec":"h264",
					 *		"talking":false,"video_profile":"42e01f"}
					 *	]}
					 * 
					 *	{"videoroom":"event","room":6893876945679764,"unpublished":43182993819796277}
					 */
					//是否有用户推流  "publishers": [
				    //	{
					//			"id": 3367848518874525,
					//			"display": "<name>",
					//			"publisher": true
					//		}
					//	],
					//刚刚进入的话 用户列表  --如何知道该用户是否处于推流状态？
					//   "attendees": [
					//		{
					//			"id": 2199024023875606,
					//			"rfid": 2128265010,
					//			"display": "<name>",
					//			"participant_type": "publisher"
					//		}
					//	]

					/*
					 	* 判断消息类型
					 * 1.joined 的话加入房间
					 * 2.publishres 表示推流的信息
					 * 3.unpublished  停止推流
					 * 4.leaving  离开房间
					 * 5.error_code 录屏中
					 */
					//判断是否是 揭晓推流（不是就是停止推流）
					//连接 直播软杠attached 主播掉线 收到 leaving  观众在没有观察权的情况下重连 不做处理，也不提示  其他主播（或者本次观众得到观察权） 需要做提示？
                    //----support---large conf
					//participant_type 有json字段 参会者类型。可以是 "发布者"或"订阅者"。
					//publishers 阵列，设置为在存储器中已经发布了  当前的观察者将要订阅的参与者节点列表
					JSONArray publishers = data.optJSONArray("publishers");
					//----------------收到有上线推流 立即执行订阅--------
					if (publishers != null && publishers.length() > 0) {
						// For each announced publisher the delegate gets onComing; for example,
						// two entries with ids A and B produce two onComing calls and, when
						// auto-subscribing, two separate attach requests.
						int remoteUserLength = publishers.length();
						for (int i = 0; i <= remoteUserLength - 1; i++) {
							JSONObject remoteUser = publishers.optJSONObject(i);
							String remoteIdString = remoteUser.optString("id");
							BigInteger userId = new BigInteger(remoteIdString);
							String displayName = remoteUser.optString("display");
							delegate.onComing(userId, displayName);
							// Subscription is automatic only when both flags are true; otherwise
							// the caller can call subscriberCreateHandle itself.
							if(mAsListener && mAutoSubScribe) {
								subscriberCreateHandle(userId, displayName);
							}
						}
					}
					//需要关注下 attendee当前列表中没有人的情况下  是否可以用来判断主播
					JSONArray attendees = data.optJSONArray("attendees");
					// Attendees are only announced through onComing and are never subscribed here.
					if (attendees != null && attendees.length() > 0) {
						int remoteUserLength = attendees.length();
						for (int i = 0; i <= remoteUserLength - 1; i++) {
							JSONObject remoteUser = attendees.optJSONObject(i);
							String remoteIdString = remoteUser.optString("id");
							BigInteger userId = new BigInteger(remoteIdString);
							String displayName = remoteUser.optString("display");
							delegate.onComing(userId, displayName);
						}
					}
                    //----------直播-----
					//离开的人
					String leaving = data.optString("leaving");
					//其中一个订阅人离开
					if (!TextUtils.isEmpty(leaving) && !leaving.equals("ok")) {
						//其他人离开房间的通知
						delegate.onLeaving(handle.handleId,new BigInteger(leaving));

						// Reached only for a leaving value that is neither empty nor "ok"; after
						// telling the delegate, the feed's subscriber handle, if one exists, runs
						// onLeaving, which detaches it.
						PluginHandle feedHandle = this.feeds.get(new BigInteger(leaving));
						if (feedHandle != null && feedHandle.onLeaving != null) {
							feedHandle.onLeaving.invoke(feedHandle);
						}
					}
					// "ok" and "self" refer to this client's own publish state; any other value is
					// a remote feed id whose subscriber handle is detached the same way as for
					// leaving.
					String unPublish = data.optString("unpublished");
					//其中一个推流人取消了
					if (!TextUtils.isEmpty(unPublish)) {
						if (!unPublish.equals("ok") && !unPublish.equals("self")) {
							delegate.unpublished(handle.handleId,new BigInteger(unPublish));

							PluginHandle feedHandle = this.feeds.get(new BigInteger(unPublish));
							//处理完成
							if (feedHandle != null && feedHandle.onLeaving != null) {
								feedHandle.onLeaving.invoke(feedHandle);
							}
						} else if(unPublish.equals("self") && data.has("servertrigger")){//服务器超时
							// An unpublished value of "self" combined with a servertrigger field
							// is reported as a hang-up of this handle.
							delegate.onHangUp(handle.handleId);
						}
					}

					//创建更多信息 一般就是创建offer 和answer
					JSONObject jsep = json.optJSONObject("jsep");
					// An offer goes to onOffer, which happens on subscriber handles; any other
					// type, as for the publisher's configure, goes to onAnswer.
					if (jsep != null) {
						org.quarira.sdk.LOG.debug("Handling SDP as well...");
						org.quarira.sdk.LOG.debug(jsep.toString());
						if ("offer".equals(jsep.optString("type"))) {
							delegate.onOffer(handle.handleId, jsep) ;
						}else{
							delegate.onAnswer( handle.handleId,  jsep );
						}
					}
					break;
				/*
				 *  {
				 *      "janus": "timeout",
				 *      "session_id": <agent session ID>
				 *  }
				 *  当gateway发现一个长时间无活动的session,它将会将其销毁，并发送此通知。
				 *  keepalive ping没能送达或一个非法请求或非法报文格式也会发送此通知。
				 */
				case "timeout":
					org.quarira.sdk.LOG.error("Timeout on session " + this.sessionId);
					// The server has discarded the session, so keepalives and the reply timer stop
					// and the socket is closed; a new session starts only when the socket opens
					// again.
					this.mHandler.removeCallbacks(this.fireKeepAlive);
					this.keepAliveTimer.removeCallbacks(serverKeepAliveTimeout);
					this.ws.close();
					break;
				default:
					org.quarira.sdk.LOG.warn("Unknown message/event  '" + what + "' on session " + this.sessionId);
					break;
			}
		} catch (JSONException e) {
			// Only JSON errors are handled here, and they are reported only when a delegate is
			// set.
			if (this.delegate != null) {
				this.delegate.onError(e.getMessage());
			}

		}
	}


	//------------------------------------keep alive---------------------
	static int kKeepAliveTimeMs=25 * 1000; //心跳间隔
	/**
	 * With a 25000 ms interval and this 5000 ms limit, a keepalive sent at 25 s must be answered
	 * by 30 s, and the next one goes out at 50 s.
	 */
	private int serverAckTimeout = 5 * 1000;//服务器返回的超时时间 一般心跳时间超过这个超时时间 则断开链接
	/**
	 * Sends one keepalive and reschedules itself, so a single post keeps the loop running until
	 * removeCallbacks is called.
	 */
	private Runnable fireKeepAlive = new Runnable() {
		@Override
		public void run() {
			keepAlive();
			mHandler.postDelayed(this, kKeepAliveTimeMs);
		}
	};//定时发送心跳
	/**
	 * Fires only when no reply to the latest keepalive arrived within serverAckTimeout; it only
	 * notifies the delegate and leaves the socket open.
	 */
	private Runnable serverKeepAliveTimeout=new Runnable() {
		@Override
		public void run() {
			if(delegate!=null){
				delegate.onServerAckTimeout();
			}
		}
	};//服务器回复的超时定义
	/**
	 * Both handlers run on the main looper, so the keepalive loop, the reply timeout and the 436
	 * retry all run on the main thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());//定时发送心跳的定时器
	private Handler keepAliveTimer = new Handler(Looper.getMainLooper() );//服务器回复超时检查的定时器

	/**
	 * Registers callbacks that cancel the reply timeout on any reply to this keepalive, arms that
	 * timeout, then sends.
	 */
	private void keepAlive() {
		final String tid = this.randomString(12);
		JanusTransaction transaction = new JanusTransaction();
		transaction.tid = tid;

		transaction.success = new TransactionCallback() {
			@Override
			public void onResult(JSONObject data) {

				keepAliveTimer.removeCallbacks(serverKeepAliveTimeout);

			}
		};

		transaction.error = new TransactionCallback() {
			@Override
			public void onResult(JSONObject data) {

				keepAliveTimer.removeCallbacks(serverKeepAliveTimeout);
			}
		};

		this.transactions.put(tid, transaction);

		JSONObject message = new JSONObject();
		try {
			message.putOpt("janus", "keepalive");
			message.putOpt("session_id", this.sessionId);
			message.putOpt("transaction", tid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Removing first keeps at most one pending timeout, so an unanswered earlier keepalive
		// cannot fire after a newer one was sent.
		keepAliveTimer.removeCallbacks(serverKeepAliveTimeout);
		keepAliveTimer.postDelayed(serverKeepAliveTimeout,this.serverAckTimeout);//添加超时检查

		this.sendMessage(message);
	}



	/**
	 * Replies are matched by the map key, not by tid; success or error runs when a reply with that
	 * key arrives.
	 */
	private class JanusTransaction {
		public String tid;
		public TransactionCallback success;
		public TransactionCallback error;
	}

	/**
	 * Receives the whole reply JSON object, not only its data member.
	 */
	private interface TransactionCallback {
		public void onResult(JSONObject data);
	}

	/**
	 * Notifications raised from onMessage and the transaction callbacks; all but the two defaulted
	 * hooks must be implemented.
	 */
	public interface JanusCallback {
		/**
		 * Returning true from either defaulted hook stops the automatic next step: attaching the
		 * publisher after session creation, or the room check and join after the attach.
		 */
		default boolean onCreateSession(BigInteger id) {
			return false;
		}
		default boolean onPublisherAttached(BigInteger id) {
			return false;
		}
		public void onDestroySession(BigInteger id) ;
		public void onPublisherJoined(BigInteger id) ;
		public void onUserJoinedRoom(BigInteger  id, String name,String extra);
		public void onUserLeavingRoom(BigInteger id);
		public void onIceCandidate(BigInteger id, JSONObject candidate) ;
		public void onOffer(BigInteger id, JSONObject jsep) ;
		public void onAnswer(BigInteger id, JSONObject jsep) ;
		public void onDetached(BigInteger id) ;
		public void onWebrtcState(BigInteger id, boolean isConnected ,String reason);
		public void onMediaState(BigInteger id, String type, boolean on);
		public void onHangUp(BigInteger id);
		public void onSlowLink(boolean isUplink ,int nack);
		public void onError(String err);
		public void onSignalErrorInfo(int code,String error);

		public void onComing(BigInteger id, String name);//有其他小伙伴进入房间的通知
		public void onLeaving(BigInteger fromId, BigInteger leavingId);
		public void unpublished(BigInteger fromId ,BigInteger id); //推流已被取消
		public void onServerAckTimeout();
	}


	/**
	 * 生成随机字符串
	 * @param length 长度
	 * @return 随机字符串
	 */
	public String randomString(int length) {
		// Builds transaction ids from 62 characters with a new Random each call; twelve characters
		// give 62^12 possible ids.
		String pattern = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
		Random rnd = new Random();
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++)
			sb.append(pattern.charAt(rnd.nextInt(pattern.length())));
		return sb.toString();
	}
}
