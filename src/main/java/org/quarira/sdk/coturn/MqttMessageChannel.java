/*
 * Carries text messages between two numeric peer ids over an MQTT broker with the Paho client.
 * connect builds options from the url and credentials, creates the client on first use, connects,
 * subscribes at QoS 1 to a topic derived from sender, then reports onOpen to the registered
 * Callback; failures are reported through onError. sendMessage publishes UTF-8 text at QoS 1 to a
 * topic derived from to, and each message arriving on the subscribed topic is decoded as UTF-8 and
 * passed to onMessage. Ids, url, credentials and callback must be set before connect, because the
 * client id, topics and options are read at that point.
 */
package org.quarira.sdk.coturn;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.eclipse.paho.client.mqttv3.IMqttClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.quarira.sdk.MessageChannel;
import org.quarira.sdk.util.LOG;

public class MqttMessageChannel implements MessageChannel,  MqttCallback {
    public static final String TAG = "MqttMessageChannel";
    public static final long DEFAULT_COMPLETION_TIMEOUT = 30000L;
    private static final int DEFAULT_RECOVERY_INTERVAL =  5000;
    private int recoveryInterval = DEFAULT_RECOVERY_INTERVAL;
    /**
     * Used as the wait limit, in milliseconds, for blocking client calls and for the forced
     * disconnect after a failed connect, so 30000 means 30 seconds.
     */
    private volatile long completionTimeout = DEFAULT_COMPLETION_TIMEOUT;
    private Callback channelCallback;
    private ExecutorService executor;
    public void setSingleThreadExecutor(ExecutorService executor) {
        this.executor = executor;
    }

    /**
     * Builds a single-thread executor on first use unless one was set, so by default tasks run one
     * at a time in the order they were submitted.
     */
    public void runOnExecutor(Runnable runnable) {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        executor.execute(runnable);
    }

    @Override
    public void connect() {
        // Try to connect and subscribe
        try {
            connectAndSubscribe();
        } catch (Exception e) {
            LOG.e(MqttMessageChannel.TAG, "Exception while connecting and subscribing, retrying", e);
            // ERROR_CONNECTION_FAILED marks a failed connect or subscribe. No retry happens here;
            // the caller has to call connect again.
            channelCallback.onError(ERROR_CONNECTION_FAILED, e.getMessage());
        }
    }

    /**
     * Volatile so a client created or cleared on the connecting thread is seen by threads that
     * call sendMessage, isConnected or close.
     */
    private volatile IMqttClient client;
    @Override
    public void setSender(long sender) {
        this.sender = sender;
    }
    @Override
    public void setTo(long to) {
        this.to = to;
    }
    private long sender;
    private long to;
    private String url = "";// 服务器地址
    private String userName;// 登录名字
    private String password;// 登录凭据

    public void setUrl(String url) {
        this.url = url;
    }
    public void setUserName(String userName) {
        this.userName = userName;
    }
    public void setPassword(String password) {
        this.password = password;
    }
    protected String getClientId() {
        // For sender 42 the client id is "webrtc42", so two channels with the same sender would
        // share one id on the broker.
        return "webrtc"+sender;
    }
    protected String getSenderTopic() {
        // For sender 42 this channel receives on "webrtc/pc/42", while it sends on the
        // "webrtc/android/" prefix, so the two sides use different topic families.
        return "webrtc/pc/"+sender;
    }

    protected String getToTopic() {
        return "webrtc/android/"+to;
    }

    @Override
    public boolean isConnected() {
        // Reports false both when no client exists yet and when asking the client throws.
        boolean isConnect = false;
        try {
            if (client != null) {
                isConnect = client.isConnected();
            }
        } catch (Exception e) {
            LOG.e(TAG, e.getMessage(), e);
        }
        return isConnect;

    }

    @Override
    public void sendMessage(String message) {
        String topic = getToTopic();
        byte[] payload = message.getBytes(StandardCharsets.UTF_8);
        try {
            // A message sent while disconnected is dropped with only a log line; the callback gets
            // no error.
            if (!isConnected()) {
                LOG.e(TAG, "fail: sendMessage Disconnected");
                return;
            }
            MqttMessage mqttMessage = new MqttMessage();
            mqttMessage.setPayload(payload);
            // QoS 1 is at-least-once delivery, so a receiver can see the same message twice; not
            // retained means the broker keeps no copy for later subscribers.
            mqttMessage.setQos(1);
            mqttMessage.setRetained(false);
            client.publish(topic, mqttMessage);
        } catch (Exception e) {
            LOG.e(MqttMessageChannel.TAG, "publish: topic: %s, payload: %s", topic, payload);
        }
    }

    @Override
    public void setCallback(Callback callback) {
        this.channelCallback = callback;
    }

    @Override
    public void close() {
        try {
           if (client != null) {
               // Only disconnects and keeps the client object, so a later connect reuses it with
               // the same client id.
               client.disconnect();
           }
        } catch (Exception e) {
            LOG.e(TAG, e.getMessage(), e);
        }
    }

    protected IMqttClient getClientInstance(String url, String clientId) throws MqttException {
        // A null url becomes a placeholder address, so construction still gets a well-formed URI
        // and the failure shows up when connecting.
        return new MqttClient(url == null ? "tcp://NO_URL_PROVIDED" : url, clientId, getMqttClientPersistence());
    }
    private MqttClientPersistence persistence;

    public void setPersistence(MqttClientPersistence persistence) {
        this.persistence = persistence;
    }

    /**
     * Created lazily; in-memory persistence keeps in-flight QoS 1 state only for the life of the
     * process.
     */
    public MqttClientPersistence getMqttClientPersistence() {
        if (persistence == null) {
            persistence = new MemoryPersistence();
        }
        return persistence;
    }

    private MqttConnectOptions newMqttConnectOptions() {
        MqttConnectOptions connectOptions = new MqttConnectOptions();
        connectOptions.setCleanSession(true);// 取消持久会话，在连接断开时清除所有订阅
        // Both values are in seconds: 10 seconds to connect, a 15-second keep-alive.
        connectOptions.setConnectionTimeout(10);// 客户端连接超时
        connectOptions.setKeepAliveInterval(15);// 客户端与服务器的心跳包间隔时间
        // With automatic reconnect off, a lost connection only reports ERROR_CONNECTION_LOST
        // through onError, and reconnecting is up to the caller.
        connectOptions.setAutomaticReconnect(false);// 关闭自动重连
        // 连接配置详情
        connectOptions.setUserName(this.userName);// 设置用户名
        connectOptions.setPassword(this.password.toCharArray());// 设置密码
        return connectOptions;
    }

    /**
     * Held across connect and subscribe so that two connect calls on different threads can't
     * interleave those steps.
     */
    protected final Lock topicLock = new ReentrantLock();

    private void connectAndSubscribe() throws Exception {
        // Connecting
        MqttConnectOptions connectOptions  = newMqttConnectOptions();

        if (client == null) {
            client = getClientInstance(url, getClientId());
        }
        // Set before connecting so a message that arrives right after the subscribe already has a
        // handler.
        client.setCallback(this);
        // The wait limit can only be set on the concrete client class, so a client from an
        // overridden getClientInstance keeps its own default.
        if (client instanceof MqttClient) {
            ((MqttClient) client).setTimeToWait(completionTimeout);
        }

        // Subscribing
        topicLock.lock();
        String[] subscribeTopic = new String[] {getSenderTopic()};
        int[] subQos = {1};

        try {
            client.connect(connectOptions);
            client.subscribe(subscribeTopic, subQos);// 订阅主题
        } catch (Exception e) {
            LOG.d(MqttMessageChannel.TAG, "Error connecting or subscribing to %s", Arrays.toString(subscribeTopic), e);
            // 强制断开以确保再次连接可能成功
            client.disconnectForcibly(completionTimeout);

            // 释放客户端
            try {
                client.setCallback(null);
                client.close();
            } catch (Exception ex) { /* ignored intentionally */}

            // Clearing the client makes the next connect build a new instance; rethrowing lets
            // connect report the failure through onError.
            client = null;
            throw e;
        } finally {
            topicLock.unlock();
        }

        // onOpen fires only if the client is still connected once the subscribe has returned.
        if (client.isConnected()) {
            LOG.d(MqttMessageChannel.TAG, "Connected and subscribed to " + Arrays.toString(subscribeTopic));
            if (channelCallback != null) {
                channelCallback.onOpen();
            }
        }
    }

    @Override
    public void connectionLost(Throwable cause) {
        LOG.d(MqttMessageChannel.TAG,"Connection lost " + cause.getMessage());
        if (channelCallback != null) {// 客户端与服务器的连接中断
            channelCallback.onError(ERROR_CONNECTION_LOST, cause.getMessage());
        }
    }

    @Override
    public void messageArrived(String topic, MqttMessage mqttMessage) throws Exception {
        // Exceptions from the callback are logged and kept here, because an exception thrown out
        // of messageArrived makes Paho shut the connection down.
        try {
            if (channelCallback != null) {
                channelCallback.onMessage(new String(mqttMessage.getPayload(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            LOG.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Publish completion is not tracked, so sendMessage gives the caller no delivery result.
     */
    @Override
    public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {

    }
}
