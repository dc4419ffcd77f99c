/*
 * For an emit, the transport removes this when the matching ack arrives, so it runs once.
 */
package app.net.async.http.signaling;

import org.json.JSONArray;

/**
 * Gets the arguments of an acknowledgement: the room server's answer to an emit, or the client's
 * answer to an event.
 */
public interface ResponseCallback {
    void onResponse(JSONArray data);
}
