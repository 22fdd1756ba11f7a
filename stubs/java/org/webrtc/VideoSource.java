// Stand-in for the native-only WebRTC library (org.webrtc has no JVM build): its capturer
// observer takes no frames, since the stand-in capturers deliver none.
package org.webrtc;

public class VideoSource {
    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
        }

        @Override
        public void onCapturerStopped() {
        }
    };

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }
}
