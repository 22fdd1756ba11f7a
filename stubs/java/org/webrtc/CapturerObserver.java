// Stand-in for the native-only WebRTC library (org.webrtc has no JVM build).
package org.webrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();
}
