/*
 * Turns a publish reply array into a remote description. The shared static setAnswer lets
 * SubscribeResponse apply the same rule without duplicating it.
 */
package app.conference;

import app.net.async.http.signaling.ResponseCallback;

import org.json.JSONArray;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

/**
 * The room server's answer to "publish": [answer SDP]. The answer becomes the remote description
 * of the stream's peer connection; any other answer is ignored.
 */
public class PublishResponse implements ResponseCallback {
    public final VideoRoomClient.SdpHandler sdpHandler;

    public PublishResponse(VideoRoomClient.SdpHandler sdpHandler) {
        this.sdpHandler = sdpHandler;
    }

    @Override
    public void onResponse(JSONArray data) {
        setAnswer(sdpHandler, data);
    }

    /**
     * Sets data's first element, when it is SDP text, as the answer of sdpHandler's stream.
     */
    static void setAnswer(VideoRoomClient.SdpHandler sdpHandler, JSONArray data) {
        // optString gives "" when index 0 is missing, so an empty reply fails the check below.
        String sdp = data.optString(0, "");
        PeerConnection peerConnection = sdpHandler.stream.peerConnection;
        // Every SDP text begins with "v=", so error strings and empty replies never reach
        // setRemoteDescription. sdpHandler also serves as the observer of that call.
        if (sdp.startsWith("v=") && peerConnection != null) {
            peerConnection.setRemoteDescription(sdpHandler, new SessionDescription(SessionDescription.Type.ANSWER, sdp));
        }
    }
}
