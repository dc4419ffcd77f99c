package org.webrtc;

/** Stands in for WebRTC's org.webrtc.SurfaceTextureHelper, the texture a camera captures into. */
public class SurfaceTextureHelper {
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        // Never null here, unlike WebRTC when setup fails.
        return new SurfaceTextureHelper();
    }

    public void dispose() {
    }
}
