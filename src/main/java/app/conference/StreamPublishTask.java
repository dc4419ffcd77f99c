/*
 * Publishes a stream as local. The stream is filed in pendingStreams by id and stamped with the
 * user's profile, user id and creation time. If it has no media stream it gets the shared local
 * one. It is then announced through notifyMediaAvailable and handed to VideoRoomClient.publish.
 */
package app.conference;

import com.milatro.conference.MilatroStream;

public class StreamPublishTask implements Runnable {
    public final VideoRoomClient client;
    public final MilatroStream stream;

    public StreamPublishTask(VideoRoomClient client, MilatroStream stream) {
        this.client = client;
        this.stream = stream;
    }

    @Override
    public void run() {
        this.client.pendingStreams.put(this.stream.getId(), this.stream);
        this.stream.setLocal(true);
        this.stream.setAttributes(client.milatroClient.getProfile());
        this.stream.setUserId(client.milatroClient.getUserId());
        this.stream.setCreatedAt(System.currentTimeMillis());
        if (this.stream.getMediaStream() == null) {
            // local media is set up only once for all published streams
            synchronized (client.lock) {
                // The flag is tested and set under client.lock before setup starts, so a task that
                // enters later skips setup and reuses localStream.
                if (!VideoRoomClient.initialized) {
                    VideoRoomClient.initialized = true;
                    client.setupLocalMedia(this.stream, 0);
                }
            }
            this.stream.setMediaStream(VideoRoomClient.localStream);
        }
        client.notifyMediaAvailable(this.stream);
        VideoRoomClient.publish(client, this.stream);
    }
}
