/*
 * Gives the app one shared entry point for device, group and account operations, sent either as
 * HTTP posts or as MQTT messages. HTTP operations build a JsonParams body and post it through the
 * HttpRequest singleton to an endpoint constant. Many of these bodies carry the logged-in uid from
 * the app store, and each hands its JsonResult straight through for the answer. Device control
 * messages are JSON strings published through WRCApplication.getMqtt(). They go either as bare
 * status commands, with the target id as the topic, or as timestamped typed messages under a
 * per-PC topic. prertc goes through the MQTT request wrapper and turns its reply into a
 * ret/data/msg/timestamp JSON string for the same kind of JsonResult.
 */
package com.quavomex.brid.windows;

import android.text.TextUtils;

import com.quavomex.brid.windows.model.Device;
import com.quavomex.brid.windows.net.HttpRequest;
import com.quavomex.brid.windows.net.JsonParams;
import com.quavomex.brid.windows.net.JsonResult;
import com.quavomex.brid.windows.util.Utils;

import java.util.List;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.json.JSONArray;
import org.json.JSONObject;
import org.quarira.sdk.util.Callback;

import timber.log.Timber;

public class DeviceManager {

    /**
     * Holds the single instance, created on the first getInstance call and returned by every later
     * one.
     */
    private static DeviceManager mInstance;

    public static DeviceManager getInstance() {
        if (mInstance == null) {
            mInstance = new DeviceManager();
        }
        return mInstance;
    }

    /**
     * Asks for the PC platform version tied to authCode; the platform field is fixed to pc.
     */
    public void getPcPlatformVersion(String authCode, JsonResult result) {
        JsonParams params = JsonParams.create("authCode", authCode).set("platform", "pc");
        HttpRequest.getInstance().post(HttpRequest.PLATFORM_PC_VERSION, params, result);
    }

    /**
     * Sends null as the device id, so the lookup rests on authCode alone; prertc uses this
     * overload as its fallback.
     */
    public void getDeviceInfo(String authCode, JsonResult result) {
        getDeviceInfo(null, authCode, result);
    }

    /**
     * Posts authCode plus targetId under the deviceId key to the device-info endpoint; targetId is
     * null when called through the one-argument overload.
     */
    public void getDeviceInfo(String targetId, String authCode, JsonResult result) {
        JsonParams params = JsonParams.create("authCode", authCode).set("deviceId", targetId);
        HttpRequest.getInstance().post(HttpRequest.DEVICE_INFO_V2, params, result);
    }

    /**
     * Runs the pre-RTC step over MQTT, then answers through result with either the HTTP
     * device-info response or a JSON string built from the MQTT reply.
     */
    public void prertc(long uid, String authCode, String targetId, JsonResult result) {
        WRCApplication.getMqttRequestWrapper().prertc(uid, authCode, targetId, new Callback() {
            @Override
            public void invoke(Object... args) {
                try {
                    // The callback supplies a success flag first and the reply JSON second; a
                    // wrong type or a short array throws, is only printed below, and result then
                    // gets no answer.
                    boolean success = (Boolean) args[0];
                    JSONObject jsonObject = (JSONObject) args[1];
                    JSONObject data = jsonObject.optJSONObject("data");
                    JSONObject object = new JSONObject();
                    JSONObject device = data == null ? null : data.optJSONObject("device");
                    // A successful reply without a device object is completed by an HTTP
                    // device-info lookup, which answers result itself.
                    if (success && device == null) {
                        getDeviceInfo(authCode, result);
                    } else {
                        // ret is 200 on success, else the reply's code, or 500 when data is
                        // missing. For example, success false with data {code: 403, msg: busy}
                        // gives ret 403, msg busy and no data key.
                        object.putOpt("ret", success ? 200 : (data == null ? 500 : data.optInt("code")));
                        // putOpt skips a null value, so the data key is left out whenever no
                        // device came back.
                        object.putOpt("data", device);
                        object.putOpt("msg", data == null ? "数据异常" : data.optString("msg"));
                        object.putOpt("timestamp", jsonObject.optLong("timestamp"));
                        // The outer status is always 200 here, even for a failed reply, so callers
                        // must read ret to tell success from failure.
                        result.doResponse(200, object.toString());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        });
    }

    /**
     * Posts the auth code and its password to the connect endpoint; result receives the answer.
     */
    public void connect(String authCode, String authPassword, JsonResult result) {
        JsonParams params = JsonParams.create("authCode", authCode).set("authPassword", authPassword);
        HttpRequest.getInstance().post(HttpRequest.DEVICE_CONNECT, params, result);
    }

    /**
     * Posts only deviceId to the disconnect endpoint.
     */
    public void disconnect(String deviceId, JsonResult result) {
        JsonParams params = JsonParams.create("deviceId", deviceId);
        HttpRequest.getInstance().post(HttpRequest.DEVICE_DISCONNECT, params, result);
    }

    /**
     * 拉起远程桌面上线
     */
    public void rcWindowsDesktop(Device device, IMqttActionListener listener) {
        // Builds a SESSIONSTART message and sends it to the device's user id with no success
        // toast. Any exception while building is logged and reported to listener with a null
        // token.
        try {
            String targetId = device.getUserId();
            String authCode = device.getAuthCode();
            String deviceId = device.getId();

            JSONObject root = new JSONObject();
            // Timestamps in these typed messages are Unix seconds, not milliseconds.
            root.put("timestamp", System.currentTimeMillis() / 1000);
            root.put("msg_type", "SESSIONSTART");
            JSONObject data = new JSONObject();

            // ICE servers are added only when DataCenter returns a non-empty list; otherwise data
            // carries no iceServers key. Null url, username or credential values are dropped by
            // putOpt.
            List<Device.IceServer> iceServers = DataCenter.getInstance().getIceServers(device);
            if (iceServers != null && iceServers.size() > 0) {
                JSONArray servers = new JSONArray();
                for (Device.IceServer iceServer : iceServers) {
                    JSONObject server = new JSONObject();
                    server.putOpt("url", iceServer.url);
                    server.putOpt("username", iceServer.username);
                    server.putOpt("credential", iceServer.credential);
                    servers.put(server);
                }
                data.put("iceServers", servers);
            }

            data.put("uid", WRCApplication.getAppStore().getUid());
            data.put("deviceId", deviceId);
            // The device's auth code doubles as the room id for the session.
            data.put("roomId", authCode);
            data.put("vendor", "custom");
            root.put("data", data);

            String json = root.toString();
            Timber.d("呼叫远程桌面上线 targetUserId:" + targetId + " json:" + json);
            // A null toast makes the success callback skip Utils.showToast.
            sendSystemOperating(targetId, json, null, listener);
        } catch (Exception e) {
            Timber.d(e);
            listener.onFailure(null, e);
        }
    }

    /**
     * 重启
     */
    public void restart(String targetId, IMqttActionListener listener) {
        try {
            JSONObject root = new JSONObject();
            // Only the status string tells the bare commands apart: restart sends 3, shutdown 1,
            // startup 2, enableTouch 6 and disableTouch 7.
            root.put("status", "3");
            sendSystemCommand(targetId, root.toString(), listener);
        } catch (Exception e) {
            listener.onFailure(null, e);
        }
    }

    /**
     * Platform value written into the sleep message's data.
     */
    private static String PLATFORM = "android";

    /**
     * 休眠
     */
    public void sleep(String targetId, IMqttActionListener listener) {
        // Unlike restart or shutdown, sleep uses the typed-message format and the per-PC topic. It
        // goes through the three-argument sendSystemOperating, which shows the default success
        // toast.
        try {
            JSONObject root = new JSONObject();
            root.put("timestamp", System.currentTimeMillis() / 1000);
            root.put("msg_type", "SYSTEM_SLEEP");
            JSONObject data = new JSONObject();
            data.put("uid", WRCApplication.getAppStore().getUid());
            data.put("description", "睡眠");
            data.put("platform", PLATFORM);
            root.put("data", data);

            sendSystemOperating(targetId, root.toString(), listener);
        } catch (Exception e) {
            listener.onFailure(null, e);
        }
    }

    /**
     * 启用触摸
     */
    public void enableTouch(String targetId, IMqttActionListener listener) {
        try {
            JSONObject root = new JSONObject();
            root.put("status", "6");
            sendSystemCommand(targetId, root.toString(), listener);
        } catch (Exception e) {
            listener.onFailure(null, e);
        }
    }

    /**
     * 禁用触摸
     */
    public void disableTouch(String targetId, IMqttActionListener listener) {
        try {
            JSONObject root = new JSONObject();
            root.put("status", "7");
            sendSystemCommand(targetId, root.toString(), listener);
        } catch (Exception e) {
            listener.onFailure(null, e);
        }
    }

    /**
     * 关机
     */
    public void shutdown(String targetId, IMqttActionListener listener) {
        try {
            JSONObject root = new JSONObject();
            root.put("status", "1");
            sendSystemCommand(targetId, root.toString(), listener);
        } catch (Exception e) {
            listener.onFailure(null, e);
        }
    }

    /**
     * 开机
     */
    public void startup(String targetId, IMqttActionListener listener) {
        try {
            JSONObject root = new JSONObject();
            root.put("status", "2");
            sendSystemCommand(targetId, root.toString(), listener);
        } catch (Exception e) {
            listener.onFailure(null, e);
        }
    }

    /**
     * Publishes json with the target id itself as the topic, at QoS 0 and not retained, so
     * delivery is at most once. A success toast is always shown before the optional listener is
     * called; failures are passed on without a toast.
     */
    private void sendSystemCommand(String targetId, String json, IMqttActionListener mqttActionListener) {
        try {
            String topic = targetId;
            int qos = 0;
            WRCApplication.getMqtt().publish(topic, json, qos, false, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Utils.showToast("操作成功");
                    if (mqttActionListener != null) {
                        mqttActionListener.onSuccess(asyncActionToken);
                    }
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    if (mqttActionListener != null) {
                        mqttActionListener.onFailure(asyncActionToken, exception);
                    }
                }
            });
        } catch (Exception e) {
            // A synchronous throw from publish is reported with a null token and followed by a
            // failure toast.
            mqttActionListener.onFailure(null, e);
            Utils.showToast("操作失败");
        }
    }

    /**
     * Shorthand that uses the default success toast.
     */
    private void sendSystemOperating(String targetId, String json, IMqttActionListener mqttActionListener) {
        sendSystemOperating(targetId, json, "操作成功", mqttActionListener);
    }

    /**
     * Publishes under wrc/pc/ plus targetId at QoS 2, not retained, which gives exactly-once
     * delivery. The success toast appears only when toast is non-empty, so rcWindowsDesktop can
     * pass null to stay silent.
     */
    private void sendSystemOperating(String targetId, String json, String toast, IMqttActionListener mqttActionListener) {
        try {
            String topic = "wrc/pc/" + targetId;
            int qos = 2;
            WRCApplication.getMqtt().publish(topic, json, qos, false, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    if (!TextUtils.isEmpty(toast)) {
                        Utils.showToast(toast);
                    }
                    if (mqttActionListener != null) {
                        mqttActionListener.onSuccess(asyncActionToken);
                    }
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    if (mqttActionListener != null) {
                        mqttActionListener.onFailure(asyncActionToken, exception);
                    }
                }
            });
        } catch (Exception e) {
            mqttActionListener.onFailure(null, e);
            Utils.showToast("操作失败");
        }
    }

    /**
     * @param groupName 分组名称
     */
    public void addGroup(String groupName, JsonResult result) {
        // Group and device list changes all tag the request with the current uid from the app
        // store.
        JsonParams params = JsonParams.create("uid", WRCApplication.getAppStore().getUid()).set("groupName", groupName);
        HttpRequest.getInstance().post(HttpRequest.GROUP_ADD, params, result);
    }

    /**
     * @param groupId 分组id
     */
    public void deleteGroup(String groupId, JsonResult result) {
        JsonParams params = JsonParams.create("uid", WRCApplication.getAppStore().getUid()).set("groupId", groupId);
        HttpRequest.getInstance().post(HttpRequest.GROUP_DELETE, params, result);
    }

    /**
     * 分组重命名
     *
     * @param groupName 分组名称
     * @param groupId   分组id
     */
    public void renameGroup(String groupId, String groupName, JsonResult result) {
        JsonParams params = JsonParams.create("uid", WRCApplication.getAppStore().getUid()).set("groupId", groupId).set("groupName", groupName);
        HttpRequest.getInstance().post(HttpRequest.GROUP_RENAME, params, result);
    }

    /**
     * 设备重命名
     */
    public void renameDevice(String groupId, String deviceId, String deviceName, JsonResult result) {
        JsonParams params = JsonParams.create("uid", WRCApplication.getAppStore().getUid()).set("groupId", groupId).set("deviceId", deviceId).set("deviceName", deviceName);
        HttpRequest.getInstance().post(HttpRequest.DEVICE_RENAME, params, result);
    }

    public void addDevice(String groupId, String deviceId, String deviceName, JsonResult result) {
        // Same fields as renameDevice, posted to the add endpoint instead of the rename one.
        JsonParams params = JsonParams.create("uid", WRCApplication.getAppStore().getUid()).set("groupId", groupId).set("deviceId", deviceId).set("deviceName", deviceName);
        HttpRequest.getInstance().post(HttpRequest.DEVICE_ADD, params, result);
    }

    public void deleteDevice(String groupId, String deviceId, JsonResult result) {
        // Removing needs only the group and device ids, no name.
        JsonParams params = JsonParams.create("uid", WRCApplication.getAppStore().getUid()).set("groupId", groupId).set("deviceId", deviceId);
        HttpRequest.getInstance().post(HttpRequest.DEVICE_DELETE, params, result);
    }

    /**
     * 获取用户信息
     */
    public void getUserInfo(final String uid, JsonResult result) {
        // Looks up the uid passed in, which is not read from the app store here.
        JsonParams params = JsonParams.create("uid", uid);
        HttpRequest.getInstance().post(HttpRequest.USER_INFO, params, result);
    }

    /**
     * 退出登录
     */
    public void logout(JsonResult result) {
        // Posts JsonParams.EMPTY, so the body carries no fields.
        HttpRequest.getInstance().post(HttpRequest.LOGOUT, JsonParams.EMPTY, result);
    }

    /**
     * 获取已绑定设备列表信息
     */
    public void getBindDevice(String uid, JsonResult result) {
        JsonParams params = JsonParams.create("uid", uid);
        // Lists the devices bound to the given uid.
        HttpRequest.getInstance().post(HttpRequest.DEVICE_GETBIND, params, result);
    }

    /**
     * 获取系统版本
     */
    public void systemVersion(String versionNumber, Integer deviceType, JsonResult result) {
        // Sends the caller's version number and device type together with the current uid.
        JsonParams params = JsonParams.create("uid", WRCApplication.getAppStore().getUid())
                .set("versionNumber", versionNumber).set("deviceType", deviceType);
        HttpRequest.getInstance().post(HttpRequest.SYSTEM_VERSION, params, result);
    }

    /**
     * 验证token是否过期
     */
    public void tokenIsEffective(JsonResult result) {
        HttpRequest.getInstance().post(HttpRequest.TOKEN_IS_EFFECTIVE, JsonParams.EMPTY, result);
    }

    /**
     * 设备密码验证
     */
    public void verificationPass(String deviceId, String password, JsonResult result) {
        // Sends the entered password for deviceId together with the current uid.
        JsonParams params = JsonParams.create("uid", WRCApplication.getAppStore().getUid())
                .set("deviceId", deviceId).set("password", password);
        HttpRequest.getInstance().post(HttpRequest.PASSWORD_VERIFICATION, params, result);
    }

    /**
     * 查询激活码状态
     */
    public void isCodeState(JsonResult result) {
        // The current uid is sent twice, under both uid and userId.
        JsonParams params = JsonParams.create("uid", WRCApplication.getAppStore().getUid())
                .set("userId", WRCApplication.getAppStore().getUid());
        HttpRequest.getInstance().post(HttpRequest.CODE_STATE, params, result);
    }

    /**
     * 激活码激活
     */
    public void codeActive(String code, JsonResult listener) {
        // As in isCodeState, uid and userId hold the same value; code is the activation code
        // passed in.
        JsonParams params = JsonParams.create("uid", WRCApplication.getAppStore().getUid())
                .set("userId", WRCApplication.getAppStore().getUid()).set("code", code);
        HttpRequest.getInstance().post(HttpRequest.CODE_ACTIVE, params, listener);
    }

    /**
     * 注销
     */
    public void removeUser(JsonResult listener) {
        // Posts an empty body to the remove-user endpoint; the answer arrives through listener
        // like the other JsonResult calls.
        HttpRequest.getInstance().post(HttpRequest.REMOVE_USER, JsonParams.EMPTY, listener);
    }

}
