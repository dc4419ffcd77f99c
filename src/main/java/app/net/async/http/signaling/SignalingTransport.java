/*
 * Runs a long-polling signaling session with a room server for every SignalingConnection in
 * clients. connect makes the handshake and, on success, starts a poll chain in which each
 * response's callback issues the next GET. emit and disconnect post onto the AppContext loop and
 * append packets to outbox, and flush sends them as one POST, starting the next only after the
 * previous one has finished. Ack callbacks are kept in acks under a running id: incoming ack
 * packets look them up, and incoming events get a callback that queues an ack packet. closed stops
 * both sending and polling.
 */
package app.net.async.http.signaling;

import app.net.async.future.ResultHolder;
import app.net.milatro.ConnectionManager;
import app.net.milatro.HttpResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The HTTP link to a room server, run on the ConnectionManager's loop. A handshake GET gives a
 * session id; then one long-poll GET at a time brings the server's packets, and POSTs (one at a
 * time, queued packets batched) carry the client's. A packet is an event {name, args, id?}, where
 * id asks for an acknowledgement, or an acknowledgement {ack, args}. The link ends when the last
 * client closes (a "disconnect" event tells the server) or when a poll fails.
 */
public class SignalingTransport {
    public final ConnectionManager connectionManager;
    public final ServerUrl serverUrl;
    public final List<SignalingConnection> clients = new CopyOnWriteArrayList<>();
    public String sessionId;
    public boolean closed;

    /**
     * acks, lastAckId, outbox and sending have no lock; they depend on every access happening on
     * the one AppContext loop thread.
     */
    private final Map<Integer, ResponseCallback> acks = new HashMap<>();
    /**
     * Ids start at 1, because receive treats an id of 0 (optInt's default) as an event that asks
     * for no ack.
     */
    private int lastAckId;
    private JSONArray outbox = new JSONArray();
    private boolean sending;

    public SignalingTransport(ConnectionManager connectionManager, ServerUrl serverUrl) {
        this.connectionManager = connectionManager;
        this.serverUrl = serverUrl;
    }

    /**
     * Makes the handshake and tells every client the outcome; the future is completed with it too
     * when no client did. Polling starts once connected.
     */
    public void connect(final ResultHolder<SignalingConnection> future) {
        connectionManager.execute("GET", serverUrl.resolve("handshake"), null, (error, response) -> {
            try {
                check(error, response);
                // The handshake body must carry "sid", whose value goes into every later poll and
                // send URL; a body without it becomes the error passed on below.
                sessionId = new JSONObject(response.body).getString("sid");
            } catch (Exception e) {
                error = e;
            }
            // Clients are told before the future is completed, so a ConnectHandler among them
            // completes the future and forwards the result to its app listener.
            for (SignalingConnection client : clients) {
                client.connectListener.onConnectResult(error, client);
            }
            future.setComplete(error, null);
            if (error == null) {
                // Polling begins only after a good handshake; after a failed one, no poll runs.
                poll();
            }
        });
    }

    /** Queues an event for the server; runs on the loop, and nothing is sent once closed. */
    void emit(final String name, final JSONArray args, final ResponseCallback callback) {
        connectionManager.appContext.postDelayed(() -> {
            if (closed) {
                return;
            }
            JSONObject packet = new JSONObject();
            try {
                packet.put("name", name).put("args", args);
                if (callback != null) {
                    // The pre-increment gives the first ack id 1; after two acknowledged emits
                    // lastAckId is 2, and the next emit gets 3.
                    acks.put(++lastAckId, callback);
                    packet.put("id", lastAckId);
                }
            } catch (JSONException e) {
                return;
            }
            send(packet);
        }, 0);
    }

    /** Drops the client; the last one closes the link after telling the server. */
    void disconnect(final SignalingConnection client) {
        connectionManager.appContext.postDelayed(() -> {
            // Runs on the loop like emit, so a disconnect posted after an emit sends that emit's
            // packet first.
            clients.remove(client);
            if (clients.isEmpty() && !closed) {
                try {
                    // The packet is queued before closed is set, because emit checks closed; this
                    // way the "disconnect" event still reaches outbox and flush.
                    send(new JSONObject().put("name", "disconnect").put("args", new JSONArray()));
                } catch (JSONException e) {
                }
                // From here on, emit drops new packets and the running poll returns without
                // polling again; a batch already queued or in flight still goes out.
                closed = true;
            }
        }, 0);
    }

    private void send(JSONObject packet) {
        outbox.put(packet);
        flush();
    }

    private void flush() {
        // Only one POST is in flight at a time; packets queued meanwhile wait in outbox and leave
        // together when it completes.
        if (sending || outbox.length() == 0) {
            return;
        }
        // A fresh outbox takes packets added during the POST into the next batch; for example,
        // three emits made while a POST is out are sent as one array of three.
        JSONArray batch = outbox;
        outbox = new JSONArray();
        sending = true;
        connectionManager.execute("POST", serverUrl.resolve("send?sid=" + sessionId), batch.toString(),
                (error, response) -> {
                    // The response and any error are not inspected; completion alone lets the next
                    // batch go out.
                    sending = false;
                    flush();
                });
    }

    private void poll() {
        connectionManager.execute("GET", serverUrl.resolve("poll?sid=" + sessionId), null, (error, response) -> {
            // A response that arrives after close is discarded, and the poll chain stops here.
            if (closed) {
                return;
            }
            JSONArray packets;
            try {
                check(error, response);
                packets = new JSONArray(response.body);
            } catch (Exception e) {
                // A transport error or a status other than 200 ends the session: closed is set and
                // no further poll is issued.
                closed = true;
                return;
            }
            // A packet that fails, in its format or in a listener, does not stop the others.
            for (int i = 0; i < packets.length(); i++) {
                try {
                    receive(packets.getJSONObject(i));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The next poll is issued only after this response's packets have been handled, so at
            // most one poll is outstanding and packets are processed in order.
            poll();
        });
    }

    /** Hands an acknowledgement to its callback, or an event to every client. */
    private void receive(JSONObject packet) throws JSONException {
        JSONArray args = packet.getJSONArray("args");
        // An ack packet answers an earlier emit; an unknown or already used id finds no callback
        // and is ignored.
        if (packet.has("ack")) {
            ResponseCallback callback = acks.remove(packet.getInt("ack"));
            if (callback != null) {
                callback.onResponse(args);
            }
            return;
        }
        // optInt gives 0 when id is missing, and emit never assigns 0, so 0 means no ack is
        // wanted.
        final int id = packet.optInt("id");
        // The reply reuses the server's id: {"name":"x","args":[],"id":7} gives a callback that
        // sends {"ack":7,"args":data}.
        ResponseCallback ack = id == 0 ? null : data -> {
            try {
                send(new JSONObject().put("ack", id).put("args", data));
            } catch (JSONException e) {
            }
        };
        for (SignalingConnection client : clients) {
            // Every client sees every event; an event without "name" throws here when there is a
            // client, and poll's catch skips that packet.
            client.eventEmitter.emit(packet.getString("name"), args, ack);
        }
    }

    /**
     * Turns a transport error, or any status other than 200, into an exception, so callers handle
     * both in one catch.
     */
    private static void check(Exception error, HttpResponse response) throws Exception {
        if (error != null) {
            throw error;
        }
        if (response.code != 200) {
            throw new IOException("room server answered " + response.code);
        }
    }
}
