/*
 * Handles the reply to a delete-messages request. When r is 0, it deletes the listed messages for
 * the current user. If the newest deleted message was also the conversation's newest message, it
 * rebuilds the conversation's last-message preview from what remains and sends an UPDATE event.
 * The status listener found by requestId then gets success, or the server's error text for any
 * other code.
 */
package app.milatro.handler;

import app.common.CallbackRegistry;
import app.milatro.network.packet.ServerMessage;

import android.database.Cursor;

import app.database.DatabaseHelper;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListenter;

import org.json.JSONArray;
import org.json.JSONException;

public class DeleteMessagesHandler extends ResponseHandler {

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
                        DatabaseHelper db = DatabaseHelper.getInstance(client.getContext());
                        String convId = message.getString("convId");
                        JSONArray messageIdsArr = (JSONArray) message.getObject("messageIds");
                        String[] messageIds = new String[messageIdsArr.length()];
                        for (int i = 0; i < messageIdsArr.length(); i++) {
                            messageIds[i] = messageIdsArr.getString(i);
                        }

                        // Both timestamps must be read before deleteMessages runs, because the
                        // deleted rows are gone afterwards and can't be compared.
                        long timeOfLastMsgInDeleteList = db.getLatestTimeByMessageIds(convId, client.getUserId(), messageIds);

                        // This returns the newest server_created_at among the current user's
                        // messages in this conversation; timeOfLastMsg stays 0 when the cursor has
                        // no row.
                        String DB_GET_LATEST_MESSAGE = "SELECT server_created_at FROM messages"
                                + " WHERE conversation_id = ? AND user_id = ?"
                                + " ORDER BY server_created_at DESC LIMIT 1";
                        Cursor cursor = db.readableDb.rawQuery(DB_GET_LATEST_MESSAGE, new String[]{convId, client.getUserId()});
                        long timeOfLastMsg = 0;
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                timeOfLastMsg = cursor.getLong(0);
                            }
                            cursor.close();
                        }

                        db.deleteMessages(convId, client.getUserId(), messageIds);

                        // The preview is rebuilt only when the time returned for the deleted ids
                        // equals the newest message time. For example, 300 against 300 rebuilds
                        // it, while 200 against 300 leaves it unchanged.
                        if (timeOfLastMsgInDeleteList == timeOfLastMsg) {
                            Message latestMessage = db.getLatestMessage(convId, client.getUserId());
                            Conversation conv = db.getConversation(convId, client.getUserId());
                            if (conv != null) {
                                if (latestMessage != null) {
                                    conv.setLastMsgType(latestMessage.getType());
                                    conv.setLastMsg(latestMessage.getText());
                                    db.updateConversation(conv);
                                } else {
                                    // When no message remains, the type is set to 100 and the
                                    // preview text is cleared.
                                    conv.setLastMsgType(100);
                                    conv.setLastMsg("");
                                    db.updateConversation(conv);
                                }
                                ChangeEventListenter changeListener = client.getChangeEventListenter();
                                if (changeListener != null) {
                                    changeListener.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, conv));
                                }
                            }
                        }

                        if (listener != null) {
                            listener.onSuccess();
                        }
                    } else {
                        // The error text comes from the server's message field. If that field is
                        // missing, the JSONException skips the listener.
                        String messageError = message.getString("message");
                        if (listener != null) {
                            listener.onError(new MilatroError(r, messageError));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
