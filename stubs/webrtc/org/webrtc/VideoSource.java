package org.webrtc;

/** Stands in for WebRTC's org.webrtc.VideoSource, fed by a capturer. */
public class VideoSource extends MediaSource {
    /**
     * Frames given to this observer go nowhere, unlike WebRTC's source.
     */
    private final CapturerObserver observer = new CapturerObserver() {
    };

    public CapturerObserver getCapturerObserver() {
        return observer;
    }
}
