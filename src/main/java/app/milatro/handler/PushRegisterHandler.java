/*
 * Completes a push-register request on the client's executor. It marks the stored registration as
 * done only when r is 0. It reads the preference written before the request and rewrites it with
 * the same token. The listener is found by requestId in CallbackRegistry and may be null.
 */
package app.milatro.handler;

import app.common.CallbackRegistry;
import app.common.PreferenceStore;
import app.milatro.network.packet.ServerMessage;

import android.content.Context;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the reply to a push token register request. On success the token stored under
 * "push_register_<package>" is saved again with status "registered", so ConnectHandler no longer
 * resends it; then the listener registered under requestId is told.
 */
public class PushRegisterHandler extends ResponseHandler {

    @Override
    public void handle(final MilatroClient milatroClient, final ServerMessage message) {
        milatroClient.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                message.parse();
                try {
                    int r = message.getInt("r");
                    int requestId = message.getInt("requestId");
                    // get, not remove: the listener stays in the registry after the reply.
                    StatusListener callback = CallbackRegistry.statusListeners.get(requestId);
                    if (r == 0) {
                        Context context = milatroClient.getContext();
                        String key = "push_register_" + context.getPackageName();
                        String pushRegistration = PreferenceStore.getInstance(context).getString(key);
                        // With no stored registration, nothing is saved, but the listener is still
                        // told of success.
                        if (pushRegistration != null) {
                            // Stored text that is not JSON, or lacks a token, throws here, and the
                            // listener is never called.
                            String token = new JSONObject(pushRegistration).getString("token");
                            // Same key, same token, status now "registered", all in one JSON
                            // value.
                            PreferenceStore.getInstance(context).save(key, token, "registered");
                        }
                        if (callback != null) callback.onSuccess();
                    } else {
                        // The server's code r becomes the code of the MilatroError.
                        if (callback != null)
                            callback.onError(new MilatroError(r, "Fail to register push token."));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
