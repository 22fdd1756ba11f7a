/*
 * Holds one Device given at construction and returns it from getDevice. There is no setter.
 */
package com.quavomex.brid.windows.event;

import com.quavomex.brid.windows.model.Device;

public class ConnectDeviceEvent {

    Device device;
    public ConnectDeviceEvent(Device device){
        this.device = device;
    }

    public Device getDevice() {
        return device;
    }
}
