/*
 * Passes a connection's connect result on to the future and the app. It removes a failed
 * connection from transport.clients, completes the future, and forwards the result to listener
 * only when its own call was the one that completed the future.
 */
package app.net.async.http.signaling;

import app.net.async.future.ResultHolder;

/**
 * The connect listener of a transport's first connection: completes the future with the outcome,
 * drops the connection from a transport that could not connect, and passes the outcome on to the
 * app's listener once.
 */
public class ConnectHandler implements ConnectListener {
    public final ServerUrl serverUrl;
    public final ConnectListener listener;
    public final ResultHolder<SignalingConnection> future;
    public final SignalingTransport transport;

    public ConnectHandler(ServerUrl serverUrl, ConnectListener listener, ResultHolder<SignalingConnection> future,
                          SignalingTransport transport) {
        this.serverUrl = serverUrl;
        this.listener = listener;
        this.future = future;
        this.transport = transport;
    }

    @Override
    public void onConnectResult(Exception error, SignalingConnection connection) {
        if (error != null) {
            // The failed connection is removed before anyone is told, so the listener never sees
            // it still among the transport's clients.
            transport.clients.remove(connection);
        }
        // When the future was already complete, setComplete returns false and the app listener is
        // not called a second time.
        if (future.setComplete(error, connection) && listener != null) {
            listener.onConnectResult(error, connection);
        }
    }
}
