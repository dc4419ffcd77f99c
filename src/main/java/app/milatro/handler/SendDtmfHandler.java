/*
 * Reports the result of a DTMF send to the status listener registered under its requestId: success
 * when r is 0 and an error otherwise. The listener is then removed from the registry, so a later
 * reply with the same id finds nothing.
 */
package app.milatro.handler;

import app.common.CallbackRegistry;
import app.milatro.network.packet.ServerMessage;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

public class SendDtmfHandler extends ResponseHandler {

    @Override
    public void handle(final MilatroClient client, final ServerMessage message) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                message.parse();
                try {
                    // Both requestId and r are required. If either is missing, the listener is
                    // neither called nor removed.
                    int requestId = message.getInt("requestId");
                    int r = message.getInt("r");
                    StatusListener callback = CallbackRegistry.statusListeners.get(requestId);
                    if (callback != null) {
                        if (r == 0) {
                            callback.onSuccess();
                        } else {
                            callback.onError(new MilatroError(r, "Failed to send a DTMF"));
                        }
                        // The listener is removed only when one was found for this id.
                        CallbackRegistry.statusListeners.remove(requestId);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
