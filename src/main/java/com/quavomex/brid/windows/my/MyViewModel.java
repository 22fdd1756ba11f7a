package com.quavomex.brid.windows.my;

import com.quavomex.brid.windows.BaseViewModel;
import com.quavomex.brid.windows.DeviceManager;
import com.quavomex.brid.windows.WRCApplication;
import com.quavomex.brid.windows.model.Device;
import com.quavomex.brid.windows.net.JsonResult;
import com.quavomex.brid.windows.net.Response;
import com.quavomex.brid.windows.util.DialogHelper;
import com.zentenia.util.JsonUtils;
import com.quavomex.brid.windows.util.Utils;
import com.google.gson.reflect.TypeToken;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;

import java.util.List;

import okhttp3.Call;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;

import timber.log.Timber;

/**
 * Runs the profile screen's server calls through DeviceManager: logout behind a confirmation
 * dialog, loading the bound-device list into the data center, and an MQTT startup request. The two
 * HTTP calls share one pattern. A progress indicator is shown before the request and dismissed in
 * both the error and response callbacks. The optional Runnable runs only after a successful
 * response has been handled.
 */
public class MyViewModel extends BaseViewModel {


    /**
     * Shared by every startup call. It only reports the outcome: it prints on success, and logs
     * and prints on failure.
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
     * 退出
     */
    public void logout(Runnable runnable) {
        // On error, the Runnable is never run, so callers such as MyFragment keep their screen
        // open.
        final JsonResult result = new JsonResult() {
            @Override
            public void onError(Call call, Exception e) {
                super.onError(call, e);
                Utils.dismissProgress();
                showNetworkError();
            }

            @Override
            public void onResponse(Response<Object> response) {
                Utils.dismissProgress();
                try {
                    // The qualified super is needed because a plain super inside this anonymous
                    // JsonResult would refer to JsonResult, not BaseViewModel. It clears the
                    // session before the caller's Runnable runs.
                    MyViewModel.super.logout();
                    if(runnable != null){
                        runnable.run();
                    }
                } catch (Exception e) {
                    Timber.e(e, "退出失败失败");
                }
            }
        };
        String title = "退出登录";
        String message = "确定退出吗?";
        DialogHelper.messageDialog(title, message, new QMUIDialogAction.ActionListener() {
            @Override
            public void onClick(QMUIDialog dialog, int index) {
                // Nothing is sent until the user confirms. The dialog is closed before the
                // progress indicator appears.
                dialog.cancel();
                Utils.showProgress();
                DeviceManager.getInstance().logout(result);
            }
        });
    }

    public void getBindDevice(Runnable runnable) {
        final JsonResult result = new JsonResult() {
            @Override
            public void onError(Call call, Exception e) {
                super.onError(call, e);
                Utils.dismissProgress();
                showNetworkError();
            }

            @Override
            public void onResponse(Response<Object> response) {
                Utils.dismissProgress();
                try {
                    // The TypeToken keeps the List<Device> element type that erasure would
                    // otherwise lose. A parse failure is logged, and both setOpenPcs and the
                    // Runnable are skipped.
                    List<Device> bindDevices = JsonUtils.fromJson(response.getData().toString(),
                            new TypeToken<List<Device>>(){}.getType());
                    // Replaces the data center's open-device list with the freshly parsed one.
                    WRCApplication.getInstance().getDataCenter().setOpenPcs(bindDevices);
                    if(runnable != null){
                        runnable.run();
                    }
                } catch (Exception e) {
                    Timber.e(e, "退出失败失败");
                }
            }
        };
        Utils.showProgress();
        // Concatenating with "" turns the uid from the app store into a string for the request.
        DeviceManager.getInstance().getBindDevice("" + WRCApplication.getAppStore().getUid(), result);
    }

    public void startup(String deviceUuid){
        // The device UUID is sent with the shared listener, so the result is only printed or
        // logged and never reaches the UI.
        DeviceManager.getInstance().startup(deviceUuid, mqttActionListener);
    }
}
