/*
 * Settings holder with a getter and a setter for each of its fields, carried as the account's mqtt
 * part. The port is kept as a String, not a number, and topic holds a list of names.
 */
package com.quavomex.brid.windows.model;

import java.util.List;

/**
 * Broker of the account: host (path) and port, login, and the topics to subscribe.
 */
public class MqttInfo {

    private String user;
    private String pass;
    private String path;
    private String port;
    private List<String> topic;

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPass() {
        return pass;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public List<String> getTopic() {
        return topic;
    }

    public void setTopic(List<String> topic) {
        this.topic = topic;
    }
}
