/*
 * Confirms a conversation update on the client's executor. On r 0 the listener filed under
 * requestId hears success. Then the Conversation staged in CallbackRegistry.conversations under
 * the same requestId is written to the database and announced as an UPDATE change. On any other
 * code only onError is called, so the staged object is not written. Neither registry entry is
 * removed here.
 */
package app.milatro.handler;

import app.common.CallbackRegistry;
import app.milatro.network.packet.ServerMessage;

import app.database.DatabaseHelper;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListenter;

import org.json.JSONException;

public class UpdateConversationHandler extends ResponseHandler {

    @Override
    public void handle(final MilatroClient milatroClient, final ServerMessage message) {
        milatroClient.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                message.parse();
                try {
                    int r = message.getInt("r");
                    int requestId = message.getInt("requestId");
                    StatusListener callback = CallbackRegistry.statusListeners.get(requestId);
                    if (r == 0) {
                        // Success is reported before the row is written.
                        if (callback != null) callback.onSuccess();
                        // The staged object is looked up by requestId, so it has to be filed there
                        // before the reply arrives.
                        Conversation conv = CallbackRegistry.conversations.get(requestId);
                        DatabaseHelper.getInstance(milatroClient.getContext()).updateConversation(conv);
                        ChangeEventListenter changeEventListenter = milatroClient.getChangeEventListenter();
                        if (changeEventListenter != null) {
                            MilatroChange change = new MilatroChange(MilatroChange.Type.UPDATE, conv);
                            changeEventListenter.onChangeEvent(change);
                        }
                    } else {
                        if (callback != null)
                            callback.onError(new MilatroError(r, "Failed to update the conversation."));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
