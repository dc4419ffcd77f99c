package com.milatro.listener;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.exception.MilatroError;

import org.json.JSONObject;

/**
 * Told of what happens to a client's link to the server and of what arrives on it outside any
 * request: custom messages and incoming calls.
 */
public interface MilatroConnectionListener {

    /**
     * Called when the client is connected and authenticated; isReconnecting is true when the
     * link was made again after it dropped.
     */
    void onConnectionConnected(MilatroClient client, boolean isReconnecting);

    /**
     * Called when the server refused the connection, with its code and text.
     */
    void onConnectionError(MilatroClient client, MilatroError error);

    /**
     * Called when the token has expired and the app should connect with a new one.
     */
    void onRequestNewToken(MilatroClient client);

    /**
     * Called with a custom message another user sent to this one.
     */
    void onCustomMessage(String fromUserId, JSONObject message);

    /**
     * Called when another user calls this one.
     */
    void onIncomingCall(MilatroCall call);
}
