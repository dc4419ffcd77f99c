/*
 * Handles a conversation-info reply by syncing the first conversation in listConvs into the local
 * database and reporting it to the callback registered under the request id. On the client's
 * executor, it builds a Conversation from the JSON fields and upserts each participant both as a
 * user and as a conversation member. It then updates local message states using the highest
 * sequences reached by other participants, and inserts or updates the conversation row. A non-zero
 * r goes to onError. A JSON error is printed and no callback fires.
 */
package app.milatro.handler;

import app.database.DatabaseHelper;
import app.milatro.network.packet.ServerMessage;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetConversationInfoHandler extends ResponseHandler {

    @Override
    public void handle(final MilatroClient client, final ServerMessage message) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                message.parse();
                try {
                    int r = message.getInt("r");
                    int requestId = message.getInt("requestId");
                    // The listener may be null, so every callback below is guarded. The entry is
                    // only read here and is not removed from the map.
                    CallbackListener listener = client.getCallbacksById().get(requestId);
                    if (r == 0) {
                        DatabaseHelper dbHelper = DatabaseHelper.getInstance(client.getContext());
                        JSONArray convs = (JSONArray) message.getObject("listConvs");
                        // With an absent or empty list, neither onSuccess nor onError is invoked.
                        if (convs != null && convs.length() > 0) {
                            // Only the first entry is read; any later conversations in the array
                            // are ignored.
                            JSONObject conv = convs.getJSONObject(0);
                            String convId = conv.getString("convId");
                            String localDbId = conv.getString("localDbId");
                            long lastTimeNewMsg = conv.getLong("lastTimeNewMsg");
                            int lastMsgType = conv.getInt("lastMsgType");
                            int unread = conv.getInt("unread");
                            long lastUpdate = conv.getLong("lastUpdate");
                            // getString, getLong, getInt and getBoolean throw JSONException when a
                            // key is absent, which abandons the whole reply. lastMsg must be an
                            // object, but its content may be missing, and it then becomes the
                            // empty string.
                            JSONObject lastMsgObject = conv.getJSONObject("lastMsg");
                            String lastMsgContent = lastMsgObject.optString("content", "");
                            String creator = conv.getString("creator");
                            boolean isGroup = conv.getBoolean("isGroup");
                            // One-to-one conversations are always marked distinct. Groups take
                            // isDistinct from the JSON and default to true when it is absent.
                            boolean isDistinct = true;
                            if (isGroup) {
                                isDistinct = conv.optBoolean("isDistinct", true);
                            }
                            String lastMsgSender = conv.optString("lastMsgSender");
                            String convName = conv.getString("convName");
                            JSONArray participants = conv.getJSONArray("participants");
                            long convLastSeq = conv.getLong("convLastSeq");
                            String lastMsgId = conv.optString("lastMsgId");
                            Conversation milatroConversation = new Conversation();
                            milatroConversation.setConvId(convId);
                            milatroConversation.setLocalId(localDbId);
                            milatroConversation.setLastTimeNewMsg(lastTimeNewMsg);
                            milatroConversation.setLastMsgType(lastMsgType);
                            milatroConversation.setUnreadCount(unread);
                            milatroConversation.setUpdateAt(lastUpdate);
                            milatroConversation.setLastMsg(lastMsgContent);
                            milatroConversation.setGroup(isGroup);
                            milatroConversation.setDistinct(isDistinct);
                            milatroConversation.setLastMsgSender(lastMsgSender);
                            milatroConversation.setName(convName);
                            milatroConversation.setLastSeq(convLastSeq);
                            milatroConversation.setLastMsgId(lastMsgId);

                            // Both maxima start at 0 and count only participants other than the
                            // current user. For example, others at received 5 and 8 give 8. With
                            // no other participants, both stay 0.
                            List<User> users = new ArrayList<>();
                            long lastMsgSeqReceived = 0;
                            long lastMsgSeqSeen = 0;
                            for (int i = 0; i < participants.length(); i++) {
                                JSONObject participant = participants.getJSONObject(i);
                                String user = participant.getString("user");
                                long receivedSeq = participant.getLong("lastMsgSeqReceived");
                                long seenSeq = participant.getLong("lastMsgSeqSeen");
                                if (!user.equals(client.getUserId())) {
                                    lastMsgSeqReceived = receivedSeq > lastMsgSeqReceived ? receivedSeq : lastMsgSeqReceived;
                                    lastMsgSeqSeen = seenSeq > lastMsgSeqSeen ? seenSeq : lastMsgSeqSeen;
                                }
                                // A missing displayName or avatarUrl is written as an empty
                                // string, replacing any stored name or avatar of an existing user.
                                String displayName = participant.optString("displayName", "");
                                String avatarUrl = participant.optString("avatarUrl", "");
                                // Each participant is upserted: an existing user row is updated,
                                // otherwise a new User is created and inserted.
                                User userObject = dbHelper.getUser(user);
                                boolean isUpdate = true;
                                if (userObject == null) {
                                    userObject = new User(user);
                                    isUpdate = false;
                                }
                                userObject.setName(displayName);
                                userObject.setAvatarUrl(avatarUrl);
                                if (isUpdate) {
                                    dbHelper.updateUser(userObject);
                                } else {
                                    dbHelper.insertUser(userObject);
                                }
                                // The participant link for this conversation is upserted
                                // separately with that participant's own received and seen
                                // sequences, including for the current user.
                                isUpdate = dbHelper.isParticipant(convId, user);
                                if (isUpdate) {
                                    dbHelper.updateParticipantSeqs(convId, user, receivedSeq, seenSeq);
                                } else {
                                    dbHelper.insertParticipant(convId, user, receivedSeq, seenSeq);
                                }
                                users.add(userObject);
                            }
                            // State codes 1 and 2 are applied with the received and seen maxima
                            // respectively, scoped to this conversation and the current user.
                            dbHelper.updateMessageStates(1, lastMsgSeqReceived, convId, client.getUserId(), 0);
                            dbHelper.updateMessageStates(2, lastMsgSeqSeen, convId, client.getUserId(), 0);

                            milatroConversation.setParticipants(users);
                            milatroConversation.setCreator(creator);
                            milatroConversation.setUserId(client.getUserId());

                            // The conversation is looked up by its id and the current user. A new
                            // row's id is narrowed to int for setRowId.
                            Conversation existConv = DatabaseHelper.getInstance(client.getContext()).getConversation(convId, client.getUserId());
                            if (existConv == null) {
                                long id = DatabaseHelper.getInstance(client.getContext()).insertConversation(milatroConversation);
                                milatroConversation.setRowId((int) id);
                            } else {
                                milatroConversation.setRowId(existConv.getRowId());
                                // If the stored row was updated later than the server copy, its
                                // update time, last message type and last new-message time win.
                                // All other fields still come from the server. For example, stored
                                // 2000 against server 1500 keeps 2000.
                                if (existConv.getUpdateAt() > milatroConversation.getUpdateAt()) {
                                    milatroConversation.setUpdateAt(existConv.getUpdateAt());
                                    milatroConversation.setLastMsgType(existConv.getLastMsgType());
                                    milatroConversation.setLastTimeNewMsg(existConv.getLastTimeNewMsg());
                                }
                                DatabaseHelper.getInstance(client.getContext()).updateConversation(milatroConversation);
                                String oldLocalId = existConv.getLocalId();
                                // When the server's localDbId differs from the stored one,
                                // references to the old local id are rewritten to the new one.
                                if (!localDbId.equals(oldLocalId)) {
                                    DatabaseHelper.getInstance(client.getContext()).updateConvLocalId(oldLocalId, localDbId);
                                }
                            }
                            // The listener receives the merged conversation, which carries the row
                            // id and the participant list.
                            if (listener != null) {
                                listener.onSuccess(milatroConversation);
                            }
                        }
                    } else {
                        if (listener != null) {
                            listener.onError(new MilatroError(r, "Fail to get the conversation info."));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
