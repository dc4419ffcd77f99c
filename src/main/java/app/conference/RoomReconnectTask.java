/*
 * Republishes the client's kept local streams once a rejoin succeeds, reaching the client through
 * the response's connect callback.
 */
package app.conference;

import com.milatro.conference.MilatroStream;

/**
 * Runs when the room server accepted the token of a rejoin: the streams the app published before
 * are published again on new peer connections.
 */
public class RoomReconnectTask implements Runnable {
    public final TokenResponse tokenResponse;

    public RoomReconnectTask(TokenResponse tokenResponse) {
        this.tokenResponse = tokenResponse;
    }

    @Override
    public void run() {
        VideoRoomClient client = tokenResponse.connectCallback.client;
        // pendingStreams keeps the published streams across the disconnect, so each gets a new
        // offer here.
        for (MilatroStream stream : client.pendingStreams.values()) {
            VideoRoomClient.publish(client, stream);
        }
    }
}
