/*
 * Routes the room server's ICE candidates to the right peer connection, looking in one of two maps
 * of the client depending on the message's id field.
 */
package app.conference;

import app.net.async.http.signaling.EventListener;
import app.net.async.http.signaling.ResponseCallback;

import com.milatro.conference.MilatroStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;

/**
 * Handles "signaling_message_erizo": [{streamId or peerId, mess}]. streamId names a published
 * stream and peerId a subscribed one; a "candidate" message adds the room server's ICE candidate
 * to that stream's peer connection. Other messages and unknown streams are ignored.
 */
public class SignalingMessageListener implements EventListener {
    public final VideoRoomClient client;

    public SignalingMessageListener(VideoRoomClient client) {
        this.client = client;
    }

    @Override
    public void onEvent(JSONArray jsonArray, ResponseCallback responseCallback) {
        try {
            // An empty array or any missing field throws JSONException, which is logged below.
            JSONObject json = jsonArray.getJSONObject(0);
            // peerId wins when both ids are present.
            MilatroStream stream = json.has("peerId")
                    ? client.remoteStreams.get(json.getString("peerId"))
                    : client.pendingStreams.get(json.getString("streamId"));
            JSONObject mess = json.getJSONObject("mess");
            if (stream == null || stream.peerConnection == null || !"candidate".equals(mess.optString("type"))) {
                return;
            }
            JSONObject candidate = mess.getJSONObject("candidate");
            // The constructor order is sdpMid, sdpMLineIndex, then the candidate line.
            stream.peerConnection.addIceCandidate(new IceCandidate(candidate.getString("sdpMid"),
                    candidate.getInt("sdpMLineIndex"), candidate.getString("candidate")));
        } catch (JSONException e) {
            // The whole array is logged, so the malformed field can be seen.
            client.log("signaling message dropped: " + jsonArray);
        }
    }
}
