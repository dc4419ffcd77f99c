/*
 * Handles the reply to a call transfer on the client's executor and reports to the status listener
 * filed under the reply's requestId. Code 0 means success. Codes 1 to 6 get a specific error text,
 * and any other nonzero code keeps the generic one.
 */
package app.milatro.handler;

import app.common.CallbackRegistry;
import app.milatro.network.packet.ServerMessage;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

public class CallTransferHandler extends ResponseHandler {

    @Override
    public void handle(final MilatroClient milatroClient, final ServerMessage message) {
        milatroClient.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Parsing happens on the executor thread, not on the thread that delivered the
                // message.
                message.parse();
                try {
                    int r = message.getInt("r");
                    int requestId = message.getInt("requestId");
                    StatusListener callback = CallbackRegistry.statusListeners.get(requestId);
                    // With no listener registered, the reply is parsed and then discarded.
                    if (callback != null) {
                        if (r == 0) {
                            callback.onSuccess();
                        } else {
                            String msg = "Failed to transfer the call.";
                            // Example: r 3 gives error code 3 with "User not in call.", while r 9
                            // matches no case and goes out with "Failed to transfer the call."
                            switch (r) {
                                case 1:
                                    msg = "Call not found.";
                                    break;
                                case 2:
                                    msg = "User is null.";
                                    break;
                                case 3:
                                    msg = "User not in call.";
                                    break;
                                case 4:
                                    msg = "Json error";
                                    break;
                                case 5:
                                    msg = "User id is null";
                                    break;
                                case 6:
                                    msg = "This is not a call.";
                                    break;
                            }
                            MilatroError error = new MilatroError(r, msg);
                            callback.onError(error);
                        }
                        // The listener is dropped after either outcome, so a later reply carrying
                        // the same requestId finds nothing and is ignored.
                        CallbackRegistry.statusListeners.remove(requestId);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
