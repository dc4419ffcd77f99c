/*
 * Carries a subscribe answer into the same SDP handling as publish.
 */
package app.conference;

import app.net.async.http.signaling.ResponseCallback;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The room server's answer to "subscribe": [answer SDP], set like a publish answer. request is the
 * subscribe request it answers.
 */
public class SubscribeResponse implements ResponseCallback {
    public final VideoRoomClient.SdpHandler sdpHandler;
    public final JSONObject request;

    public SubscribeResponse(VideoRoomClient.SdpHandler sdpHandler, JSONObject request) {
        this.sdpHandler = sdpHandler;
        this.request = request;
    }

    @Override
    public void onResponse(JSONArray data) {
        // Handled exactly like a publish answer: only SDP text starting with "v=" is applied, to
        // the stream's current peer connection.
        PublishResponse.setAnswer(sdpHandler, data);
    }
}
