/*
 * Carries an engine candidate's three fields as plain values, so the Observer needs no engine
 * types.
 */
package sdk.core.rtc;

/**
 * A local ICE candidate of a call, handed to PeerConnectionWrapper.Observer to be sent.
 */
public class IceCandidateInfo {
    public final String sdpMid;
    /**
     * Index of the SDP media section the candidate belongs to.
     */
    public final int sdpMLineIndex;
    public final String candidate;

    public IceCandidateInfo(String sdpMid, int sdpMLineIndex, String candidate) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.candidate = candidate;
    }
}
