// Stand-in for the native-only WebRTC library (org.webrtc has no JVM build).
package org.webrtc.audio;

public interface AudioDeviceModule {
    void setMicrophoneMute(boolean mute);

    void release();
}
