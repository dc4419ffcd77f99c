/*
 * Represents one client sharing a SignalingTransport. Outgoing calls go through the transport,
 * which queues them on its loop. Incoming events reach this client when the transport walks its
 * clients and calls eventEmitter.emit. connectListener hears the result of the handshake.
 */
package app.net.async.http.signaling;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;

/**
 * One client of a signaling transport: emits named requests to the room server and hands the
 * server's events to the listeners added on eventEmitter.
 */
public class SignalingConnection {
    public final SignalingTransport transport;
    public final String endpoint;
    public final ConnectListener connectListener;
    public final EventEmitter eventEmitter = new EventEmitter();

    public SignalingConnection(SignalingTransport transport, String endpoint, ConnectListener connectListener) {
        this.transport = transport;
        this.endpoint = endpoint;
        this.connectListener = connectListener;
    }

    /**
     * Sends the event; callback, when not null, gets the server's acknowledgement.
     */
    public void emit(String name, JSONArray args, ResponseCallback callback) {
        // The transport assigns the ack id; all its clients share one id counter and one session.
        transport.emit(name, args, callback);
    }

    /** Leaves the room server; no events or acknowledgements arrive afterwards. */
    public void close() {
        // Closing the last client sends a "disconnect" event and marks the transport closed;
        // closing any earlier client only removes it.
        transport.disconnect(this);
    }

    /** The listeners of each event name. */
    public static class EventEmitter {
        private final Map<String, List<EventListener>> listeners = new ConcurrentHashMap<>();

        public void addListener(String name, EventListener listener) {
            // The lists are copy-on-write, so a listener added during emit does not disturb the
            // running loop and takes effect only for later events.
            listeners.computeIfAbsent(name, key -> new CopyOnWriteArrayList<>()).add(listener);
        }

        /** Calls every listener of the event name; an event nobody listens to is dropped. */
        public void emit(String name, JSONArray args, ResponseCallback ack) {
            List<EventListener> named = listeners.get(name);
            if (named != null) {
                for (EventListener listener : named) {
                    // Every listener gets the same ack callback, so each of several listeners
                    // could answer the same event.
                    listener.onEvent(args, ack);
                }
            }
        }
    }
}
