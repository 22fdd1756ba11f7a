/*
 * Implements the SDK MessageChannel on top of the application-wide MQTT client. Outgoing
 * signalling is published to a topic built from the "to" id. Incoming text arrives either through
 * the paho messageArrived callback or as a WebrtcMqttMessageEvent on the EventBus, and both paths
 * end in onMessage, which passes the payload to the channel callback. connect registers with the
 * EventBus and subscribes to the sender topic; the callback's onOpen fires, and the channel counts
 * as connected, only after the subscription reports success. Subclasses may override the two topic
 * methods.
 */
package com.quarira.org;

import com.dallerio.mqtt.BaseMqttService;
import com.zentenia.util.ResultCallback;
import com.quavomex.brid.windows.WRCApplication;
import com.quavomex.brid.windows.event.WebrtcMqttMessageEvent;

import java.nio.charset.StandardCharsets;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.quarira.sdk.MessageChannel;
import org.quarira.sdk.util.LOG;
import org.quarira.sdk.webrtc.ThreadUtils;

public class MqttMessageChannel implements MessageChannel, MqttCallback {
    private static final String TAG = "MqttMessageChannel";
    /**
     * Receives every incoming payload and the onOpen signal; it should be set before connect,
     * since onOpen is skipped while it is null.
     */
    private Callback channelCallback;
    private BaseMqttService.Client client;
    /**
     * True only after a successful subscription with a callback present, and false again after
     * close; isConnected requires it alongside the client's own state.
     */
    protected boolean mSubscribe;
    private long sender;
    private long to;

    public MqttMessageChannel() {
        // Uses the shared application MQTT client; this class subscribes and publishes on it but
        // never opens or closes the broker connection itself.
        client = WRCApplication.getMqtt();
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        try {
            onMessage(topic, new String(message.getPayload(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            LOG.e(TAG, e.getMessage(), e);
        }
    }

    protected void onMessage(String topic, String payload) {
        LOG.d(TAG, "onMessage topic:" + topic + " payload:" + payload);
        // The topic is only logged; every payload is passed on regardless of which topic it came
        // from.
        if (channelCallback != null)
            channelCallback.onMessage(payload);
    }

    @Override
    public void setSender(long userId) {
        this.sender = userId;
    }

    @Override
    public void setTo(long userId) {
        this.to = userId;
    }

    @Override
    public void connectionLost(Throwable cause) {

    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {

    }

    protected String getSenderTopic() {

        return "wrc/android/webrtc/" + sender;
    }

    protected String getToTopic() {
        return "wrc/pc/webrtc/" + to;
    }

    @Override
    public void connect() {
        EventBus.getDefault().register(this);
        String topic = getSenderTopic();
        client.subscribe(topic, new ResultCallback<Boolean>() {
            @Override
            public void onResult(Boolean result) {
                LOG.d(TAG, "Connected and subscribed to " + topic);
                // If subscribing succeeds but no callback is set yet, mSubscribe stays false and
                // sendMessage keeps refusing.
                if (result)
                    if (channelCallback != null) {
                        mSubscribe = true;
                        channelCallback.onOpen();
                    }
            }
        });
    }

    @Override
    public boolean isConnected() {
        return client.isConnected() && mSubscribe;
    }

    @Override
    public void sendMessage(String message) {
        String toTopic = getToTopic();
        try {
            // Messages sent before the subscription completes are dropped with a log entry, not
            // queued.
            if (!isConnected()) {
                LOG.e(TAG, "fail: sendMessage " + "Disconnected");
                return;
            }
            client.publish(toTopic, message);
        } catch (Exception e) {
            // Publish failures are logged and not rethrown to the caller.
            LOG.e(TAG, "publish: topic: %s, payload: %s", toTopic, message, e);
        }
    }

    @Override
    public void close() {
        EventBus.getDefault().unregister(this);
        // Stops EventBus delivery and blocks sending; the MQTT subscription on the shared client
        // is not touched here.
        mSubscribe = false;
    }

    @Override
    protected void finalize() throws Throwable {
        if (EventBus.getDefault().hasSubscriberForEvent(getClass()))
            EventBus.getDefault().unregister(this);
        super.finalize();
    }

    @Override
    public void setCallback(Callback callback) {
        this.channelCallback = callback;
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventBackgroundThread(WebrtcMqttMessageEvent event) {
        String topic = event.getTopic();
        String payload = event.getMessage();
        // The payload is handed from the EventBus background thread to the SDK executor, where
        // exceptions from the callback are logged.
        ThreadUtils.runOnExecutor(new Runnable() {
            @Override
            public void run() {
                try {
                    onMessage(topic, payload);
                } catch (Exception e) {
                    LOG.e(TAG, e.getMessage(), e);
                }
            }
        });
    }

    public long getTo() {
        return to;
    }

    public long getSender() {
        return sender;
    }
}
