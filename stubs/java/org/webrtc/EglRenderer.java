// Stand-in for the native-only WebRTC library (org.webrtc has no JVM build): only the frame
// listener type that the app's views implement.
package org.webrtc;

import android.graphics.Bitmap;

public class EglRenderer {
    public interface FrameListener {
        void onFrame(Bitmap frame);
    }
}
