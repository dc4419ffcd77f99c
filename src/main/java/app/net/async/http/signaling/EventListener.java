/*
 * Stored per event name in SignalingConnection.EventEmitter and called for every matching event
 * packet the transport receives.
 */
package app.net.async.http.signaling;

import org.json.JSONArray;

/**
 * Handles one named event from the room server: its arguments and, when the server asked for an
 * acknowledgement, the callback that sends it (otherwise null).
 */
public interface EventListener {
    void onEvent(JSONArray jsonArray, ResponseCallback responseCallback);
}
