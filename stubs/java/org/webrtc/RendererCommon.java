// Stand-in for the native-only WebRTC library (org.webrtc has no JVM build): the renderer types
// the app's views name.
package org.webrtc;

public class RendererCommon {
    public interface RendererEvents {
        void onFirstFrameRendered();

        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
    }

    public enum ScalingType {SCALE_ASPECT_FIT}
}
