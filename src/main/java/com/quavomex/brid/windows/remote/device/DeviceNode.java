/*
 * Wraps one Device as a leaf in the node tree; it returns null for children, so the adapter has
 * nothing to expand beneath it.
 */
package com.quavomex.brid.windows.remote.device;

import com.quavomex.brid.windows.model.Device;
import com.chad.library.adapter.base.entity.node.BaseNode;

import java.util.List;

public class DeviceNode extends BaseNode {

    private Device device;

    public DeviceNode(Device device) {
        this.device = device;
    }

    public Device getDevice() {
        return device;
    }

    @Override
    public List<BaseNode> getChildNode() {
        return null;
    }
}
