package com.milatro.listener;

import com.milatro.conference.MilatroRoom;
import com.milatro.conference.MilatroStream;
import com.milatro.exception.MilatroError;

/**
 * Receives what happens in a video room that the app joined with MilatroRoom.connect.
 */
public interface MilatroRoomListener {

    /**
     * Called when the room server accepted the room token; the app may publish from now on.
     */
    void onRoomConnected(MilatroRoom room);

    /**
     * Called when the room was left with MilatroRoom.disconnect and its media released.
     */
    void onRoomDisconnected(MilatroRoom room);

    /**
     * Called when joining failed: the server's code when it refused the join, 2000 when the room
     * server could not be reached and 3000 when it refused the room token.
     */
    void onRoomError(MilatroRoom room, MilatroError error);

    /**
     * Called for a stream that another participant publishes, on joining and while in the room.
     */
    void onStreamAdded(MilatroStream stream);

    /**
     * Called when a stream of another participant has left the room.
     */
    void onStreamRemoved(MilatroStream stream);

    /**
     * Called when the room server acknowledged that a published stream was unpublished.
     */
    void onStreamUnPublished(MilatroStream stream);

    /**
     * Called when the room server acknowledged that a subscribed stream was unsubscribed.
     */
    void onStreamUnSubscribed(MilatroStream stream);
}
