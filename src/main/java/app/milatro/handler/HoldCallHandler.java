/*
 * Completes a hold or unhold request on the calling thread. It finds the StatusListener registered
 * under the request id in the static CallbackRegistry, then calls onSuccess when r is 0, or
 * onError carrying r otherwise. A missing listener is skipped, and a JSON error is only printed.
 */
package app.milatro.handler;

import app.common.CallbackRegistry;
import app.milatro.network.packet.ServerMessage;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

public class HoldCallHandler extends ResponseHandler {

    @Override
    public void handle(final MilatroClient client, final ServerMessage message) {
        message.parse();
        try {
            int r = message.getInt("r");
            int requestId = message.getInt("requestId");
            StatusListener listener = CallbackRegistry.statusListeners.get(requestId);
            if (r == 0) {
                if (listener != null) {
                    listener.onSuccess();
                }
            } else {
                if (listener != null) {
                    listener.onError(new MilatroError(r, "Failed to hold/unhold the call."));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
