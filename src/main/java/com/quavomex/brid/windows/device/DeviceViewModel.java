/*
 * Group expand state flows from dataCenter into a LiveData that the tab observes; setTabGroupState
 * writes to dataCenter first and then republishes its map. Group and device actions open a
 * two-item menu over the last activity, and rename goes through a name dialog. Each DeviceManager
 * call gets a fresh refreshResult callback, which reloads the groups or shows the server's
 * message.
 */
package com.quavomex.brid.windows.device;

import android.widget.EditText;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.quavomex.brid.windows.BaseViewModel;
import com.quavomex.brid.windows.DeviceManager;
import com.quavomex.brid.windows.R;
import com.quavomex.brid.windows.model.Device;
import com.quavomex.brid.windows.model.DeviceGroup;
import com.quavomex.brid.windows.net.JsonResult;
import com.quavomex.brid.windows.net.Response;
import com.quavomex.brid.windows.util.DialogHelper;
import com.quavomex.brid.windows.util.Utils;
import com.zentenia.common.ActivityMgr;
import com.zentenia.util.ResultCallback;

import java.util.Map;

import okhttp3.Call;

/**
 * The device tab's groups (from DataCenter), their expand state (kept in DataCenter) and the group
 * and device operations. Each operation refreshes the groups on success and toasts the server's
 * message otherwise.
 */
public class DeviceViewModel extends BaseViewModel {

    /**
     * Seeded from dataCenter when the view model is built, so the tab starts with the stored
     * expand states.
     */
    private final MutableLiveData<Map<String, Boolean>> tabGroupStateLiveData =
            new MutableLiveData<>(dataCenter.getTabGroupState());

    public LiveData<Map<String, Boolean>> getTabGroupStateLiveData() {
        return tabGroupStateLiveData;
    }

    public void setTabGroupState(String groupId, boolean expanded) {
        dataCenter.setTabGroupState(groupId, expanded);
        // Republishes dataCenter's map rather than editing the LiveData's own value, so dataCenter
        // stays the source; setValue must run on the main thread.
        tabGroupStateLiveData.setValue(dataCenter.getTabGroupState());
    }

    public void createGroup() {
        // The DeviceManager call runs only after the dialog returns a trimmed, non-empty name.
        nameDialog("新建分组", "请输入分组名", name -> DeviceManager.getInstance().addGroup(name, refreshResult()));
    }

    public void showGroupMenu(DeviceGroup group) {
        menu(group.getName(), () -> nameDialog("重命名分组", "请输入分组名",
                        name -> DeviceManager.getInstance().renameGroup(group.getId(), name, refreshResult())),
                () -> DeviceManager.getInstance().deleteGroup(group.getId(), refreshResult()));
    }

    /**
     * The group id travels with the device id, so rename and delete act on the device within that
     * group.
     */
    public void showMenu(DeviceGroup group, Device device) {
        menu(device.getDeviceAlia(), () -> nameDialog("重命名设备", "请输入设备名",
                        name -> DeviceManager.getInstance().renameDevice(group.getId(), device.getId(), name, refreshResult())),
                () -> DeviceManager.getInstance().deleteDevice(group.getId(), device.getId(), refreshResult()));
    }

    private void menu(String title, Runnable rename, Runnable delete) {
        new QMUIDialog.MenuDialogBuilder(ActivityMgr.getInstance().getLastActivity())
                .setTitle(title)
                .addItems(new String[]{"重命名", "删除"}, (dialog, which) -> {
                    dialog.dismiss();
                    (which == 0 ? rename : delete).run();
                })
                .show();
    }

    /**
     * An empty name is refused with a toast and the dialog stays open.
     */
    private void nameDialog(String title, String hint, ResultCallback<String> callback) {
        DialogHelper.editDialog(title, hint, (dialog, index) -> {
            // The dialog's built-in edit field; because the name is trimmed, input of only spaces
            // counts as empty.
            EditText input = dialog.findViewById(R.id.qmui_dialog_edit_input);
            String name = input.getText().toString().trim();
            if (name.isEmpty()) {
                // The hint text is reused as the toast.
                Utils.showToast(hint);
                return;
            }
            dialog.dismiss();
            callback.onResult(name);
        });
    }

    /**
     * A new callback is built for each call, so each operation reacts to its own response.
     */
    private JsonResult refreshResult() {
        return new JsonResult() {
            @Override
            public void onError(Call call, Exception e) {
                // A call that gets no response shows the shared network error instead of a server
                // message.
                showNetworkError();
            }

            @Override
            public void onResponse(Response<Object> response) {
                if (response.isSuccess()) {
                    // Success reloads the groups so names and online/total counts reflect the
                    // change.
                    refreshGroupDevice();
                } else {
                    Utils.showToast(response.getMsg());
                }
            }
        };
    }
}
