package com.quavomex.brid.windows.event;

/**
 * Download progress for the web page, as JSON text.
 */
public class MqttDownloadEvent {

    String message;

    public MqttDownloadEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
