/*
 * Handles a conversations-list reply on the calling thread. It picks the first non-group entry in
 * the conversations array, syncs it and its participants into the local database, and hands it to
 * the callback registered under the request id. The sync follows the same steps as the
 * conversation-info reply: user and participant upserts, message-state updates from the other
 * participants' highest sequences, then an insert or a timestamp-aware update of the conversation
 * row. An absent or empty list reports code -100, and a non-zero r reports r.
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

public class GetConversationsHandler extends ResponseHandler {

    @Override
    public void handle(final MilatroClient client, final ServerMessage message) {
        message.parse();
        try {
            int requestId = message.getInt("requestId");
            int r = message.getInt("r");
            // The listener may be null, so every callback is guarded. A JSONException anywhere
            // stops processing, and no callback fires.
            CallbackListener listener = client.getCallbacksById().get(requestId);
            if (r == 0) {
                DatabaseHelper dbHelper = DatabaseHelper.getInstance(client.getContext());
                JSONArray convs = (JSONArray) message.getObject("conversations");
                if (convs != null && convs.length() > 0) {
                    // Only the first one-to-one conversation is stored and returned
                    for (int i = 0; i < convs.length(); i++) {
                        // If every entry is a group, the loop ends without reaching the break, and
                        // no callback fires at all.
                        JSONObject conv = convs.getJSONObject(i);
                        // isGroup is required; if it is missing, an exception abandons the whole
                        // reply, even when a later entry would qualify.
                        boolean isGroup = conv.getBoolean("isGroup");
                        if (isGroup) {
                            continue;
                        }
                        String convId = conv.getString("convId");
                        String localDbId = conv.getString("localDbId");
                        long lastTimeNewMsg = conv.getLong("lastTimeNewMsg");
                        int lastMsgType = conv.getInt("lastMsgType");
                        int unread = conv.getInt("unread");
                        long lastUpdate = conv.getLong("lastUpdate");
                        JSONObject lastMsgObject = conv.getJSONObject("lastMsg");
                        String lastMsgContent = lastMsgObject.optString("content", "");
                        String creator = conv.getString("creator");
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
                        // Only non-group entries reach this point, so the conversation is stored
                        // with isGroup false and distinct true.
                        milatroConversation.setDistinct(true);
                        milatroConversation.setLastMsgSender(lastMsgSender);
                        milatroConversation.setName(convName);
                        milatroConversation.setLastSeq(convLastSeq);
                        milatroConversation.setLastMsgId(lastMsgId);

                        // Received and seen marks are maxima over participants other than the
                        // current user, starting from 0. For example, others at seen 3 and 7, with
                        // the current user at 9, give 7.
                        List<User> users = new ArrayList<>();
                        long lastMsgSeqReceived = 0;
                        long lastMsgSeqSeen = 0;
                        for (int j = 0; j < participants.length(); j++) {
                            JSONObject participant = participants.getJSONObject(j);
                            String user = participant.getString("user");
                            long receivedSeq = participant.getLong("lastMsgSeqReceived");
                            long seenSeq = participant.getLong("lastMsgSeqSeen");
                            if (!user.equals(client.getUserId())) {
                                lastMsgSeqReceived = receivedSeq > lastMsgSeqReceived ? receivedSeq : lastMsgSeqReceived;
                                lastMsgSeqSeen = seenSeq > lastMsgSeqSeen ? seenSeq : lastMsgSeqSeen;
                            }
                            // Missing names or avatars are stored as empty strings, replacing
                            // existing values.
                            String displayName = participant.optString("displayName", "");
                            String avatarUrl = participant.optString("avatarUrl", "");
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
                            // The participant link is upserted with this participant's own
                            // sequences, including for the current user.
                            isUpdate = dbHelper.isParticipant(convId, user);
                            if (isUpdate) {
                                dbHelper.updateParticipantSeqs(convId, user, receivedSeq, seenSeq);
                            } else {
                                dbHelper.insertParticipant(convId, user, receivedSeq, seenSeq);
                            }
                            users.add(userObject);
                        }
                        // State codes 1 and 2 are applied with the received and seen maxima for
                        // this conversation and the current user.
                        dbHelper.updateMessageStates(1, lastMsgSeqReceived, convId, client.getUserId(), 0);
                        dbHelper.updateMessageStates(2, lastMsgSeqSeen, convId, client.getUserId(), 0);

                        milatroConversation.setParticipants(users);
                        milatroConversation.setCreator(creator);
                        milatroConversation.setUserId(client.getUserId());

                        Conversation existConv = DatabaseHelper.getInstance(client.getContext()).getConversation(convId, client.getUserId());
                        if (existConv == null) {
                            long id = DatabaseHelper.getInstance(client.getContext()).insertConversation(milatroConversation);
                            milatroConversation.setRowId((int) id);
                        } else {
                            milatroConversation.setRowId(existConv.getRowId());
                            // A stored row with a later update time keeps its own update time,
                            // last message type and last new-message time over the server values.
                            if (existConv.getUpdateAt() > milatroConversation.getUpdateAt()) {
                                milatroConversation.setUpdateAt(existConv.getUpdateAt());
                                milatroConversation.setLastMsgType(existConv.getLastMsgType());
                                milatroConversation.setLastTimeNewMsg(existConv.getLastTimeNewMsg());
                            }
                            DatabaseHelper.getInstance(client.getContext()).updateConversation(milatroConversation);
                            String oldLocalId = existConv.getLocalId();
                            // References to the old local id are rewritten when the server sends a
                            // different localDbId.
                            if (!localDbId.equals(oldLocalId)) {
                                DatabaseHelper.getInstance(client.getContext()).updateConvLocalId(oldLocalId, localDbId);
                            }
                        }
                        if (listener != null) {
                            listener.onSuccess(milatroConversation);
                        }
                        // Stops after the first one-to-one conversation has been stored and
                        // reported.
                        break;
                    }
                } else {
                    if (listener != null) {
                        // -100 is used when r is 0 but the list is absent or empty.
                        listener.onError(new MilatroError(-100, "No conversation found."));
                    }
                }
            } else {
                if (listener != null) {
                    listener.onError(new MilatroError(r, "Failed to get conversations."));
                }
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }
}
