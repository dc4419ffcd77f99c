package org.webrtc;

/** Stands in for WebRTC's org.webrtc.SdpObserver, told how creating or setting an SDP went. */
public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
