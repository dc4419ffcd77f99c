/*
 * Passes a custom message sent by another user to the connection listener, with the sender id and
 * the message object. Nothing is stored and no request callback is involved.
 */
package app.milatro.handler;

import app.milatro.network.packet.ServerMessage;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroConnectionListener;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomMessageHandler extends ResponseHandler {

    @Override
    public void handle(final MilatroClient client, final ServerMessage message) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                message.parse();
                try {
                    String fromUserId = message.getString("fromUser");
                    JSONObject customMessage = (JSONObject) message.getObject("message");
                    MilatroConnectionListener listener = client.getConnectionListener();
                    if (listener != null) {
                        listener.onCustomMessage(fromUserId, customMessage);
                    }
                } catch (JSONException e) {
                    // A missing fromUser or message key ends processing here without notifying the
                    // listener.
                    e.printStackTrace();
                }
            }
        });
    }
}
