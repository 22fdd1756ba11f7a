/*
 * Holds one Device given at construction and returns it from getDevice. There is no setter.
 */
package com.quavomex.brid.windows.event;

import com.quavomex.brid.windows.model.Device;

public class OnlineDeviceEvent {

    Device device;
    public OnlineDeviceEvent(Device device){
        this.device = device;
    }

    public Device getDevice() {
        return device;
    }
}
