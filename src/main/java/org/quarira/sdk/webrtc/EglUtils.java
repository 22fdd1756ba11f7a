package org.quarira.sdk.webrtc;

import org.webrtc.EglBase;

/**
 * One EGL context for the process, shared by the codecs and every renderer.
 */
public class EglUtils {
    private static EglBase rootEglBase;

    /**
     * Made on first use; null when EGL can't be set up on this device.
     */
    public static synchronized EglBase.Context getRootEglBaseContext() {
        if (rootEglBase == null) {
            try {
                rootEglBase = EglBase.create();
            } catch (RuntimeException e) {
                return null;
            }
        }
        return rootEglBase.getEglBaseContext();
    }
}
