/*
 * Answers an unread-conversation-count request on the calling thread. It finds the callback
 * registered under the request id and passes the count to onSuccess when r is 0, or an error
 * carrying r otherwise. count is read only on success. A missing listener is skipped, and a JSON
 * error is only printed.
 */
package app.milatro.handler;

import app.milatro.network.packet.ServerMessage;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.listeners.CallbackListener;

import org.json.JSONException;

public class UnreadConversationCountHandler extends ResponseHandler {

    @Override
    public void handle(final MilatroClient client, final ServerMessage message) {
        message.parse();
        try {
            int r = message.getInt("r");
            int requestId = message.getInt("requestId");
            CallbackListener listener = client.getCallbacksById().get(requestId);
            if (r == 0) {
                int count = message.getInt("count");
                if (listener != null) {
                    listener.onSuccess(count);
                }
            } else {
                if (listener != null) {
                    listener.onError(new MilatroError(r, "Failed to get total number of unread conversations."));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
