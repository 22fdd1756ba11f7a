/*
 * Callback base for HttpRequest.post: post fills url, headers and params, then an OkHttp thread
 * calls doError or doResponse. doResponse parses the reply into ret, msg and data, keeps them in
 * fields and wraps them in a Response. Both paths hand off to the UI thread, where subclasses
 * implement onResponse and may override onError.
 */
package com.quavomex.brid.windows.net;

import com.zentenia.util.ThreadUtil;
import com.quavomex.brid.windows.R;
import com.quavomex.brid.windows.WRCApplication;
import com.quavomex.brid.windows.util.Utils;

import okhttp3.Call;

import org.json.JSONObject;

import timber.log.Timber;

public abstract class JsonResult {

    protected String url;
    protected Object headers;
    protected JsonParams params;
    protected int ret;
    protected String msg;
    protected Object data;

    public void setUrl(String url) {
        this.url = url;
    }

    public void setHeaders(Object headers) {
        this.headers = headers;
    }

    public void setParams(JsonParams params) {
        this.params = params;
    }

    /**
     * Success means the server's ret field was 200; the HTTP status is not consulted, and a parse
     * failure sets ret to 500.
     */
    public boolean isSuccess() {
        return ret == 200;
    }

    public String getUrl() {
        return url;
    }

    public Object getHeaders() {
        return headers;
    }

    public JsonParams getParams() {
        return params;
    }

    public int getRet() {
        return ret;
    }

    public String getMsg() {
        return msg;
    }

    public Object getData() {
        return data;
    }

    public void showNetworkError() {
        Utils.showToast(WRCApplication.getInstance().getString(R.string.network_error));
    }

    public void doError(Call call, Exception e) {
        ThreadUtil.runOnUiThread(() -> onError(call, e));
    }

    /**
     * ret, msg and timestamp are required and data is optional:
     * {"ret":200,"msg":"ok","timestamp":5} gives a success with data null, while an empty body or
     * a missing msg lands in the catch with ret 500 and the current time as timestamp. The code
     * parameter is only logged.
     */
    public void doResponse(int code, String body) {
        Timber.d("url: %s headers %s \nparams:%s \ncode: %s \nresult: %s", url, headers, params, code, body);
        Response<Object> response;
        try {
            JSONObject object = new JSONObject(body);
            ret = object.getInt("ret");
            msg = object.getString("msg");
            data = object.opt("data");
            long ts = object.getLong("timestamp");
            response = new Response<>();
            response.setTimestamp(ts);
            response.setRet(ret);
            response.setMsg(msg);
            response.setData(data);
        } catch (Exception e) {
            Timber.e(e, "JSON转换异常\n%s", body);
            ret = 500;
            msg = "服务器异常";
            data = null;
            response = new Response<>();
            response.setRet(500);
            response.setMsg("服务器异常");
            response.setTimestamp(System.currentTimeMillis());
        }
        // The lambda needs an effectively final copy because response is assigned in two branches.
        Response<Object> finalResponse = response;
        ThreadUtil.runOnUiThread(() -> onResponse(finalResponse));
    }

    /**
     * 请求失败回调方法 在主线程执行
     *
     * @param call      请求队列
     * @param exception 请求异常
     */
    public void onError(Call call, Exception exception) {

    }

    /**
     * 处理返回的业务逻辑 可以直接进行界面更新操作
     *
     * @param response 业务对象
     */
    public abstract void onResponse(Response<Object> response);

}
