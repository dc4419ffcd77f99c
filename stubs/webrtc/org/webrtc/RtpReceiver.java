package org.webrtc;

/** Stands in for WebRTC's org.webrtc.RtpReceiver (named by PeerConnection.Observer only). */
public class RtpReceiver {
}
