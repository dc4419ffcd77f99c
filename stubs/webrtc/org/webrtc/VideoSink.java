package org.webrtc;

/** Stands in for WebRTC's org.webrtc.VideoSink, a receiver of a video track's frames. */
public interface VideoSink {
}
