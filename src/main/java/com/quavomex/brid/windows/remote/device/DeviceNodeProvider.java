/*
 * Renders DeviceNode rows in the node adapter with the item_device layout, registered under view
 * type 1.
 */
package com.quavomex.brid.windows.remote.device;

import android.view.View;

import androidx.annotation.NonNull;

import com.quavomex.brid.windows.R;
import com.quavomex.brid.windows.model.Device;
import com.chad.library.adapter.base.entity.node.BaseNode;
import com.chad.library.adapter.base.provider.BaseNodeProvider;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

public class DeviceNodeProvider extends BaseNodeProvider {

    @Override
    public int getItemViewType() {
        return 1;
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_device;
    }

    @Override
    public void convert(@NonNull BaseViewHolder baseViewHolder, @NonNull BaseNode baseNode) {
        Device device = ((DeviceNode) baseNode).getDevice();
        // The status dot uses the first drawable when the hardware reports online and the second
        // otherwise.
        baseViewHolder.setBackgroundResource(R.id.state, device.isHardwareOnline() ?
                R.drawable.shape_device_status_1 : R.drawable.shape_device_status_2);
        baseViewHolder.setText(R.id.text, device.getDeviceAlia());
    }

    @Override
    public void onClick(@NonNull BaseViewHolder helper, @NonNull View view, BaseNode data, int position) {
        // Clicks go to the adapter's expandOrCollapse for this row's position, the same call
        // GroupNodeProvider makes for group rows.
        getAdapter().expandOrCollapse(position);
    }
}
