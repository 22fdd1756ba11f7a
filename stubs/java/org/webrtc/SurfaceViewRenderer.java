// Stand-in for the native-only WebRTC library (org.webrtc has no JVM build): a SurfaceView that
// takes frames as a VideoSink and draws nothing. It still reports the first frame and its size
// to the renderer events, and hands frame listeners a blank bitmap of the frame's scaled size.
package org.webrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.SurfaceView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private RendererCommon.RendererEvents rendererEvents;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
    private final Map<EglRenderer.FrameListener, Float> frameListeners = new ConcurrentHashMap<>();
    private boolean firstFrameRendered;
    private int frameWidth;
    private int frameHeight;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        this.rendererEvents = rendererEvents;
        firstFrameRendered = false;
    }

    public void setEnableHardwareScaler(boolean enabled) {
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    public void addFrameListener(EglRenderer.FrameListener listener, float scale) {
        frameListeners.put(listener, scale);
    }

    public void release() {
        rendererEvents = null;
        frameListeners.clear();
    }

    @Override
    public void onFrame(VideoFrame frame) {
        RendererCommon.RendererEvents events = rendererEvents;
        if (frame.getRotatedWidth() != frameWidth || frame.getRotatedHeight() != frameHeight) {
            frameWidth = frame.getRotatedWidth();
            frameHeight = frame.getRotatedHeight();
            if (events != null) events.onFrameResolutionChanged(frameWidth, frameHeight, 0);
        }
        if (!firstFrameRendered) {
            firstFrameRendered = true;
            if (events != null) events.onFirstFrameRendered();
        }
        // Like the real renderer, each listener gets one frame and is then removed.
        for (Map.Entry<EglRenderer.FrameListener, Float> e : frameListeners.entrySet()) {
            frameListeners.remove(e.getKey());
            int w = Math.max(1, (int) (frameWidth * e.getValue()));
            int h = Math.max(1, (int) (frameHeight * e.getValue()));
            e.getKey().onFrame(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
        }
    }
}
