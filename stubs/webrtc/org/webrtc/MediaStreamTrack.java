package org.webrtc;

/** Stands in for WebRTC's org.webrtc.MediaStreamTrack: a track that can be enabled and disabled. */
public class MediaStreamTrack {
    private final String id;
    private volatile boolean enabled = true;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        // Always true here; WebRTC returns the native setter's result.
        return true;
    }

    public void dispose() {
    }
}
