// Stand-in for the native-only WebRTC library (org.webrtc has no JVM build): no frames reach a
// sink here, so it is only the type a video track takes.
package org.webrtc;

public interface VideoSink {
}
