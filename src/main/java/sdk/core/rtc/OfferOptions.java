/*
 * One object serves as the SdpObserver for both steps of an offer, creating it and then setting
 * it, so it sees onCreateSuccess and then onSetSuccess. The created description is kept in offer
 * for the second step to send. Each step looks up the call's current wrapper and does nothing once
 * it is gone.
 */
package sdk.core.rtc;

import com.milatro.call.MilatroCall;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Takes one offer of a call through the engine: the created offer is set as the local
 * description, and once set it goes to the call's observer to be sent. iceRestart tells an ICE
 * restart offer from a first one.
 */
public class OfferOptions implements SdpObserver {
    public final boolean iceRestart;
    public final MilatroCall call;
    public SessionDescription offer;

    public OfferOptions(boolean iceRestart, MilatroCall call) {
        this.iceRestart = iceRestart;
        this.call = call;
    }

    /** Nothing is set when the call has already closed its peer connection. */
    @Override
    public void onCreateSuccess(SessionDescription sdp) {
        PeerConnectionWrapper wrapper = call.getPeerConnection();
        if (wrapper != null) {
            // Kept so onSetSuccess can send the same description text once the engine has set it.
            offer = sdp;
            wrapper.peerConnection.setLocalDescription(this, sdp);
        }
    }

    @Override
    public void onSetSuccess() {
        PeerConnectionWrapper wrapper = call.getPeerConnection();
        if (wrapper != null) {
            // offerSent becomes true before the Observer is handed the offer to send.
            wrapper.setOfferSent(true);
            wrapper.observer.onLocalDescription(new SdpMessage(SdpMessage.SdpType.OFFER, offer.description));
        }
    }

    /** A failed offer is dropped; the call keeps its current media. */
    @Override
    public void onCreateFailure(String error) {
    }

    @Override
    public void onSetFailure(String error) {
    }
}
