package com.milatro.stub;

import app.milatro.network.packet.RoomEventType;

import org.json.JSONObject;

/**
 * Stands in for the Milatro server's video-room requests: VIDEO_CONFERENCE_JOIN_ROOM is answered
 * with a room token that names the room server stand-in (RoomServer), and the streams that
 * clients report added or removed (VIDEO_CONFERENCE_STREAM_ADDED / _REMOVED) are acknowledged.
 */
public class RoomService {
    /** The room server address that room tokens name; null names the running RoomServer. */
    public static volatile String roomServerHost;
    /** How long a room token stays valid; a negative time makes the room server refuse it. */
    public static volatile long tokenLifetimeMillis = 60_000;

    /** Registers the room handlers on the server replacement. */
    public static void install(MilatroServer server) {
        server.on(RoomEventType.VIDEO_CONFERENCE_JOIN_ROOM, RoomService::joinRoom);
        server.on(RoomEventType.VIDEO_CONFERENCE_STREAM_ADDED,
                (from, body) -> streamReported(from, body, RoomEventType.VIDEO_CONFERENCE_STREAM_ADDED));
        server.on(RoomEventType.VIDEO_CONFERENCE_STREAM_REMOVED,
                (from, body) -> streamReported(from, body, RoomEventType.VIDEO_CONFERENCE_STREAM_REMOVED));
    }

    /** JOIN_ROOM: r 1 for a room id below 1 (no such room), otherwise r 0 and a room token. */
    private static void joinRoom(Session from, JSONObject body) throws Exception {
        int roomId = body.getInt("roomId");
        JSONObject reply = MilatroServer.reply(body, roomId < 1 ? 1 : 0).put("roomId", roomId);
        if (roomId >= 1) {
            RoomServer roomServer = RoomServer.start();
            String host = roomServerHost != null ? roomServerHost : roomServer.host();
            reply.put("roomToken", roomServer.mint(roomId, from.userId, host, tokenLifetimeMillis));
        }
        from.send(RoomEventType.VIDEO_CONFERENCE_JOIN_ROOM, reply);
    }

    /** STREAM_ADDED / STREAM_REMOVED: acknowledged with the stream and room ids. */
    private static void streamReported(Session from, JSONObject body, int type) throws Exception {
        from.send(type, MilatroServer.reply(body, 0)
                .put("streamId", body.optString("streamId")).put("roomId", body.optInt("roomId")));
    }
}
