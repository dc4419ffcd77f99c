/*
 * Turns the server's conversation list into local rows and a sorted list for the callback, on the
 * client's executor. Each entry becomes a Conversation. Its participants are upserted as users and
 * as participant rows with their sequence numbers. The highest received and seen sequences among
 * the other participants are passed to updateMessageStates. The entry is then merged with the
 * stored conversation, where the newer update time wins, and the stored local id is synced. The
 * result list is sorted newest first and given to the callback, which stays registered.
 */
package app.milatro.handler;

import app.milatro.network.packet.ServerMessage;

import app.database.DatabaseHelper;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationListHandler extends ResponseHandler {
    @Override
    public void handle(final MilatroClient milatroClient, final ServerMessage message) {
        milatroClient.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                message.parse();
                try {
                    // A nonzero r skips the list entirely, and the callback gets onError with r as
                    // its code.
                    int r = message.getInt("r");
                    int requestId = message.getInt("requestId");
                    // The callback is read with get, so it stays in the map after this reply. It
                    // may be null, and every use checks for that.
                    CallbackListener callback = milatroClient.getCallbacksById().get(requestId);
                    List<Conversation> convs = new ArrayList<>();
                    if (r == 0) {
                        DatabaseHelper db = DatabaseHelper.getInstance(milatroClient.getContext());
                        JSONArray listConvs = (JSONArray) message.getObject("listConvs");
                        for (int i = 0; i < listConvs.length(); i++) {
                            JSONObject convObject = listConvs.getJSONObject(i);
                            String convId = convObject.getString("convId");
                            String localDbId = convObject.optString("localDbId");
                            long lastTimeNewMsg = convObject.getLong("lastTimeNewMsg");
                            int lastMsgType = convObject.getInt("lastMsgType");
                            int unread = convObject.getInt("unread");
                            long lastUpdate = convObject.getLong("lastUpdate");
                            JSONObject lastMsgObj = convObject.getJSONObject("lastMsg");
                            String creator = convObject.getString("creator");
                            String lastMsg = lastMsgObj.optString("content", "");
                            // For type 100 the whole lastMsg object is kept as JSON text instead
                            // of its content field; for other types the content field is used and
                            // defaults to an empty string.
                            if (lastMsgType == 100) {
                                lastMsg = lastMsgObj.toString();
                            }
                            boolean group = convObject.getBoolean("isGroup");
                            // A non-group conversation is always distinct. A group reads
                            // isDistinct and counts as distinct when the key is absent.
                            boolean distinct = true;
                            if (group) {
                                distinct = convObject.optBoolean("isDistinct", true);
                            }
                            String lastMsgSender = convObject.optString("lastMsgSender");
                            String name = convObject.getString("convName");

                            JSONArray participants = convObject.getJSONArray("participants");
                            long convLastSeq = convObject.getLong("convLastSeq");
                            String lastMsgId = convObject.optString("lastMsgId");

                            Conversation conversation = new Conversation();
                            conversation.setConvId(convId);
                            conversation.setLocalId(localDbId);
                            conversation.setLastTimeNewMsg(lastTimeNewMsg);
                            conversation.setLastMsgType(lastMsgType);
                            conversation.setUnreadCount(unread);
                            conversation.setUpdateAt(lastUpdate);
                            conversation.setLastMsg(lastMsg);
                            conversation.setGroup(group);
                            conversation.setDistinct(distinct);
                            conversation.setLastMsgSender(lastMsgSender);
                            conversation.setName(name);
                            conversation.setLastSeq(convLastSeq);
                            conversation.setLastMsgId(lastMsgId);

                            List<User> users = new ArrayList<>();

                            // These are maxima over the other participants only, starting from 0.
                            // Example: the current user with received 9, A with received 5 and
                            // seen 3, and B with received 7 and seen 4 give 7 and 4. With no other
                            // participants both stay 0.
                            long lastSeqReceived = 0;
                            long lastSeqSeen = 0;

                            for (int j = 0; j < participants.length(); j++) {
                                JSONObject partObj = participants.getJSONObject(j);
                                String user = partObj.getString("user");
                                long receivedSeq = partObj.getLong("lastMsgSeqReceived");
                                long seenSeq = partObj.getLong("lastMsgSeqSeen");

                                if (!user.equals(milatroClient.getUserId())) {
                                    if (receivedSeq > lastSeqReceived) {
                                        lastSeqReceived = receivedSeq;
                                    }

                                    if (seenSeq > lastSeqSeen) {
                                        lastSeqSeen = seenSeq;
                                    }
                                }

                                // Absent fields become empty strings, and these overwrite the
                                // stored name and avatar of a user who already exists.
                                String displayName = partObj.optString("displayName", "");
                                String avatarUrl = partObj.optString("avatarUrl", "");


                                User u = db.getUser(user);
                                boolean isNew = false;
                                if (u == null) {
                                    u = new User(user);
                                    isNew = true;
                                }
                                u.setName(displayName);
                                u.setAvatarUrl(avatarUrl);
                                if (isNew) {
                                    db.insertUser(u);
                                } else {
                                    db.updateUser(u);
                                }

                                // Participant rows are upserted with both sequence numbers,
                                // including the current user's own row.
                                if (db.isParticipant(convId, user)) {
                                    db.updateParticipantSeqs(convId, user, receivedSeq, seenSeq);
                                } else {
                                    db.insertParticipant(convId, user, receivedSeq, seenSeq);
                                }

                                // The list holds every participant in server order, including the
                                // current user.
                                users.add(u);
                            }

                            // The received maximum goes with 1 and the seen maximum with 2, both
                            // scoped to this conversation and the current user.
                            db.updateMessageStates(1, lastSeqReceived, convId, milatroClient.getUserId(), 0);
                            db.updateMessageStates(2, lastSeqSeen, convId, milatroClient.getUserId(), 0);
                            conversation.setParticipants(users);
                            conversation.setCreator(creator);
                            conversation.setUserId(milatroClient.getUserId());

                            // The users, participants and message states above are already
                            // written, whatever this merge decides.
                            Conversation existing = DatabaseHelper.getInstance(milatroClient.getContext()).getConversation(convId, milatroClient.getUserId());
                            if (existing == null) {
                                long id = DatabaseHelper.getInstance(milatroClient.getContext()).insertConversation(conversation);
                                conversation.setRowId((int) id);
                                // A new row keeps the id the insert returned, narrowed to int.
                                convs.add(conversation);
                            } else {
                                conversation.setRowId(existing.getRowId());
                                // Equal times favour the server copy. Example: stored 1000 and
                                // server 1000 rewrites the row, while stored 1200 and server 1000
                                // leaves the row alone and returns the stored object.
                                if (existing.getUpdateAt() <= conversation.getUpdateAt()) {
                                    DatabaseHelper.getInstance(milatroClient.getContext()).updateConversation(conversation);
                                    convs.add(conversation);
                                } else {
                                    convs.add(existing);
                                }
                                String existingLocalId = existing.getLocalId();
                                // optString gives an empty string when localDbId is absent; then
                                // the stored local id is kept.
                                if (localDbId.length() > 0 && !localDbId.equals(existingLocalId)) {
                                    // The stored conversation's local id is renamed to the
                                    // server's, whichever copy won the merge above.
                                    DatabaseHelper.getInstance(milatroClient.getContext()).updateConvLocalId(existingLocalId, localDbId);
                                }
                            }
                        }

                        // newest first
                        Collections.sort(convs, new Comparator() {
                            @Override
                            public int compare(Object o1, Object o2) {
                                Conversation first = (Conversation) o1;
                                Conversation second = (Conversation) o2;
                                return Long.compare(second.getUpdateAt(), first.getUpdateAt());
                            }
                        });

                        if (callback != null) callback.onSuccess(convs);
                    } else {
                        if (callback != null)
                            callback.onError(new MilatroError(r, "Failed to load conversations"));
                    }
                } catch (JSONException e) {
                    // A malformed entry aborts the whole list. Rows already written stay in the
                    // database, and the callback gets the error.
                    e.getMessage();
                    e.printStackTrace();
                    // The request id is read again through the overload that takes 0 as its
                    // fallback.
                    CallbackListener callback = milatroClient.getCallbacksById().get(message.getInt("requestId", 0));
                    if (callback != null) callback.onError(new MilatroError(-1, "Failed to load conversations"));
                }
            }
        });
    }
}
