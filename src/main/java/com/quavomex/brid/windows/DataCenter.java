/*
 * Holds the signed-in user, the grouped device list, the connected device and the prepared device,
 * and keeps them in step with HTTP replies and MQTT messages. The refresh calls fetch user info
 * and group lists, then store results in fields and in LiveData. Changes are announced through
 * EventBus events. MQTT messages are parsed on a worker thread that init starts, so init must run
 * before onMessage. Each status message copies its state onto every matching Device instance: the
 * listed one, the connected one and the prepared one. The same list is then set again so observers
 * redraw.
 */
package com.quavomex.brid.windows;

import android.os.Handler;
import android.os.HandlerThread;

import androidx.lifecycle.MutableLiveData;

import com.zentenia.util.FileManages;
import com.zentenia.util.JsonUtils;
import com.zentenia.util.ObjectUtils;
import com.zentenia.util.ThreadUtil;
import com.quavomex.brid.windows.event.ConnectDeviceEvent;
import com.quavomex.brid.windows.event.OnlineDeviceEvent;
import com.quavomex.brid.windows.event.UserEvent;
import com.quavomex.brid.windows.model.CodeState;
import com.quavomex.brid.windows.model.Device;
import com.quavomex.brid.windows.model.DeviceGroup;
import com.quavomex.brid.windows.model.UploadInfo;
import com.quavomex.brid.windows.model.User;
import com.quavomex.brid.windows.model.UserInfoModel;
import com.quavomex.brid.windows.net.HttpRequest;
import com.quavomex.brid.windows.net.JsonParams;
import com.quavomex.brid.windows.net.JsonResult;
import com.quavomex.brid.windows.net.Response;
import com.quavomex.brid.windows.util.Utils;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import timber.log.Timber;

public class DataCenter implements MqttHandler {


    /**
     * Group id to Boolean. setTabGroupState removes the key for a null state instead of storing
     * null.
     */
    private Map<String, Boolean> tabGroupState = new HashMap<>();

    private User user;

    /**
     * One placeholder per DataCenter, returned by getDefaultDevice instead of null and posted when
     * an unbind leaves no other prepared device.
     */
    private final Device EMPTY_DEVICE = new Device();

    /**
     * Holds null until the first group list arrives; getDeviceGroups turns that into an empty
     * list.
     */
    protected MutableLiveData<List<DeviceGroup>> deviceGroupLiveData = new MutableLiveData<>();

    /**
     * 连接的设备
     */
    private Device connectDevice;

    /**
     * Set from user info, from setConnected(true) and, after an unbind, to a fallback device.
     */
    protected MutableLiveData<Device> prepareDeviceLiveData = new MutableLiveData<>();
    /**
     * Receives the string "401" when user info answers with ret 401 or 402.
     */
    protected MutableLiveData<String> accountExpiredLiveData = new MutableLiveData<>();

    /**
     * Null until init runs; onMessage posts to it without a check.
     */
    protected Handler workHandler;

    public static boolean openCodeState;

    private List<Device> openPcs;

    /**
     * Synchronized so the call posted by init on the worker thread and calls from other threads
     * create only one FileManages.
     */
    public synchronized FileManages getFileProgress() {
        if (fileProgress == null) {
            fileProgress = new FileManages();
        }
        return fileProgress;
    }

    /**
     * The last non-empty ICE list seen by connectDevice. disconnectDevice does not clear it, so it
     * stays as the fallback for getIceServers.
     */
    List<Device.IceServer> iceServers;
    private FileManages fileProgress;

    /**
     * Schedules 40, 100 and 99 give a count of 2.
     */
    public int getUploadFileCount() {
        int count = 0;
        // Only uploads with a schedule below 100 are counted.
        for (UploadInfo uploadInfo : getFileProgress().getUploadInfos()) {
            if (uploadInfo.getSchedule() < 100) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns this so the call can be chained. The thread runs until stop.
     */
    public DataCenter init(WRCApplication application) {
        HandlerThread handlerThread = new HandlerThread("data_center");
        handlerThread.start();
        workHandler = new Handler(handlerThread.getLooper());

        // Posted to the worker thread, so fileProgress is loaded there unless getFileProgress
        // has already made it.
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                getFileProgress();
            }
        });

        return this;
    }

    /**
     * quitSafely lets messages already due run and then ends the thread. Later posts to
     * workHandler are not run.
     */
    public void stop() {
        if (workHandler != null) {
            workHandler.getLooper().quitSafely();
        }
    }

    public MutableLiveData<String> getAccountExpiredLiveData() {
        return accountExpiredLiveData;
    }

    public MutableLiveData<Device> getPrepareDeviceLiveData() {
        return prepareDeviceLiveData;
    }

    /**
     * Reads the current value, which does not yet reflect a postValue still waiting for the main
     * thread.
     */
    public Device getPrepareDevice() {
        return getPrepareDeviceLiveData().getValue();
    }

    /**
     * Never returns null: the connected device, else the first device of the first non-empty
     * group, else EMPTY_DEVICE.
     */
    public Device getDefaultDevice() {
        if (connectDevice != null) {
            return connectDevice;
        } else {
            if (ObjectUtils.isEmpty(getDeviceGroups())) {
                return EMPTY_DEVICE;
            }

            for (DeviceGroup deviceGroup : getDeviceGroups()) {
                if (ObjectUtils.isEmpty(deviceGroup.getDevices())) {
                    continue;
                }

                return deviceGroup.getDevices().get(0);
            }

            return EMPTY_DEVICE;
        }
    }

    public MutableLiveData<List<DeviceGroup>> getDeviceGroupLiveData() {
        return deviceGroupLiveData;
    }

    /**
     * When present, the list returned is the published one itself, so changing its devices changes
     * what observers hold.
     */
    public List<DeviceGroup> getDeviceGroups() {
        List<DeviceGroup> deviceGroups = deviceGroupLiveData.getValue();
        return deviceGroups == null ? new ArrayList<>() : deviceGroups;
    }

    public Device getConnectDevice() {
        return connectDevice;
    }

    /**
     * Stores the argument even when it is null, and then setConnected does nothing. An empty ICE
     * list does not replace the stored one.
     */
    public void connectDevice(Device connectDevice) {
        this.connectDevice = connectDevice;
        if (connectDevice != null && !ObjectUtils.isEmpty(connectDevice.getIceServers())) {
            this.iceServers = connectDevice.getIceServers();
        }
        setConnected(true);
    }

    /**
     * The device's own list wins whenever it is non-null, even if empty.
     */
    public List<Device.IceServer> getIceServers(Device device) {
        if (device != null && device.getIceServers() != null) {
            return device.getIceServers();
        }

        return iceServers;
    }

    /**
     * setConnected(false) must run first, since it only acts while connectDevice is set; clearing
     * first would skip the status write and the event.
     */
    public void disconnectDevice() {
        setConnected(false);

        connectDevice = null;
    }

    public boolean isOwnConnected() {
        return connectDevice != null && connectDevice.isConnected();
    }

    public static DataCenter getInstance() {
        return WRCApplication.getInstance().getDataCenter();
    }

    /**
     * True only for a connected device whose control user id equals the signed-in user's id.
     */
    public static boolean isOwnConnected(Device device) {
        User user = DataCenter.getInstance().getUser();
        return user != null && device != null && device.getControlUserId() != null && device.isConnected() && device.getControlUserId().equals(user.getId());
    }

    public static boolean isOwner(Device device) {
        User user = DataCenter.getInstance().getUser();
        return user != null && device != null && device.getOwnerId() != null && device.getOwnerId().equals(user.getId());
    }



    public boolean isServerOnline() {
        return connectDevice != null && connectDevice.isServerOnline();
    }

    /**
     * Linear search returning the listed instance with that id, which may be a different object
     * from the caller's. deviceId must not be null, since equals is called on it.
     */
    public Device findDeviceForDeviceGroup(String deviceId) {
        List<DeviceGroup> deviceGroups = getDeviceGroupLiveData().getValue();
        if (ObjectUtils.isEmpty(deviceGroups)) {
            System.out.println("deviceGroups empty");
            return null;
        }

        for (DeviceGroup deviceGroup : deviceGroups) {
            if (ObjectUtils.isEmpty(deviceGroup.getDevices())) {
                continue;
            }
            for (Device device : deviceGroup.getDevices()) {

                if (deviceId.equals(device.getId())) {
                    return device;
                }
            }
        }

        return null;
    }

    /**
     * Writes status 1 or 0 to both the connected device and its listed copy, so both views agree.
     */
    public void setConnected(boolean connected) {
        if (connectDevice != null) {
            connectDevice.setConnectStatus(connected ? 1 : 0);

            Device listedDevice = findDeviceForDeviceGroup(connectDevice.getId());
            if (listedDevice != null) {
                listedDevice.setConnectStatus(connectDevice.getConnectStatus());
            }

            EventBus.getDefault().post(new ConnectDeviceEvent(connectDevice));

            if (connected) {
                prepareDeviceLiveData.postValue(connectDevice);
            }

            // The same list is set again on the UI thread because its devices were changed in
            // place. Observers are only told through a new value. A newer list still pending from
            // postValue is delivered after this, so it is not replaced.
            ThreadUtil.runOnUiThread(() -> getDeviceGroupLiveData().setValue(getDeviceGroupLiveData().getValue()));
        }
    }

    /**
     * 是否已激活
     */
    public boolean isCodeState(CodeState codeState) {
        if (codeState == null) {
            Utils.showToast("获取激活状态失败");
            return false;
        }

        // State 1 with time 30 passes. State 0 fails as not activated. State 1 with time 0 fails
        // as used up.
        if (codeState.getCodeState() != 1) {
            Utils.showToast("此用户未激活。");
            return false;
        } else if (codeState.getCodeState() == 1 && codeState.getCodeTime() == 0) {
            Utils.showToast("此用户激活时间已用完。");
            return false;
        }

        return true;
    }

    /**
     * Changes only the connected device, not its listed copy.
     */
    public void setOnlineDevice(boolean online) {
        if (connectDevice != null) {
            connectDevice.setDeviceState(online ? 1 : 0);
            EventBus.getDefault().post(new OnlineDeviceEvent(connectDevice));
        }
    }

    public User getUser() {
        return user;
    }

    /**
     * The event is posted for a null user too.
     */
    public void setUser(User user) {
        this.user = user;
        EventBus.getDefault().post(new UserEvent(user));
    }

    public Map<String, Boolean> getTabGroupState() {
        return tabGroupState;
    }

    public void setTabGroupState(String deviceGroupId, Boolean state) {
        if (state == null) {
            tabGroupState.remove(deviceGroupId);
        } else {
            tabGroupState.put(deviceGroupId, state);
        }
    }

    /**
     * postValue lets the HTTP callback call this from any thread. The value reaches observers
     * later, on the main thread.
     */
    public void setDeviceGroups(List<DeviceGroup> deviceGroups) {
        getDeviceGroupLiveData().postValue(deviceGroups);
    }


    /**
     * Created on first read, so callers never get null unless setOpenPcs stored null.
     */
    public List<Device> getOpenPcs() {
        if (openPcs == null) {
            openPcs = new ArrayList<>();
        }
        return openPcs;
    }

    public void setOpenPcs(List<Device> openPcs) {
        this.openPcs = openPcs;
    }


    /**
     * A status message can match up to three instances, each updated in place and re-published
     * through its own channel.
     */
    protected void updateDevice(Device device) throws Exception {
        if (device == null) {
            return;
        }

        Device listedDevice = findDeviceForDeviceGroup(device.getId());
        if (listedDevice != null) {
            copyDeviceState(device, listedDevice);

            ThreadUtil.runOnUiThread(() -> getDeviceGroupLiveData().setValue(getDeviceGroupLiveData().getValue()));
        }

        // Matching uses Device.equals, not identity, so a freshly parsed message object can match
        // the stored device.
        if (device.equals(getConnectDevice())) {
            copyDeviceState(device, getConnectDevice());
            EventBus.getDefault().post(new ConnectDeviceEvent(connectDevice));
        }

        if (device.equals(getPrepareDevice())) {
            copyDeviceState(device, getPrepareDevice());
            // The value is set again because its fields were changed in place, and observers only
            // react to a new set.
            ThreadUtil.runOnUiThread(() -> prepareDeviceLiveData.setValue(getPrepareDevice()));
        }
    }

    /**
     * ICE servers are copied only when the source has them, so a status message without them keeps
     * the stored list.
     */
    protected void copyDeviceState(Device src, Device dest) {
        if (src == null || dest == null) {
            return;
        }

        dest.setConnectStatus(src.getConnectStatus());
        dest.setDeviceState(src.getDeviceState());
        dest.setHardwareState(src.getHardwareState());
        dest.setHardwareOpenState(src.getHardwareOpenState());
        dest.setTouch(src.getTouch());
        dest.setWake(src.getWake());
        dest.setPcSn(src.getPcSn());
        dest.setPcMac(src.getPcMac());
        if (src.getIceServers() != null) {
            dest.setIceServers(src.getIceServers());
        }
    }

    /**
     * The two requests are independent, and their replies may arrive in either order.
     */
    public void refreshDevices() {
        refreshUserInfo();
        refreshGroupDevice();
    }

    public void refreshUserInfo() {
        JsonResult jsonResult = new JsonResult() {
            @Override
            public void onResponse(Response<Object> response) {
                try {
                    if (response.isSuccess()) {
                        UserInfoModel userModel = JsonUtils.fromJson(response.getData().toString(), new TypeToken<UserInfoModel>() {
                        }.getType());
                        // The user is set before connectDevice, so the ownership checks reached
                        // through its events already see the new user.
                        prepareDeviceLiveData.postValue(userModel.getPrepareDevice());
                        setUser(userModel.getUser());
                        connectDevice(userModel.getDevice());
                    } else {
                        if (response.getRet() == 401 || response.getRet() == 402) {
                            Timber.d("test: ret:" + response.getRet());
                            accountExpiredLiveData.postValue("401");
                        }
                    }

                } catch (Exception e) {
                    Timber.e(e);
                }
            }
        };
        // The numeric uid is turned into a string by concatenation.
        DeviceManager.getInstance().getUserInfo(WRCApplication.getAppStore().getUid() + "", jsonResult);
    }

    public void refreshGroupDevice() {
        HttpRequest.getInstance().post(HttpRequest.GROUP_LIST, JsonParams.EMPTY, new JsonResult() {
            @Override
            public void onError(Call call, Exception e) {
                Timber.e(e);
            }

            @Override
            public void onResponse(Response<Object> response) {
                // A failed reply or one without data is only logged, and the current group list
                // stays as it is.
                if (!response.isSuccess() || response.getData() == null) {
                    onError(null, null);
                    return;
                }
                try {
                    List<DeviceGroup> deviceGroups = JsonUtils.fromJson(response.getData().toString(), new TypeToken<List<DeviceGroup>>() {
                    }.getType());
                    setDeviceGroups(deviceGroups);
                } catch (Exception e) {
                    Timber.e(e);
                }
            }
        });
    }

    @Override
    public void onMessage(String message) {
        // Parsing runs on the worker thread in arrival order. A missing msg_type throws, and the
        // message is logged and dropped. data may be null.
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(message);
                    String msgType = jsonObject.getString("msg_type");
                    JSONObject data = jsonObject.optJSONObject("data");

                    doMqttMessage(msgType, data);
                } catch (Exception e) {
                    Timber.e(e);
                }
            }
        });
    }

    public boolean inGroupDevice(Device device) {
        return device != null && findDeviceForDeviceGroup(device.getId()) != null;
    }

    /**
     * Only the listed types are handled and others are ignored. A null data throws at
     * data.toString, and onMessage catches and logs it.
     */
    protected void doMqttMessage(String type, JSONObject data) throws Exception {
        switch (type) {
            case "CONNECTED":
            case "DISCONNECTED":
            case "CLIENT_CONNECTED":
            case "CLIENT_DISCONNECTED":
            case "HARDWARE_CONNECTED":
            case "HARDWARE_DISCONNECTED":
            case "HARDWARE_ON":
            case "HARDWARE_OFF":
            case "DEVICE_STATUS":
            case "BIND_REMOVE":
                Device device = JsonUtils.fromJson(data.toString(), new TypeToken<Device>() {
                }.getType());
                updateDevice(device);
                // Runs after updateDevice, so the listed copy already shows the new state before
                // the connection is dropped.
                if ("CLIENT_DISCONNECTED".equals(type) && device.equals(getConnectDevice())) {
                    disconnectDevice();
                    Utils.showToast("已掉线，请重新连接。");
                }

                // 设备解除绑定
                if ("BIND_REMOVE".equals(type) && inGroupDevice(device)) {
                    // The refresh is asynchronous. Until it answers, getDeviceGroups still lists
                    // the unbound device.
                    refreshGroupDevice();
                    if (device.equals(getConnectDevice())) {
                        disconnectDevice();
                        Utils.showToast("已和PC解除绑定，请重新连接");
                    }
                    if (device.equals(getPrepareDevice())) {
                        // The fallback is the connected device, else the first other grouped
                        // device (the group list holds the unbound one until the refresh above
                        // answers), else EMPTY_DEVICE.
                        Device fallback = getDefaultDevice();
                        // The loop replaces the fallback while it still equals the unbound device.
                        // With groups [[A, B]] and A unbound, getDefaultDevice returns A, and the
                        // loop sets A, then B, and then keeps B. With only [[A]] the fallback
                        // stays A and EMPTY_DEVICE is posted. If A was connected, disconnectDevice
                        // above already cleared it, so getDefaultDevice reads the list.
                        for (DeviceGroup deviceGroup : getDeviceGroups()) {
                            if (ObjectUtils.isEmpty(deviceGroup.getDevices())) {
                                continue;
                            }
                            for (Device other : deviceGroup.getDevices()) {
                                if (device.equals(fallback)) {
                                    fallback = other;
                                }
                            }
                        }
                        prepareDeviceLiveData.postValue(device.equals(fallback) ? EMPTY_DEVICE : fallback);
                    }
                }
                break;
        }
    }
}
