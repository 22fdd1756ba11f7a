/*
 * Shows the device-group tree and forwards the user's taps on it to a fragment-scoped
 * DeviceViewModel. The view model is created in onCreate, the views are inflated and wired in
 * onCreateView and initView, and then onViewCreated subscribes to two LiveData streams and draws
 * the current groups once. Group data and tab expand/collapse state flow from the view model into
 * the DeviceGroupView. Clicks, item taps and long presses flow back to the view model, which
 * decides what to show.
 */
package com.quavomex.brid.windows.device;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.quavomex.brid.windows.R;
import com.quavomex.brid.windows.fragment.BaseFragment;
import com.quavomex.brid.windows.model.Device;
import com.quavomex.brid.windows.model.DeviceGroup;
import com.quavomex.brid.windows.widget.DeviceGroupView;

import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class DeviceFragment extends BaseFragment implements View.OnClickListener,
        DeviceGroupView.OnItemClickListener, DeviceGroupView.OnTabClickListener,
        DeviceGroupView.OnLongGroupClickListener{

    /**
     * Loading indicator; it is hidden as soon as the view is created and again on every group
     * update.
     */
    protected View loading;
    /**
     * Set in onCreateView, so setViewClickListener works only after the view has been inflated.
     */
    protected View rootView;
    protected DeviceGroupView rc_device_groups;

    private DeviceViewModel deviceViewModel;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ViewModelProvider(this) scopes the view model to this fragment, so the same instance
        // survives view recreation but is not shared with the activity.
        deviceViewModel = new ViewModelProvider(this).get(DeviceViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return rootView = inflater.inflate(R.layout.fragment_device, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initView must run first, because observeData and initData both write to
        // rc_device_groups, which is null until initView assigns it.
        initView(view);
        loading.setVisibility(View.GONE);
        observeData();
        // Draws whatever groups the view model holds right now instead of waiting for the LiveData
        // to emit.
        initData();
    }

    public void initView(View view) {
        loading = view.findViewById(R.id.loading);
        rc_device_groups = view.findViewById(R.id.rc_device_groups);
        rc_device_groups.setOnItemClickListener(this);
        rc_device_groups.setOnTabClickListener(this);
        rc_device_groups.setOnLongGroupClickListener(this);

        view.findViewById(R.id.rc_group_add).setOnClickListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    protected void observeData() {
        // Both observers use the view lifecycle, so they detach when the view is destroyed and are
        // added again when it is recreated.
        deviceViewModel.getDeviceGroupLiveData().observe(getViewLifecycleOwner(),
                this::updateDeviceGroup);
        deviceViewModel.getTabGroupStateLiveData().observe(getViewLifecycleOwner(),
                this::setTabGroupStateLiveData);
    }

    protected void initData() {
        updateDeviceGroup(deviceViewModel.getDeviceGroups());
    }

    public void setTabGroupStateLiveData(Map<String, Boolean> tabState) {
        rc_device_groups.setTabGroupState(tabState);
    }

    /**
     * 更新设备树
     * @param groups
     */
    public void updateDeviceGroup(List<DeviceGroup> groups) {
        // Any exception from the widget is logged and swallowed, so a bad group list leaves the
        // tree unchanged instead of crashing the fragment.
        try {
            loading.setVisibility(View.GONE);
            rc_device_groups.setVisibility(View.VISIBLE);
            rc_device_groups.updateDeviceGroup(groups);
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * IDs not found under rootView are skipped silently. Found views are enabled, made clickable
     * and routed to onClick, which acts only on rc_group_add.
     */
    public void setViewClickListener(int... ids) {
        for (int id : ids) {
            View v = rootView.findViewById(id);
            if (v != null) {
                v.setEnabled(true);
                v.setClickable(true);
                v.setOnClickListener(this);
            }
        }
    }

    /****************************************************************************
     * onXXXClick
     ****************************************************************************/

    @Override
    public void onClick(final View v) {
        int id = v.getId();
        if(id == R.id.rc_group_add){
            deviceViewModel.createGroup();
        }
    }

    /**
     * 点击设备
     * @param v
     * @param itemView
     */
    @Override
    public void onItemClick(DeviceGroupView v, View itemView, DeviceGroup group, Device device) {
        // Device tap overload, chosen over the other onItemClick by its Device argument. The view
        // model decides which menu to show.
        deviceViewModel.showMenu(group, device);
    }

    /**
     * 展开/关闭分组
     * @param v
     * @param itemView
     * @param group
     * @param value
     */
    @Override
    public void onItemClick(DeviceGroupView v, View itemView, DeviceGroup group, boolean value) {
        // Only stores the new open/closed state under the group id. The tree changes only if that
        // state comes back through the tab-state LiveData observed in observeData.
        deviceViewModel.setTabGroupState(group.getId(), value);
    }

    @Override
    public void onGroupLongClick(DeviceGroupView v, View itemView, DeviceGroup group) {
        deviceViewModel.showGroupMenu(group);
    }
}
