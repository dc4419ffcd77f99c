/*
 * Tears down a video room session on the thread that runs it, in one of two depths. Both depths
 * mark the client as disconnecting, drop the remote streams, release the per-user streams, dispose
 * each pending stream's peer connection and close the signaling link. A full teardown also
 * releases and forgets the pending streams and disposes the static media objects kept on
 * VideoRoomClient. It then clears the initialized flag so the next publish builds local media
 * again, and reports the disconnect to the room listener.
 */
package app.conference;

import com.milatro.conference.MilatroStream;
import com.milatro.listener.MilatroRoomListener;

public class RoomDisconnectTask implements Runnable {
    public final VideoRoomClient client;
    // true: only the peer connections and the signaling link are dropped, local media is kept
    public final boolean partial;

    public RoomDisconnectTask(VideoRoomClient client, boolean partial) {
        this.client = client;
        this.partial = partial;
    }

    @Override
    public void run() {
        this.client.state = VideoRoomClient.ConnectionState.kDisconnecting;
        this.client.remoteStreams.clear();
        // Per-user streams are released in both modes, but the map itself is emptied only by a
        // full teardown.
        for (String key : this.client.streamsByUser.keySet()) {
            MilatroStream stream = this.client.streamsByUser.get(key);
            if (stream != null) {
                this.client.releaseStream(stream);
            }
        }
        for (String key : this.client.pendingStreams.keySet()) {
            MilatroStream stream = this.client.pendingStreams.get(key);
            // Entries stay in pendingStreams with their peer connection set to null. In partial
            // mode the shared local stream is detached first, because that stream is kept for
            // reuse.
            if (stream.peerConnection != null) {
                if (this.partial) stream.peerConnection.removeStream(VideoRoomClient.localStream);
                stream.peerConnection.dispose();
                stream.peerConnection = null;
            }
        }
        if (this.client.signalingConnection != null) {
            this.client.signalingConnection.close();
            this.client.signalingConnection = null;
        }
        if (!this.partial) {
            for (String key : this.client.pendingStreams.keySet()) {
                MilatroStream stream = this.client.pendingStreams.get(key);
                this.client.releaseStream(stream);
            }
            this.client.pendingStreams.clear();
            this.client.streamsByUser.clear();
            if (VideoRoomClient.audioSource != null) {
                VideoRoomClient.audioSource.dispose();
                VideoRoomClient.audioSource = null;
            }
            if (VideoRoomClient.videoCapturer != null) {
                try {
                    // The capturer is stopped before it is disposed, and the factory is disposed
                    // only after the audio source, the capturer and the video source.
                    VideoRoomClient.videoCapturer.stopCapture();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                VideoRoomClient.videoCapturer.dispose();
                VideoRoomClient.videoCapturer = null;
            }
            if (VideoRoomClient.videoSource != null) {
                VideoRoomClient.videoSource.dispose();
                VideoRoomClient.videoSource = null;
            }
            if (VideoRoomClient.peerConnectionFactory != null) {
                VideoRoomClient.peerConnectionFactory.dispose();
                VideoRoomClient.peerConnectionFactory = null;
            }
            if (this.client.eglBase != null) {
                this.client.eglBase.release();
                this.client.eglBase = null;
            }
            // Reset so that the next StreamPublishTask for a stream without media runs
            // setupLocalMedia again.
            VideoRoomClient.initialized = false;
            if (this.client.milatroClient != null && this.client.room != null) {
                MilatroRoomListener listener = this.client.room.getListener();
                if (listener != null) {
                    listener.onRoomDisconnected(this.client.room);
                    this.client.room.setConnected(false);
                }
            }
        }
    }
}
