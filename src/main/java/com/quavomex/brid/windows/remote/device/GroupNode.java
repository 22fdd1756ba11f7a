/*
 * Wraps a DeviceGroup as an expandable tree node whose children are one DeviceNode per device in
 * the group, built once in the constructor. It also carries a flag telling GroupNodeProvider
 * whether to draw the expand arrow.
 */
package com.quavomex.brid.windows.remote.device;

import com.zentenia.util.ObjectUtils;
import com.quavomex.brid.windows.model.Device;
import com.quavomex.brid.windows.model.DeviceGroup;
import com.chad.library.adapter.base.entity.node.BaseExpandNode;
import com.chad.library.adapter.base.entity.node.BaseNode;

import java.util.ArrayList;
import java.util.List;

public class GroupNode extends BaseExpandNode {
    private DeviceGroup deviceGroup;
    private boolean arrowVisible;
    private List<BaseNode> childNode;

    public GroupNode(DeviceGroup deviceGroup) {
        // The arrow is shown by default.
        this(deviceGroup, true);
    }

    public GroupNode(DeviceGroup deviceGroup, boolean arrowVisible) {
        this.deviceGroup = deviceGroup;
        this.arrowVisible = arrowVisible;
        // Groups start collapsed, so their devices stay hidden until the row is clicked.
        setExpanded(false);
        this.childNode = new ArrayList<>();
        List<Device> devices = deviceGroup.getDevices();
        // A null or empty device list leaves the child list empty rather than null.
        if (!ObjectUtils.isEmpty(devices)) for (Device device : devices)
            childNode.add(new DeviceNode(device));
    }

    public boolean isArrowVisible() {
        return arrowVisible;
    }

    public void setArrowVisible(boolean arrowVisible) {
        this.arrowVisible = arrowVisible;
    }

    @Override
    public List<BaseNode> getChildNode() {
        return childNode;
    }


    public DeviceGroup getDeviceGroup() {
        return deviceGroup;
    }
}
