package org.quarira.sdk.webrtc;

import android.content.Context;
import android.util.AttributeSet;

import org.webrtc.MediaStream;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

/**
 * Shows the first video track of a stream the engine holds, found by its tag.
 */
public class WebrtcVideoView extends SurfaceViewRenderer {
    private WebrtcEngine webrtcEngine;
    private VideoTrack videoTrack;
    private boolean initialized;

    public WebrtcVideoView(Context context) {
        super(context);
    }

    public WebrtcVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setWebrtcEngine(WebrtcEngine webrtcEngine) {
        this.webrtcEngine = webrtcEngine;
    }

    /**
     * Replaces the track shown; a tag with no stream, or a stream with no video, shows nothing.
     */
    public void setStream(String streamTag) {
        if (videoTrack != null) {
            videoTrack.removeSink(this);
            videoTrack = null;
        }
        MediaStream stream = webrtcEngine == null || streamTag == null ? null : webrtcEngine.getStreamForTag(streamTag);
        if (stream == null || stream.videoTracks.isEmpty()) {
            return;
        }
        if (!initialized) {
            init(EglUtils.getRootEglBaseContext(), null);
            initialized = true;
        }
        videoTrack = stream.videoTracks.get(0);
        videoTrack.addSink(this);
    }
}
