/*
 * Holds static, shared state that handlers reach without an instance. Request ids index both maps,
 * so a reply's requestId finds the listener or conversation stored when the request was sent.
 */
package app.common;

import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide request registry: one request id counter taken under lock, the StatusListeners
 * waiting for a reply and the conversations being updated, both keyed by request id.
 */
public class CallbackRegistry {
    public static final Object lock = new Object();
    public static final Object connectionLock = new Object();
    public static int requestCounter;
    /**
     * CallStartHandler raises this when an outgoing call gets its peer connection.
     */
    public static int activeCallCount;
    /** Synchronized maps, since a caller may register a null listener. */
    public static final Map<Integer, StatusListener> statusListeners =
            Collections.synchronizedMap(new HashMap<>());
    /**
     * Keyed like statusListeners, by the id of the request that updates the conversation.
     */
    public static final Map<Integer, Conversation> conversations =
            Collections.synchronizedMap(new HashMap<>());
}
