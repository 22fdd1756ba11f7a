// Stand-in for the native-only WebRTC library (org.webrtc has no JVM build): the cameras are the
// ones CameraManager lists; a capturer made here starts and stops but delivers no frames.
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraManager;

public class Camera2Enumerator {
    private final CameraManager cameraManager;

    public Camera2Enumerator(Context context) {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    public String[] getDeviceNames() {
        try {
            return cameraManager.getCameraIdList();
        } catch (Exception e) {
            return new String[0];
        }
    }

    public CameraVideoCapturer createCapturer(String deviceName, Object eventsHandler) {
        return new CameraVideoCapturer() {
            private final String[] names = getDeviceNames();
            private int index = Math.max(0, java.util.Arrays.asList(names).indexOf(deviceName));
            private CapturerObserver observer;

            @Override
            public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver capturerObserver) {
                observer = capturerObserver;
            }

            @Override
            public void startCapture(int width, int height, int framerate) {
                // Reports success at once without opening any camera; WebRTC reports only after
                // its camera session starts.
                observer.onCapturerStarted(true);
            }

            @Override
            public void stopCapture() {
                observer.onCapturerStopped();
            }

            @Override
            public void dispose() {
            }

            @Override
            public void switchCamera(CameraSwitchHandler handler) {
                if (names.length < 2) {
                    if (handler != null) handler.onCameraSwitchError("No camera to switch to.");
                    return;
                }
                index = (index + 1) % names.length;
                // Always passes false here, whereas WebRTC passes whether the newly chosen camera
                // faces the front.
                if (handler != null) handler.onCameraSwitchDone(false);
            }
        };
    }
}
