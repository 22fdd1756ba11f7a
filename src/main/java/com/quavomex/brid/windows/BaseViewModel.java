/*
 * Shared view-model base that takes the DataCenter and AppPreferences from the WRCApplication
 * singleton at construction and forwards device-group queries and refreshes to that DataCenter. It
 * also sends two server requests through DeviceManager, a version check and account removal, whose
 * JsonResult callbacks dismiss the progress indicator and show network or server errors. Logout
 * and a successful account removal both run clear, which tears down session state and finally
 * nulls dataCenter, so this instance must not use its DataCenter-backed methods afterwards.
 */
package com.quavomex.brid.windows;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.zentenia.common.ActivityMgr;
import com.quavomex.brid.windows.model.DeviceGroup;
import com.quavomex.brid.windows.model.SystemVersion;
import com.quavomex.brid.windows.model.Version;
import com.quavomex.brid.windows.net.JsonResult;
import com.quavomex.brid.windows.net.Response;
import com.quavomex.brid.windows.update.CheckVersionAndAdvert;
import com.zentenia.util.JsonUtils;
import com.quavomex.brid.windows.util.Utils;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import okhttp3.Call;

import timber.log.Timber;

public class BaseViewModel extends ViewModel {

    protected DataCenter dataCenter;
    protected WRCApplication app;
    protected AppPreferences preferences;

    public BaseViewModel() {
        WRCApplication app=WRCApplication.getInstance();
        this.dataCenter =app.getDataCenter();
        this.preferences=app.getPreferences();
    }

    public LiveData<List<DeviceGroup>> getDeviceGroupLiveData() {
        return dataCenter.getDeviceGroupLiveData();
    }

    public void refreshGroupDevice() {
        dataCenter.refreshGroupDevice();
    }

    public void notifyDeviceChanged() {
        dataCenter.refreshDevices();
    }

    public List<DeviceGroup> getDeviceGroups() {
        return dataCenter.getDeviceGroups();
    }

    public boolean isConnectDevice(){
        try {
            // Only a connect status of 1 counts as connected; any exception while reading it
            // yields false.
            return dataCenter.getConnectDevice()!=null && dataCenter.getConnectDevice().getConnectStatus()==1;
        }catch (Exception e){
            Timber.e(e);
            return  false;
        }
    }

    public DataCenter getDataCenter() {
        return dataCenter;
    }

    public void setDataCenter(DataCenter dataCenter) {
        this.dataCenter = dataCenter;
    }

    public AppPreferences getPreferences() {
        return preferences;
    }

    public void setPreferences(AppPreferences preferences) {
        this.preferences = preferences;
    }

    public void systemVersion(Runnable runnable) {
        CheckVersionAndAdvert checkVersionAndAdvert=CheckVersionAndAdvert.getInstance();
        // The installed version name is read through the most recently tracked activity from
        // ActivityMgr.
        String versionName=CheckVersionAndAdvert.getVerName(ActivityMgr.getInstance().getLastActivity());
        JsonResult callback = new JsonResult() {
            @Override
            public void onError(Call call, Exception e) {
                super.onError(call, e);
                // On a transport error the runnable is never run.
                Utils.dismissProgress();
                showNetworkError();
            }

            @Override
            public void onResponse(Response<Object> response) {
                try {
                    Utils.dismissProgress();
                    if (response.isSuccess()){
                        SystemVersion systemVersion = JsonUtils.fromJson(response.getData().toString(), new TypeToken<SystemVersion>() {
                        }.getType());
                        Version version =systemVersion.getVersion();
                        // A version number of "0" means no update, so only then does the runnable
                        // run; otherwise the update dialog opens instead, forced when isForce is
                        // "1".
                        if ("0".equals(version.getVersionNumber()) ) {
                            runnable.run();
                        }else {
                            checkVersionAndAdvert.showUpdateAppDialog(version.getContent(),
                                    version.getVersionNumber(), version.getUrl(), "1".equals(version.getIsForce()));
                        }
                    }else {
                      Utils.showToast(response.getMsg());
                    }
                } catch (Exception ex) {
                    // Parse failures, such as missing data or version, are logged and neither the
                    // runnable nor the dialog runs.
                    Timber.e(ex,"版本更新失败");
                }
            }
        };
        DeviceManager.getInstance().systemVersion(versionName,1, callback);
    }

    public void removeUser(Runnable runnable){
        JsonResult callback = new JsonResult() {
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
                        Utils.showToast("账号注销成功");
                        // Session state is cleared before the caller's runnable and the login page
                        // open, so both see a logged-out state.
                        BaseViewModel.this.clear();
                        runnable.run();
                        // The login page is opened with a removeuser query so it can tell this
                        // case from a plain logout.
                        LoginActivity.openUrl("file:///android_asset/www/login.html?removeuser");
                    }else {
                        Utils.showToast(response.getMsg());
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        };
        DeviceManager.getInstance().removeUser(callback);
    }

    public void logout() {
        clear();
        LoginActivity.openUrl("file:///android_asset/www/login.html");
    }

    /**
     * Steps run in this order because each earlier one still uses dataCenter, which is nulled
     * last.
     */
    private void clear(){
        // LiveData.setValue must be called on the main thread, so clear has to run there.
        dataCenter.getAccountExpiredLiveData().setValue(null);
        dataCenter.setUser(null);
        dataCenter.disconnectDevice();
        WRCApplication.getAppStore().setAccount(null);
        WRCApplication.getMqtt().stop();
        setDataCenter(null);
    }

}
