// Stand-in for the native-only WebRTC library (org.webrtc has no JVM build): no codecs here.
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
