/*
 * Applies a delivery or read status update from the server to the local store. On the client's
 * executor it reads the conversation id, status and last message sequence, and updates the stored
 * message states. When the sender of the update is a participant, it records that sender's
 * received sequence for status 1 or seen sequence for status 2. It then loads the message at that
 * sequence and, if it is found and a listener is set, emits an UPDATE change for it.
 */
package app.milatro.handler;

import app.milatro.network.packet.ServerMessage;

import app.database.DatabaseHelper;

import com.milatro.MilatroClient;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListenter;

import org.json.JSONException;

public class MessageStatusHandler extends ResponseHandler {
    @Override
    public void handle(final MilatroClient client, final ServerMessage serverMessage) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                serverMessage.parse();
                try {
                    String convId = serverMessage.getString("convId");
                    int status = serverMessage.getInt("status");
                    long lastMsgSeq = serverMessage.getLong("lastMsgSeq");

                    DatabaseHelper dbHelper = DatabaseHelper.getInstance(client.getContext());
                    // This runs before the participant check, so message states change even when
                    // the sender of the update is not a known participant.
                    dbHelper.updateMessageStates(status, lastMsgSeq, convId, client.getUserId(), 0);

                    String from = serverMessage.getString("from");
                    // These per-participant sequences are the ones GetMessagesHandler compares
                    // against to mark outgoing messages DELIVERED or READ.
                    if (dbHelper.isParticipant(convId, from)) {
                        if (status == 1) {
                            dbHelper.updateReceivedSeq(convId, from, lastMsgSeq);
                        } else if (status == 2) {
                            // Status values other than 1 and 2 leave the participant sequences
                            // unchanged.
                            dbHelper.writableDb.execSQL("UPDATE participants SET last_msg_seen_seq = ? WHERE conversation_id = ?  AND user_id =? ", new String[]{String.valueOf(lastMsgSeq), convId, from});
                        }
                    }

                    // If no message is stored at exactly lastMsgSeq, no change event is sent.
                    Message message = DatabaseHelper.getInstance(client.getContext()).getMessageBySequence(convId, client.getUserId(), lastMsgSeq);
                    final ChangeEventListenter changeListener = client.getChangeEventListenter();
                    if (changeListener != null) {
                        if (message != null) {
                            MilatroChange messageChange = new MilatroChange(MilatroChange.Type.UPDATE, message);
                            changeListener.onChangeEvent(messageChange);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
