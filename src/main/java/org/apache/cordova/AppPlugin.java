/*
 * Exposes app features to a web page through Cordova. execute matches the action name sent from
 * JavaScript and answers once through the CallbackContext with a JSON envelope from wrapResult:
 * ret, an optional msg and optional data. Account, connected-device and file-transfer state are
 * read from and written to the application's data center and app store. Login, logout and
 * upload-screen requests are broadcast on the default EventBus rather than handled here. File
 * actions resolve names against the public Downloads directory from getPath, and resolveInDir
 * keeps name lookups inside it.
 */
package org.apache.cordova;

import android.os.Environment;
import android.text.TextUtils;

import com.zentenia.util.JsonUtils;
import com.quavomex.brid.windows.DataCenter;
import com.quavomex.brid.windows.WRCApplication;
import com.quavomex.brid.windows.event.LoginEvent;
import com.quavomex.brid.windows.event.UploadFileEvent;
import com.quavomex.brid.windows.model.Account;
import com.quavomex.brid.windows.model.Device;
import com.quavomex.brid.windows.model.DownloadInfo;
import com.quavomex.brid.windows.model.UploadInfo;
import com.quavomex.brid.windows.net.Urls;
import com.quavomex.brid.windows.util.FileOpen;
import com.quavomex.brid.windows.util.Utils;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * 接受web页面的调用：如：执行安卓App app提供给web的接口
 * app 接口
 */
public class AppPlugin extends CordovaPlugin {


    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    /**
     * Returns false for an unknown action, which Cordova treats as unsupported. Handled actions
     * return true after answering, except the about branch when there is no user.
     */
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        Timber.d("接受JS请求 action:%s", action);
        if (action.equals("login")) {//Js：登录
            login(args, callbackContext);
        } else if (action.equals("logout")) {//Js：登出
            logout(args, callbackContext);
        } else if (action.equals("baseUrl")) {//Js：后台地址
            // The two-argument wrapResult puts the URL string directly under data.
            callbackContext.success(wrapResult(200, Urls.BASE_URL));
        } else if (action.equals("showProgress")) {//Js：显示进度框
            try {
                String param = args.optString(0);
                // A missing or empty first argument falls back to the progress dialog without
                // text.
                if (TextUtils.isEmpty(param)) {
                    Utils.showProgress();
                } else {
                    Utils.showProgress(param);
                }
                callbackContext.success(wrapResult(200, null, null));
            } catch (Exception ex) {
                callbackContext.error(wrapResult(500, ex.getMessage(), null));
            }
        } else if (action.equals("dismissProgress")) {//Js：关闭进度框
            try {
                Utils.dismissProgress();
                callbackContext.success(wrapResult(200, null, null));
            } catch (Exception ex) {
                callbackContext.error(wrapResult(500, ex.getMessage(), null));
            }
        } else if (action.equals("showToast")) {//Js：显示Toast
            try {
                String param = args.optString(0);
                Utils.showToast(param);
                callbackContext.success(wrapResult(200, null, null));
            } catch (Exception ex) {
                callbackContext.error(wrapResult(500, ex.getMessage(), null));
            }
        } else if (action.equals("controlInfo")) {//Js：控制页面数据
            try {
                DataCenter dataCenter = WRCApplication.getInstance().getDataCenter();
                Device device = dataCenter.getConnectDevice();
                long uid = WRCApplication.getAppStore().getAccount().getUid();
                JSONObject jo = new JSONObject();
                // The device is serialised to JSON text and parsed back into a JSONObject so that
                // it nests as an object rather than a string. Any exception in this branch becomes
                // a 500 error carrying its message.
                JSONObject data = new JSONObject(JsonUtils.toJson(device));
                System.out.println(data);
                jo.putOpt("device", data);
                jo.put("userId", device.getUserId());
                jo.put("uid", uid);
                callbackContext.success(wrapResult(200, null, jo));
            } catch (Exception ex) {
                callbackContext.error(wrapResult(500, ex.getMessage(), null));
            }

        } else if (action.equals("about")) {//Js：关于页面数据
            try {
                DataCenter dataCenter = WRCApplication.getInstance().getDataCenter();
                // Without a logged-in user this reports 401 and returns false instead of true.
                if (dataCenter.getUser() == null) {
                    callbackContext.error(wrapResult(401, "账号过期，请重新登录", null));
                    return false;
                }
                long uid = WRCApplication.getAppStore().getAccount().getUid();

                JSONObject jo = new JSONObject();
                jo.put("uid", uid);
                jo.put("nickname", dataCenter.getUser().getNickname());
                callbackContext.success(wrapResult(200, null, jo));
            } catch (Exception ex) {
                callbackContext.error(wrapResult(500, ex.getMessage(), null));
            }

        } else if (action.equals("uploads")) {//Js：打开上传界面
            // Only posts an event; opening the upload screen is left to its subscribers.
            EventBus.getDefault().post(new UploadFileEvent(true));
            callbackContext.success(wrapResult(200, null, null));
        } else if (action.equals("upload_files")) {//Js：上传文件列表
            // The list goes back as JSON text under data, not as a nested object.
            callbackContext.success(wrapResult(200, JsonUtils.toJson(WRCApplication.getInstance().getDataCenter().getFileProgress().getUploadInfos())));
        } else if (action.equals("upload_files_delete")) {//Js：删除上传文件

            String param = args.optString(0);
            // Removal is keyed on an UploadInfo built from the path with every other field zero.
            // The response carries the remaining list.
            WRCApplication.getInstance().getDataCenter().getFileProgress().remove(new UploadInfo(param, 0L, 0, 0));

            callbackContext.success(wrapResult(200, JsonUtils.toJson(WRCApplication.getInstance().getDataCenter().getFileProgress().getUploadInfos())));
        } else if (action.equals("download_files")) {//Js：下载文件列表
            callbackContext.success(wrapResult(200, JsonUtils.toJson(WRCApplication.getInstance().getDataCenter().getFileProgress().getDownloadInfos())));
        } else if (action.equals("download_files_delete")) {//Js：删除下载文件
            String param = args.optString(0);
            // A second argument of "1" also deletes the file from Downloads, matched by the part
            // after the last backslash. For example, C:\docs\a.txt matches a.txt, and a name
            // without backslashes is used whole.
            if ("1".equals(args.optString(1))) {
                int index = param.lastIndexOf('\\');
                File file = new File(getPath("android"));
                File[] flist = file.listFiles();//得到文件夹中的文件
                if (flist != null && flist.length != 0) {
                    for (File f : flist) {//得到指定文件下的文件
                        //判断是否是文件
                        if (f.isFile() && f.getName().equals(param.substring(index + 1)) && !f.delete()) {
                            callbackContext.error(wrapResult(500, "删除失败", null));
                            return true;
                        }
                    }
                }
            }
            // Reached after a successful delete, when nothing matched, when the folder could not
            // be listed, or when no deletion was asked for. The record is removed in each of these
            // cases.
            WRCApplication.getInstance().getDataCenter().getFileProgress().remove(new DownloadInfo(param, 0L, 0, 0L, 0));

            callbackContext.success(wrapResult(200, JsonUtils.toJson(WRCApplication.getInstance().getDataCenter().getFileProgress().getDownloadInfos())));
        } else if (action.equals("download_files_view")) {//Js：查看内存文件

            String param = args.optString(0);
            String type = args.optString(1);
            File file = null;
            // Type "1" opens the argument as a full path. Type "0" looks up only the name after
            // the last backslash inside Downloads. Any other type leaves file null and yields a
            // 500 error.
            if ("1".equals(type)) {
                System.out.println(param + " " + type);
                file = new File(param);
            } else if ("0".equals(type)) {
                int index = param.lastIndexOf("\\");
                file = resolveInDir(getPath("android"), param.substring(index + 1));

            }
            if (file == null) {
                callbackContext.error(wrapResult(500, "文件不存在", null));
                return true;
            }
            FileOpen.openFile(webView.getContext(), file);
            callbackContext.success(wrapResult(200, null, null));

        } else {
            return false;
        }
        return true;
    }

    /**
     * Canonicalises both the directory and the joined path, which resolves ".." and symbolic
     * links. The file is returned only when its path starts with the directory plus a separator,
     * so "../a.txt" gives null. An IOException is logged and also gives null.
     */
    private static File resolveInDir(String dirPath, String name) {
        try {
            File dir = new File(dirPath).getCanonicalFile();
            File f = new File(dir, name).getCanonicalFile();
            if (f.getPath().startsWith(dir.getPath() + File.separator)) {
                return f;
            }
        } catch (IOException e) {
            Timber.d(e, "resolveInDir");
        }
        return null;
    }

    /**
     * Only the type "android" gives a path, the Downloads folder under external storage; any other
     * type returns null.
     */
    protected String getPath(String type) {
        String sdPath = null;
        if (type.equals("android")) {
            sdPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_DOWNLOADS;//获取下载目录
        }
        return sdPath;
    }

    /**
     * 登录：
     *
     * @param args            JS传的参数
     * @param callbackContext App的返回结果
     */
    public void login(CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        // The first argument is JSON text turned into an Account through a Gson TypeToken. The
        // account is stored before LoginEvent is posted, so it is already in the app store when
        // subscribers receive the event. Any exception is answered with code 100500.
        try {
            String param = args.optString(0);

            Account account = JsonUtils.fromJson(param, new TypeToken<Account>() {
            }.getType());
            WRCApplication.getAppStore().setAccount(account);
            EventBus.getDefault().post(new LoginEvent(true));
            Timber.d("login. 登录成功");
            callbackContext.success(wrapResult(200, null, null));
        } catch (Exception ex) {
            callbackContext.error(wrapResult(100500, ex.getMessage(), null));
        }
    }

    /**
     * 登出：
     */
    public void logout(CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        try {
            args.optString(0);
            // Clears the account before posting LoginEvent(false), in the same order as login.
            WRCApplication.getAppStore().setAccount(null);
            EventBus.getDefault().post(new LoginEvent(false));
            callbackContext.success(wrapResult(200, null, null));
        } catch (Exception ex) {
            callbackContext.error(wrapResult(100500, ex.getMessage(), null));
        }
    }

    /**
     * 封装返回给App的对象
     *
     * @param code 状态码
     * @param msg  提示信息
     * @param data 请求数据
     */
    public JSONObject wrapResult(int code, String msg, JSONObject data) throws JSONException {
        // The msg and data keys are left out when null, so wrapResult(200, null, null) gives
        // {"ret":200}.
        JSONObject jo = new JSONObject();
        jo.put("ret", code);
        if (msg != null) {
            jo.put("msg", msg);
        }
        if (data != null) {
            jo.put("data", data);
        }
        return jo;
    }

    /**
     * Same envelope, but data is a plain string and there is no msg. The URL and the JSON list
     * texts are sent this way.
     */
    public JSONObject wrapResult(int code, String data) throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put("ret", code);
        if (data != null) {
            jo.put("data", data);
        }
        return jo;
    }
}
