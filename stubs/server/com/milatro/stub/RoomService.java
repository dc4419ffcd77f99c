package com.milatro.stub;

/**
 * Stands in for the Milatro server's video-room requests: the answers of the server replacement to
 * VIDEO_CONFERENCE_JOIN_ROOM, VIDEO_CONFERENCE_STREAM_ADDED and VIDEO_CONFERENCE_STREAM_REMOVED.
 */
public class RoomService {

    /** Registers the room handlers on the server replacement. */
    public static void install(MilatroServer server) {
    }
}
