package org.webrtc;

/** Stands in for WebRTC's org.webrtc.CapturerObserver, which takes a capturer's frames. */
public interface CapturerObserver {
}
