/*
 * Handles the reply to a delete-conversation request. When r is 0, it removes the conversation row
 * for the current user, that user's messages in the conversation and every participant row of the
 * conversation. It then reports success to the status listener registered under requestId; any
 * other code reports a generic error.
 */
package app.milatro.handler;

import app.common.CallbackRegistry;
import app.milatro.network.packet.ServerMessage;
import app.database.DatabaseHelper;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

public class DeleteConversationHandler extends ResponseHandler {

    @Override
    public void handle(final MilatroClient client, final ServerMessage message) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                message.parse();
                try {
                    int r = message.getInt("r");
                    int requestId = message.getInt("requestId");
                    StatusListener listener = CallbackRegistry.statusListeners.get(requestId);
                    if (r == 0) {
                        String convId = message.getString("convId");
                        DatabaseHelper db = DatabaseHelper.getInstance(client.getContext());
                        db.deleteConversation(convId, client.getUserId());
                        String userId = client.getUserId();
                        // convId and userId are passed as bind arguments. Messages are deleted
                        // only for the current user, while participant rows are deleted for the
                        // conversation as a whole.
                        db.writableDb.execSQL("DELETE FROM messages WHERE conversation_id = ? AND user_id = ?",
                                new String[]{convId, userId});
                        db.writableDb.execSQL("DELETE FROM participants WHERE conversation_id = ?",
                                new String[]{convId});
                        // Success is reported only after all three deletes have returned.
                        if (listener != null) {
                            listener.onSuccess();
                        }
                    } else {
                        if (listener != null) {
                            listener.onError(new MilatroError(r, "Failed to delete the conversation"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
