/*
 * Shares one map of per-user queues between the reader and executor threads, so that messages
 * needing a profile are not lost while it loads.
 */
package app.common;

import app.milatro.network.packet.ServerMessage;

import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Messages held back until a user's profile arrives, queued per user id. UserInfoHandler stores
 * the profile, dispatches that user's queue again in order and then removes it.
 */
public class PendingMessages {
    /**
     * The map is concurrent, but each Queue is whatever the adding code puts in.
     */
    public static final ConcurrentHashMap<String, Queue<ServerMessage>> queuesByUser =
            new ConcurrentHashMap<>();
}
