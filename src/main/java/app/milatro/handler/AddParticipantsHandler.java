/*
 * Handles the server's reply to an add-participants request on the client's executor, not on the
 * calling thread. When r is 0, it writes each added user into the local users table and records
 * that user as a participant of the conversation with both sequence values at zero. Each user is
 * also appended to the stored conversation's participant list when that conversation exists
 * locally. The callback found by requestId then receives the list of added users, and the change
 * listener receives an UPDATE event. Any other r code passes the server's message text to the
 * callback as an error.
 */
package app.milatro.handler;

import app.milatro.network.packet.ServerMessage;
import app.database.DatabaseHelper;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListenter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddParticipantsHandler extends ResponseHandler {

    @Override
    public void handle(final MilatroClient client, final ServerMessage message) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                message.parse();
                try {
                    int r = message.getInt("r");
                    int requestId = message.getInt("requestId");
                    String convId = message.getString("convId");
                    // The lookup can return null when no callback was registered for this
                    // requestId; in that case the result reaches no caller.
                    CallbackListener listener = client.getCallbacksById().get(requestId);
                    if (r == 0) {
                        DatabaseHelper db = DatabaseHelper.getInstance(client.getContext());
                        JSONArray addedArr = (JSONArray) message.getObject("added");
                        List<User> newParticipants = new ArrayList<>();
                        // The conversation is read once, before the loop, so each user can be
                        // appended to the same in-memory participant list. It is null when the
                        // conversation isn't stored locally, and the user and participant rows are
                        // still written in that case.
                        Conversation conv = db.getConversation(convId, client.getUserId());
                        for (int i = 0; i < addedArr.length(); i++) {
                            JSONObject participant = addedArr.getJSONObject(i);
                            String participantId = participant.getString("user");
                            // optString yields an empty string for an absent key, so the name and
                            // avatar are always set, on an existing user as well as a new one.
                            String participantName = participant.optString("displayName");
                            String participantAvatar = participant.optString("avatarUrl");
                            User user = db.getUser(participantId);
                            // userExists records whether a users row already exists, which chooses
                            // update over insert below.
                            boolean userExists = false;
                            if (user == null) {
                                user = new User(participantId);
                            } else {
                                userExists = true;
                            }
                            user.setName(participantName);
                            user.setAvatarUrl(participantAvatar);
                            newParticipants.add(user);

                            if (userExists) {
                                db.updateUser(user);
                            } else {
                                db.insertUser(user);
                            }
                            // A newly added participant starts with both sequence numbers at zero.
                            db.insertParticipant(convId, participantId, 0, 0);
                            if (conv != null) {
                                conv.getParticipants().add(user);
                            }
                        }

                        if (listener != null) {
                            listener.onSuccess(newParticipants);
                        }

                        ChangeEventListenter changeListener = client.getChangeEventListenter();
                        if (changeListener != null) {
                            // The event carries the conversation object read before the loop,
                            // which is null if that conversation wasn't found locally.
                            changeListener.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, conv));
                        }
                    } else {
                        String messageError = message.getString("message");
                        if (listener != null) {
                            listener.onError(new MilatroError(r, messageError));
                        }
                    }
                } catch (JSONException e) {
                    // If a required key such as r, requestId, convId or added is missing,
                    // processing ends here and the callback is not called.
                    e.printStackTrace();
                }
            }
        });
    }
}
