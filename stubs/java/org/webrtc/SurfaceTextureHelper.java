// Stand-in for the native-only WebRTC library (org.webrtc has no JVM build): no texture is made,
// since the stand-in capturers deliver no frames.
package org.webrtc;

public class SurfaceTextureHelper {
    private SurfaceTextureHelper() {
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }
}
