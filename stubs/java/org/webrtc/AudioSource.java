// Stand-in for the native-only WebRTC library (org.webrtc has no JVM build).
package org.webrtc;

public class AudioSource {
}
