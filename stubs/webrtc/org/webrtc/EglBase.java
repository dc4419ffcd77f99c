package org.webrtc;

/** Stands in for WebRTC's org.webrtc.EglBase, the GL context renderers and codecs share. */
public class EglBase {
    public interface Context {
    }

    private final Context context = new Context() {
    };

    /**
     * Makes no EGL context, unlike WebRTC.
     */
    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {
    }
}
