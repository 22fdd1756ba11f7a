/*
 * Application subclass that builds the app-wide objects at process start and exposes them through
 * static accessors. onCreate sets up logging, key-value storage, a main-thread Handler,
 * preferences, the data center, the MQTT request wrapper and several library managers, then
 * optionally Sentry, then the app store, and finally starts the MQTT client with WRCMqttService.
 * The static helpers all go through getInstance(), so they return usable values only after
 * onCreate has run in this process.
 */
package com.quavomex.brid.windows;

import android.app.Application;
import android.content.Context;
import android.os.Handler;

import com.dallerio.component.Components;
import com.dallerio.component.utils.ThreadUtil;
import com.dallerio.mqtt.BaseMqttService;
import com.zentenia.common.ActivityMgr;
import com.zentenia.compat.ActivityThreadCompat;
import com.zentenia.util.MqttRequestWrapper;
import com.zentenia.util.SharePrefsUtil;
import com.quavomex.brid.windows.net.HttpRequest;
import com.quavomex.brid.windows.service.WRCMqttService;
import com.qmuiteam.qmui.arch.QMUISwipeBackActivityManager;
import com.tencent.mmkv.MMKV;

import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.SentryOptions;
import io.sentry.android.core.SentryAndroid;
import io.sentry.android.core.SentryAndroidOptions;

import timber.log.Timber;

public class WRCApplication extends Application {

    /**
     * Cached application instance, filled lazily by getInstance() rather than in onCreate.
     */
    private static WRCApplication sInstance;

    private AppPreferences preferences;
    private DataCenter dataCenter;
    private Handler mainHandler;
    private BaseMqttService.Client client;
    private MqttRequestWrapper mqttRequestWrapper;
    private AppStore appStore;

    public AppPreferences getPreferences() {
        return preferences;
    }

    public DataCenter getDataCenter() {
        return dataCenter;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Timber.plant(new Timber.DebugTree());
        MMKV.initialize(getApplicationContext());
        // Created on the main thread during onCreate, so the no-argument Handler binds to the main
        // looper; both runOnUiThread overloads post through it.
        mainHandler = new Handler();
        preferences = new AppPreferences();
        dataCenter = new DataCenter().init(this);

        mqttRequestWrapper = new MqttRequestWrapper();
        Components.getInstance(this).init();
        HttpRequest.getInstance().init(this);
        ActivityMgr.getInstance().init(this);
        QMUISwipeBackActivityManager.init(this);

        // crash reporting only after the user accepted the agreement
        if (SharePrefsUtil.getBoolean("agreementAgree", false)) {
            initSentry();
        }

        appStore = new AppStore(this);

        // The client is created and started with WRCMqttService after all other setup; startMqtt()
        // later repeats the same start call on this client.
        client = new BaseMqttService.Client(this);
        client.start(WRCMqttService.class);
    }

    private void initSentry() {
        SentryAndroid.init(this, new Sentry.OptionsConfiguration<SentryAndroidOptions>() {
            @Override
            public void configure(SentryAndroidOptions options) {
                options.setBeforeSend(new SentryOptions.BeforeSendCallback() {
                    @Override
                    public SentryEvent execute(SentryEvent event, Object hint) {
                        return event;
                    }
                });
            }
        });
    }

    public static WRCApplication getInstance() {
        // Resolved through ActivityThreadCompat on first use; any exception, including a failed
        // cast, is swallowed, leaving the result null until a later call succeeds.
        if (sInstance == null) {
            try {
                sInstance = (WRCApplication) ActivityThreadCompat.currentApplication();
            } catch (Exception e) {
            }
        }
        return sInstance;
    }

    public static BaseMqttService.Client getMqtt() {
        return getInstance().client;
    }

    public static MqttRequestWrapper getMqttRequestWrapper() {
        return getInstance().mqttRequestWrapper;
    }

    public static void startMqtt() {
        getMqtt().start(WRCMqttService.class);
    }

    public static AppStore getAppStore() {
        return getInstance().appStore;
    }

    public static void runOnUiThread(Runnable r) {
        getInstance().mainHandler.post(r);
    }

    public static void runOnUiThread(Runnable r, long delay) {
        getInstance().mainHandler.postDelayed(r, delay);
    }

    public static void runOnWorkThread(Runnable r) {
        ThreadUtil.execute(r);
    }
}
