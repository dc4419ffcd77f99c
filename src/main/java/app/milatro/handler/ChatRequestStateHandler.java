/*
 * Applies a server notice about a chat request on the client's executor. The stored request for
 * convId and the current user has its state changed, is saved and is announced to the change
 * listener as an UPDATE. No callback is involved, and a request that is not stored locally is
 * ignored.
 */
package app.milatro.handler;

import app.milatro.network.packet.ServerMessage;

import app.database.DatabaseHelper;

import com.milatro.MilatroClient;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListenter;

import org.json.JSONException;

public class ChatRequestStateHandler extends ResponseHandler {
    @Override
    public void handle(final MilatroClient milatroClient, final ServerMessage message) {
        milatroClient.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                message.parse();
                try {
                    String convId = message.getString("convId");
                    DatabaseHelper db = DatabaseHelper.getInstance(milatroClient.getContext());
                    ChatRequest chatRequest = db.getChatRequest(convId, milatroClient.getUserId());
                    if (chatRequest != null) {
                        // There are only two outcomes: a request in state 1 moves to 4, and a
                        // request in any other state, including 3 or 4 already, moves to 3.
                        if (chatRequest.getState() == 1) {
                            chatRequest.setState(4);
                        } else {
                            chatRequest.setState(3);
                        }
                        db.updateChatRequest(chatRequest);
                        ChangeEventListenter changeEventListenter = milatroClient.getChangeEventListenter();
                        if (changeEventListenter != null) {
                            changeEventListenter.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, chatRequest));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
