/*
 * Drives the remote-device screen: it keeps the selected ("prepare") device and the connected
 * device in the shared DataCenter, and it sends HTTP requests and MQTT commands to act on them.
 * Most HTTP actions show a progress indicator, call a DeviceManager method with a JsonResult
 * callback, and dismiss the progress when the response or error comes back. Connecting is a chain:
 * a platform-version query, then an optional prertc step, then the direct connect, which stores
 * the device and remembers the auth code. Power and touch commands are published on a topic built
 * from the device's pcSn and pcMac, and all of them report to one shared listener. Opening the
 * remote desktop checks device and network state first, then builds an Intent for
 * RtcDesktopActivity from user data and preferences.
 */
package com.quavomex.brid.windows.remote;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Pair;
import android.widget.EditText;

import androidx.lifecycle.MutableLiveData;

import com.zentenia.common.ActivityMgr;
import com.zentenia.util.JsonUtils;
import com.zentenia.util.StringUtils;
import com.quavomex.brid.windows.BaseViewModel;
import com.quavomex.brid.windows.DataCenter;
import com.quavomex.brid.windows.DeviceManager;
import com.quavomex.brid.windows.R;
import com.quavomex.brid.windows.RtcDesktopActivity;
import com.quavomex.brid.windows.WRCApplication;
import com.quavomex.brid.windows.model.CodeState;
import com.quavomex.brid.windows.model.Device;
import com.quavomex.brid.windows.model.DeviceGroup;
import com.quavomex.brid.windows.model.User;
import com.quavomex.brid.windows.net.JsonResult;
import com.quavomex.brid.windows.net.Response;
import com.quavomex.brid.windows.util.DialogHelper;
import com.quavomex.brid.windows.util.Store;
import com.quavomex.brid.windows.util.Utils;
import com.google.gson.reflect.TypeToken;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.json.JSONObject;

import timber.log.Timber;

public class RemoteViewModel extends BaseViewModel {
    /**
     * Maps menu view ids to bundled HTML asset pages and is filled once in the constructor; getUrl
     * returns null for any id not registered here, such as rc_menu_4.
     */
    public final Map<Integer, String> urls = new ArrayMap<>();
    /**
     * Shared by every MQTT publish in this class; it only logs, so callers get no success or
     * failure feedback in the UI.
     */
    final IMqttActionListener mqttActionListener = new IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
            System.out.println("发送成功");
        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
            Timber.e(exception);
            System.out.println("发送失败");
        }
    };
    /**
     * Field initializers run after the BaseViewModel constructor, so dataCenter is already set
     * here; this is the same LiveData instance DataCenter holds, so values posted from
     * switchDevice reach every observer of it.
     */
    protected MutableLiveData<Device> prepareDeviceLiveData = dataCenter.getPrepareDeviceLiveData();

    public RemoteViewModel() {
        this.urls.put(R.id.rc_menu_1, "file:///android_asset/www/configure.html");
        this.urls.put(R.id.rc_menu_2, "file:///android_asset/www/monitoring.html");
        this.urls.put(R.id.rc_menu_3, "file:///android_asset/www/accessories.html");
        this.urls.put(R.id.rc_menu_5, "file:///android_asset/www/appmanage.html");
        this.urls.put(R.id.rc_menu_6, "file:///android_asset/www/docmanage.html");
        this.urls.put(R.id.rc_menu_7, "file:///android_asset/www/personalmanage.html");
    }

    /**
     * True only when a device is connected and it equals the prepare device according to
     * Device.equals; with no connected device the answer is false whatever is prepared.
     */
    public boolean canDeviceDetails() {
        Device connectDevice = dataCenter.getConnectDevice();
        Device prepareDevice = dataCenter.getPrepareDevice();
        if (connectDevice == null) {
            return false;
        }
        return connectDevice.equals(prepareDevice);
    }

    public MutableLiveData<Device> getPrepareDeviceLiveData() {
        return prepareDeviceLiveData;
    }

    public Device getPrepareDevice() {
        // Reads the current LiveData value, which does not yet reflect a postValue that has not
        // been dispatched to the main thread.
        return prepareDeviceLiveData.getValue();
    }

    public String getUrl(int resId) {
        return urls.get(resId);
    }

    /**
     * 已成功连接过的授权码集合
     */
    public List<String> getAutoTextList() {
        // The key "authCode2" holds the auth codes of past successful connections; the raw
        // List.class type means elements come back as Store deserializes them, and an empty list
        // stands in when nothing has been saved.
        List<String> authCodes = Store.getObject("authCode2", List.class);
        if (authCodes == null) {
            authCodes = new ArrayList<>();
        }
        return authCodes;
    }

    public void setAutoTextList(List<String> list) {
        // Overwrites the whole stored list, so callers read, modify and write it back, as
        // connectDeviceDirect does.
        Store.setObject("authCode2", list);
    }

    /**
     * 查询激活状态
     */
    public void isCodeState(Runnable runnable) {
        // 未开启激活状态校验时直接执行
        if (!DataCenter.openCodeState) {
            runnable.run();
            return;
        }
        // The progress shown below before the request is dismissed first on both the error path
        // and the response path.
        JsonResult result = new JsonResult() {
            @Override
            public void onError(Call call, Exception e) {
                super.onError(call, e);
                Utils.dismissProgress();
                showNetworkError();
            }

            @Override
            public void onResponse(Response<Object> resp) {
                try {
                    Utils.dismissProgress();
                    if (resp.isSuccess()) {
                        // The response data is converted to its string form and parsed again into
                        // a CodeState, and DataCenter decides whether that state counts as
                        // activated.
                        CodeState codeState = JsonUtils.fromJson(resp.getData().toString(), new TypeToken<CodeState>() {
                        }.getType());
                        // 已经激活
                        if (dataCenter.isCodeState(codeState)) {
                            runnable.run();
                        } else {
                            // 没有激活
                            DialogHelper.editDialog("激活用户", "输入激活码", new QMUIDialogAction.ActionListener() {
                                @Override
                                public void onClick(QMUIDialog dialog, int index) {
                                    // Empty input shows a toast and leaves the dialog open;
                                    // otherwise the dialog closes and the code is submitted.
                                    EditText editText = dialog.findViewById(R.id.qmui_dialog_edit_input);
                                    if (TextUtils.isEmpty(editText.getText())) {
                                        Utils.showToast("请输入激活码");
                                        return;
                                    }
                                    dialog.cancel();
                                    String code = editText.getText().toString();
                                    // codeActive only shows a toast on success; the runnable given
                                    // to isCodeState is not run on this path, so the user's action
                                    // has to be started again.
                                    codeActive(code);
                                }
                            });
                        }
                    } else {
                        Utils.showToast(resp.getMsg());
                    }
                } catch (Exception e) {
                    Timber.e(e, "查询激活状态失败");
                }
            }
        };
        Utils.showProgress();
        DeviceManager.getInstance().isCodeState(result);
    }

    /**
     * 激活码激活用户
     *
     * @param code 激活码
     */
    public void codeActive(String code) {
        // Reports activation only by toast; activation state is not stored anywhere from here.
        JsonResult result = new JsonResult() {
            @Override
            public void onError(Call call, Exception e) {
                super.onError(call, e);
                Utils.dismissProgress();
                showNetworkError();
            }

            @Override
            public void onResponse(Response<Object> resp) {
                try {
                    Utils.dismissProgress();
                    if (resp.isSuccess()) {
                        Utils.showToast("激活成功");
                    } else {
                        Utils.showToast(resp.getMsg());
                    }
                } catch (Exception e) {
                    Timber.e(e, "连接失败");
                }
            }
        };
        Utils.showProgress();
        DeviceManager.getInstance().codeActive(code, result);
    }

    /**
     * 连接设备
     *
     * @param code 授权码
     */
    public void connectDevice(String code, String pass) {
        // The progress shown here stays up across both requests. Every failure branch below
        // dismisses it, and connectDeviceDirect shows and finally dismisses it on the success path.
        Utils.showProgress();
        // The second step of the chain. On success it hands off to connectDeviceDirect, which
        // dismisses the progress when its own response arrives.
        JsonResult prertcResult = new JsonResult() {
            @Override
            public void onError(Call call, Exception e) {
                super.onError(call, e);
                Utils.dismissProgress();
                showNetworkError();
            }

            @Override
            public void onResponse(Response<Object> resp) {
                try {
                    if (resp.isSuccess()) {
                        connectDeviceDirect(code, pass);
                    } else {
                        Utils.dismissProgress();
                        Utils.showToast(resp.getMsg());
                    }
                } catch (Exception e) {
                    Utils.dismissProgress();
                    Timber.e(e);
                }
            }
        };

        // The first step, the platform-version query. Its response decides whether prertc is
        // needed before the direct connect.
        JsonResult result = new JsonResult() {
            @Override
            public void onError(Call call, Exception e) {
                super.onError(call, e);
                Utils.dismissProgress();
                showNetworkError();
            }

            @Override
            public void onResponse(Response<Object> resp) {
                try {
                    if (resp.isSuccess()) {

                        // The data is expected to be a JSONObject; a ClassCastException lands in
                        // the catch below, which dismisses the progress. The opt getters give "",
                        // 0 and 0 when keys are missing.
                        JSONObject jsonObject = (JSONObject) resp.getData();
                        String version = jsonObject.optString("version");
                        long userId = jsonObject.optLong("userId");
                        int deviceState = jsonObject.optInt("deviceState");
                        // 是否在线
                        if (jsonObject.has("deviceState") && deviceState == 0) {
                            Utils.dismissProgress();
                            Utils.showToast("设备不在线");
                            return;
                        }

                        // A non-empty version with a negative compareVersion result against the
                        // fixed version skips prertc. An empty version or any other result goes
                        // through prertc, passing userId, which is 0 if it was missing.
                        if (!TextUtils.isEmpty(version) && Utils.compareVersion("22.03.22.0", version) < 0) {
                            connectDeviceDirect(code, pass);
                        } else {
                            DeviceManager.getInstance().prertc(userId, code, pass, prertcResult);
                        }


                    } else {
                        Utils.dismissProgress();
                        Utils.showToast(resp.getMsg());
                    }
                } catch (Exception e) {
                    Utils.dismissProgress();
                    Timber.e(e);
                }
            }
        };
        // Starts the chain, with the progress already showing from the top of this method.
        DeviceManager.getInstance().getPcPlatformVersion(code, result);
    }

    public void connectDeviceDirect(String code, String pass) {
        // Handles the final connect response, which both the direct path and the prertc path end
        // in.
        JsonResult jsonResult = new JsonResult() {
            @Override
            public void onError(Call call, Exception e) {
                super.onError(call, e);
                Utils.dismissProgress();
                showNetworkError();
            }

            @Override
            public void onResponse(Response<Object> resp) {
                try {
                    Utils.dismissProgress();
                    if (resp.isSuccess()) {
                        Utils.showToast("已成功连接至此设备");
                        // The connected device is parsed from the data's string form and becomes
                        // DataCenter's connected device before the auth code is remembered.
                        Device device = JsonUtils.fromJson(resp.getData().toString(), new TypeToken<Device>() {
                        }.getType());
                        dataCenter.connectDevice(device);
                        List<String> autoTextList = getAutoTextList();
                        // A null code is stored as "0". The contains check keeps entries unique;
                        // for example, connecting twice with "1234" leaves one entry.
                        if (!autoTextList.contains(code == null ? "0" : code)) {
                            autoTextList.add(code == null ? "0" : code);
                            setAutoTextList(autoTextList);
                        }
                        // Runs after DataCenter has been updated, so whatever it refreshes sees
                        // the new connection.
                        notifyDeviceChanged();
                    } else {
                        Utils.showToast(resp.getMsg());
                    }
                } catch (Exception e) {
                    Timber.e(e, "连接失败");
                }
            }
        };
        // When reached through connectDevice the progress is already showing, and showProgress is
        // called again here.
        Utils.showProgress();
        DeviceManager.getInstance().connect(code, pass, jsonResult);
    }

    /**
     * 断开连接
     */
    public void disconnectDevice() {
        // DataCenter is cleared even without a server call, so local state ends up disconnected on
        // this path.
        if (!isConnectDevice()) {
            Timber.w("没有正在连接的设备");
            dataCenter.disconnectDevice();
            return;
        }

        JsonResult jsonResult = new JsonResult() {
            @Override
            public void onError(Call call, Exception e) {
                super.onError(call, e);
                Utils.dismissProgress();
                showNetworkError();
            }

            @Override
            public void onResponse(Response<Object> resp) {
                try {
                    Utils.dismissProgress();
                    if (resp.isSuccess()) {
                        Utils.showToast("成功断开连接");
                        // On the server path, local state is cleared only after success; on
                        // failure the connection stays recorded.
                        dataCenter.disconnectDevice();
                    } else {
                        Utils.showToast(resp.getMsg());
                    }
                } catch (Exception e) {
                    Timber.e(e, "断开连接失败");
                }
            }
        };
        Utils.showProgress();
        DeviceManager.getInstance().disconnect(dataCenter.getConnectDevice().getId(), jsonResult);
    }

    public void switchDevice() {
        // The chosen device is posted asynchronously, so getPrepareDevice and observers see it
        // only after main-thread dispatch; the connected device is left unchanged.
        DialogHelper.selectDeviceDialog(dataCenter.getDeviceGroups(), new DialogHelper.ValueCallback<Device>() {
            @Override
            public void onReceiveValue(Dialog dialog, Device device) {
                dialog.dismiss();
                prepareDeviceLiveData.postValue(device);
            }
        });
    }

    /**
     * 添加设备到组
     */
    public void addDevice2Group() {
        // The groups are read once, when the method is called, and handed to the dialog.
        List<DeviceGroup> deviceGroups = dataCenter.getDeviceGroups();
        // 添加后刷新
        JsonResult addDeviceResult = new JsonResult() {
            @Override
            public void onError(Call call, Exception e) {
                super.onError(call, e);
                Utils.dismissProgress();
                showNetworkError();
            }

            @Override
            public void onResponse(Response<Object> resp) {
                try {
                    Utils.dismissProgress();
                    if (resp.isSuccess()) {
                        Utils.showToast("添加成功");
                        notifyDeviceChanged();
                    } else {
                        Utils.showToast(resp.getMsg());
                    }
                } catch (Exception e) {
                    Timber.e(e);
                    Timber.e(e, "添加失败");
                }
            }
        };
        // 添加设备
        DialogHelper.selectGroupDeviceDialog(deviceGroups, new DialogHelper.ValueCallback<Pair<CharSequence, DeviceGroup>>() {
            @Override
            public void onReceiveValue(Dialog dialog, Pair<CharSequence, DeviceGroup> pair) {
                try {
                    // The first element of the pair is the typed name and the second is the chosen
                    // group. A whitespace-only name shows a toast and leaves the dialog open.
                    String deviceName = pair.first.toString();
                    if (deviceName.trim().equals("")) {
                        Utils.showToast("请输入设备名..");
                        return;
                    }
                    DeviceGroup deviceGroup = pair.second;
                    dialog.cancel();
                    Utils.showProgress();
                    // Any exception here, for example with no connected device, is caught below,
                    // logged, and the progress dismissed, so no request is sent.
                    Device connectDevice = dataCenter.getConnectDevice();
                    DeviceManager.getInstance().addDevice(deviceGroup.getId(), connectDevice.getId(), deviceName, addDeviceResult);
                } catch (Exception e) {
                    Timber.e(e);
                    Utils.dismissProgress();
                }
            }
        });
    }

    /**
     * Returns true when the device cannot be commanded, and callers return at once. A device
     * passes only when it is non-null and both pcSn and pcMac are non-empty.
     */
    private boolean verifyDevice(Device device) {
        if (device == null || StringUtils.isEmpty(device.getPcSn()) || StringUtils.isEmpty(device.getPcMac())) {
            Utils.showToast("未绑定控制板，无法操作。");
            return true;
        }
        return false;
    }

    public void startupPrepareDevice() {
        Device prepareDevice = dataCenter.getPrepareDevice();
        if (verifyDevice(prepareDevice)) return;
        // Topic format shared by every publish here: pcSn "SN1" and pcMac "AA" give "SN1/AA/get".
        String pubTopic = prepareDevice.getPcSn() + "/" + prepareDevice.getPcMac() + "/get";
        DeviceManager.getInstance().startup(pubTopic, mqttActionListener);
    }

    public void shutdownPrepareDevice() {
        Device prepareDevice = dataCenter.getPrepareDevice();
        if (verifyDevice(prepareDevice)) return;
        String pubTopic = prepareDevice.getPcSn() + "/" + prepareDevice.getPcMac() + "/get";
        DeviceManager.getInstance().shutdown(pubTopic, mqttActionListener);
    }

    public void restartPrepareDevice() {
        Timber.d("restartPrepareDevice");
        // Targets the prepare device through restart(Device), whereas restart() with no arguments
        // targets the connected device.
        restart(dataCenter.getPrepareDevice());
    }

    public void awakenPrepareDevice() {
        Timber.d("awakenPrepareDevice");
        // Awakening publishes the same startup command to the same topic.
        startupPrepareDevice();
    }

    public void switchTouchPrepareDevice() {
        Timber.d("switchTouchPrepareDevice");
        Device prepareDevice = dataCenter.getPrepareDevice();
        if (verifyDevice(prepareDevice)) return;
        String pubTopic = prepareDevice.getPcSn() + "/" + prepareDevice.getPcMac() + "/get";
        // Sends the opposite of the cached isEnableTouch flag; the flag is not changed here, so a
        // second call before it is updated elsewhere sends the same command again.
        if (prepareDevice.isEnableTouch()) {
            DeviceManager.getInstance().disableTouch(pubTopic, mqttActionListener);
        } else {
            DeviceManager.getInstance().enableTouch(pubTopic, mqttActionListener);
        }
    }

    /**
     * Same toggle as the method above, but for a caller-supplied device instead of DataCenter's
     * prepare device.
     */
    public void switchTouchPrepareDevice(Device prepareDevice) {
        Timber.d("switchTouchPrepareDevice");
        if (verifyDevice(prepareDevice)) return;
        String pubTopic = prepareDevice.getPcSn() + "/" + prepareDevice.getPcMac() + "/get";
        if (prepareDevice.isEnableTouch()) {
            DeviceManager.getInstance().disableTouch(pubTopic, mqttActionListener);
        } else {
            DeviceManager.getInstance().enableTouch(pubTopic, mqttActionListener);
        }
    }

    public void restart() {
        // Uses the connected device, not the prepare device.
        Device connectDevice = dataCenter.getConnectDevice();
        if (verifyDevice(connectDevice)) return;
        String pubTopic = connectDevice.getPcSn() + "/" + connectDevice.getPcMac() + "/get";
        DeviceManager.getInstance().restart(pubTopic, mqttActionListener);
    }

    public void restart(Device connectDevice) {
        if (verifyDevice(connectDevice)) return;
        String pubTopic = connectDevice.getPcSn() + "/" + connectDevice.getPcMac() + "/get";
        DeviceManager.getInstance().restart(pubTopic, mqttActionListener);
    }

    public void shutdownConnectDevice() {
        Device connectDevice = dataCenter.getConnectDevice();
        if (verifyDevice(connectDevice)) return;
        String pubTopic = connectDevice.getPcSn() + "/" + connectDevice.getPcMac() + "/get";
        DeviceManager.getInstance().shutdown(pubTopic, mqttActionListener);
    }

    public void sleep() {
        Device connectDevice = dataCenter.getConnectDevice();
        // The sleep command is addressed by userId rather than a topic, so only a null device is
        // rejected; pcSn and pcMac are not checked.
        if (connectDevice == null) return;
        DeviceManager.getInstance().sleep(connectDevice.getUserId(), mqttActionListener);
    }

    /**
     * 打开操控窗口，设备无效、未连接、不在线或网络重连中时给出提示。
     */
    public void controlWindows() {
        // The checks run in order, and the first one that fails shows its toast and stops the
        // method.
        Device device = dataCenter.getPrepareDevice();
        if (device == null) {
            Utils.showToast("设备无效");
            return;
        }
        if (DataCenter.isOwnConnected(device) == false) {
            Utils.showToast("设备未连接");
            return;
        }
        if (device.isServerOnline() == false) {
            Utils.showToast("设备不在线");
            return;
        }

        // The application's MQTT client must be connected before a session can start.
        if (WRCApplication.getMqtt().isConnected() == false) {
            Utils.showToast("网络重连中...");
            return;
        }
        // 如果没有userId则去读取
        if (device.getUserId() == null) {
            // A missing userId is fetched first. Only a successful, parseable response starts the
            // activity; other outcomes just log, and onError falls back to JsonResult's own
            // handling.
            DeviceManager.getInstance().getDeviceInfo(device.getId(), device.getAuthCode(), new JsonResult() {
                @Override
                public void onResponse(Response<Object> resp) {
                    if (resp.isSuccess()) {
                        try {
                            Device deviceInfo = JsonUtils.fromJson(resp.getData().toString(), new TypeToken<Device>() {
                            }.getType());
                            device.setUserId(deviceInfo.getUserId());
                            // Starting the activity is posted to the UI thread because the
                            // response callback may run on another thread.
                            WRCApplication.runOnUiThread(()->startRtcActivity(device));
                        } catch (Exception e) {
                            Timber.e(e);
                        }
                    }
                }
            });
        } else {
            WRCApplication.runOnUiThread(()->startRtcActivity(device));
        }
    }

    /**
     * Requires a logged-in user and a device with a userId, and launches from the last activity
     * tracked by ActivityMgr.
     */
    public void startRtcActivity(Device device) {
        try {
            DataCenter dataCenter = WRCApplication.getInstance().getDataCenter();
            User user = dataCenter.getUser();
            if (user == null || device == null || device.getUserId() == null) {
                Timber.e("远程协助参数不能为空");
                return;
            }
            String userid = user.getId();
            String roomname = device.getAuthCode();
            Activity activity = ActivityMgr.getInstance().getLastActivity();
            Intent intent = new Intent(activity, RtcDesktopActivity.class);
            // The ICE servers are serialized to JSON and added only when the list is non-empty.
            List<Device.IceServer> iceServers = DataCenter.getInstance().getIceServers(device);
            if (iceServers != null && iceServers.size() > 0) {
                intent.putExtra("iceServers", JsonUtils.toJson(iceServers));
            }
            // A non-numeric device userId makes Long.parseLong below throw; the catch at the end
            // logs it and no activity starts.
            intent.putExtra("callMode", false);
            //添加目标用户ID
            intent.putExtra("target_userid", Long.parseLong(device.getUserId()));
            //添加登录方用户ID
            intent.putExtra("userid", userid);
            intent.putExtra("roomname", roomname);
            //读取偏好设置
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
            // The media server URL falls back to a string resource, the booleans to false, and the
            // resolution to "640x480-12000kbps".
            String mediaServerUrl = sharedPref.getString("key_media_server_url",
                    activity.getString(R.string.pref_default_media_server_url));
            boolean audioOnly = sharedPref.getBoolean("key_audio_only", false);
            boolean disableBuiltinNs = sharedPref.getBoolean("key_disable_builtin_ns", false);
            String videoResolution = sharedPref.getString("video_resolution", "640x480-12000kbps");
            intent.putExtra("audio_only", audioOnly);
            intent.putExtra("disable_builtin_ns", disableBuiltinNs);
            intent.putExtra("video_resolution", videoResolution);
            intent.putExtra("username", JsonUtils.toJson(user));
            intent.putExtra("mediaserver", mediaServerUrl);
            intent.putExtra("appid", "YOUR_APP_ID");
            intent.putExtra("datachannel_test", sharedPref.getBoolean("key_datachannel_test", false));

            //添加直播地址和录制
            intent.putExtra("rtmp_url", sharedPref.getString("key_rtmp_url", ""));
            intent.putExtra("rtmp_mix", sharedPref.getBoolean("key_rtmp_mix", false));
            intent.putExtra("recording", sharedPref.getBoolean("key_recording", false));

            // Every extra above is set before this call; the RTC screen reads them under these
            // exact keys.
            activity.startActivity(intent);
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    public void rtcWindows(String deviceId) {
        // After the password is verified it runs controlWindows, which can still stop with its own
        // toasts.
        JsonResult result = new JsonResult() {
            @Override
            public void onError(Call call, Exception e) {
                super.onError(call, e);
                Utils.dismissProgress();
                showNetworkError();
            }

            @Override
            public void onResponse(Response<Object> resp) {
                try {
                    Utils.dismissProgress();
                    if (resp.isSuccess()) {
                        controlWindows();
                    } else {
                        Utils.showToast(resp.getMsg());
                    }
                } catch (Exception e) {
                    Timber.e(e, "密码校验失败");
                }
            }
        };
        // Empty input returns without feedback and the dialog stays open; otherwise the dialog
        // closes, the progress shows, and the password is sent for this deviceId.
        DialogHelper.editDialog("远程桌面控制", "输入密码", new QMUIDialogAction.ActionListener() {
            @Override
            public void onClick(QMUIDialog dialog, int index) {
                EditText editText = dialog.findViewById(R.id.qmui_dialog_edit_input);
                if (TextUtils.isEmpty(editText.getText())) {
                    return;
                }
                dialog.cancel();
                Utils.showProgress();
                DeviceManager.getInstance().verificationPass(deviceId, editText.getText().toString(), result);
            }
        });
    }

}
