// Stand-in for the native-only WebRTC library (org.webrtc has no JVM build): an EGL context
// holder with no EGL behind it, since the stand-in renderers draw nothing.
package org.webrtc;

public interface EglBase {
    interface Context {
    }

    static EglBase create() {
        Context context = new Context() {
        };
        return new EglBase() {
            @Override
            public Context getEglBaseContext() {
                return context;
            }
        };
    }

    Context getEglBaseContext();
}
