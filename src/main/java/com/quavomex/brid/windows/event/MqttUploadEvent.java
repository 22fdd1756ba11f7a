/*
 * Holds one message string fixed at construction, read back through getMessage.
 */
package com.quavomex.brid.windows.event;

public class MqttUploadEvent {

    String message;

    public MqttUploadEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
