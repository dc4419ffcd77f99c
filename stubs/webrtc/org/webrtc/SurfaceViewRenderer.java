package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

/**
 * Stands in for WebRTC's org.webrtc.SurfaceViewRenderer: an Android view that a video track
 * renders into once init() has run.
 */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    public boolean initialized;
    public boolean mirror;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    /**
     * No EGL renderer is started; only the flag changes, so nothing is drawn.
     */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) {
        if (initialized) throw new IllegalStateException("Already initialized");
        initialized = true;
    }

    public void release() {
        initialized = false;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }
}
