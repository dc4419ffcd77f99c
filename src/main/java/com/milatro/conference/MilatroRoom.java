/*
 * Tracks one video room for a MilatroClient. connect records the room in the client's active rooms
 * and sends the join; the token, the VideoRoomClient and the connected flag are set from outside
 * as the join goes on. publish and disconnect hand their work to the VideoRoomClient's handler, so
 * the work runs there and not on the caller's thread.
 */
package com.milatro.conference;

import app.conference.RoomDisconnectTask;
import app.conference.StreamPublishTask;
import app.conference.VideoRoomClient;
import app.net.milatro.MilatroRequests;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroRoomListener;

/**
 * The app's side of a video room: joining it through the Milatro server, publishing a stream and
 * leaving. The room's VideoRoomClient is made when the server first accepts the join.
 */
public class MilatroRoom {
    public final MilatroClient client;
    public final int id;
    public final MilatroRoomListener listener;
    /** The room token of the last accepted join, naming the room server. */
    public String token;
    /**
     * Null until a join is accepted, so publish needs it set first, and disconnect skips the
     * release while it is null.
     */
    public VideoRoomClient videoRoomClient;
    /** True from the room server's acceptance of the token until the room is left. */
    public boolean connected;

    public MilatroRoom(MilatroClient client, int id, MilatroRoomListener listener) {
        this.client = client;
        this.id = id;
        this.listener = listener;
    }

    /**
     * Registers the room among the client's active rooms (so it is joined again after a
     * reconnect) and asks the server to join it; an empty password is not sent.
     */
    public void connect(String password) {
        // The map is keyed by id, so connecting a second room with the same id replaces the first
        // entry.
        client.getActiveRooms().put(id, this);
        MilatroRequests.sendJoinRoom(client, id, password);
    }

    /**
     * Publishes the stream with the shared camera and microphone; call it after onRoomConnected.
     */
    public void publish(MilatroStream stream) {
        // Dereferences videoRoomClient at once, so it must already be set when this is called.
        videoRoomClient.handler.post(new StreamPublishTask(videoRoomClient, stream));
    }

    /**
     * Leaves the room: the room is no longer rejoined, and its streams, media and signaling link
     * are released before onRoomDisconnected.
     */
    public void disconnect() {
        // The room is removed first so that the emptiness check below already sees it gone.
        client.getActiveRooms().remove(id);
        if (client.getActiveRooms().isEmpty()) {
            // With no room left, the next join is a first join again and not a rejoin.
            client.setPaused(false);
        }
        if (videoRoomClient != null) {
            // A refused join never reached its room server and has nothing to release.
            videoRoomClient.handler.post(new RoomDisconnectTask(videoRoomClient, false));
        }
    }

    public int getId() {
        return id;
    }

    public MilatroRoomListener getListener() {
        return listener;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public VideoRoomClient getVideoRoomClient() {
        return videoRoomClient;
    }

    public void setVideoRoomClient(VideoRoomClient videoRoomClient) {
        // Once set, publish and disconnect post their tasks to this client's handler.
        this.videoRoomClient = videoRoomClient;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }
}
