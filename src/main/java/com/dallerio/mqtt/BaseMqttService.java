/*
 * An abstract Android service that keeps one MQTT connection on its own HandlerThread, plus a
 * static Client that starts and binds a concrete subclass and forwards calls to it. Subclasses
 * supply the server URI, client id, credentials, topics, login state and message handlers. connect
 * builds a MqttPahoMessageDrivenChannelAdapter from these and routes its events back to
 * doMessageEvent or checkToken. Publish, subscribe, start, stop and reconnect post their work to
 * mWorkHandler, so they touch the adapter field one after another on the work thread. Reconnection
 * comes from a 30-second keepalive loop and from time-tick and connectivity broadcasts, which all
 * lead to reconnectIfNecessary.
 */
package com.dallerio.mqtt;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.dallerio.component.Components;
import com.zentenia.compat.ActivityThreadCompat;
import com.dallerio.component.utils.ThreadUtil;
import com.zentenia.mqtt.ApplicationEventPublisher;
import com.zentenia.mqtt.BufferedMessage;
import com.zentenia.mqtt.DefaultMqttPahoClientFactory;
import com.zentenia.mqtt.DefaultPahoMessageConverter;
import com.zentenia.mqtt.MqttPahoMessageDrivenChannelAdapter;
import com.zentenia.mqtt.event.MqttConnectionFailedEvent;
import com.zentenia.mqtt.event.MqttPubMessageEvent;
import com.zentenia.util.ContextCompat;
import com.zentenia.util.JsonUtils;
import com.zentenia.util.ObjectUtils;
import com.zentenia.util.ResultCallback;
import com.zentenia.util.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;

import timber.log.Timber;

/**
 * Concrete subclasses must implement the abstract getters and handlers declared near the end, and
 * are driven by the intent actions below.
 */
public abstract class BaseMqttService extends Service {
    private static String tag = BaseMqttService.class.getSimpleName();
    /**
     * Intent actions read by onStartCommand; Client.start sends START_SERVICE.
     */
    public static final String START_SERVICE = "START_SERVICE";
    public static final String MQTT_PUBLISH = "PUBLISH";
    public static final String STOP_SERVICE = "STOP_SERVICE";
    public static final String CANCEL_CHAT_MSG_NOTIFICATION = "CANCEL_CHAT_MSG_NOTIFICATION";

    /**
     * Created in onCreate and quit in onDestroy; every adapter operation that is posted runs on
     * this thread's looper.
     */
    public HandlerThread mWorkThread;
    public Handler mWorkHandler;
    private MqttServiceBinder mqttServiceBinder;
    /**
     * Built without an explicit looper while the service is constructed, so it posts to the main
     * thread; checkToken therefore runs on the main thread, not the work thread.
     */
    private final Handler handler = new Handler();
    /**
     * One shared instance, so removeCallbacks can drop an already pending checkToken before a new
     * one is posted.
     */
    private final Runnable checkTokenRunnable = this::checkToken;

    /**
     * Self-reposting task built by autoPing; it lives on mWorkHandler until the work thread quits.
     */
    private Runnable keepalive;

    @Override
    public void onCreate() {
        super.onCreate();
        // The thread must be started before getLooper is called, because getLooper returns null
        // for a thread that is not alive.
        mWorkThread = new HandlerThread("MqttService");
        mWorkThread.start();
        mWorkHandler = new Handler(mWorkThread.getLooper());

        mqttServiceBinder = new MqttServiceBinder(this);
        // Read only by isNetworkAvailable when a broadcast arrives.
        mConnectivityManager = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE));
        // Starts the keepalive loop at creation, before any START_SERVICE intent; its first run is
        // 30 seconds later.
        autoPing();
    }

    /**
     * 每30秒发送keepalive，未连接时尝试重连
     */
    private void autoPing() {
        // When connected, publishes a JSON map to topic "keepalive" at QoS 0, with "uid" set to
        // the client id only while logged in. When not connected, it asks for a reconnect instead
        // of pinging.
        this.keepalive = () -> {
            boolean connected = isConnected();
            Timber.d("ping connected:%s", connected);
            if (connected) {
                Map<String, String> onlineState = new HashMap<>();
                if (isLogin()) {
                    onlineState.put("uid", getClientID());
                }
                publish("keepalive", JsonUtils.toJson(onlineState), 0);
            } else {
                reconnectIfNecessary();
            }
            // Reposting at the end of each run keeps the 30 000 ms spacing, and the loop never
            // stops while the work thread lives.
            mWorkHandler.postDelayed(keepalive, 30 * 1000);
        };
        mWorkHandler.postDelayed(keepalive, 30 * 1000);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart can deliver a null intent; nothing happens here, and the keepalive loop
        // started in onCreate triggers the reconnect within 30 seconds.
        if (intent != null && !StringUtils.isEmpty(intent.getAction())) {
            String action = intent.getAction();
            switch (action) {
                case START_SERVICE:
                    startMqtt();
                    try {
                        // Failures are caught and logged so that a failed registration does not
                        // undo the connect that startMqtt has already posted.
                        registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                        registerReceiver(mTimeReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
                    } catch (Exception e) {
                        Timber.e(e, "注册广播失败");
                    }
                    break;
                case STOP_SERVICE:
                    stopMqtt();
                    break;
                case MQTT_PUBLISH:
                    String topic = intent.getStringExtra("topic");
                    String payload = intent.getStringExtra("payload");
                    // When the sender gives no "qos" extra, QoS 1 is used.
                    int qos = intent.getIntExtra("qos", 1);
                    publish(topic, payload, qos);
                    break;
                default:
                    break;
            }
        }
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

    /**
     * Posted to the work thread; with no adapter (stopped, logged out or not yet connected) the
     * message is logged and dropped, not queued.
     */
    public void publish(final String topic, final String payload, final int qos) {
        mWorkHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mqttPahoMessageChannel != null) {
                    mqttPahoMessageChannel.publish(topic, payload, qos);
                } else {
                    Timber.e("xMqttAndroidClient is null");
                }
            }
        });
    }

    /**
     * Byte variant: wraps the payload in a BufferedMessage, and a failed publish is only logged.
     */
    public void publish(final String topic, final byte[] envData, final int qos) {
        mWorkHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mqttPahoMessageChannel != null) {
                    BufferedMessage bufferedMessage = new BufferedMessage(topic, envData, qos);
                    try {
                        mqttPahoMessageChannel.publish(bufferedMessage);
                    } catch (Exception e) {
                        Timber.e("publish fail");
                    }
                } else {
                    Timber.e("xMqttAndroidClient is null");
                }
            }
        });
    }

    public void subscribe(String topic, final ResultCallback<Boolean> callback) {
        mWorkHandler.post(new Runnable() {
            @Override
            public void run() {
                // Without an adapter (not logged in, not connected yet, or stopped) the result is
                // false.
                boolean subscribed = mqttPahoMessageChannel != null && mqttPahoMessageChannel.subscribe(topic);
                if (callback != null) {
                    callback.onResult(subscribed);
                }
            }
        });
    }

    /**
     * Login is checked when the posted task runs, so a logged-out user never connects, even if
     * START_SERVICE arrives.
     */
    protected void startMqtt() {
        mWorkHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isLogin()) {
                    connect();
                }
            }
        });
    }

    /**
     * Overridable factory: the connect options go to the client factory, and the adapter converts
     * payloads with DefaultPahoMessageConverter.
     */
    protected MqttPahoMessageDrivenChannelAdapter createChannelAdapter(String serverURI, String clientId, MqttConnectOptions mqttConnectOptions) {
        DefaultMqttPahoClientFactory defaultMqttPahoClientFactory = new DefaultMqttPahoClientFactory(getApplication());
        defaultMqttPahoClientFactory.setConnectionOptions(mqttConnectOptions);
        MqttPahoMessageDrivenChannelAdapter mqttPahoMessageChannel = new MqttPahoMessageDrivenChannelAdapter(serverURI, clientId, defaultMqttPahoClientFactory);
        mqttPahoMessageChannel.setConverter(new DefaultPahoMessageConverter());
        return mqttPahoMessageChannel;
    }

    /**
     * An existing adapter is reused when its client id matches, ignoring case: with adapter "abc"
     * and getClientID() "ABC" it is just restarted, while "xyz" stops it and builds a new one.
     * Exceptions from that check, stop or start are logged, and control then falls through to
     * building a new adapter.
     */
    protected void connect() {
        String serverUri = getServerURI();
        String clientId = getClientID();

        try {
            if (mqttPahoMessageChannel != null) {
                if (clientId.equalsIgnoreCase(mqttPahoMessageChannel.getClientId())) {
                    Timber.d("mqtt tryStart. serverURI=%s, clientID=%s", serverUri, clientId);
                    mqttPahoMessageChannel.start();
                    return;
                } else {
                    mqttPahoMessageChannel.stop();
                }
            }
        } catch (Exception e) {
            Timber.e(e);
        }
        Timber.d("mqtt tryConnect. serverURI=%s, clientID=%s user=%s", serverUri, clientId, getUserName());

        // The broker keeps the session across reconnects because clean session is off. The timeout
        // is 10 s and the keepalive 15 s. Paho's own automatic reconnect is off because this class
        // reconnects through the keepalive loop and the broadcasts.
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(false);
        options.setConnectionTimeout(10);
        options.setKeepAliveInterval(15);
        options.setAutomaticReconnect(false);
        options.setUserName(getUserName());
        // getPassword must not return null; toCharArray is called outside the try and would throw
        // out of connect.
        options.setPassword(getPassword().toCharArray());

        mqttPahoMessageChannel = createChannelAdapter(serverUri, clientId, options);
        final String[] topics = getTopics();
        if (!ObjectUtils.isEmpty(topics)) {
            // Every topic is subscribed at QoS 2; for example, three topics give {2, 2, 2}. A null
            // or empty topic array skips addTopics.
            final int[] qos = new int[topics.length];
            for (int i = 0; i < topics.length; i++) {
                qos[i] = 2;
            }
            mqttPahoMessageChannel.addTopics(topics, qos);
        }
        mqttPahoMessageChannel.setWorkHandler(mWorkHandler);
        // Message events go to doMessageEvent. A connection failure schedules checkToken on the
        // main thread, removing any pending one first so that a burst of failures leaves one
        // queued call. Other event types are ignored.
        mqttPahoMessageChannel.setApplicationEventPublisher(new ApplicationEventPublisher() {
            @Override
            public void publishEvent(Object applicationEvent) {
                if (applicationEvent instanceof MqttPubMessageEvent) {
                    MqttPubMessageEvent event = (MqttPubMessageEvent) applicationEvent;
                    doMessageEvent(event);
                } else if (applicationEvent instanceof MqttConnectionFailedEvent) {
                    handler.removeCallbacks(checkTokenRunnable);
                    handler.post(checkTokenRunnable);
                }
            }
        });
        // start is called only after the topics, work handler and event publisher have been set on
        // the new adapter.
        mqttPahoMessageChannel.start();
    }

    /**
     * Dispatches by payload type: String to doMqttStringMessage, byte[] to doMqttBytesMessage; any
     * other type is silently dropped.
     */
    protected void doMessageEvent(MqttPubMessageEvent event) {
        String topic = event.getTopic();
        Object message = event.getMessage();
        if (message instanceof String) {
            doMqttStringMessage(topic, (String) message);
        } else if (message instanceof byte[]) {
            doMqttBytesMessage(topic, (byte[]) message);
        }
    }

    /**
     * Called on the main-thread handler after the adapter reports a failed connection.
     */
    protected abstract void checkToken();

    /**
     * Clears the field so that isConnected and publish see no adapter; if stop throws, the
     * assignment is skipped and the old adapter stays.
     */
    protected void stopMqtt() {
        mWorkHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mqttPahoMessageChannel != null) {
                        mqttPahoMessageChannel.stop();
                    }
                    mqttPahoMessageChannel = null;
                } catch (Exception e) {
                    Timber.e(e);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        Log.d(tag, "mqtt-onDestroy");
        // Both unregisters share one try, so if the first throws, the second receiver stays
        // registered.
        try {
            unregisterReceiver(mConnectivityReceiver);
            unregisterReceiver(mTimeReceiver);
        } catch (Exception e) {
            Timber.e(e);
        }
        try {
            // stopMqtt only posts; quitSafely below still runs messages already due, so this stop
            // executes, while the delayed keepalive is discarded.
            stopMqtt();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            mWorkThread.quitSafely();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Reads the adapter field directly from the caller's thread instead of posting to the work
     * thread.
     */
    public boolean isRunning() {
        return mqttPahoMessageChannel != null && mqttPahoMessageChannel.isRunning();
    }

    public boolean isConnected() {
        return mqttPahoMessageChannel != null && mqttPahoMessageChannel.isConnected();
    }

    /**
     * The single binder stores only the TOKEN of the latest bind, overwriting the earlier one.
     */
    @Override
    public IBinder onBind(Intent intent) {
        String activityToken = intent.getStringExtra("TOKEN");
        mqttServiceBinder.setActivityToken(activityToken);
        return mqttServiceBinder;
    }

    /**
     * Gives in-process clients the service instance itself, which works only when the binder is
     * used inside the same process.
     */
    public static class MqttServiceBinder extends Binder {
        private String activityToken;
        private BaseMqttService mqttService;

        MqttServiceBinder(BaseMqttService service) {
            super();
            mqttService = service;
        }

        public BaseMqttService getService() {
            return mqttService;
        }

        void setActivityToken(String activityToken) {
            this.activityToken = activityToken;
        }

        public String getActivityToken() {
            return activityToken;
        }
    }

    /**
     * Client-side helper: mqttService is filled by MyServiceConnection once binding completes, and
     * every forwarding call checks it for null.
     */
    public static class Client {
        private Context myContext;
        private final MyServiceConnection serviceConnection = new MyServiceConnection();
        BaseMqttService mqttService;
        private Class<? extends BaseMqttService> mqttServiceClass;
        boolean bindedService;
        private String clientHandle;

        public Client(Context context) {
            this.myContext = context;
        }

        /**
         * Does nothing until start has been called once, because mqttServiceClass is still null.
         */
        public void reconnect() {
            if (mqttServiceClass != null && !isConnected()) {
                start(mqttServiceClass);
            }
        }

        /**
         * When not yet bound, starts the service with START_SERVICE, which connects through
         * onStartCommand, and then binds only to get the instance. When already bound, it asks the
         * service to connect again.
         */
        public void start(Class<? extends BaseMqttService> mqttServiceClass) {
            this.mqttServiceClass = mqttServiceClass;
            if (mqttService == null) {
                if (myContext == null) {
                    // Falls back to the current Application when the client was built with a null
                    // context.
                    myContext = BaseMqttService.currentApplication();
                }
                Intent serviceIntent = new Intent(myContext, mqttServiceClass);
                serviceIntent.setAction(START_SERVICE);
                Object retval = ContextCompat.startService(myContext, serviceIntent);
                // A null result from startService stops the method before bindService is called.
                if (retval == null) {
                    Timber.e("cannot start service %s", mqttServiceClass.getName());
                    return;
                }
                // 尝试绑定到服务
                myContext.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                mqttService.startMqtt();
            }
        }

        /**
         * Shorthand that publishes at QoS 1.
         */
        public void publish(String topic, String message) throws MqttException, MqttPersistenceException {
            publish(topic, message, 1);
        }

        public void publish(String topic, String message, int qos, boolean retained, IMqttActionListener callback) throws MqttException, MqttPersistenceException {
            // The result passed to callback only reflects whether the connection is up right now,
            // since the publish itself is queued on the service's work thread. Token and exception
            // are passed as null. Only this String variant also triggers a reconnect.
            publish(topic, message, qos);
            if (callback != null) {
                if (isConnected()) {
                    callback.onSuccess(null);
                } else {
                    reconnect();
                    callback.onFailure(null, null);
                }
            }
        }

        /**
         * The callback result only reflects the connection state at call time, with a null token
         * and null exception.
         */
        public void publish(String topic, byte[] envData, int qos, boolean retained, IMqttActionListener callback) throws MqttException, MqttPersistenceException {
            publish(topic, envData, qos);
            if (callback != null) {
                if (isConnected()) {
                    callback.onSuccess(null);
                } else {
                    callback.onFailure(null, null);
                }
            }
        }

        /**
         * mqttService is set only between onServiceConnected and onServiceDisconnected. Outside
         * that window a publish is dropped and a subscribe answers false.
         */
        public void publish(String topic, String message, int qos) {
            if (mqttService != null) {
                mqttService.publish(topic, message, qos);
            }
        }

        public void publish(String topic, byte[] envData, int qos) {
            if (mqttService != null) {
                mqttService.publish(topic, envData, qos);
            }
        }

        /**
         * Answers false immediately when not bound; otherwise the answer arrives later from the
         * work thread.
         */
        public void subscribe(String topic, ResultCallback<Boolean> callback) {
            if (mqttService != null) {
                mqttService.subscribe(topic, callback);
            } else if (callback != null) {
                callback.onResult(false);
            }
        }

        public boolean isRunning() {
            return mqttService != null && mqttService.isRunning();
        }

        public boolean isConnected() {
            return mqttService != null && mqttService.isConnected();
        }

        /**
         * 关闭连接
         */
        public void stop() {
            if (mqttService != null) {
                mqttService.stopMqtt();
            }
        }

        /**
         * Sets and clears mqttService, the only link from Client to the running service.
         */
        private final class MyServiceConnection implements ServiceConnection {
            @Override
            public void onServiceConnected(ComponentName className, IBinder binder) {
                // The flag is set even when the binder has the wrong type, in which case
                // mqttService stays null.
                bindedService = true;
                // service绑定成功后，从binder中取得服务实例
                if (binder instanceof MqttServiceBinder) {
                    mqttService = ((BaseMqttService.MqttServiceBinder) binder).getService();
                } else {
                    Timber.e("ServiceConnection返回binder错误");
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                bindedService = false;
                mqttService = null;
            }
        }

    }

    /**
     * Runs on ThreadUtil's executor, not the MQTT work thread. An empty uri is only logged, and
     * upgrade errors are logged at debug level and not rethrown.
     */
    protected void upgradeComponent(String cpUri) {
        if (TextUtils.isEmpty(cpUri)) {
            Timber.d("Upgrade. uri is null");
            return;
        }
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Timber.d("Upgrade start %s", cpUri);
                    int ret = Components.getInstance().upgrade(Uri.parse(cpUri));
                    Timber.d("Upgrade end %s ret: %s", cpUri, ret);
                } catch (Exception e) {
                    Timber.d(e, "Upgrade error %s", cpUri);
                }
            }
        });
    }

    /**
     * 获取当前Application
     */
    public static Application currentApplication() {
        return ActivityThreadCompat.currentApplication();
    }

    /**
     * 检测服务是否运行
     */
    public static boolean isServiceRunning() {
        // Returns false on any exception, including a class name that cannot be loaded.
        try {
            ActivityManager manager = (ActivityManager) currentApplication().getSystemService(Context.ACTIVITY_SERVICE);
            // Looks at no more than 30 running services, so a match beyond that count is not
            // found.
            List<ActivityManager.RunningServiceInfo> runningServiceInfos = manager.getRunningServices(30);
            boolean isRunning = false;
            if (runningServiceInfos.size() <= 0) {
                return false;
            }
            // Only this app's services are loaded, to see whether one is a subclass of this one.
            for (int i = 0; i < runningServiceInfos.size(); i++) {
                ComponentName service = runningServiceInfos.get(i).service;
                // A match needs the same package as this app and a class that is BaseMqttService
                // or a subclass.
                if (service.getPackageName().equals(currentApplication().getPackageName())
                        && BaseMqttService.class.isAssignableFrom(Class.forName(service.getClassName()))) {
                    isRunning = true;
                    break;
                }
            }
            return isRunning;
        } catch (Exception e) {
            Timber.e(e);
            return false;
        }
    }

    /**
     * ACTION_TIME_TICK arrives once a minute while registered, giving a per-minute reconnect check
     * whenever a network is up.
     */
    private final BroadcastReceiver mTimeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Timber.d("mqtt TIME_TICK");
            if (isNetworkAvailable()) {
                reconnectIfNecessary();
            }
        }
    };
    /*
     * Called in response to a change in network connection - after losing a
     * connection to the server, this allows us to wait until we have a usable
     * data connection again
     */
    private final BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Timber.d("网络改变");
            if (isNetworkAvailable()) {
                reconnectIfNecessary();
            }
        }
    };
    /**
     * Null means no adapter. It is assigned on the work thread by connect, stopMqtt and
     * reconnectIfNecessary, and read elsewhere without locking.
     */
    private MqttPahoMessageDrivenChannelAdapter mqttPahoMessageChannel;
    private ConnectivityManager mConnectivityManager;

    protected abstract String getServerURI();

    protected abstract String getClientID();

    protected abstract String[] getTopics();

    protected abstract String getUserName();

    protected abstract String getPassword();

    /**
     * Checked by startMqtt before each connect and by the keepalive for adding "uid".
     */
    protected abstract boolean isLogin();

    protected abstract void doMqttStringMessage(String topic, String message);

    protected abstract void doMqttBytesMessage(String topic, byte[] payload);

    /**
     * synchronized only guards the post; the decision itself runs on the work thread. A connected
     * adapter is left alone. Otherwise the old adapter is stopped and dropped, and startMqtt posts
     * a further task, so connect runs on a later work-thread message.
     */
    protected synchronized void reconnectIfNecessary() {
        Timber.d("mqtt reconnectIfNecessary");
        mWorkHandler.post(new Runnable() {
            @Override
            public void run() {
                final boolean shouldReconnect;
                if (mqttPahoMessageChannel != null && mqttPahoMessageChannel.isConnected()) {
                    shouldReconnect = false;
                } else {
                    // Stopping and dropping the disconnected adapter releases its client and makes
                    // connect() build a fresh one instead of restarting it.
                    if (mqttPahoMessageChannel != null) {
                        mqttPahoMessageChannel.stop();
                    }
                    mqttPahoMessageChannel = null;
                    shouldReconnect = true;
                }
                Timber.d("mqtt reconnect %s", shouldReconnect);
                if (shouldReconnect) {
                    startMqtt();
                }
            }
        });
    }

    /**
     * Returns false when there is no active network, when it is not connected, or when the lookup
     * throws.
     */
    private boolean isNetworkAvailable() {
        try {
            NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
            return (info != null && info.isConnected());
        } catch (Exception o_O) {
            Timber.e(o_O);
        }
        return false;
    }
}
