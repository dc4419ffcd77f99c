/*
 * Re-sends a finished local description through the stream's SdpHandler. It reads the connection
 * at run time, not at construction, so it works with whatever peerConnection the stream holds when
 * the task runs.
 */
package app.conference;

import org.webrtc.PeerConnection;

/**
 * Runs once a peer connection has gathered its candidates: its local description, which now holds
 * them, goes through onCreateSuccess again, where it is kept and so sent to the room server.
 */
public class IceGatheringCompleteTask implements Runnable {
    public final VideoRoomClient.SdpHandler sdpHandler;

    public IceGatheringCompleteTask(VideoRoomClient.SdpHandler sdpHandler) {
        this.sdpHandler = sdpHandler;
    }

    @Override
    public void run() {
        PeerConnection peerConnection = sdpHandler.stream.peerConnection;
        // Both can be null: the stream may have lost its connection, or no local description may
        // have been set yet.
        if (peerConnection != null && peerConnection.getLocalDescription() != null) {
            sdpHandler.onCreateSuccess(peerConnection.getLocalDescription());
        }
    }
}
