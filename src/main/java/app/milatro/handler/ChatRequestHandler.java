/*
 * Records an incoming chat request locally and notifies listeners. On the client's executor it
 * parses the server message and reads the conversation and customer ids. It then makes sure the
 * customer exists as a user, and that both the customer and the current user are participants of
 * the conversation. Next it either inserts a new chat request with state 1 or, when one already
 * exists for this conversation and user, refreshes its update time and sets state 1 again. A
 * change listener, when set, gets an INSERT or UPDATE change matching the path taken.
 */
package app.milatro.handler;

import app.milatro.network.packet.ServerMessage;

import app.database.DatabaseHelper;

import com.milatro.MilatroClient;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.ChangeEventListenter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class ChatRequestHandler extends ResponseHandler {
    @Override
    public void handle(final MilatroClient client, final ServerMessage serverMessage) {
        // All of the parsing and database work runs as one task on the client's executor, not on
        // the thread that calls handle.
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Parsing happens first inside the task, so every getter below reads from the
                // parsed message.
                serverMessage.parse();
                try {
                    DatabaseHelper dbHelper = DatabaseHelper.getInstance(client.getContext());

                    // Both ids are read before any database write, so a JSONException from either
                    // one leaves the database untouched.
                    String convId = serverMessage.getString("convId");
                    String customerId = serverMessage.getString("customerId");

                    // The existence checks keep repeated requests from adding duplicate user or
                    // participant rows.
                    if (dbHelper.getUser(customerId) == null) {
                        dbHelper.insertUser(new User(customerId));
                    }
                    if (!dbHelper.isParticipant(convId, customerId)) {
                        // New participants start with received and seen sequences of 0, so
                        // GetMessagesHandler counts only a message with seq 0 or below as
                        // delivered or read for them.
                        dbHelper.insertParticipant(convId, customerId, 0, 0);
                    }
                    if (!dbHelper.isParticipant(convId, client.getUserId())) {
                        dbHelper.insertParticipant(convId, client.getUserId(), 0, 0);
                    }

                    final ChangeEventListenter changeListener = client.getChangeEventListenter();
                    ChatRequest chatRequest;
                    // The lookup is keyed by conversation and current user, so this handler keeps
                    // one chat request per pair and updates it on a repeat request.
                    if ((chatRequest = dbHelper.getChatRequest(convId, client.getUserId())) == null) {
                        chatRequest = new ChatRequest();
                        chatRequest.setConversationId(convId);
                        chatRequest.setState(1);
                        chatRequest.setCreatedAt(System.currentTimeMillis());
                        // On insert, createdAt and updatedAt share the same timestamp.
                        chatRequest.setUpdatedAt(chatRequest.getCreatedAt());
                        chatRequest.setCustomerId(customerId);
                        chatRequest.setUserId(client.getUserId());
                        List<User> participants = new ArrayList<>();
                        participants.add(new User(client.getUserId()));
                        participants.add(new User(customerId));
                        chatRequest.setParticipants(participants);
                        dbHelper.insertChatRequest(chatRequest);
                        // The listener is optional; without one, the request is stored silently.
                        if (changeListener != null) {
                            MilatroChange chatRequestChange = new MilatroChange(MilatroChange.Type.INSERT, chatRequest);
                            changeListener.onChangeEvent(chatRequestChange);
                        }
                    } else {
                        // An existing request keeps its createdAt, customer and participants, and
                        // only its update time and state change.
                        chatRequest.setUpdatedAt(System.currentTimeMillis());
                        chatRequest.setState(1);
                        dbHelper.updateChatRequest(chatRequest);
                        if (changeListener != null) {
                            MilatroChange chatRequestChange = new MilatroChange(MilatroChange.Type.UPDATE, chatRequest);
                            changeListener.onChangeEvent(chatRequestChange);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
