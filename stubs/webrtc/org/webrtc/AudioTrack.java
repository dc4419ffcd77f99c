package org.webrtc;

/** Stands in for WebRTC's org.webrtc.AudioTrack. */
public class AudioTrack extends MediaStreamTrack {
    /**
     * WebRTC takes a native pointer here.
     */
    AudioTrack(String id) {
        super(id);
    }
}
