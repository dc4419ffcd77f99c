package app.conference;

import com.milatro.conference.MilatroStream;
import com.milatro.listener.MilatroRoomListener;

import org.webrtc.PeerConnection;

/**
 * Tears down a room connection. When partial is set, only the peer connections and the signaling
 * link are dropped. Otherwise the streams, the shared static media objects and the factory are
 * released, and the room listener is told.
 */
public class RoomDisconnectTask implements Runnable {
    public final VideoRoomClient room;
    // true: only the peer connections and the signaling link are dropped, local media is kept
    public final boolean partial;

    public RoomDisconnectTask(VideoRoomClient room, boolean partial) {
        this.room = room;
        this.partial = partial;
    }

    @Override
    public void run() {
        // The state is set to disconnecting before anything is released.
        this.room.state = VideoRoomClient.ConnectionState.kDisconnecting;
        this.room.remoteStreams.clear();
        for (String key : this.room.streamsByUser.keySet()) {
            MilatroStream stream = this.room.streamsByUser.get(key);
            if (stream != null) {
                this.room.releaseStream(stream);
            }
        }
        for (String key : this.room.pendingStreams.keySet()) {
            MilatroStream stream = this.room.pendingStreams.get(key);
            PeerConnection pc = stream.peerConnection;
            if (pc != null) {
                // On a partial drop, the shared local stream is detached before dispose so it can
                // be kept.
                if (this.partial) pc.removeStream(VideoRoomClient.localStream);
                stream.peerConnection.dispose();
                stream.peerConnection = null;
            }
        }
        if (this.room.signalingConnection != null) {
            this.room.signalingConnection.close();
            // Set to null after close, so a second run skips the close through the null check.
            this.room.signalingConnection = null;
        }
        if (!this.partial) {
            for (String key : this.room.pendingStreams.keySet()) {
                MilatroStream stream = this.room.pendingStreams.get(key);
                this.room.releaseStream(stream);
            }
            this.room.pendingStreams.clear();
            this.room.streamsByUser.clear();
            if (VideoRoomClient.audioSource != null) {
                VideoRoomClient.audioSource.dispose();
                VideoRoomClient.audioSource = null;
            }
            if (VideoRoomClient.videoCapturer != null) {
                // An interrupted stopCapture is rethrown unchecked, which skips dispose and every
                // later step of the teardown.
                try {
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
            // The factory is disposed only after the sources, the capturer and the peer
            // connections have been disposed.
            if (VideoRoomClient.peerConnectionFactory != null) {
                VideoRoomClient.peerConnectionFactory.dispose();
                VideoRoomClient.peerConnectionFactory = null;
            }
            if (this.room.eglBase != null) {
                this.room.eglBase.release();
                this.room.eglBase = null;
            }
            // Cleared so the next StreamPublishTask sets up local media again.
            VideoRoomClient.initialized = false;
            if (this.room.milatroClient != null && this.room.room != null) {
                MilatroRoomListener listener = this.room.room.getListener();
                if (listener != null) {
                    listener.onRoomDisconnected(this.room.room);
                    this.room.room.setConnected(false);
                }
            }
        }
    }
}
