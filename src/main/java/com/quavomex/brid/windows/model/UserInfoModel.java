/*
 * Mutable holder for a user, a current device and a second device.
 */
package com.quavomex.brid.windows.model;

public class UserInfoModel {

    private User userInfo;
    private Device device;
    private Device recentDevice;

    /**
     * The accessor names differ from the field names: getUser and setUser work on userInfo.
     */
    public User getUser() {
        return userInfo;
    }
    public void setUser(User userInfo) {
        this.userInfo = userInfo;
    }
    public Device getDevice() {
        return device;
    }
    public void setDevice(Device device) {
        this.device = device;
    }
    /**
     * getPrepareDevice and setPrepareDevice read and write the recentDevice field.
     */
    public Device getPrepareDevice() {
        return recentDevice;
    }
    public void setPrepareDevice(Device recentDevice) {
        this.recentDevice = recentDevice;
    }
}
