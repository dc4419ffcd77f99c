package org.webrtc;

/** Stands in for WebRTC's org.webrtc.RTCStatsCollectorCallback, which receives a stats report. */
public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
