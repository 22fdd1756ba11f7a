/*
 * Declares a connection that carries string messages between a sender id and a recipient id, with
 * a Callback that receives open, close, message and error notifications.
 */
package org.quarira.sdk;

public interface MessageChannel {

    public static final int ERROR_CONNECTION_FAILED=11000;
    public static final int ERROR_CONNECTION_LOST=12000;

    public void setCallback(Callback cb);
    public void setSender(long sender);
    public void setTo(long to);
    public abstract boolean isConnected();
    public void sendMessage(String message);
    public void connect();
    public void close();
    public interface Callback{
        public void onOpen();
        public void onClosed();
        void onMessage(String message);

        public void onError(int errorCode, String errorReason);
    }
}
