package com.quavomex.brid.windows.net;

/**
 * The backend's reply body: ret 200 means success, msg is the text to show, data the payload.
 */
public class Response<T> {

    private int ret;
    private String msg;
    private T data;
    private long timestamp;

    public boolean isSuccess() {
        return ret == 200;
    }

    public int getRet() {
        return ret;
    }

    public void setRet(int ret) {
        this.ret = ret;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
