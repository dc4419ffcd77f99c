package org.webrtc;

/** Stands in for WebRTC's org.webrtc.RendererCommon. */
public class RendererCommon {
    /** Told of a renderer's first frame and frame size changes. */
    public interface RendererEvents {
    }
}
