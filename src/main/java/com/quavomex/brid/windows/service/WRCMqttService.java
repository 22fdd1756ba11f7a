/*
 * Keeps an MQTT connection alive for the logged-in account and routes incoming messages by topic.
 * Connection settings come from the account's stored MQTT info. The connection starts when a login
 * event arrives or the network returns, and stops on logout. Byte payloads feed file downloads,
 * while string payloads go to WebRTC events, file uploads, or JSON handling that updates
 * DataCenter, the request wrapper and EventBus subscribers. A start action can also show the
 * system alert window.
 */
package com.quavomex.brid.windows.service;

import android.app.Service;
import android.content.Intent;

import com.dallerio.component.utils.ThreadUtil;
import com.dallerio.mqtt.BaseMqttService;
import com.zentenia.alertwindow.SystemAlertWindow;
import com.zentenia.mqtt.DefaultMqttPahoClientFactory;
import com.zentenia.mqtt.MqttPahoMessageDrivenChannelAdapter;
import com.zentenia.util.JsonUtils;
import com.zentenia.util.ObjectUtils;
import com.zentenia.util.SharePrefsUtil;
import com.zentenia.util.StringUtils;
import com.quavomex.brid.windows.DataCenter;
import com.quavomex.brid.windows.DeviceManager;
import com.quavomex.brid.windows.WRCApplication;
import com.quavomex.brid.windows.download.MqttFileDown;
import com.quavomex.brid.windows.event.LoginEvent;
import com.quavomex.brid.windows.event.MqttMessageEvent;
import com.quavomex.brid.windows.event.WebrtcMqttMessageEvent;
import com.quavomex.brid.windows.model.Account;
import com.quavomex.brid.windows.model.MqttInfo;
import com.quavomex.brid.windows.net.JsonResult;
import com.quavomex.brid.windows.net.Response;
import com.quavomex.brid.windows.upload.FileUpload;
import com.quavomex.brid.windows.util.NetWorkMonitorManager;
import com.quavomex.brid.windows.util.Utils;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;

import okhttp3.Call;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import timber.log.Timber;

public class WRCMqttService extends BaseMqttService {
    /**
     * One downloader instance receives every byte payload, each handled on a pool thread via
     * ThreadUtil.
     */
    private MqttFileDown mqttFileDown = new MqttFileDown();


    @Override
    public void onCreate() {
        super.onCreate();
        // The network monitor is initialised before this service registers with it, and EventBus
        // registration lets LoginEvent reach onEventMainThread.
        NetWorkMonitorManager.getInstance().init(getApplication());
        EventBus.getDefault().register(this);
        NetWorkMonitorManager.getInstance().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both registrations are undone here, so the destroyed service receives no further events.
        EventBus.getDefault().unregister(this);
        NetWorkMonitorManager.getInstance().unregister(this);
    }

    public void onNetWorkStateChange(NetWorkMonitorManager.NetWorkState netWorkState) {
        Timber.i("onNetWorkStateChange >>> :%s", netWorkState.name());
        // Any state other than NONE triggers startMqtt, so a regained connection reconnects
        // without user action.
        if (netWorkState != NetWorkMonitorManager.NetWorkState.NONE) startMqtt();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only intents with a non-empty action reach the base class; a null or action-less intent
        // just keeps the service sticky.
        if (intent != null && !StringUtils.isEmpty(intent.getAction())) {
            String action = intent.getAction();
            switch (action) {
                // This action also opens the system alert window before the base class handles the
                // intent.
                case "SWITCH_SERVICE_WORK_ON_SYSTEM_WINDOW":
                    showSystemWindow();
                    break;
            }
            return super.onStartCommand(intent, flags, startId);
        }
        return Service.START_STICKY;
    }

    public void doMqttByte() {

    }

    /**
     * Both an active login and stored MQTT info are required; if either is missing, an error is
     * logged and the connection is refused.
     */
    @Override
    protected boolean isLogin() {
        if (!WRCApplication.getAppStore().isLogin()) {
            Timber.e("未登录不能连接MQTT");
            return false;
        }
        if (WRCApplication.getAppStore().getMqttInfo() == null) {
            Timber.e("MQTT连接信息为空,不能连接MQTT服务器");
            return false;
        }
        return true;
    }

    @Override
    protected MqttPahoMessageDrivenChannelAdapter createChannelAdapter(String serverURI, String clientID,
                                                                       MqttConnectOptions options) {
        DefaultMqttPahoClientFactory pahoClientFactory = new DefaultMqttPahoClientFactory(getApplication());
        pahoClientFactory.setConnectionOptions(options);
        MqttPahoMessageDrivenChannelAdapter adapter =
                new MqttPahoMessageDrivenChannelAdapter(serverURI, clientID, pahoClientFactory);
        // Installing WRCMessageConverter makes payloads on download topics arrive as byte arrays,
        // while other topics use default conversion.
        adapter.setConverter(new WRCMessageConverter());
        return adapter;
    }

    @Override
    protected String getServerURI() {
        Account account = WRCApplication.getAppStore().getAccount();
        MqttInfo mqttInfo = account.getMqtt();
        return "tcp://" + mqttInfo.getPath() + ":" + mqttInfo.getPort();
    }

    @Override
    protected String getClientID() {
        Account account = WRCApplication.getAppStore().getAccount();
        // Client IDs are tied to the account uid; for example, uid 42 gives "wrc_android_42".
        return "wrc_android_" + account.getUid();
    }

    @Override
    protected String getUserName() {
        return WRCApplication.getAppStore().getAccount().getMqtt().getUser();
    }

    @Override
    protected String getPassword() {
        return WRCApplication.getAppStore().getAccount().getMqtt().getPass();
    }

    @Override
    protected String[] getTopics() {
        List<String> topic = WRCApplication.getAppStore().getAccount().getMqtt().getTopic();
        // A null or empty topic list returns null rather than an empty array.
        if (!ObjectUtils.isEmpty(topic))
            return topic.toArray(new String[topic.size()]);
        return null;
    }

    @Override
    protected void checkToken() {
        Timber.d("token验证。。。");
        // Only a non-success response acts. It broadcasts a logged-out LoginEvent, which this
        // service's own subscriber answers with stopMqtt, then stops the service and shows the
        // server message. Network errors are only logged.
        JsonResult callBack = new JsonResult() {
            @Override
            public void onError(Call call, Exception e) {
                Timber.d(e.getMessage());
                super.onError(call, e);
            }

            @Override
            public void onResponse(Response<Object> response) {
                try {
                    if (!response.isSuccess()) {
                        Timber.d("token已失效");
                        EventBus.getDefault().post(new LoginEvent(false));
                        stopSelf();
                        Utils.showToast(response.getMsg());
                    }
                } catch (Exception e) {
                    Timber.e(e, "校验token失败！");
                }
            }
        };
        DeviceManager.getInstance().tokenIsEffective(callBack);
    }

    @Override
    protected void doMqttBytesMessage(String topic, byte[] result) {
        // File handling runs off the MQTT callback thread; failures are printed and that payload
        // is dropped.
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    mqttFileDown.fileDown(result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void doMqttStringMessage(String topic, String result) {
        // The order of checks decides routing: WebRTC prefixes come first, then the upload prefix,
        // then any topic ending in "post". So "wrc/android/upload/x/post" goes to the upload
        // handler, not the PC-brand one.
        if (topic.startsWith("webrtc/android/") || topic.startsWith("wrc/android/webrtc/")) {
            doWebrtcMqttStringMessage(topic, result);
        } else if (topic.startsWith("wrc/android/upload/")) {
            doUploadMqttStringMessage(topic, result);
        } else if (topic.endsWith("post")) {
            doPcBrandMqttStringMessage(topic, result);
        } else {
            doDefaultMqttStringMessage(topic, result);
        }
    }


    protected void doWebrtcMqttStringMessage(String topic, String result) {
        try {
            EventBus.getDefault().post(new WebrtcMqttMessageEvent(topic, result));
        } catch (Exception e) {
            Timber.e(e);
        }
    }


    /**
     * Parses the payload as JSON and prints the topic; malformed JSON is logged and nothing else
     * happens.
     */
    protected void doPcBrandMqttStringMessage(String topic, String result) {
        try {
            Timber.d("mqtt-message-pc-brand:%s", result);
            JSONObject json = new JSONObject(result);
            System.out.println(topic);
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    protected void doUploadMqttStringMessage(String topic, String result) {
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The prefix is checked again inside the task. The JSON's "data" object, which
                    // is null when absent, is passed to a new FileUpload for each message.
                    if (topic.startsWith("wrc/android/upload/")) {
                        JSONObject json = new JSONObject(result);
                        FileUpload fileUpload = new FileUpload();
                        fileUpload.upload(json.optJSONObject("data"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    protected void doDefaultMqttStringMessage(String topic, String result) {
        try {
            Timber.d("topic： %s, mqtt-message:%s", topic, result);
            JSONObject json = new JSONObject(result);
            // getString throws when msg_type is missing, so such a message is logged and reaches
            // no handler.
            String msgType = json.getString("msg_type");
            // Subclasses can drop stale messages here; this class keeps all of them.
            if (expireMqttMessage(msgType, json)) return;
            switch (msgType) {
                // The three system-state acknowledgements share one branch: when the topic ends
                // with "/" plus this user's uid, the connected device is disconnected. Afterwards
                // the message still reaches DataCenter and EventBus.
                case "ACK_SYSTEM_RESTART":
                    //系统重启
                case "ACK_SYSTEM_SLEEP":
                    //系统休眠
                case "ACK_SYSTEM_SHUTDOWN":
                    //系统关机
                    if (topic.endsWith("/" + WRCApplication.getAppStore().getUid())) disConnect();
                    break;
                case "REQUEST":
                case "RESPONSE":
                case "REQERROR":
                case "REQOK":
                    // Request and response traffic goes only to the request wrapper; returning
                    // here skips DataCenter and the EventBus post.
                    WRCApplication.getMqttRequestWrapper().onMessage(json);
                    return;
            }
            // Every other message type, including the acknowledgements above, updates DataCenter
            // before subscribers see the MqttMessageEvent.
            WRCApplication.getInstance().getDataCenter().onMessage(result);
            EventBus.getDefault().post(new MqttMessageEvent(topic, result));
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * Hook that returns true to discard a message before dispatch; this version never does.
     */
    protected boolean expireMqttMessage(String msgType, JSONObject json) {
        return false;
    }

    private void disConnect() {
        DataCenter dataCenter = WRCApplication.getInstance().getDataCenter();
        // Without a connected device whose status is 1, only local state is cleared and no request
        // is made.
        if (dataCenter.getConnectDevice() == null || dataCenter.getConnectDevice().getConnectStatus() != 1) {
            dataCenter.disconnectDevice();
            return;
        }
        // On success, the device is disconnected locally after the server confirms; on error, a
        // network error is shown and local state is kept. The progress indicator is dismissed in
        // both paths.
        JsonResult callBack = new JsonResult() {
            @Override
            public void onError(Call call, Exception e) {
                super.onError(call, e);
                Utils.dismissProgress();
                showNetworkError();
            }

            @Override
            public void onResponse(Response<Object> response) {
                try {
                    Utils.dismissProgress();
                    if (response.isSuccess()) {
                        Utils.showToast("成功断开连接");
                        dataCenter.disconnectDevice();
                    } else {
                        Utils.showToast(response.getMsg());
                    }
                } catch (Exception e) {
                    Timber.e(e, "断开连接失败");
                }
            }
        };
        Utils.showProgress();
        DeviceManager.getInstance().disconnect(dataCenter.getConnectDevice().getId(), callBack);
    }

    private void showSystemWindow() {
        try {
            HashMap params = null;
            // Stored params are read from shared preferences as a JSON map of string values; when
            // nothing is stored, the same zero-margin defaults apply.
            String paramStr = SharePrefsUtil.getString("system_alert_window_params", null);
            if (!StringUtils.isEmpty(paramStr)) {
                try {
                    params = JsonUtils.fromJson(paramStr, new TypeToken<HashMap<String, String>>() {
                    }.getType());
                } catch (Exception e) {
                    // unreadable stored params fall back to the defaults below
                }
            }
            if (params == null) {
                params = new HashMap();
                HashMap margin = new HashMap();
                params.put("margin", margin);
                margin.put("left", 0);
                margin.put("top", 0);
            }
            SystemAlertWindow.getInstance().showSystemWindow(params);
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    private void closeSystemWindow() {
        SystemAlertWindow.getInstance().closeSystemWindow();
    }

    /**
     * Runs on the main thread; a login starts the connection and a logout stops it, including the
     * logout posted by checkToken.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LoginEvent event) {
        Timber.d("mqtt.isLogin %s", event.isLogin());
        if (event.isLogin()) {
            startMqtt();
        } else {
            stopMqtt();
        }
    }

}
