package com.zentenia.mqtt;

/**
 * A binary payload to publish on a topic at a QoS.
 */
public class BufferedMessage {
    final String topic;
    final byte[] payload;
    final int qos;

    public BufferedMessage(String topic, byte[] payload, int qos) {
        this.topic = topic;
        this.payload = payload;
        this.qos = qos;
    }
}
