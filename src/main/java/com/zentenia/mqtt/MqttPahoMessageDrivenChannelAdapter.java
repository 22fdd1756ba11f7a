/*
 * Keeps a topic table (filter to QoS) that outlives the Paho client, so each fresh connect in
 * start() subscribes everything added by addTopics or subscribe. The client is built on the first
 * start(), reused after a failed connect, and dropped by stop(). After stop(), the next start()
 * builds a new one. Paho calls messageArrived and connectionLost on its own thread. publishEvent
 * then either calls the publisher on that thread or posts the call to workHandler. isConnected and
 * publish read the client field without locking, which is why it is volatile.
 */
package com.zentenia.mqtt;

import android.os.Handler;

import com.zentenia.mqtt.event.MqttConnectionFailedEvent;
import com.zentenia.mqtt.event.MqttPubMessageEvent;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

import timber.log.Timber;

/**
 * One Paho client for one server URI and client ID. start() connects with the factory's options
 * and subscribes the added topics; every arriving message goes through the converter to the
 * event publisher as a MqttPubMessageEvent, and a failed connect as a MqttConnectionFailedEvent.
 * Events are delivered on the work handler when one is set. The calls that block (start, stop,
 * subscribe, publish) are meant for that same work thread.
 */
public class MqttPahoMessageDrivenChannelAdapter implements MqttCallback {
    private final String url;
    private final String clientId;
    private final DefaultMqttPahoClientFactory clientFactory;
    /**
     * Insertion order is kept, so filters are subscribed in the order they were added; adding a
     * topic again only overwrites its QoS.
     */
    private final Map<String, Integer> topics = new LinkedHashMap<>();
    private DefaultPahoMessageConverter converter = new DefaultPahoMessageConverter();
    private ApplicationEventPublisher applicationEventPublisher;
    private Handler workHandler;
    /**
     * Volatile because Paho's thread and other callers read it while the work thread replaces it.
     */
    private volatile MqttClient client;
    private volatile boolean running;

    public MqttPahoMessageDrivenChannelAdapter(String url, String clientId, DefaultMqttPahoClientFactory clientFactory) {
        this.url = url;
        this.clientId = clientId;
        this.clientFactory = clientFactory;
    }

    public void setConverter(DefaultPahoMessageConverter converter) {
        this.converter = converter;
    }

    public void setWorkHandler(Handler workHandler) {
        this.workHandler = workHandler;
    }

    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
    }

    public String getClientId() {
        return clientId;
    }

    /**
     * qos is read in parallel with topics and must be at least as long, or the loop throws
     * ArrayIndexOutOfBoundsException.
     */
    public void addTopics(String[] topics, int[] qos) {
        for (int i = 0; i < topics.length; i++) {
            this.topics.put(topics[i], qos[i]);
        }
    }

    /**
     * Connects unless already connected, then subscribes every topic added so far.
     */
    public void start() {
        // Set before the try, so isRunning() stays true even when the connect below fails.
        running = true;
        try {
            if (client == null) {
                client = clientFactory.getClientInstance(url, clientId);
                client.setCallback(this);
            }
            // An already connected client returns early without subscribing again; topics added
            // since then reach the broker only through subscribe().
            if (client.isConnected()) {
                return;
            }
            client.connect(clientFactory.getConnectionOptions());
            if (!topics.isEmpty()) {
                // Example: topics {"a": 1, "b": 2} give filters ["a", "b"] and qos [1, 2], sent in
                // one subscribe call.
                String[] filters = topics.keySet().toArray(new String[0]);
                int[] qos = new int[filters.length];
                for (int i = 0; i < filters.length; i++) {
                    qos[i] = topics.get(filters[i]);
                }
                client.subscribe(filters, qos);
            }
        } catch (MqttException e) {
            Timber.e(e, "mqtt connect failed: %s", url);
            // The client object is kept, so a later start() retries the connect on the same
            // instance.
            publishEvent(new MqttConnectionFailedEvent());
        }
    }

    public void stop() {
        running = false;
        // The field is cleared before the blocking disconnect, so isConnected and publish stop
        // using this client at once.
        MqttClient c = client;
        client = null;
        if (c == null) {
            return;
        }
        try {
            if (c.isConnected()) {
                c.disconnect();
            }
            c.close();
        } catch (MqttException e) {
            Timber.e(e, "mqtt stop");
        }
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isConnected() {
        MqttClient c = client;
        return c != null && c.isConnected();
    }

    /**
     * Subscribes at QoS 2 and keeps the topic, so a later start() subscribes it again.
     */
    public boolean subscribe(String topic) {
        // Stored before the call, so the topic is kept even when no client exists yet and the call
        // throws. In that case subscribe returns false.
        topics.put(topic, 2);
        try {
            client.subscribe(topic, 2);
            return true;
        } catch (Exception e) {
            Timber.e(e, "subscribe fail %s", topic);
            return false;
        }
    }

    public void publish(String topic, String payload, int qos) {
        try {
            // The text is sent as UTF-8 bytes; every failure, including no client, is only logged.
            publish(new BufferedMessage(topic, payload.getBytes(StandardCharsets.UTF_8), qos));
        } catch (Exception e) {
            Timber.e(e, "publish fail %s", topic);
        }
    }

    public void publish(BufferedMessage message) throws MqttException {
        MqttClient c = client;
        if (c == null) {
            // Fails the same way Paho reports a client that is not connected, so callers handle
            // one exception type.
            throw new MqttException(MqttException.REASON_CODE_CLIENT_NOT_CONNECTED);
        }
        // Messages are always published with retained set to false.
        c.publish(message.topic, message.payload, message.qos, false);
    }

    private void publishEvent(Object event) {
        // Read once, so the null check and the later call use the same publisher.
        ApplicationEventPublisher publisher = applicationEventPublisher;
        if (publisher == null) {
            return;
        }
        if (workHandler != null) {
            // The posted task captures the publisher seen now, so a later setter does not redirect
            // this event.
            workHandler.post(() -> publisher.publishEvent(event));
        } else {
            publisher.publishEvent(event);
        }
    }

    @Override
    public void connectionLost(Throwable cause) {
        // Only logged; no event is published for a lost connection, and running is left as it was.
        Timber.w(cause, "mqtt connection lost: %s", clientId);
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        // The converter decides the payload type, for example the UTF-8 text from
        // DefaultPahoMessageConverter.
        publishEvent(new MqttPubMessageEvent(topic, converter.toMessage(topic, message)));
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }
}
