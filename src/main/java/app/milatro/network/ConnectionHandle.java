/*
 * Tracks the state of one Milatro link and reacts to its open and close events. onOpen marks the
 * link connected and starts authentication, onClose turns an unexpected close into a reconnect,
 * and reconnect retries on a delay through the client's executor. The flags are volatile because
 * the reader thread, the executor and callers all read and write them.
 */
package app.milatro.network;

import app.net.milatro.MilatroRequests;

import com.milatro.MilatroClient;

import java.util.concurrent.TimeUnit;

/**
 * The client's side of one connection. connected is true while the link is open and not closed by
 * disconnect(); running is true while the reader should go on reading (a refused authentication
 * clears it). When the link closes while both are still set, it has dropped.
 */
public class ConnectionHandle {
    /** Wait before connecting again after the link dropped or a new link could not be opened. */
    public static final long RECONNECT_DELAY_MS = 1000;

    public final MilatroClient client;
    public volatile boolean connected;
    public volatile boolean running;

    public ConnectionHandle(MilatroClient client) {
        this.client = client;
    }

    /**
     * The socket is open: the client authenticates first; ConnectHandler handles the reply.
     */
    public void onOpen(ClientConnection connection) {
        connected = true;
        MilatroRequests.sendAuthenticate(client);
    }

    /**
     * The socket closed. When neither disconnect() nor a refusal closed it, the client is marked
     * not connected and reconnect() runs.
     */
    public void onClose(ClientConnection connection) {
        // Only a drop passes this test, because disconnect() clears connected and a refusal clears
        // running. connected is cleared first, so a second onClose for the same link does nothing.
        if (connected && running) {
            connected = false;
            client.setConnected(false);
            reconnect();
        }
    }

    /**
     * After RECONNECT_DELAY_MS, connects again with the client's token if reconnecting is still
     * enabled (it is from the first accepted authentication until disconnect()). An attempt whose
     * socket cannot be opened comes back here, so this repeats until a link is open.
     */
    public void reconnect() {
        // Scheduling rather than connecting inline spaces the attempts RECONNECT_DELAY_MS apart.
        // The enabled flag is read when the delay ends, so a disconnect() during the wait stops
        // the attempt.
        client.getExecutor().schedule(new Runnable() {
            @Override
            public void run() {
                if (client.isReconnectEnabled()) {
                    client.connect(client.getSessionId());
                }
            }
        }, RECONNECT_DELAY_MS, TimeUnit.MILLISECONDS);
    }
}
