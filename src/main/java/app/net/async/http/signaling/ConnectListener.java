/*
 * SignalingTransport.connect calls this for each client once the handshake succeeds or fails.
 */
package app.net.async.http.signaling;

/**
 * Told once whether a signaling connection was established: the error, or null and the
 * connection.
 */
public interface ConnectListener {
    void onConnectResult(Exception error, SignalingConnection connection);
}
