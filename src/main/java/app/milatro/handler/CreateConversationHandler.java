/*
 * Handles the reply to a create-conversation request. r 0 means a new conversation was created,
 * and r 2 means the server returned an existing one. Both paths fill the Conversation object that
 * the client holds under the request's localDbId and store or refresh each participant in the
 * users table. They then insert or update the conversations row matched by convId and the current
 * user. The callback found by requestId gets the filled conversation and the change listener gets
 * an INSERT event; any other r code gives the callback a generic error.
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

public class CreateConversationHandler extends ResponseHandler {

    @Override
    public void handle(final MilatroClient client, final ServerMessage message) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Any JSONException from a missing required key ends the whole reply in the catch
                // below. The callback gets the error and nothing after that point is written.
                message.parse();
                try {
                    int r = message.getInt("r");
                    int requestId = message.getInt("requestId");
                    CallbackListener listener = client.getCallbacksById().get(requestId);
                    if (r == 0 || r == 2) {
                        DatabaseHelper db = DatabaseHelper.getInstance(client.getContext());
                        String convId;
                        if (r == 0) {
                            // With r 0 the server id is under convId; with r 2 it is under group.
                            convId = message.getString("convId");
                        } else {
                            convId = message.getString("group");
                        }
                        String localDbId = message.getString("localDbId");
                        // The fields set below are written onto this same object taken from the
                        // client's map, and the callback receives this object.
                        Conversation conv = client.getConversations().get(localDbId);

                        // Only one branch fills these defaults. On the r 2 path, lastContent stays
                        // empty, and lastMessageType and lastMessageSender keep the top-level
                        // values read here.
                        long lastUpdate = 0;
                        int lastMessageType = message.getInt("lastMsgType", 0);
                        String lastMessageSender = message.getString("lastMsgSender", null);
                        String lastContent = "";
                        long lastSequence = 0;
                        String creator = "";
                        String name = "";
                        List<User> participants = new ArrayList<>();
                        String lastMsgId = null;
                        boolean isGroup = false;
                        // isGroup is read from the raw data when that data is present. On the r 2
                        // path it is replaced by info.isGroup.
                        if (message.data != null) {
                            isGroup = message.data.optBoolean("isGroup");
                        }
                        boolean distinct = message.getBoolean("distinct");

                        if (r == 0) {
                            // lastContent takes the content value as text, and the same value is
                            // read again as an object to get creator and groupName.
                            JSONObject lastMsg = (JSONObject) message.getObject("lastMsg");
                            lastContent = lastMsg.optString("content");
                            lastSequence = lastMsg.optLong("seq");
                            lastMsgId = lastMsg.optString("id");
                            JSONArray participantsArr = (JSONArray) message.getObject("participants");
                            lastUpdate = message.getLong("lastUpdate");
                            // The type from lastMsg replaces the top-level lastMsgType read
                            // earlier.
                            lastMessageType = lastMsg.getInt("type");
                            JSONObject content = lastMsg.getJSONObject("content");
                            creator = content.getString("creator");
                            name = content.getString("groupName");
                            for (int i = 0; i < participantsArr.length(); i++) {
                                JSONObject participant = participantsArr.getJSONObject(i);
                                String participantId = participant.getString("user");
                                String participantName = participant.optString("displayName");
                                String participantAvatar = participant.optString("avatarUrl");
                                User user = new User(participantId);
                                user.setName(participantName);
                                user.setAvatarUrl(participantAvatar);
                                participants.add(user);
                                // A new users row is inserted when none exists; otherwise the
                                // existing row is updated with the name and avatar from the reply.
                                User existedUser = db.getUser(participantId);
                                if (existedUser == null) {
                                    db.insertUser(user);
                                } else {
                                    db.updateUser(user);
                                }
                            }
                            // On the r 0 path, participant rows are written in one call from the
                            // raw array. The r 2 path writes them one at a time, together with
                            // their received and seen sequences.
                            db.insertParticipants(convId, participantsArr);
                        }
                        if (r == 2) {
                            lastMsgId = message.getString("lastMsgId", null);
                            lastSequence = message.getLong("seq");
                            JSONObject info = (JSONObject) message.getObject("info");
                            lastUpdate = info.getLong("lastUpdate");
                            creator = info.getString("creator");
                            name = info.getString("name");
                            JSONArray participantsArr = info.getJSONArray("participants");
                            isGroup = info.optBoolean("isGroup");
                            for (int i = 0; i < participantsArr.length(); i++) {
                                JSONObject participant = participantsArr.getJSONObject(i);
                                String participantId = participant.getString("user");
                                String participantName = participant.optString("displayName");
                                String participantAvatar = participant.optString("avatarUrl");
                                long lastMsgSeqReceived = participant.getLong("lastMsgSeqReceived");
                                long lastMsgSeqSeen = participant.getLong("lastMsgSeqSeen");
                                // An existing participant row only gets new sequence values, while
                                // a new participant is inserted with them.
                                if (db.isParticipant(convId, participantId)) {
                                    db.updateParticipantSeqs(convId, participantId, lastMsgSeqReceived, lastMsgSeqSeen);
                                } else {
                                    db.insertParticipant(convId, participantId, lastMsgSeqReceived, lastMsgSeqSeen);
                                }
                                User user = new User(participantId);
                                user.setName(participantName);
                                user.setAvatarUrl(participantAvatar);
                                participants.add(user);
                                User existedUser = db.getUser(participantId);
                                if (existedUser == null) {
                                    db.insertUser(user);
                                } else {
                                    db.updateUser(user);
                                }
                            }
                        }

                        conv.setConvId(convId);
                        conv.setUserId(client.getUserId());
                        conv.setLastMsgType(lastMessageType);
                        conv.setCreator(creator);
                        conv.setLastMsg(lastContent);
                        conv.setUpdateAt(lastUpdate);
                        conv.setLastMsgSender(lastMessageSender);
                        conv.setName(name);
                        conv.setGroup(isGroup);
                        conv.setDistinct(distinct);
                        conv.setParticipants(participants);
                        conv.setLastSeq(lastSequence);
                        conv.setLastMsgId(lastMsgId);

                        // The row is matched by the server convId and the current user, not by
                        // localDbId. A reply for a conversation that is already stored therefore
                        // updates that row and keeps its row id.
                        Conversation existedConv = db.getConversation(convId, client.getUserId());
                        if (existedConv == null) {
                            long newId = db.insertConversation(conv);
                            // The row id returned by the insert is cast to int before it is set.
                            conv.setRowId((int) newId);
                        } else {
                            conv.setRowId(existedConv.getRowId());
                            db.updateConversation(conv);
                        }

                        if (listener != null) {
                            listener.onSuccess(conv);
                        }

                        ChangeEventListenter changeListener = client.getChangeEventListenter();
                        if (changeListener != null) {
                            // The INSERT event is sent on both paths, including when an existing
                            // row was updated.
                            changeListener.onChangeEvent(new MilatroChange(MilatroChange.Type.INSERT, conv));
                        }
                    } else {
                        if (listener != null) {
                            listener.onError(new MilatroError(r, "Failed to create a conversation"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // requestId defaults to 0 here so this lookup cannot throw again, and the
                    // callback receives code -1.
                    CallbackListener listener = client.getCallbacksById().get(message.getInt("requestId", 0));
                    if (listener != null) listener.onError(new MilatroError(-1, "Failed to create a conversation"));
                }
            }
        });
    }

}
