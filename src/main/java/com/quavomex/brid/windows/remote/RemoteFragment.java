/*
 * Drives the remote-control screen: it inflates the layout once, wires taps on menu items, power
 * and touch controls and the connect buttons to RemoteViewModel, and redraws the device cards when
 * the prepared or connected device changes. The prepared device arrives through the view model's
 * LiveData, observed in observe(). Connect and online status arrive as EventBus events, registered
 * in onViewCreated and unregistered in onDestroyView. Both paths end in onSwitchDevice and
 * updateConnectDeviceState, which pick the visible cards, labels and enabled buttons from the
 * device flags. Remote desktop control first needs the camera permission, requested through
 * EasyPermissions, before controlWindows runs.
 */
package com.quavomex.brid.windows.remote;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.dallerio.qr.QRcodeAnalyzer;
import com.zentenia.util.StringUtils;
import com.quavomex.brid.windows.DataCenter;
import com.quavomex.brid.windows.R;
import com.quavomex.brid.windows.WRCApplication;
import com.quavomex.brid.windows.WebActivity;
import com.quavomex.brid.windows.event.ConnectDeviceEvent;
import com.quavomex.brid.windows.event.OnlineDeviceEvent;
import com.quavomex.brid.windows.fragment.BaseFragment;
import com.quavomex.brid.windows.model.Device;
import com.quavomex.brid.windows.remote.device.AutoAdapter;
import com.quavomex.brid.windows.upload.UploadActivity;
import com.quavomex.brid.windows.util.DialogHelper;
import com.quavomex.brid.windows.util.Utils;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pub.devrel.easypermissions.EasyPermissions;

import timber.log.Timber;

/**
 * 遥控，包括菜单
 */
public class RemoteFragment extends BaseFragment implements View.OnClickListener, EasyPermissions.PermissionCallbacks {


    /**
     * Header views found inside the rc_menus include by initView; onSwitchDevice fills them with
     * the prepared device's name, a status tag and the label of the main action button.
     */
    protected TextView rc_pc_name;
    protected TextView rc_pc_status;
    // 切换
    protected TextView rc_device_switch;
    protected TextView rc_action;

    /**
     * Device-code field whose drop-down suggestions come from the view model's auto-text list; its
     * text is read when the connect button is tapped.
     */
    protected AutoCompleteTextView rc_device_code_input;
    protected ImageView rc_device_connect_qrcode;

    /**
     * Obtained with ViewModelProvider(this) in onCreate, so it is scoped to this fragment and
     * survives configuration changes while the fragment stays alive.
     */
    private RemoteViewModel remoteViewModel;

    // 设备连接卡片
    protected View card_device_code_input;
    // 设备状态卡片
    protected View card_device_state;
    /**
     * Card holding the restart, sleep, shutdown and QR buttons; shown only while a device is
     * connected.
     */
    protected View card_device_control;

    // 添加设备到群
    protected TextView btn_device_add;

    /**
     * Power and touch controls; awaken, on and touch sit in the header include, while restart,
     * sleep and off sit in the control card.
     */
    protected TextView awaken_text_view;
    protected TextView on_text_view;
    protected TextView off_text_view;
    protected TextView restart_text_view;
    protected TextView sleep_text_view;

    protected TextView touch_text_view;


    /**
     * Shared by the camera permission request and the settings screen launch; the permission
     * callbacks act only on this code.
     */
    public static final int REQUEST_CODE_RTC_WINDOWS = 10001;

    /**
     * Cached so that when the fragment's view is rebuilt, onCreateView returns the same tree and
     * initView is not run again.
     */
    protected View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        remoteViewModel = new ViewModelProvider(this).get(RemoteViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (rootView == null) {
            // attachToRoot is false because the fragment manager attaches the returned view to the
            // container itself.
            rootView = inflater.inflate(R.layout.fragment_remote, container, false);
            initView(rootView);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered once per view creation and paired with the unregister in onDestroyView;
        // EventBus throws if the same subscriber is registered twice.
        EventBus.getDefault().register(RemoteFragment.this);
        // Views already exist by now because onCreateView ran initView, so the observer and
        // initData can write into them.
        observe();
        initData();
    }

    public void observe() {
        // Using the view lifecycle owner drops the observer when the view is destroyed, so the
        // next onViewCreated can observe again without stacking observers.
        remoteViewModel.prepareDeviceLiveData.observe(getViewLifecycleOwner(), this::onSwitchDevice);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(RemoteFragment.this);
    }

    /**
     * 初始化view
     *
     * @param rootView rootView
     */
    public void initView(View rootView) {
        // With no root there are no views to look up, so nothing gets wired.
        if (rootView == null) {
            return;
        }

        btn_device_add = rootView.findViewById(R.id.btn_device_add);

        rc_device_code_input = rootView.findViewById(R.id.rc_device_code_input);
        card_device_code_input = rootView.findViewById(R.id.card_device_code_input);
        card_device_state = rootView.findViewById(R.id.card_device_state);
        card_device_control = rootView.findViewById(R.id.card_device_control);

        // The header and the on, awaken and touch buttons are looked up inside the include, so
        // they must exist in that layout or the later calls fail.
        View include = rootView.findViewById(R.id.rc_menus);
        rc_pc_name = include.findViewById(R.id.rc_pc_name);
        rc_pc_status = include.findViewById(R.id.rc_pc_status);
        rc_device_switch = include.findViewById(R.id.rc_device_switch);
        rc_action = include.findViewById(R.id.btn_action);

        restart_text_view = card_device_control.findViewById(R.id.restart_text_view);


        sleep_text_view = card_device_control.findViewById(R.id.sleep_text_view);
        off_text_view = card_device_control.findViewById(R.id.off_text_view);

        on_text_view = include.findViewById(R.id.on_text_view);
        awaken_text_view = include.findViewById(R.id.awaken_text_view);
        touch_text_view = include.findViewById(R.id.touch_text_view);

        rc_device_connect_qrcode = card_device_control.findViewById(R.id.rc_device_connect_qrcode);


        // Each time the field gains focus the adapter is rebuilt from the current list and the
        // drop-down is opened, so saved codes appear before anything is typed.
        rc_device_code_input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    initAuthCodeAutoText(remoteViewModel.getAutoTextList());
                    rc_device_code_input.showDropDown();
                }

            }
        });
        // Every id listed here is handled in onClick; any id that is not found in the layout is
        // skipped.
        setViewClickListener(R.id.rc_device_connect_qrcode,
                R.id.btn_device_add,
                R.id.rc_device_connect, R.id.rc_device_switch, R.id.rc_device_disconnect,
                R.id.btn_action,
                R.id.restart_text_view, R.id.sleep_text_view, R.id.off_text_view, R.id.awaken_text_view,
                R.id.touch_text_view,
                R.id.on_text_view,
                R.id.rc_menu_1, R.id.rc_menu_2, R.id.rc_menu_3, R.id.rc_menu_5, R.id.rc_menu_6, R.id.rc_menu_7);
    }


    protected void initAuthCodeAutoText(List<String> authCodes) {
        // Threshold 1 makes suggestions appear after a single typed character.
        AutoAdapter adapter = new AutoAdapter(rc_device_code_input, getActivity(), R.layout.remote_item_auto, authCodes);
        rc_device_code_input.setAdapter(adapter);
        rc_device_code_input.setThreshold(1);
    }

    protected void setRcDeviceCodeInputText(String text) {
        rc_device_code_input.setText(text);
    }


    /**
     * 为View设定监听事件
     */
    public void setViewClickListener(int... ids) {
        for (int id : ids) {
            View view = rootView.findViewById(id);
            if (view != null) {
                // Views are forced enabled here; onSwitchDevice later disables power, touch and
                // action buttons for offline devices.
                view.setEnabled(true);
                view.setClickable(true);
                view.setOnClickListener(this);
            }
        }
    }

    @Override
    public void onClick(View v) {
        final Device prepareDevice;
        switch (v.getId()) {
            case R.id.rc_menu_1:
            case R.id.rc_menu_2:
            case R.id.rc_menu_3:
            case R.id.rc_menu_5:
            case R.id.rc_menu_6:
            case R.id.rc_menu_7:
                // 是否连接
                if (!remoteViewModel.canDeviceDetails()) {
                    Utils.showToast(getActivity(), "此设备未连接");
                    return;
                }
                String url = remoteViewModel.getUrl(v.getId());
                if (!TextUtils.isEmpty(url)) {
                    // Menu 7 opens its URL in UploadActivity and the other menus use WebActivity;
                    // an empty URL shows an in-development toast instead.
                    if (R.id.rc_menu_7 == v.getId()) {
                        UploadActivity.openUrl(url);
                    } else {
                        WebActivity.openUrl(getActivity(), url);
                    }
                } else {
                    Utils.showToast(getActivity(), "开发中...");
                }
                break;
            case R.id.btn_action:
                // Any exception from the lookup or the dialog setup is only logged, so a failing
                // tap leaves the screen unchanged.
                try {
                    prepareDevice = remoteViewModel.getDataCenter().getPrepareDevice();
                    if (prepareDevice == null) {
                        Utils.showToast("请切换设备");
                        return;
                    }


                    // When this client already holds the connection, isCodeState runs its
                    // callback, which goes on to the camera permission check; otherwise a password
                    // dialog connects using the device's own auth code.
                    if (DataCenter.isOwnConnected(prepareDevice)) {
                        remoteViewModel.isCodeState(() -> rtcWindows(prepareDevice.getId()));
                    } else {
                        DialogHelper.editDialog("远程桌面控制", "输入密码", new QMUIDialogAction.ActionListener() {
                            @Override
                            public void onClick(QMUIDialog dialog, int index) {
                                EditText editText = dialog.findViewById(R.id.qmui_dialog_edit_input);
                                // Returning before cancel keeps the dialog open when the password
                                // is empty.
                                if (TextUtils.isEmpty(editText.getText())) {
                                    Utils.showToast("请输入密码");
                                    return;
                                }
                                dialog.cancel();
                                String pwd = editText.getText().toString();
                                remoteViewModel.connectDevice(prepareDevice.getAuthCode(), pwd);
                            }
                        });
                    }
                } catch (Exception e) {
                    Timber.e(e);
                }
                break;
            case R.id.btn_device_add:
                // 添加设备到群
                remoteViewModel.addDevice2Group();
                break;
            case R.id.restart_text_view:
                // 重启
                remoteViewModel.restart();
                break;
            case R.id.sleep_text_view:
                //休眠
                remoteViewModel.sleep();
                break;
            case R.id.awaken_text_view:
                // 重启准备连接的设备
                final Device device = WRCApplication.getInstance().getDataCenter().getPrepareDevice();
                if (device == null) {
                    return;
                }
                remoteViewModel.restart(device);
                break;
            case R.id.off_text_view:
                // 关机
                remoteViewModel.shutdownConnectDevice();
                break;

            case R.id.on_text_view:
                // 开机或关机
                if (WRCApplication.getInstance().getDataCenter().getPrepareDevice() == null) {
                    return;
                }
                // Acts as a toggle: a device whose computer is on gets shut down, one that is off
                // gets started.
                if (WRCApplication.getInstance().getDataCenter().getPrepareDevice() != null) {
                    if (WRCApplication.getInstance().getDataCenter().getPrepareDevice().isComputerOn()) {
                        remoteViewModel.shutdownPrepareDevice();
                    } else {
                        remoteViewModel.startupPrepareDevice();
                    }
                }

                break;
            case R.id.touch_text_view:
                // 触摸
                final Device touchDevice = WRCApplication.getInstance().getDataCenter().getPrepareDevice();
                if (touchDevice == null) {
                    return;
                }
                // The view model receives the prepared device itself, read from the
                // application-wide DataCenter.
                remoteViewModel.switchTouchPrepareDevice(touchDevice);
                break;
            case R.id.rc_device_connect: {
                // 连接设备
                CharSequence text = rc_device_code_input.getText();
                // A null input is treated as empty, which triggers the enter-code toast instead of
                // a connect call.
                String authCode = text != null ? text.toString() : "";
                if (StringUtils.isEmpty(authCode)) {
                    Utils.showToast("请输入设备码");
                    return;
                }

                // The password dialog only closes and connects once a non-empty password is
                // entered; the code comes from the input field.
                DialogHelper.editDialog("远程桌面控制", "输入密码", new QMUIDialogAction.ActionListener() {
                    @Override
                    public void onClick(QMUIDialog dialog, int index) {
                        EditText editText = dialog.findViewById(R.id.qmui_dialog_edit_input);
                        if (TextUtils.isEmpty(editText.getText())) {
                            Utils.showToast("请输入密码");
                            return;
                        }

                        dialog.cancel();
                        remoteViewModel.connectDevice(text != null ? text.toString() : "", editText.getText().toString());
                    }
                });
            }
            break;
            case R.id.rc_device_connect_qrcode:
                // 扫描连接设备
                openQRcodeAnalyzer();
                break;
            case R.id.rc_device_disconnect: {
                // 断开连接设备
                remoteViewModel.disconnectDevice();
            }
            break;
            case R.id.rc_device_switch: {
                // 切换设备
                remoteViewModel.switchDevice();
            }
            break;
            default:
                break;
        }
    }

    private void openQRcodeAnalyzer() {
        // Starts the QR scanner with request code 5000.
        startActivityForResult(QRcodeAnalyzer.newIntent(getActivity()), 5000);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 远程桌面控制
     *
     * @param id 服务端设备id
     */
    public void rtcWindows(String id) {
        // The camera permission gates controlWindows; when it is missing the request goes out and
        // onPermissionsGranted calls controlWindows after the user allows it.
        String[] perms = {Manifest.permission.CAMERA};
        if (EasyPermissions.hasPermissions(getActivity(), perms)) {
            remoteViewModel.controlWindows();
        } else {
            //没有权限
            EasyPermissions.requestPermissions(RemoteFragment.this,
                    "请授予权限，否则影响部分使用功能", REQUEST_CODE_RTC_WINDOWS, perms);
        }


    }


    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

        if (requestCode == REQUEST_CODE_RTC_WINDOWS) {
            remoteViewModel.controlWindows();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if (requestCode == REQUEST_CODE_RTC_WINDOWS) {
            // Only a permanent denial sends the user to the settings screen; an ordinary denial
            // leaves the screen as it is.
            if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
                Utils.showToast("请打开相机权限");
                Utils.goSettingActivity(this, REQUEST_CODE_RTC_WINDOWS);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions handles the request result.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * ThreadMode.MAIN delivers the event on the main thread, and the update goes through
     * runOnUiThread before touching views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ConnectDeviceEvent connectDeviceEvent) {
        runOnUiThread(() -> {
            updateConnectDeviceState(connectDeviceEvent.getDevice());
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(OnlineDeviceEvent onlineDeviceEvent) {
        runOnUiThread(() -> {
            updateConnectDeviceState(onlineDeviceEvent.getDevice());
        });
    }


    /**
     * 初始化数据源
     */
    public void initData() {
        // The connected device decides which cards show, the prepared device fills the header, and
        // the suggestion list is loaded, so the screen is complete before any event or LiveData
        // update arrives.
        final DataCenter dataCenter = remoteViewModel.getDataCenter();
        updateConnectDeviceState(dataCenter.getConnectDevice());
        onSwitchDevice(remoteViewModel.getPrepareDevice());
        initAuthCodeAutoText(remoteViewModel.getAutoTextList());


    }

    /**
     * 切换设备
     */
    public void onSwitchDevice(Device device) {
        // A null prepared device falls back to DataCenter's default device, so the header always
        // describes some device.
        if (device == null) {
            final DataCenter dataCenter = remoteViewModel.getDataCenter();
            device = dataCenter.getDefaultDevice();
        }
        // A non-empty alias wins over the device name; with alias empty and name set, the name is
        // shown.
        rc_pc_name.setText(StringUtils.isEmpty(device.getDeviceAlia()) ? device.getDeviceName() : device.getDeviceAlia());

        // Hardware online picks color_2 and the online label; otherwise color_1 and the offline
        // label.
        int colorId = device.isHardwareOnline() ? R.color.remote_activity_statustag_constraint_layout_background_color_2 : R.color.remote_activity_statustag_constraint_layout_background_color_1;
        rc_pc_status.setBackgroundResource(colorId);
        rc_pc_status.setText(device.isHardwareOnline() ? "在线" : "离线");

        // The action label says remote desktop control when this client holds the connection, and
        // connect-this-device otherwise, matching the two branches of the btn_action handler.
        rc_action.setText(DataCenter.isOwnConnected(device) ? "远程桌面控制" : "连接此设备");

        awaken_text_view.setText("重启");
        on_text_view.setText(device.isComputerOn() ? "关机" : "开机");
        touch_text_view.setText(device.isEnableTouch() ? "禁用触摸" : "启用触摸");

        DataCenter.isOwnConnected(device);
        // Power and touch buttons follow hardware status while the main action follows server
        // status; a device with hardware online but server offline keeps power controls active and
        // the action button disabled.
        touch_text_view.setEnabled(device.isHardwareOnline());
        awaken_text_view.setEnabled(device.isHardwareOnline());
        on_text_view.setEnabled(device.isHardwareOnline());
        rc_action.setEnabled(device.isServerOnline());


    }



    /**
     * 切换设备
     */
    public void onSwitchDevice0(Device device) {
        // Same fallback as onSwitchDevice, but the status comes from three cases: own connection
        // gives connected with color_2, a server-online device gives not-connected with color_1,
        // and anything else gives offline with the base color.
        if (device == null) {
            final DataCenter dataCenter = remoteViewModel.getDataCenter();
            device = dataCenter.getDefaultDevice();
        }
        rc_pc_name.setText(StringUtils.isEmpty(device.getDeviceAlia()) ? device.getDeviceName() : device.getDeviceAlia());

        int colorId = R.color.remote_activity_statustag_constraint_layout_background_color;
        String titleText;
        String actionText = "连接此设备";
        if (DataCenter.isOwnConnected(device)) {
            titleText = "已连接";
            actionText = "远程桌面控制";
            colorId = R.color.remote_activity_statustag_constraint_layout_background_color_2;
        } else if (device.isServerOnline()) {
            titleText = "未连接";
            colorId = R.color.remote_activity_statustag_constraint_layout_background_color_1;
        } else {
            titleText = "离线";
        }
        rc_pc_status.setBackgroundResource(colorId);
        rc_pc_status.setText(titleText);

        rc_action.setText(actionText);
    }

    /**
     * 更新连接设备状态
     */
    public void updateConnectDeviceState(Device device) {
        // Card visibility follows the event's device, while the header is redrawn from the view
        // model's prepared device, which may differ.
        boolean isConnected = DataCenter.isOwnConnected(device);
        onSwitchDevice(remoteViewModel.getPrepareDevice());
        if (isConnected) {
            // 已连接
            card_device_code_input.setVisibility(View.GONE);
            card_device_state.setVisibility(View.VISIBLE);
            card_device_control.setVisibility(View.VISIBLE);

            // The add-to-group button shows only when the connected device reports an existing
            // group.
            btn_device_add.setVisibility(device.isExistGroup() ? View.VISIBLE : View.GONE);
            // 当前设备名称
            TextView operationnameTextView = rootView.findViewById(R.id.operationname_text_view);
            operationnameTextView.setText(TextUtils.isEmpty(device.getDeviceAlia()) ? device.getDeviceName() : device.getDeviceAlia());
        } else {
            // When not connected, the code-input card returns and the state, control and
            // add-to-group views are hidden.
            card_device_code_input.setVisibility(View.VISIBLE);
            card_device_state.setVisibility(View.GONE);
            card_device_control.setVisibility(View.GONE);
            btn_device_add.setVisibility(View.GONE);
        }


    }
}
