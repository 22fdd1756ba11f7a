package com.quarira.org;

import android.content.Context;
import android.util.AttributeSet;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

/**
 * The remote desktop's video view: a SurfaceViewRenderer that also runs the first-frame
 * listeners. Each listener set runs once, on the first frame after init; the view keeps every
 * one set, since the desktop view and the room each set their own.
 */
public class RTCVideoView extends SurfaceViewRenderer {
    private final List<Runnable> firstFrameEventListeners = new CopyOnWriteArrayList<>();

    public RTCVideoView(Context context) {
        super(context);
    }

    public RTCVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFirstFrameEventListener(Runnable listener) {
        firstFrameEventListeners.add(listener);
    }

    @Override
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        super.init(sharedContext, new RendererCommon.RendererEvents() {
            @Override
            public void onFirstFrameRendered() {
                if (rendererEvents != null) rendererEvents.onFirstFrameRendered();
                for (Runnable listener : firstFrameEventListeners) {
                    firstFrameEventListeners.remove(listener);
                    listener.run();
                }
            }

            @Override
            public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
                if (rendererEvents != null) rendererEvents.onFrameResolutionChanged(videoWidth, videoHeight, rotation);
            }
        });
    }
}
