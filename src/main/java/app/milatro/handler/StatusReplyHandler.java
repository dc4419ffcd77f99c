/*
 * Turns a reply that carries only a result code into a StatusListener callback. handle moves the
 * work onto the client's executor, where the body is parsed and the listener registered under the
 * reply's requestId is told of success or failure.
 */
package app.milatro.handler;

import app.common.CallbackRegistry;
import app.milatro.network.packet.ServerMessage;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

/**
 * Handles the replies that only carry a result code (CUSTOM_MESSAGE, CHANGE_ATTRIBUTE and
 * END_CHAT): r == 0 is reported as success to the StatusListener registered under requestId, any
 * other r as an error with that code.
 */
public class StatusReplyHandler extends ResponseHandler {

    @Override
    public void handle(final MilatroClient milatroClient, final ServerMessage message) {
        // Parsing and callbacks run on the executor, not on the thread that called handle, so that
        // thread returns at once.
        milatroClient.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                message.parse();
                try {
                    int r = message.getInt("r");
                    int requestId = message.getInt("requestId");
                    // A reply whose requestId has no registered listener is ignored. A body
                    // missing r or requestId throws JSONException, which is only printed.
                    StatusListener callback = CallbackRegistry.statusListeners.get(requestId);
                    if (callback != null) {
                        if (r == 0) {
                            callback.onSuccess();
                        } else {
                            // Any code other than 0 is passed through unchanged; for example, r =
                            // 3 gives a MilatroError with code 3.
                            callback.onError(new MilatroError(r, "Request failed."));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
