// Stand-in for the native-only WebRTC library (org.webrtc has no JVM build): a SurfaceView that
// a video track takes as its sink. No frames arrive here, so it draws nothing and its renderer
// events and frame listeners never fire.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
    }

    public void setEnableHardwareScaler(boolean enabled) {
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
    }

    public void addFrameListener(EglRenderer.FrameListener listener, float scale) {
    }

    public void release() {
    }
}
