/*
 * Handles the server's answer to a message report sent by this client. On the client's executor it
 * looks up a StatusListener in CallbackRegistry.statusListeners by requestId. A result code r of 0
 * calls onSuccess, and any other value calls onError. Replies with no registered listener, or with
 * malformed JSON, are dropped.
 */
package app.milatro.handler;

import app.milatro.network.packet.ServerMessage;

import app.common.CallbackRegistry;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

public class MessageReportHandler extends ResponseHandler {
    @Override
    public void handle(final MilatroClient client, final ServerMessage serverMessage) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                serverMessage.parse();
                try {
                    int r = serverMessage.getInt("r");
                    int requestId = serverMessage.getInt("requestId");

                    final StatusListener callback = CallbackRegistry.statusListeners.get(requestId);
                    if (callback != null) {
                        if (r == 0) {
                            callback.onSuccess();
                        } else {
                            // The server's r is not passed on, and every failure is reported with
                            // code -1.
                            callback.onError(new MilatroError(-1, "Failed to send a message report."));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
