/*
 * Pairs a description's kind with its SDP text; OfferOptions and RemoteDescription create the
 * OFFER and ANSWER messages.
 */
package sdk.core.rtc;

/**
 * A local session description of a call, handed to PeerConnectionWrapper.Observer to be sent.
 */
public class SdpMessage {
    public enum SdpType {
        OFFER, PRANSWER, ANSWER
    }

    public final SdpType type;
    public final String sdp;

    public SdpMessage(SdpType type, String sdp) {
        this.type = type;
        this.sdp = sdp;
    }
}
