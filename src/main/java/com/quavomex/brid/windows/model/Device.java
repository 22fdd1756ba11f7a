package com.quavomex.brid.windows.model;

import java.util.List;

/**
 * A PC as the backend describes it. The int states are 1 for yes and 0 for no. Two devices are
 * equal when they have the same id, so copies held by the group list, the connection and the
 * prepared device match each other.
 */
public class Device {

    private String id;
    /**
     * The PC's MQTT user id, a decimal number; commands and signaling are sent to it.
     */
    private String userId;
    private String authCode;
    private String deviceName;
    private String deviceAlia;
    /**
     * Serial number and MAC of the PC's control board; both are needed for power and touch.
     */
    private String pcSn;
    private String pcMac;
    /**
     * The user who holds the connection, and the user who owns the PC.
     */
    private String controlUserId;
    private String ownerId;
    private int connectStatus;
    private int deviceState;
    private int hardwareState;
    private int hardwareOpenState;
    private int touch;
    private int wake;
    private boolean existGroup;
    private List<IceServer> iceServers;

    public static class IceServer {
        public String url;
        public String username;
        public String credential;
    }

    /**
     * A client holds a connection to the PC.
     */
    public boolean isConnected() {
        return connectStatus == 1;
    }

    /**
     * The PC's own program is online at the server.
     */
    public boolean isServerOnline() {
        return deviceState == 1;
    }

    /**
     * The control board is online.
     */
    public boolean isHardwareOnline() {
        return hardwareState == 1;
    }

    /**
     * The control board reports the PC powered on.
     */
    public boolean isComputerOn() {
        return hardwareOpenState == 1;
    }

    public boolean isEnableTouch() {
        return touch == 1;
    }

    /**
     * The user has a group this PC can be added to.
     */
    public boolean isExistGroup() {
        return existGroup;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return o instanceof Device && id != null && id.equals(((Device) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    public String getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAuthCode() {
        return authCode;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceAlia() {
        return deviceAlia;
    }

    public String getPcSn() {
        return pcSn;
    }

    public void setPcSn(String pcSn) {
        this.pcSn = pcSn;
    }

    public String getPcMac() {
        return pcMac;
    }

    public void setPcMac(String pcMac) {
        this.pcMac = pcMac;
    }

    public String getControlUserId() {
        return controlUserId;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public int getConnectStatus() {
        return connectStatus;
    }

    public void setConnectStatus(int connectStatus) {
        this.connectStatus = connectStatus;
    }

    public int getDeviceState() {
        return deviceState;
    }

    public void setDeviceState(int deviceState) {
        this.deviceState = deviceState;
    }

    public int getHardwareState() {
        return hardwareState;
    }

    public void setHardwareState(int hardwareState) {
        this.hardwareState = hardwareState;
    }

    public int getHardwareOpenState() {
        return hardwareOpenState;
    }

    public void setHardwareOpenState(int hardwareOpenState) {
        this.hardwareOpenState = hardwareOpenState;
    }

    public int getTouch() {
        return touch;
    }

    public void setTouch(int touch) {
        this.touch = touch;
    }

    public int getWake() {
        return wake;
    }

    public void setWake(int wake) {
        this.wake = wake;
    }

    public List<IceServer> getIceServers() {
        return iceServers;
    }

    public void setIceServers(List<IceServer> iceServers) {
        this.iceServers = iceServers;
    }
}
