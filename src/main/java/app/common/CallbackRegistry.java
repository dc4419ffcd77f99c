package app.common;

import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide request registry: one request id counter taken under lock, the StatusListeners
 * waiting for a reply and the conversations being updated, both keyed by request id.
 */
public class CallbackRegistry {
    public static final Object lock = new Object();
    public static final Object connectionLock = new Object();
    public static int requestCounter;
    public static int activeCallCount;
    public static final ConcurrentHashMap<Integer, StatusListener> statusListeners =
            new ConcurrentHashMap<>();
    public static final ConcurrentHashMap<Integer, Conversation> conversations =
            new ConcurrentHashMap<>();
}
