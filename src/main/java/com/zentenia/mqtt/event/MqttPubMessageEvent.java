package com.zentenia.mqtt.event;

/**
 * One arriving message: its topic and the payload as the adapter's converter made it.
 */
public class MqttPubMessageEvent {
    private final String topic;
    private final Object message;

    public MqttPubMessageEvent(String topic, Object message) {
        this.topic = topic;
        this.message = message;
    }

    public String getTopic() {
        return topic;
    }

    public Object getMessage() {
        return message;
    }
}
