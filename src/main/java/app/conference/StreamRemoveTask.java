/*
 * Removes one remote stream from the client's maps in an order that keeps a user's newer stream.
 */
package app.conference;

import com.milatro.conference.MilatroStream;
import com.milatro.listener.MilatroRoomListener;

/**
 * Tears down a remote stream that left the room: releases it (which unsubscribes it), forgets it
 * unless its user already has a newer stream, and tells the room listener.
 */
public class StreamRemoveTask implements Runnable {
    public final VideoRoomClient client;
    public final MilatroStream stream;

    public StreamRemoveTask(VideoRoomClient client, MilatroStream stream) {
        this.client = client;
        this.stream = stream;
    }

    @Override
    public void run() {
        // Released before it leaves the maps.
        client.releaseStream(stream);
        client.remoteStreams.remove(stream.getId());
        // The two-argument remove drops the entry only while it still maps to this stream, so a
        // newer stream of the same user stays.
        client.streamsByUser.remove(stream.getUserId(), stream);
        // room is null once the client has left, and then no listener is called.
        if (client.room != null) {
            MilatroRoomListener listener = client.room.getListener();
            if (listener != null) {
                listener.onStreamRemoved(stream);
            }
        }
    }
}
