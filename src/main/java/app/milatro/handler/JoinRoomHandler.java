/*
 * Finishes a room-join request on the client's executor: the reply's room id selects an active
 * room. On success, the room receives its token and a video-room client, and a RoomJoinTask is
 * posted to that client's handler. A failing r is reported to the room's listener. Replies for
 * rooms that are not in the active map are ignored in both cases.
 */
package app.milatro.handler;

import app.conference.RoomJoinTask;
import app.conference.VideoRoomClient;
import app.milatro.network.packet.ServerMessage;

import com.milatro.MilatroClient;
import com.milatro.conference.MilatroRoom;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroRoomListener;

import org.json.JSONException;

public class JoinRoomHandler extends ResponseHandler {

    @Override
    public void handle(final MilatroClient client, final ServerMessage message) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                message.parse();
                try {
                    int r = message.getInt("r");
                    // A missing roomId becomes 0. A missing roomToken becomes null, and null is
                    // then stored as the room's token.
                    int roomId = message.getInt("roomId", 0);
                    MilatroRoom room = client.getActiveRooms().get(roomId);
                    if (r == 0) {
                        if (room != null) {
                            room.setToken(message.getString("roomToken", null));
                            VideoRoomClient roomClient = room.getVideoRoomClient();
                            // A video-room client is created and initialized only when the room
                            // has none; later joins reuse the existing one.
                            if (roomClient == null) {
                                roomClient = new VideoRoomClient(client);
                                roomClient.initialize();
                                room.setVideoRoomClient(roomClient);
                            }
                            roomClient.handler.post(new RoomJoinTask(roomClient, room));
                        }
                    } else if (room != null) {
                        MilatroRoomListener listener = room.getListener();
                        if (listener != null) {
                            listener.onRoomError(room, new MilatroError(r, "Join room failed."));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
