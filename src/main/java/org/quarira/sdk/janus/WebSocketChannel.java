/*
 * Opens one OkHttp WebSocket to a URL and forwards its open, text message, close and failure
 * events to a single WebSocketCallback. send and close act on the socket from the latest connect
 * and do nothing before the first one.
 */
package org.quarira.sdk.janus;

import org.quarira.sdk.util.LOG;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * The WebSocket to the Janus server, speaking its "janus-protocol" subprotocol. The callback is
 * called on OkHttp's thread; a failed connection is reported as closed.
 */
public class WebSocketChannel {
    private static final String TAG = "WebSocketChannel";
    private final OkHttpClient client = new OkHttpClient();
    private WebSocket webSocket;
    private WebSocketCallback callback;

    public void setWebSocketCallback(WebSocketCallback callback) {
        this.callback = callback;
    }

    public void connect(String url) {
        Request request = new Request.Builder().url(url).header("Sec-WebSocket-Protocol", "janus-protocol").build();
        webSocket = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                // The callback must be set before connect; every listener method calls it without
                // a null check.
                callback.onOpen();
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                callback.onMessage(text);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                callback.onClosed();
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                // The URL and the cause are logged, then the failure goes through onClosed so
                // callers handle a single end path.
                LOG.e(TAG, "connect %s failed", url, t);
                callback.onClosed();
            }
        });
    }

    public void send(String message) {
        if (webSocket != null) {
            webSocket.send(message);
        }
    }

    public void close() {
        if (webSocket != null) {
            // 1000 is the WebSocket normal-closure code; onClosed fires once the server completes
            // the close.
            webSocket.close(1000, null);
        }
    }

    public interface WebSocketCallback {
        void onOpen();

        void onClosed();

        void onMessage(String message);
    }
}
