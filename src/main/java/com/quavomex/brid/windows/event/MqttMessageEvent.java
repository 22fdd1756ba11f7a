package com.quavomex.brid.windows.event;

/**
 * An MQTT message for the web page: its topic (null when built without one) and its text.
 */
public class MqttMessageEvent {

    String topic;
    String message;

    public MqttMessageEvent(String message) {
        this.message = message;
    }

    public MqttMessageEvent(String topic, String message) {
        this.topic = topic;
        this.message = message;
    }

    public String getTopic() {
        return topic;
    }

    public String getMessage() {
        return message;
    }
}
