package org.webrtc;

/** Stands in for WebRTC's org.webrtc.DataChannel (never opened here). */
public class DataChannel {
}
