package org.quarira.sdk.webrtc;

import android.app.Application;

import org.webrtc.PeerConnectionFactory;

/**
 * The application the engine works in. The first context made sets up WebRTC for the process.
 */
public class WebrtcContext {
    private static boolean initialized;
    private final Application application;

    public WebrtcContext(Application application) {
        this.application = application;
        synchronized (WebrtcContext.class) {
            if (!initialized) {
                PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(application)
                        .createInitializationOptions());
                initialized = true;
            }
        }
    }

    public Application getApplication() {
        return application;
    }
}
