package org.webrtc;

/** Stands in for WebRTC's org.webrtc.MediaSource. */
public class MediaSource {
    /**
     * Empty here, while WebRTC's dispose frees the native source.
     */
    public void dispose() {
    }
}
