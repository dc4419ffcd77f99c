/*
 * Handles the result of opening the signaling connection for a room. On failure it prints the
 * exception, may report a room error, and stops. On success it emits a "connection" event with
 * reconnect options. It then stores the connection on the VideoRoomClient, registers the client's
 * event listeners, and sends the "token" request, whose reply goes to TokenResponse.
 */
package app.conference;

import app.net.async.http.signaling.ConnectListener;
import app.net.async.http.signaling.SignalingConnection;

import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroRoomListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectCallback implements ConnectListener {
    public final VideoRoomClient client;
    /**
     * Decoded token JSON. Its "secure" flag is read when connecting, and the whole object is the
     * payload of the "token" request.
     */
    public final JSONObject tokenObject;

    public ConnectCallback(VideoRoomClient owner, JSONObject tokenJson) {
        this.client = owner;
        this.tokenObject = tokenJson;
    }

    /**
     * A failed connect reports error 2000 only when both milatroClient and room are set and
     * milatroClient.isPaused() is false; otherwise it is silent.
     */
    @Override
    public void onConnectResult(Exception error, SignalingConnection connection) {
        if (error != null) {
            error.printStackTrace();

            if (client.milatroClient != null && client.room != null) {
                MilatroRoomListener listener = client.room.getListener();
                if (!client.milatroClient.isPaused()) {
                    if (listener != null) {
                        listener.onRoomError(client.room, new MilatroError(2000, "Connect room server failed."));
                    }
                }
            }
            return;
        }

        try {
            JSONObject options = new JSONObject();
            options.put("reconnect", true);
            // getBoolean throws JSONException when "secure" is missing or not a boolean. The catch
            // then skips the emit and the log line, but the code below still stores the
            // connection, registers the listeners and sends the token.
            options.put("secure", tokenObject.getBoolean("secure"));
            options.put("force new connection", true);

            JSONArray data = new JSONArray();
            data.put(options);
            connection.emit("connection", data, null);
            client.log("VC: Connection established!");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Stored before sendRequest below, because both sendRequest overloads drop the request
        // while signalingConnection is null.
        client.signalingConnection = connection;
        // The listeners are added before the token request goes out, so an event that arrives
        // after the reply already has its handler.
        connection.eventEmitter.addListener("onAddStream", client.onAddStreamListener);
        connection.eventEmitter.addListener("onSubscribeP2P", client.onSubscribeP2PListener);
        connection.eventEmitter.addListener("onPublishP2P", client.onPublishP2PListener);
        connection.eventEmitter.addListener("onDataStream", client.onDataStreamListener);
        connection.eventEmitter.addListener("onRemoveStream", client.onRemoveStreamListener);
        connection.eventEmitter.addListener("endCall", client.onDisconnectListener);
        connection.eventEmitter.addListener("signaling_message_erizo", client.signalingListener);

        // TokenResponse reaches the client through this callback, which is why it is passed in
        // rather than the client alone.
        client.sendRequest("token", tokenObject, new TokenResponse(this));
    }
}
