package com.quavomex.brid.windows.model;

import java.util.List;

/**
 * A group of PCs with the counts the device tab shows as name(online/total).
 */
public class DeviceGroup {

    private String id;
    private String name;
    private List<Device> devices;
    private int onlineDevice;
    private int totalDevice;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<Device> getDevices() {
        return devices;
    }

    public int getOnlineDevice() {
        return onlineDevice;
    }

    public int getTotalDevice() {
        return totalDevice;
    }
}
