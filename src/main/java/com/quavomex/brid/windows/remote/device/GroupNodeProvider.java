/*
 * Renders GroupNode header rows with the item_device_group layout under view type 0. Each header
 * shows the group's name with its online and total device counts, plus an arrow that reflects the
 * expanded state. Clicking a header toggles its children.
 */
package com.quavomex.brid.windows.remote.device;

import android.view.View;

import androidx.annotation.NonNull;

import com.quavomex.brid.windows.R;
import com.quavomex.brid.windows.model.DeviceGroup;
import com.chad.library.adapter.base.BaseNodeAdapter;
import com.chad.library.adapter.base.entity.node.BaseNode;
import com.chad.library.adapter.base.provider.BaseNodeProvider;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

public class GroupNodeProvider extends BaseNodeProvider {

    @Override
    public BaseNodeAdapter getAdapter() {
        return super.getAdapter();
    }

    @Override
    public int getItemViewType() {
        return 0;
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_device_group;
    }


    @Override
    public void convert(@NonNull BaseViewHolder baseViewHolder, @NonNull BaseNode baseNode) {
        GroupNode deviceGroupNode = (GroupNode) baseNode;
        DeviceGroup deviceGroup = deviceGroupNode.getDeviceGroup();
        // For example, a group named Office with 3 of 5 devices online shows "Office(3/5)".
        baseViewHolder.setText(R.id.group_name, String.format("%s(%d/%d)", deviceGroup.getName(),
                deviceGroup.getOnlineDevice(), deviceGroup.getTotalDevice()));
        View switchVisibility = baseViewHolder.findView(R.id.switch_visibility);
        // The arrow turns 90 degrees while the group is expanded and sits at 0 when it is
        // collapsed.
        switchVisibility.setRotation(deviceGroupNode.isExpanded() ? 90f : 0f);
        // GONE rather than INVISIBLE, so a hidden arrow takes no space in the row.
        switchVisibility.setVisibility(!deviceGroupNode.isArrowVisible() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(@NonNull BaseViewHolder helper, @NonNull View view, BaseNode data, int position) {
        getAdapter().expandOrCollapse(position);
    }
}
