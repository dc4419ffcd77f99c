/*
 * Handles the server's reply to the "token" request. On success it marks the client connected,
 * appends the ICE servers and flags the room as connected. Depending on the client's paused flag,
 * it then either reports the room connected or posts a RoomReconnectTask. Last, it turns the
 * listed streams into MilatroStream objects, skips the local user's, keeps one per remote user,
 * records each in remoteStreams and passes it to VideoRoomClient.addStream.
 */
package app.conference;

import app.net.async.http.signaling.ResponseCallback;

import com.milatro.conference.MilatroStream;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroRoomListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TokenResponse implements ResponseCallback {
    public final ConnectCallback connectCallback;

    public TokenResponse(ConnectCallback callback) {
        this.connectCallback = callback;
    }

    /**
     * Expects ["success", {iceServers, streams}], with "success" matched ignoring case. Any other
     * first element reports error 3000 unless milatroClient.isPaused() is true. Nothing happens once
     * client or room is gone.
     */
    @Override
    public void onResponse(JSONArray data) {
        connectCallback.client.log("send token result: " + data);

        try {
            if (connectCallback.client.milatroClient == null) {
                return;
            }
            if (connectCallback.client.room == null) {
                return;
            }
            boolean success = false;

            // getString(0) throws JSONException on an empty array. The outer catch absorbs it, so
            // neither an error nor a connect is reported in that case.
            if ("success".equalsIgnoreCase(data.getString(0))) {
                success = true;
            }
            if (!success) {
                MilatroRoomListener listener = connectCallback.client.room.getListener();
                if (!connectCallback.client.milatroClient.isPaused()) {
                    if (listener != null) {
                        listener.onRoomError(connectCallback.client.room, new MilatroError(3000, "Connect room failed."));
                    }
                }
                return;
            }
            // The state and ICE servers are set before any listener is told. A publish or
            // subscribe started from onRoomConnected therefore finds iceServers already filled.
            connectCallback.client.state = VideoRoomClient.ConnectionState.kConnected;
            JSONObject msg = data.getJSONObject(1);
            JSONArray iceServersArray = msg.getJSONArray("iceServers");
            // parseIceServers appends to the client's list without clearing it, so every
            // successful reply adds its servers again.
            connectCallback.client.parseIceServers(iceServersArray);
            connectCallback.client.room.setConnected(true);
            MilatroRoomListener listener = connectCallback.client.room.getListener();
            // When isPaused() is false, setPaused(true) is set and onRoomConnected fires; otherwise a
            // RoomReconnectTask is posted to the handler instead.
            if (!connectCallback.client.milatroClient.isPaused()) {
                connectCallback.client.milatroClient.setPaused(true);
                if (listener != null) {
                    listener.onRoomConnected(connectCallback.client.room);
                }
            } else {
                // The task receives this response object rather than the room.
                connectCallback.client.handler.post(new RoomReconnectTask(this));
            }

            // Keep only the newest stream of each remote user.
            JSONArray streams = msg.getJSONArray("streams");
            if (streams == null || streams.length() <= 0) {
                return;
            }
            Map<String, MilatroStream> streamsMap = new HashMap<>();
            for (int i = 0; i < streams.length(); i++) {
                JSONObject json = streams.getJSONObject(i);
                // Each entry becomes a fresh MilatroStream built with the client's context and
                // filled from its JSON.
                MilatroStream stream = new MilatroStream(connectCallback.client.context);
                stream.fromJson(json);

                String userId = stream.getUserId();
                // The local user's own streams are skipped, so this reply never leads to a
                // subscription to the client's own published media.
                boolean isLocal = userId.equals(connectCallback.client.milatroClient.getUserId());
                if (isLocal) {
                    continue;
                }
                long creationTime = stream.getCreatedAt();
                MilatroStream existing = streamsMap.get(userId);
                if (existing == null) {
                    streamsMap.put(userId, stream);
                } else {
                    // With >=, ties go to the later entry. For one user, getCreatedAt() values 5 then 5 keep
                    // the second stream, while 7 then 5 keep the first.
                    if (creationTime >= existing.getCreatedAt()) {
                        // Replace existing.
                        streamsMap.put(userId, stream);
                    }
                }
            }
            // HashMap order is unspecified, so addStream may be called for the remote users in any
            // order.
            for (String key : streamsMap.keySet()) {
                MilatroStream stream = streamsMap.get(key);
                // The stream is put in remoteStreams before addStream, so a later "onRemoveStream"
                // event for this id can find it.
                connectCallback.client.remoteStreams.put(stream.getId(), stream);
                connectCallback.client.addStream(stream);
            }
        } catch (JSONException e) {
        }
    }
}
