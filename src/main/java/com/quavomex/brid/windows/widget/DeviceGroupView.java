/*
 * A RecyclerView that shows device groups as an expandable tree through a BaseNodeAdapter. One
 * provider draws group rows (type 0) and one draws device rows (type 1). The groups come from
 * updateDeviceGroup and the expansion state from setTabGroupState, and each call rebuilds the
 * whole list. A tap on a group toggles it and reports the new state, a long press reports the
 * group, and a tap on a device reports the device with its parent group.
 */
package com.quavomex.brid.windows.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseNodeAdapter;
import com.chad.library.adapter.base.entity.node.BaseNode;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.quavomex.brid.windows.model.DeviceGroup;
import com.quavomex.brid.windows.model.Device;
import com.quavomex.brid.windows.remote.device.DeviceNode;
import com.quavomex.brid.windows.remote.device.DeviceNodeProvider;
import com.quavomex.brid.windows.remote.device.GroupNode;
import com.quavomex.brid.windows.remote.device.GroupNodeProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The device tree: one row per group, "name(online/total)", with its devices below while the group
 * is expanded. Groups are expanded as the tab state map says (collapsed when not in it).
 */
public class DeviceGroupView extends RecyclerView {

    public interface OnItemClickListener {
        void onItemClick(DeviceGroupView v, View itemView, DeviceGroup group, Device device);
    }

    public interface OnTabClickListener {
        void onItemClick(DeviceGroupView v, View itemView, DeviceGroup group, boolean expanded);
    }

    public interface OnLongGroupClickListener {
        void onGroupLongClick(DeviceGroupView v, View itemView, DeviceGroup group);
    }

    private OnItemClickListener onItemClickListener;
    private OnTabClickListener onTabClickListener;
    private OnLongGroupClickListener onLongGroupClickListener;

    private List<DeviceGroup> groups = new ArrayList<>();
    /**
     * Keyed by group id. The map given by the caller is kept itself, not copied.
     */
    private Map<String, Boolean> tabGroupState = new HashMap<>();

    private final BaseNodeAdapter adapter = new BaseNodeAdapter() {
        @Override
        protected int getItemType(@NonNull List<? extends BaseNode> data, int position) {
            // Any node that is not a GroupNode is treated as a device row.
            return data.get(position) instanceof GroupNode ? 0 : 1;
        }
    };

    public DeviceGroupView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context));
        // The providers' own click expands or collapses the group; the listener gets the new state.
        adapter.addNodeProvider(new GroupNodeProvider() {
            @Override
            public void onClick(@NonNull BaseViewHolder helper, @NonNull View view, BaseNode data, int position) {
                super.onClick(helper, view, data, position);
                GroupNode node = (GroupNode) data;
                if (onTabClickListener != null) {
                    onTabClickListener.onItemClick(DeviceGroupView.this, view, node.getDeviceGroup(), node.isExpanded());
                }
            }

            @Override
            public boolean onLongClick(@NonNull BaseViewHolder helper, @NonNull View view, BaseNode data, int position) {
                if (onLongGroupClickListener != null) {
                    onLongGroupClickListener.onGroupLongClick(DeviceGroupView.this, view, ((GroupNode) data).getDeviceGroup());
                }
                // Returning true consumes the long press whether or not a listener is set.
                return true;
            }
        });
        adapter.addNodeProvider(new DeviceNodeProvider() {
            @Override
            public void onClick(@NonNull BaseViewHolder helper, @NonNull View view, BaseNode data, int position) {
                if (onItemClickListener != null) {
                    // findParentNode gives the position of the group row above this device, so the
                    // listener gets the group the device is shown under.
                    GroupNode parent = (GroupNode) adapter.getItem(adapter.findParentNode(position));
                    onItemClickListener.onItemClick(DeviceGroupView.this, view, parent.getDeviceGroup(), ((DeviceNode) data).getDevice());
                }
            }
        });
        setAdapter(adapter);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnTabClickListener(OnTabClickListener onTabClickListener) {
        this.onTabClickListener = onTabClickListener;
    }

    public void setOnLongGroupClickListener(OnLongGroupClickListener onLongGroupClickListener) {
        this.onLongGroupClickListener = onLongGroupClickListener;
    }

    public void setTabGroupState(Map<String, Boolean> tabGroupState) {
        this.tabGroupState = tabGroupState;
        // Each setter rebuilds every node from the map. Expansion toggled by taps is not written
        // back to the map, so it resets to the map's state here.
        refresh();
    }

    public void updateDeviceGroup(List<DeviceGroup> groups) {
        this.groups = groups;
        refresh();
    }

    private void refresh() {
        List<BaseNode> nodes = new ArrayList<>();
        for (DeviceGroup group : groups) {
            GroupNode node = new GroupNode(group);
            // A missing id gives null, which counts as collapsed; e.g. {"g1": true} expands only
            // the group with id g1.
            node.setExpanded(Boolean.TRUE.equals(tabGroupState.get(group.getId())));
            nodes.add(node);
        }
        // setList replaces all of the adapter's data.
        adapter.setList(nodes);
    }
}
