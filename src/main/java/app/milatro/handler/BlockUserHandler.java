/*
 * Answers a block-user request on the calling thread. Reply code r 0 calls onSuccess on the status
 * listener filed under the reply's requestId, and any other code calls onError with r as the error
 * code.
 */
package app.milatro.handler;

import app.common.CallbackRegistry;
import app.milatro.network.packet.ServerMessage;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

public class BlockUserHandler extends ResponseHandler {

    @Override
    public void handle(MilatroClient milatroClient, ServerMessage message) {
        message.parse();
        try {
            int r = message.getInt("r");
            int requestId = message.getInt("requestId");
            // The listener is read from the registry, not removed.
            StatusListener callback = CallbackRegistry.statusListeners.get(requestId);
            if (r == 0) {
                callback.onSuccess();
            } else {
                MilatroError error = new MilatroError(r, "Fail to block");
                callback.onError(error);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
