package com.quavomex.brid.windows.model;

/**
 * The signed-in account as the login page hands it over: uid, the token sent as User-Token, and
 * the MQTT broker to connect to.
 */
public class Account {

    private long uid;
    private String token;
    private MqttInfo mqtt;

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public MqttInfo getMqtt() {
        return mqtt;
    }

    public void setMqtt(MqttInfo mqtt) {
        this.mqtt = mqtt;
    }
}
