package app.conference;

import com.milatro.conference.MilatroStream;

/**
 * Registers the stream as pending and stamps it with client data and the current time. It attaches
 * the shared local stream when needed, then publishes.
 */
public class StreamPublishTask implements Runnable {
    public final VideoRoomClient room;
    public final MilatroStream stream;

    public StreamPublishTask(VideoRoomClient room, MilatroStream stream) {
        this.room = room;
        this.stream = stream;
    }

    @Override
    public void run() {
        this.room.pendingStreams.put(this.stream.getId(), this.stream);
        this.stream.setLocal(true);
        this.stream.setAttributes(room.milatroClient.getProfile());
        this.stream.setUserId(room.milatroClient.getUserId());
        this.stream.setCreatedAt(System.currentTimeMillis());
        if (this.stream.getMediaStream() == null) {
            // local media is set up only once for all published streams
            synchronized (room.lock) {
                // The flag is checked and set under the lock, so concurrent publishes run
                // setupLocalMedia once. A full RoomDisconnectTask clears it.
                if (!VideoRoomClient.initialized) {
                    VideoRoomClient.initialized = true;
                    room.setupLocalMedia(this.stream, 0);
                }
            }
            this.stream.setMediaStream(VideoRoomClient.localStream);
        }
        room.notifyMediaAvailable(this.stream);
        VideoRoomClient.publish(room, this.stream);
    }
}
