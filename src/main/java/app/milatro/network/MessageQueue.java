/*
 * Puts all writes to the current link on one daemon thread: callers only add to a queue, and run
 * drains outgoing into webSocket. webSocket may be swapped for a new link at any time and is read
 * fresh for each message. pending holds requests that need authentication until the client is
 * connected.
 */
package app.milatro.network;

import app.milatro.network.packet.ServerMessage;

import com.milatro.MilatroClient;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The writer of the link: while running, it takes each message from outgoing and writes it to
 * webSocket, in order. enqueue() holds a request in pending until the client is connected
 * (ConnectHandler moves pending to outgoing after an accepted authentication); send() puts a
 * message straight into outgoing.
 */
public class MessageQueue extends Thread {
    public final MilatroClient client;
    public volatile ClientConnection webSocket;
    public volatile boolean running;
    public final LinkedBlockingQueue<ServerMessage> outgoing = new LinkedBlockingQueue<>();
    public final LinkedBlockingQueue<ServerMessage> pending = new LinkedBlockingQueue<>();

    public MessageQueue(MilatroClient client) {
        super("milatro-message-queue");
        this.client = client;
        setDaemon(true);
    }

    @Override
    public synchronized void start() {
        // running is set before the thread starts, so run does not see false and exit at once.
        running = true;
        super.start();
    }

    /**
     * A request that needs an authenticated link: sent now when the client is connected,
     * otherwise held in pending.
     */
    public void enqueue(ServerMessage message) {
        // isConnected is read once, when the message is added; a state change just afterwards does
        // not move it to the other queue.
        if (client.isConnected()) {
            outgoing.add(message);
        } else {
            pending.add(message);
        }
    }

    public void send(ServerMessage message) {
        // Unlike enqueue, this ignores isConnected: the message is written as soon as run takes it
        // and a link is set.
        outgoing.add(message);
    }

    /**
     * Polls outgoing once a second so it ends soon after running is cleared. A message that cannot
     * be written (the link is down) is dropped.
     */
    @Override
    public void run() {
        while (running) {
            try {
                ServerMessage message = outgoing.poll(1, TimeUnit.SECONDS);
                // A message polled while webSocket is null is discarded, not put back.
                if (message != null && webSocket != null) {
                    webSocket.send(message);
                }
            } catch (Exception e) {
                // An IOException from send, as on a closed link, is printed and the loop goes on
                // with the next message.
                e.printStackTrace();
            }
        }
    }
}
