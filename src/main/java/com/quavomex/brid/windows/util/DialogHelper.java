/*
 * Builds QMUI dialogs, shows them at once and returns them: a confirm message, a text input, a
 * flat device menu, and a form with a name and a group. Confirm actions and menu taps pass the
 * dialog to the caller's listener or ValueCallback, and the caller decides when to dismiss it.
 */
package com.quavomex.brid.windows.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogBuilder;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogView;
import com.quavomex.brid.windows.model.Device;
import com.quavomex.brid.windows.model.DeviceGroup;
import com.zentenia.common.ActivityMgr;

import java.util.ArrayList;
import java.util.List;

/**
 * QMUI dialogs over the last activity. Cancel closes a dialog; the confirming action calls the
 * caller, which closes it itself.
 */
public class DialogHelper {

    /**
     * Receives the open dialog together with the chosen value, so the receiver can dismiss it or
     * keep it open.
     */
    public interface ValueCallback<T> {
        void onReceiveValue(Dialog dialog, T value);
    }

    /**
     * Looked up on each call, so every dialog attaches to whichever activity is on top at that
     * moment.
     */
    private static Activity activity() {
        return ActivityMgr.getInstance().getLastActivity();
    }

    public static QMUIDialog messageDialog(String title, String message, QMUIDialogAction.ActionListener listener) {
        return new QMUIDialog.MessageDialogBuilder(activity())
                .setTitle(title)
                .setMessage(message)
                .addAction("取消", (dialog, index) -> dialog.dismiss())
                .addAction("确定", listener)
                .show();
    }

    /**
     * QMUI's edit-text dialog: the listener finds the input as R.id.qmui_dialog_edit_input.
     */
    public static QMUIDialog editDialog(String title, String hint, QMUIDialogAction.ActionListener listener) {
        return new QMUIDialog.EditTextDialogBuilder(activity())
                .setTitle(title)
                .setPlaceholder(hint)
                .addAction("取消", (dialog, index) -> dialog.dismiss())
                .addAction("确定", listener)
                .show();
    }

    /**
     * Lists the devices of all groups; a tap hands the device over.
     */
    public static QMUIDialog selectDeviceDialog(List<DeviceGroup> groups, ValueCallback<Device> callback) {
        // Flattens the groups in order and skips any group whose device list is null. A menu index
        // is therefore the position in this list.
        List<Device> devices = new ArrayList<>();
        for (DeviceGroup group : groups) {
            if (group.getDevices() != null) {
                devices.addAll(group.getDevices());
            }
        }
        CharSequence[] names = new CharSequence[devices.size()];
        for (int i = 0; i < names.length; i++) {
            Device device = devices.get(i);
            // The alias is shown when it is non-empty; otherwise the device name is shown.
            names[i] = TextUtils.isEmpty(device.getDeviceAlia()) ? device.getDeviceName() : device.getDeviceAlia();
        }
        return new QMUIDialog.MenuDialogBuilder(activity())
                .setTitle("切换设备")
                .addItems(names, (dialog, which) -> callback.onReceiveValue((Dialog) dialog, devices.get(which)))
                .show();
    }

    /**
     * A typed device name and one of the groups (the first is preselected), handed over on confirm.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static QMUIDialog selectGroupDeviceDialog(List<DeviceGroup> groups, ValueCallback<Pair<CharSequence, DeviceGroup>> callback) {
        Activity activity = activity();
        EditText nameInput = new EditText(activity);
        nameInput.setHint("输入设备名");
        RadioGroup groupChoice = new RadioGroup(activity);
        for (int i = 0; i < groups.size(); i++) {
            RadioButton button = new RadioButton(activity);
            // Button ids are the list index plus one, so subtracting one maps a checked id back to
            // its group. The -1 returned when nothing is checked stays below 1.
            button.setId(i + 1);
            button.setText(groups.get(i).getName());
            groupChoice.addView(button);
        }
        if (!groups.isEmpty()) {
            // Preselects the first group. With an empty list nothing is checked, and confirm then
            // passes a null group.
            groupChoice.check(1);
        }
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(nameInput);
        content.addView(groupChoice);
        // A plain builder whose content is the layout built above.
        QMUIDialogBuilder builder = new QMUIDialogBuilder(activity) {
            @Override
            protected View onCreateContent(QMUIDialog dialog, QMUIDialogView parent, Context context) {
                return content;
            }
        };
        builder.setTitle("添加到分组");
        builder.addAction("取消", (dialog, index) -> dialog.dismiss());
        builder.addAction("确定", (dialog, index) -> {
            int checked = groupChoice.getCheckedRadioButtonId();
            // For example, id 3 gives groups.get(2), and -1 gives null.
            DeviceGroup group = checked > 0 ? groups.get(checked - 1) : null;
            // The name is the EditText's current text as it stands, and it may be empty.
            callback.onReceiveValue(dialog, new Pair<>(nameInput.getText(), group));
        });
        return builder.show();
    }
}
