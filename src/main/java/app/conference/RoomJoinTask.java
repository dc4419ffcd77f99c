/*
 * Starts or restarts a room's signaling on the task's thread. It mutates the client's room, state
 * and connection fields directly, so it must not overlap other tasks that touch the same client.
 */
package app.conference;

import com.milatro.conference.MilatroRoom;

/**
 * Connects the room's VideoRoomClient to the room server named in the room token. On a rejoin
 * (after the Milatro link reconnected) the old peer connections and signaling link are dropped
 * first, keeping local media for RoomReconnectTask to publish again.
 */
public class RoomJoinTask implements Runnable {
    public final VideoRoomClient client;
    public final MilatroRoom room;

    public RoomJoinTask(VideoRoomClient client, MilatroRoom room) {
        this.client = client;
        this.room = room;
    }

    @Override
    public void run() {
        // A non-null signalingConnection marks an earlier join still in place.
        if (client.signalingConnection != null) {
            new RoomDisconnectTask(client, true).run();
        }
        // Room and state are set before connecting, so callbacks raised by connectWithToken see
        // the new room.
        client.room = room;
        client.state = VideoRoomClient.ConnectionState.kConnecting;
        client.connectWithToken(room.getToken());
    }
}
