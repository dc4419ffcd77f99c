/*
 * Sends a keep-alive PING frame at a fixed interval on a daemon thread. webSocket is read again
 * before each ping, so setting it to a new link sends later pings there.
 */
package app.milatro.network;

import app.milatro.network.packet.RoomEventType;
import app.milatro.network.packet.ServerMessage;

/**
 * Keeps the idle link open: started once after the first accepted authentication, it sends a PING
 * through webSocket every PING_INTERVAL_MS while running. disconnect() clears running.
 */
public class ReceiveThread extends Thread {
    public static final long PING_INTERVAL_MS = 30000;

    public volatile ClientConnection webSocket;
    public volatile boolean running;

    public ReceiveThread() {
        super("milatro-ping");
        setDaemon(true);
    }

    @Override
    public synchronized void start() {
        // running is set before super.start, so the loop in run begins.
        running = true;
        super.start();
    }

    @Override
    public void run() {
        while (running) {
            try {
                Thread.sleep(PING_INTERVAL_MS);
                // Checked again after the sleep, so a stop during the wait sends no last ping; a
                // failed send is printed and the loop goes on.
                if (running && webSocket != null) {
                    webSocket.send(new ServerMessage(RoomEventType.PING));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
