/*
 * Handles the server's reply to a request for a conversation's message history. On the client's
 * executor it looks up the callback registered under the reply's requestId. When the result code r
 * is 0, it reads the stored delivery and read sequences for the conversation and turns each JSON
 * message into a Message. It sets each message's direction and state from those sequences, then
 * inserts or updates it in the local database. The list is sorted oldest first, a delivery report
 * may be sent for the newest incoming message, and the callback receives the list; a nonzero r or
 * a JSON error goes to onError.
 */
package app.milatro.handler;

import app.milatro.network.packet.ServerMessage;

import android.database.Cursor;

import app.net.milatro.MilatroRequests;
import app.database.DatabaseHelper;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMessagesHandler extends ResponseHandler {
    @Override
    public void handle(final MilatroClient client, final ServerMessage serverMessage) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                serverMessage.parse();
                try {
                    // r is the server's result code: 0 means success, and any other value is
                    // passed to onError as the error code.
                    int r = serverMessage.getInt("r");
                    int requestId = serverMessage.getInt("requestId");
                    // The callback may be missing from the map, and every use below checks for
                    // null, so the messages are still stored even when no callback is registered.
                    CallbackListener callbackListener = client.getCallbacksById().get(requestId);

                    if (r == 0) {
                        DatabaseHelper dbHelper = DatabaseHelper.getInstance(client.getContext());

                        List<Message> messages = new ArrayList<>();
                        String convId = serverMessage.getString("convId");

                        // All four sequences default to 0 and stay 0 when the conversation is not
                        // stored locally. In that case an outgoing message counts as delivered or
                        // read only if its seq is 0 or below. For example, seq 5 with
                        // maxReceivedSeq 0 stays SENT.
                        long maxReceivedSeq = 0;
                        long maxSeenSeq = 0;
                        long myReceivedSeq = 0;
                        long mySeen = 0;

                        Conversation conv = dbHelper.getConversation(convId, client.getUserId());
                        if (conv != null) {
                            // Highest received/seen sequences of the other participants, then of this user
                            Cursor cursor = dbHelper.readableDb.rawQuery("SELECT last_msg_received_seq FROM participants WHERE conversation_id = ? AND user_id <> ? ORDER BY last_msg_received_seq DESC", new String[]{convId, client.getUserId()});
                            // The descending order puts the maximum in the first row, and an empty
                            // result leaves the default 0.
                            if (cursor != null && cursor.moveToFirst()) {
                                maxReceivedSeq = cursor.getLong(0);
                            }
                            // Each cursor is closed before the variable is reused for the next
                            // query.
                            if (cursor != null) cursor.close();

                            cursor = dbHelper.readableDb.rawQuery("SELECT last_msg_seen_seq FROM participants WHERE conversation_id = ? AND user_id <> ? ORDER BY last_msg_seen_seq DESC", new String[]{convId, client.getUserId()});
                            if (cursor != null && cursor.moveToFirst()) {
                                maxSeenSeq = cursor.getLong(0);
                            }
                            if (cursor != null) cursor.close();

                            // Filtering on the current user should give one row, but the
                            // descending order still picks the largest value if there are several.
                            cursor = dbHelper.readableDb.rawQuery("SELECT last_msg_received_seq FROM participants WHERE conversation_id = ? AND user_id = ? ORDER BY last_msg_received_seq DESC", new String[]{convId, client.getUserId()});
                            if (cursor != null && cursor.moveToFirst()) {
                                myReceivedSeq = cursor.getLong(0);
                            }
                            if (cursor != null) cursor.close();

                            cursor = dbHelper.readableDb.rawQuery("SELECT last_msg_seen_seq FROM participants WHERE conversation_id = ? AND user_id = ? ORDER BY last_msg_seen_seq DESC", new String[]{convId, client.getUserId()});
                            if (cursor != null && cursor.moveToFirst()) {
                                mySeen = cursor.getLong(0);
                            }
                            if (cursor != null) cursor.close();
                        }

                        // Each entry must carry id, created, user, seq, type and content. A
                        // missing one throws JSONException and aborts the rest of the batch
                        // without onSuccess, while messages stored before it stay stored.
                        JSONArray jsMessages = (JSONArray) serverMessage.getObject("msgs");
                        for (int i = 0; i < jsMessages.length(); i++) {
                            JSONObject jsonMessage = jsMessages.getJSONObject(i);

                            // localDbId is optional, and optString yields an empty string when it
                            // is absent.
                            String localDbId = jsonMessage.optString("localDbId");
                            String id = jsonMessage.getString("id");
                            long created = jsonMessage.getLong("created");
                            String senderId = jsonMessage.getString("user");
                            long seq = jsonMessage.getLong("seq");

                            int type = jsonMessage.getInt("type");
                            // These defaults cover every type-specific field, so a message whose
                            // type matches no case below is stored with them and only its text.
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

                            JSONObject contentObj = jsonMessage.getJSONObject("content");
                            // Text comes from content.content and is empty if absent; types 100
                            // and 7 replace it with the whole content object serialized as JSON.
                            String msg = contentObj.optString("content", "");

                            // Each case reads the nested object named in its code, for example
                            // content.photo for type 2 or content.file for type 5, and takes only
                            // the fields that type uses.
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
                                    JSONArray jsParticipants = contentObj.getJSONArray("participants");
                                    for (int j = 0; j < jsParticipants.length(); j++) {
                                        String participant = jsParticipants.getString(j);
                                        participants.add(new User(participant));
                                    }
                                    msg = contentObj.toString();
                                    break;
                            }

                            // The lookup by server id for the current user makes a re-fetched
                            // message update its existing row instead of adding a duplicate.
                            Message message = dbHelper.getMessage(id, client.getUserId(), false);
                            boolean existed = true;
                            if (message == null) {
                                existed = false;
                                message = new Message();
                            }

                            // Every field is overwritten from the server copy, so for an existing
                            // row the fetched values replace the stored ones.
                            message.setConversationId(convId);
                            message.setLocalId(localDbId);
                            message.setId(id);
                            message.setCreatedAt(created);
                            message.setSenderId(senderId);
                            message.setSequence(seq);
                            message.setText(msg);
                            message.setType(type);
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

                            // An outgoing message (msgType 0) starts SENT and moves to DELIVERED,
                            // then READ, as its seq falls within the other participants' highest
                            // received and seen sequences. The checks run in that order, so READ
                            // wins. For example, seq 7 with maxReceivedSeq 9 and maxSeenSeq 5 ends
                            // DELIVERED.
                            if (senderId.equals(client.getUserId())) {
                                message.setMsgType(0);
                                message.setState(Message.State.SENT);

                                if (seq <= maxReceivedSeq) {
                                    message.setState(Message.State.DELIVERED);
                                }
                                if (seq <= maxSeenSeq) {
                                    message.setState(Message.State.READ);
                                }
                            } else {
                                // An incoming message (msgType 1) is at least DELIVERED, and
                                // becomes READ once its seq is at or below this user's own seen
                                // sequence. For example, seq 4 with mySeen 6 is READ.
                                message.setMsgType(1);
                                message.setState(Message.State.DELIVERED);

                                if (seq <= mySeen) {
                                    message.setState(Message.State.READ);
                                }
                            }
                            // Rows found by the earlier lookup are updated, and the rest are
                            // inserted.
                            if (existed) {
                                dbHelper.updateMessageById(message);
                            } else {
                                dbHelper.insertMessage(message);
                            }
                            // Until the sort below, the list keeps the order of the JSON array.
                            messages.add(message);
                        }
                        // Messages are sorted by creation time, using m.getLocalCreatedAt() when createdAt is 0.
                        // The result is oldest first, and the returned list keeps this order.
                        Collections.sort(messages, new Comparator() {
                            @Override
                            public int compare(Object o1, Object o2) {
                                Message m1 = (Message) o1;
                                Message m2 = (Message) o2;
                                long ts1 = m1.getCreatedAt();
                                if (ts1 == 0) {
                                    ts1 = m1.getLocalCreatedAt();
                                }
                                long ts2 = m2.getCreatedAt();
                                if (ts2 == 0) {
                                    ts2 = m2.getLocalCreatedAt();
                                }
                                // Long.compare avoids the overflow that subtracting two timestamps
                                // could cause.
                                return Long.compare(ts1, ts2);
                            }
                        });

                        if (messages.size() > 0 ) {
                            Message message = null;
                            // Walking back from the newest end finds the latest incoming message
                            // and skips outgoing ones.
                            for (int i = messages.size() - 1; i >= 0; i--) {
                                if (messages.get(i).getMsgType() == 1) {
                                    message = messages.get(i);
                                    break;
                                }
                            }
                            if (message != null) {
                                // A report with value 1 goes out only when that message is past
                                // this user's stored received sequence, so re-fetching
                                // acknowledged history sends nothing. For example, a newest
                                // incoming seq of 12 with myReceivedSeq 12 sends no report. The
                                // report reuses this fetch's requestId.
                                if (message.getSequence() > myReceivedSeq) {
                                    MilatroRequests.sendChatMessageReport(client, requestId, message, 1);
                                }
                            }
                        }

                        if (callbackListener != null) {
                            // The callback receives the sorted list, oldest first.
                            callbackListener.onSuccess(messages);
                        }
                    } else {
                        if (callbackListener != null) {
                            callbackListener.onError(new MilatroError(r, "Failed to load messages"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // The requestId is read again with a default of 0, because the failure may
                    // have come from reading it. The error code here is -1 rather than the
                    // server's r.
                    CallbackListener callbackListener = client.getCallbacksById().get(serverMessage.getInt("requestId", 0));
                    if (callbackListener != null) callbackListener.onError(new MilatroError(-1, "Failed to load messages"));
                }
            }
        });
    }
}
