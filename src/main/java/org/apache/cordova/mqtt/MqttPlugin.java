/*
 * Bridges the app's shared MQTT client to JavaScript running in a Cordova web view. JavaScript
 * calls the onMessage, download and upload actions to park a callback in a field. Events posted on
 * the default EventBus are then sent to the matching parked callback, which is kept open so it can
 * fire repeatedly. The publish action forwards one message to the MQTT client and answers once,
 * with a result built by wrapResult. Events are delivered only between onStart, which registers
 * with the bus, and onStop, which unregisters.
 */
package org.apache.cordova.mqtt;

import android.os.Handler;
import android.os.Looper;

import com.quavomex.brid.windows.WRCApplication;
import com.quavomex.brid.windows.event.MqttDownloadEvent;
import com.quavomex.brid.windows.event.MqttMessageEvent;
import com.quavomex.brid.windows.event.MqttUploadEvent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class MqttPlugin extends CordovaPlugin {

    private static final String LOG_TAG = "MqttPlugin";

    /**
     * Created lazily by test() on the main looper; onStop clears it, which ends the repeating test
     * loop after its next tick.
     */
    Handler handler;

    /**
     * Each field holds the latest callback for its action, and a new registration replaces the
     * previous one; events that arrive while a field is null are dropped.
     */
    protected CallbackContext onMessage;
    protected CallbackContext onDownload;
    protected CallbackContext onUpload;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }


    @Override
    public boolean execute(String action, CordovaArgs args, final CallbackContext callback) throws JSONException {
        // The three listener actions only store the callback and send nothing yet, so the
        // JavaScript side keeps waiting for later event results.
        if(action.equals("onMessage")) {
            onMessage = callback;
        } else if (action.equals("download")) {
            onDownload = callback;
        } else if (action.equals("upload")){
            onUpload = callback;
        } else if (action.equals("publish")) {
            publish(args,callback);
        } else
            return false;

        // Reached for all four recognized actions; any other action returns false above, which
        // Cordova reports as an invalid action.
        return true;
    }






    /**
     * Reads topic, payload, qos and retained from the first argument object. Example: an object
     * holding only topic t and payload p publishes with qos 2 and retained false, and success
     * answers an object with ret 200.
     */
    public void publish(CordovaArgs args ,CallbackContext callback) throws JSONException {
        try {
            JSONObject arg_obj = args.optJSONObject(0);

            // A missing topic or payload is not rejected here, because optString substitutes a
            // default instead of throwing.
            String topic = arg_obj.optString("topic");
            String payload = arg_obj.optString("payload");
            int qos = arg_obj.optInt("qos",2);
            boolean retained = arg_obj.optBoolean("retained",false);
            // The listener runs when the client reports the outcome, after publish has returned,
            // so the callback is answered asynchronously.
            WRCApplication.getMqtt().publish(topic,payload,qos,retained, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    try {
                        callback.success(wrapResult(200,null,null));
                    } catch (JSONException e) {
                        Timber.e(e);
                    }
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    try {
                        // Failure always answers code 100501 with the same fixed message, whatever
                        // exception the client passed.
                        callback.error(wrapResult(100501,"检查mqtt是否连接",null));
                    } catch (JSONException e) {
                        Timber.e(e);
                    }
                }
            });

        }catch (Exception e){
            // Any exception raised while reading the arguments or calling publish answers 100500
            // with its message; this includes a first argument that is not an object, which leaves
            // arg_obj null.
            callback.error(wrapResult(100500,e.getMessage(),null));

        }
    }


    /**
     * Builds the reply envelope: ret is always set, while msg and data are added only when
     * non-null, so wrapResult(200,null,null) gives an object holding just ret 200.
     */
    public JSONObject wrapResult(int ret,String msg,JSONObject data) throws JSONException {
        JSONObject ret_obj = new JSONObject();
        ret_obj.put("ret",ret);
        if(msg != null) ret_obj.put("msg",msg);
        if(data != null) ret_obj.put("data",data);
        return ret_obj;
    }


    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop keeps the three subscriber methods active
        // only while the plugin is started.
        EventBus.getDefault().register(this);
    }

    /**
     * Posts a timestamped MqttMessageEvent about once a second while onMessage is set, and
     * reschedules itself for as long as handler stays non-null.
     */
    public void test(){
        if(handler == null){
            handler = new Handler(Looper.getMainLooper());
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(onMessage!=null) {
                    Timber.d("android.message." + System.currentTimeMillis());

                    EventBus.getDefault().post(new MqttMessageEvent("message." + System.currentTimeMillis()));
                }


                // Because onStop sets handler to null, a pending run stops rescheduling after it
                // executes once more.
                if(handler!=null){
                    test();
                }

            }
        },1000);
    }

    @Override
    public void onStop() {
        super.onStop();

        EventBus.getDefault().unregister(this);

        handler = null;

    }


    /**
     * 通知
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventBackgroundThread(MqttMessageEvent event){
        // In BACKGROUND mode, an event posted from the main thread is handled on a background
        // thread, so sending does not block the UI; keepCallback true leaves the JavaScript
        // callback open for later events.
        if(onMessage != null) {
            try {
                PluginResult result = new PluginResult(PluginResult.Status.OK, event.getMessage());
                result.setKeepCallback(true);
                onMessage.sendPluginResult(result);
            } catch (Exception e) {
                Timber.e(e);

            }
        }
    }


    /**
     * 下载
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventBackgroundThread(MqttDownloadEvent event){
        // Follows the same pattern as the message handler, but routes the event to the download
        // callback.
        if(onDownload != null) {
            try {
                PluginResult result = new PluginResult(PluginResult.Status.OK, event.getMessage());
                result.setKeepCallback(true);
                onDownload.sendPluginResult(result);
            } catch (Exception e) {
                Timber.e(e);

            }
        }
    }


    /**
     * 上传
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventBackgroundThread(MqttUploadEvent event){
        // Follows the same pattern again, routed to the upload callback; a failure while sending
        // is logged and not thrown back to the bus.
        if(onUpload != null) {
            try {
                PluginResult result = new PluginResult(PluginResult.Status.OK, event.getMessage());
                result.setKeepCallback(true);
                onUpload.sendPluginResult(result);
            } catch (Exception e) {
                Timber.e(e);

            }
        }
    }

}
