/*
 * Applies a send-message reply on the client's executor. On r 0 the status listener hears success
 * first. Then the current user's participant row takes the message sequence. The stored message
 * found by its local id gets the server id, conversation, times and sequence, is marked SENT and
 * is announced as a change. Finally the conversation's times move to the message's creation time.
 * A nonzero code goes to onError.
 */
package app.milatro.handler;

import app.common.CallbackRegistry;
import app.milatro.network.packet.ServerMessage;

import app.database.DatabaseHelper;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListenter;

import org.json.JSONException;

public class SendMessageHandler extends ResponseHandler {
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
                        DatabaseHelper db = DatabaseHelper.getInstance(milatroClient.getContext());
                        // Success is reported before any database work, so a listener can run
                        // before the stored message is marked SENT.
                        if (callback != null) callback.onSuccess();
                        String convId = message.getString("convId");
                        String localId = message.getString("localDbId");
                        String id = message.getString("msgId");
                        int sequence = message.getInt("seq");
                        long createdAt = message.getLong("created");
                        if (db.isParticipant(convId, milatroClient.getUserId())) {
                            // Both sequences take the message's value: with seq 42 the row reads
                            // 42 received and 42 seen.
                            db.updateParticipantSeqs(convId, milatroClient.getUserId(), sequence, sequence);
                        } else {
                            db.insertParticipant(convId, milatroClient.getUserId(), sequence, sequence);
                        }
                        Message msg = db.getMessage(localId, milatroClient.getUserId(), true);
                        // With no stored message the handler stops here, after the participant row
                        // has changed but before the conversation is touched.
                        if (msg == null) return;
                        msg.setConversationId(convId);
                        msg.setLocalId(localId);
                        msg.setId(id);
                        msg.setCreatedAt(createdAt);
                        // The creation and update times both take the server's creation time.
                        msg.setUpdateAt(createdAt);
                        msg.setSequence(sequence);
                        msg.setState(Message.State.SENT);
                        db.updateMessageByLocalId(msg);
                        ChangeEventListenter changeEventListenter = milatroClient.getChangeEventListenter();
                        if (changeEventListenter != null) {
                            changeEventListenter.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, msg));
                        }
                        // A conversation that is not stored locally is skipped without error.
                        Conversation conv = db.getConversation(convId, milatroClient.getUserId());
                        if (conv != null) {
                            conv.setUpdateAt(createdAt);
                            conv.setLastTimeNewMsg(createdAt);
                            db.updateConversation(conv);
                        }
                    } else {
                        if (callback != null)
                            callback.onError(new MilatroError(r, "Failed to send a message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
