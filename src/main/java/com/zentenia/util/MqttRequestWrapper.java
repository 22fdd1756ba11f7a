package com.zentenia.util;

import android.os.Handler;

import com.quavomex.brid.windows.WRCApplication;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.quarira.sdk.util.Callback;

import timber.log.Timber;

/**
 * Pairs published requests with replies by their "seq" id. A transaction stays in transactions
 * until a reply, an error, a keepalive or a timeout removes it.
 */
public class MqttRequestWrapper {

    private final ConcurrentHashMap<String, MqttTransaction> transactions = new ConcurrentHashMap<>();
    /**
     * Bound to the looper of the constructing thread. Timeouts run on that thread, so construct
     * this on a looper thread.
     */
    private final Handler handler = new Handler();

    @Override
    protected void finalize() throws Throwable {
        transactions.clear();
        super.finalize();
    }

    public final void onMessage(JSONObject json) {
        try {
            // A missing msg_type or a missing data object throws. The exception is only logged.
            String type = json.getString("msg_type");
            JSONObject data = json.optJSONObject("data");
            switch (type) {
                case "RESPONSE": {
                    String tid = data.optString("seq");
                    String code = data.optString("code");
                    MqttTransaction transaction = transactions.get(tid);
                    if (transaction != null) {
                        // Only code "200" counts as success, and every other code goes to error.
                        // The transaction is removed whether or not one was found.
                        if ("200".equals(code)) {
                            if (transaction.success != null) {
                                transaction.success.onResult(json);
                            }
                        } else {
                            if (transaction.error != null) {
                                transaction.error.onResult(json);
                            }
                        }
                    }
                    transactions.remove(tid);
                    break;
                }
                case "REQERROR": {
                    String tid = data.optString("seq");
                    MqttTransaction transaction = transactions.get(tid);
                    if (transaction != null && transaction.error != null) {
                        transaction.error.onResult(json);
                    }
                    transactions.remove(tid);
                    break;
                }
                case "REQOK": {
                    String tid = data.optString("seq");
                    MqttTransaction transaction = transactions.get(tid);
                    if (transaction != null && transaction.success != null) {
                        transaction.success.onResult(json);
                    }
                    transactions.remove(tid);
                    break;
                }
                case "KEEPALIVE": {
                    // Drops the pending transaction without invoking any callback.
                    String tid = data.optString("seq");
                    transactions.remove(tid);
                    break;
                }
            }
        } catch (Exception e) {
            Timber.e(e);
        }
    }


    /***
     * 准备Rtc
     */
    public final void prertc(long pcUserId, String authCode, String password, final Callback callback) {
        long uid = WRCApplication.getAppStore().getUid();
        // Twelve characters drawn from 62 symbols serve as the seq that replies echo back.
        String tid = this.randomString(12);
        MqttTransaction mqttRequest = new MqttTransaction();
        mqttRequest.tid = tid;
        mqttRequest.success = new TransactionCallback() {
            @Override
            public void onResult(JSONObject data) {
                callback.invoke(true, data);
            }
        };
        mqttRequest.error = new TransactionCallback() {
            @Override
            public void onResult(JSONObject data) {
                callback.invoke(false, data);
            }
        };

        try {
            Map msg = new HashMap();
            Map data = new HashMap();
            msg.put("timestamp", System.currentTimeMillis());
            msg.put("msg_type", "REQUEST");
            msg.put("data", data);
            data.put("seq", tid);
            data.put("platform", "android");
            data.put("service", "device.auth.password");
            data.put("uid", uid);
            data.put("authCode", authCode);
            data.put("password", password);
            // Topic is "wrc/pc/" plus pcUserId, for example pcUserId 42 gives "wrc/pc/42".
            invokeRemote(mqttRequest, "wrc/pc/" + pcUserId, JsonUtils.toJson(msg));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void invokeRemote(MqttTransaction transaction, String topic, String body) {
        try {
            // Registered before publishing so that a fast reply can already find it.
            transactions.put(transaction.tid, transaction);
            if (transaction.timeout == null) {
                transaction.timeout = new TransactionCallback() {
                    @Override
                    public void onResult(JSONObject resp) {
                        JSONObject data = resp.optJSONObject("data");
                        String tid = data.optString("seq");
                        // Looks the transaction up again by seq. One already answered and removed
                        // gets no timeout error.
                        MqttTransaction transaction = transactions.get(tid);
                        if (transaction != null && transaction.error != null) {
                            transaction.error.onResult(resp);
                        }
                        transactions.remove(tid);
                    }
                };
            }
            // The transaction itself is the timeout runnable: 5 s gives 5000 ms. It is not
            // cancelled on reply; the lookup above makes a late run do nothing.
            handler.postDelayed(transaction, transaction.timeoutS * 1000L);
            WRCApplication.getMqtt().publish(topic, body);
        } catch (Exception e) {
            // If publishing throws, the transaction stays, so the timeout still reports the
            // failure to its error callback.
        }
    }

    public String randomString(int length) {
        Random random = new Random();
        StringBuilder string = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // nextInt(62) picks an index across all digits and both letter cases.
            string.append("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(random.nextInt(10 + 26 + 26)));
        }
        return string.toString();
    }


    private interface TransactionCallback {
        void onResult(JSONObject resp);
    }

    /**
     * Implements Runnable so it can be posted directly as its own timeout.
     */
    private static class MqttTransaction implements Runnable {
        public int timeoutS = 5;
        public String tid;
        public TransactionCallback success;
        public TransactionCallback error;
        public TransactionCallback timeout;

        @Override
        public void run() {
            if (this.timeout != null) {
                try {
                    JSONObject resp = new JSONObject();
                    JSONObject data = new JSONObject();
                    resp.put("timestamp", System.currentTimeMillis());
                    resp.put("msg_type", "REQERROR");
                    resp.put("data", data);
                    data.put("seq", this.tid);
                    // A synthetic REQERROR with code 408 is passed to the timeout callback, which
                    // forwards it to error.
                    data.put("code", 408);
                    data.put("msg", "请求超时");
                    this.timeout.onResult(resp);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
