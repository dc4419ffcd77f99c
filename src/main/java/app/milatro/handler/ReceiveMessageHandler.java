/*
 * Stores a single message pushed by the server and notifies listeners. On the client's executor it
 * creates or refreshes the sender's user record and makes sure the sender and the current user are
 * participants. It builds a Message from the type-specific content, sends a delivery report for
 * incoming messages, and inserts the message. It then updates the stored conversation's
 * last-message summary and unread count, or requests the conversation through
 * client.getConversation when none is stored. Finally it emits an INSERT change for the message.
 */
package app.milatro.handler;

import app.milatro.network.packet.ServerMessage;

import app.net.milatro.MilatroRequests;
import app.common.CallbackRegistry;
import app.database.DatabaseHelper;

import com.milatro.MilatroClient;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListenter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceiveMessageHandler extends ResponseHandler {
    @Override
    public void handle(final MilatroClient client, final ServerMessage serverMessage) {
        // All of the work runs on the executor from client.getExecutor(), not on the thread that called
        // handle.
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                serverMessage.parse();
                try {
                    DatabaseHelper dbHelper = DatabaseHelper.getInstance(client.getContext());

                    String from = serverMessage.getString("from");
                    // Name and avatar default to empty strings when they are absent.
                    String displayName = serverMessage.getString("displayName", "");
                    String avatarUrl = serverMessage.getString("avatarUrl", "");

                    User user;
                    boolean userExisted = false;
                    if ((user = dbHelper.getUser(from)) == null) {
                        user = new User(from);
                    } else {
                        userExisted = true;
                    }

                    user.setName(displayName);
                    user.setAvatarUrl(avatarUrl);

                    if (userExisted) {
                        // An existing user is rewritten only when at least one of the two values
                        // is non-blank. When both are blank, the stored name and avatar are kept,
                        // although the in-memory User holds empty values.
                        if (displayName.trim().length() > 0 || avatarUrl.trim().length() > 0) {
                            dbHelper.updateUser(user);
                        }
                    } else {
                        // A new user is inserted even when name and avatar are empty.
                        dbHelper.insertUser(user);
                    }

                    String convId = serverMessage.getString("convId");
                    String id = serverMessage.getString("msgId");
                    long created = serverMessage.getLong("createdTime");
                    long seq = serverMessage.getLong("seq");
                    int type = serverMessage.getInt("type");

                    JSONObject contentObj = (JSONObject) serverMessage.getObject("message");

                    // The value is 0 when the current user sent the message and 1 otherwise,
                    // matching the msgType values GetMessagesHandler assigns.
                    int msgType = from.equals(client.getUserId()) ? 0 : 1;

                    if (!dbHelper.isParticipant(convId, from)) {
                        // A first-time sender is recorded with both received and seen sequences at
                        // this seq. GetMessagesHandler then counts this user's messages up to that
                        // seq as delivered to and read by them.
                        dbHelper.insertParticipant(convId, from, seq, seq);
                    }
                    if (!dbHelper.isParticipant(convId, client.getUserId())) {
                        // A new entry for the current user gets this seq as received and 0 as
                        // seen. An existing one advances its received sequence only for incoming
                        // messages; for example, incoming seq 15 sets it to 15.
                        dbHelper.insertParticipant(convId, client.getUserId(), seq, 0);
                    } else if (msgType == 1) {
                        dbHelper.updateReceivedSeq(convId, client.getUserId(), seq);
                    }

                    // convName defaults to empty, and type 7 replaces it with content.groupName.
                    String convName = serverMessage.getString("convName", "");

                    double latitude = 0;
                    double longitude = 0;
                    String filePath = "";
                    String filename = "";
                    long length = 0;
                    String thumbnailUrl = "";
                    int duration = 0;
                    float ratio = 0f;
                    String stickerName = "";
                    String stickerCategory = "";
                    List<User> participants = new ArrayList<>();
                    String contact = "";
                    // Text comes from content.content, and type 100 replaces it with the whole
                    // content object serialized as JSON.
                    String msg = contentObj.optString("content", "");

                    switch (type) {
                        case 2:
                            JSONObject photoObj = contentObj.getJSONObject("photo");
                            ratio = (float) photoObj.getDouble("ratio");
                            filePath = photoObj.getString("filePath");
                            thumbnailUrl = photoObj.getString("thumbnail");
                            break;
                        case 3:
                            JSONObject videoObj = contentObj.getJSONObject("video");
                            ratio = (float) videoObj.getDouble("ratio");
                            filePath = videoObj.getString("filePath");
                            thumbnailUrl = videoObj.getString("thumbnail");
                            break;
                        case 4:
                            JSONObject audioObj = contentObj.getJSONObject("audio");
                            filePath = audioObj.getString("filePath");
                            duration = audioObj.getInt("duration");
                            break;
                        case 9:
                            JSONObject locationObj = contentObj.getJSONObject("location");
                            latitude = locationObj.getDouble("lat");
                            longitude = locationObj.getDouble("lon");
                            break;
                        case 5:
                            JSONObject fileObj = contentObj.getJSONObject("file");
                            filePath = fileObj.getString("filePath");
                            filename = fileObj.getString("filename");
                            length = fileObj.getLong("length");
                            break;
                        case 10:
                            JSONObject contactObj = contentObj.getJSONObject("contact");
                            contact = contactObj.getString("vcard");
                            break;
                        case 11:
                            JSONObject stickerObj = contentObj.getJSONObject("sticker");
                            stickerCategory = stickerObj.getString("category");
                            stickerName = stickerObj.getString("name");
                            break;
                        case 100:
                            msg = contentObj.toString();
                            break;
                        case 7:
                            convName = contentObj.getString("groupName");
                            // creator must be present: a missing key throws JSONException and the
                            // whole message is dropped.
                            contentObj.getString("creator");
                            JSONArray jsParticipants = contentObj.getJSONArray("participants");
                            for (int i = 0; i < jsParticipants.length(); i++) {
                                String participant = jsParticipants.getString(i);
                                participants.add(new User(participant));
                            }
                            break;
                    }

                    // A new Message is always built and inserted, with no lookup by id first as
                    // GetMessagesHandler does.
                    Message message = new Message();
                    message.setConversationId(convId);
                    message.setId(id);
                    message.setCreatedAt(created);
                    message.setSenderId(from);
                    message.setSequence(seq);
                    message.setText(msg);
                    message.setType(type);
                    message.setMsgType(msgType);
                    // An incoming message is DELIVERED on arrival, and the current user's own
                    // message is SENT.
                    if (msgType == 1) {
                        message.setState(Message.State.DELIVERED);
                    } else {
                        message.setState(Message.State.SENT);
                    }
                    message.setLatitude(latitude);
                    message.setLongitude(longitude);
                    message.setFileUrl(filePath);
                    message.setThumbnailUrl(thumbnailUrl);
                    message.setDuration(duration);
                    message.setImageRatio(ratio);
                    message.setContact(contact);
                    message.setFileName(filename);
                    message.setFileLength(length);
                    message.setClientId(client.getUserId());
                    message.setStickerCategory(stickerCategory);
                    message.setStickerName(stickerName);

                    if (msgType == 1) {
                        // An incoming message is reported back with value 1 under a fresh request
                        // id from the shared counter. The lock keeps the increment atomic across
                        // concurrent handlers; for example, counter 41 becomes 42, and 42 is the
                        // id used.
                        int requestId;
                        synchronized (CallbackRegistry.lock) {
                            requestId = ++CallbackRegistry.requestCounter;
                        }
                        MilatroRequests.sendChatMessageReport(client, requestId, message, 1);
                    }

                    DatabaseHelper.getInstance(client.getContext()).insertMessage(message);

                    final ChangeEventListenter changeListener = client.getChangeEventListenter();
                    Conversation conv = dbHelper.getConversation(convId, client.getUserId());
                    if (conv != null) {
                        // The summary fields take this message's creation time, type, text and
                        // sender.
                        conv.setUpdateAt(created);
                        conv.setLastTimeNewMsg(created);
                        conv.setLastMsgType(type);
                        conv.setLastTimeNewMsg(created);
                        conv.setLastMsg(msg);
                        conv.setLastMsgSender(from);
                        if (msgType == 1) {
                            // The unread count is the stored total plus one, and only for incoming
                            // messages; for example, 3 becomes 4.
                            conv.setUnreadCount(conv.getTotalUnread() + 1);
                        }
                        // The name is set from convName on every message, including its empty
                        // default when the field is absent.
                        conv.setName(convName);
                        DatabaseHelper.getInstance(client.getContext()).updateConversation(conv);
                        if (changeListener != null) {
                            MilatroChange conversationChange = new MilatroChange(MilatroChange.Type.UPDATE, conv);
                            changeListener.onChangeEvent(conversationChange);
                        }
                    } else {
                        // When the conversation is not stored locally it is requested from the
                        // client. The listener gets an INSERT only when the callback returns a
                        // non-null conversation, and no unread count is set on this path.
                        client.getConversation(convId, new CallbackListener() {
                            @Override
                            public void onSuccess(Object o) {
                                Conversation inConv = (Conversation) o;
                                if (inConv != null) {
                                    if (changeListener != null) {
                                        MilatroChange conversationChange = new MilatroChange(MilatroChange.Type.INSERT, inConv);
                                        changeListener.onChangeEvent(conversationChange);
                                    }
                                }
                            }
                        });
                    }
                    // The message INSERT is emitted here in both branches, without waiting for a
                    // conversation requested above.
                    if (changeListener != null) {
                        MilatroChange messageChange = new MilatroChange(MilatroChange.Type.INSERT, message);
                        changeListener.onChangeEvent(messageChange);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
