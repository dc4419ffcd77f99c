/*
 * Handles the reply to answering a chat request, on the client's executor. When the server accepts
 * (r 0) and the answer was yes, the stored chat request for convId moves to state 2, is saved and
 * is announced as an UPDATE change. A local conversation of type 1 is then created from the
 * request, or an existing one is switched to type 1, and that conversation goes to the callback. A
 * nonzero code sends the server's message, or an empty one, to onError.
 */
package app.milatro.handler;

import app.milatro.network.packet.ServerMessage;

import app.database.DatabaseHelper;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListenter;

import org.json.JSONException;

public class ChatRequestAnswerHandler extends ResponseHandler {
    @Override
    public void handle(final MilatroClient milatroClient, final ServerMessage serverMessage) {
        milatroClient.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                serverMessage.parse();
                try {
                    int requestId = serverMessage.getInt("requestId");
                    int code = serverMessage.getInt("r");
                    boolean answer = serverMessage.getBoolean("answer");
                    // The callback may be absent; every call on it is null-checked. It answers this
                    // reply only, so it leaves the map.
                    CallbackListener callback = milatroClient.getCallbacksById().remove(requestId);
                    if (code == 0) {
                        // A declined answer, or an accepted one whose chat request is not stored
                        // locally, ends here without calling the callback.
                        if (answer) {
                            ChangeEventListenter changeEventListenter = milatroClient.getChangeEventListenter();
                            String convId = serverMessage.getString("convId");
                            DatabaseHelper db = DatabaseHelper.getInstance(milatroClient.getContext());
                            ChatRequest chatRequest = db.getChatRequest(convId, milatroClient.getUserId());
                            if (chatRequest != null) {
                                chatRequest.setState(2);
                                chatRequest.setUpdatedAt(System.currentTimeMillis());
                                db.updateChatRequest(chatRequest);
                                if (changeEventListenter != null) {
                                    changeEventListenter.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, chatRequest));
                                }
                                // The conversation is looked up only after the chat request is
                                // saved and announced, so listeners see the request update before
                                // the conversation exists.
                                Conversation conversation = db.getConversation(convId, milatroClient.getUserId());
                                if (conversation == null) {
                                    // A new conversation takes the requesting customer as creator
                                    // and last sender, and takes the request's participants. It
                                    // uses one timestamp for both update time and last-message
                                    // time, and its last message type is 7.
                                    conversation = new Conversation();
                                    conversation.setType(1);
                                    conversation.setConvId(convId);
                                    conversation.setUserId(milatroClient.getUserId());
                                    conversation.setCreator(chatRequest.getCustomerId());
                                    conversation.setParticipants(chatRequest.getParticipants());
                                    conversation.setUpdateAt(System.currentTimeMillis());
                                    conversation.setLastTimeNewMsg(conversation.getUpdateAt());
                                    conversation.setLastMsgType(7);
                                    conversation.setLastMsgSender(chatRequest.getCustomerId());
                                    long id = DatabaseHelper.getInstance(milatroClient.getContext()).insertConversation(conversation);
                                    // The row id from the insert is narrowed to int before it is
                                    // kept on the object.
                                    conversation.setRowId((int) id);
                                } else {
                                    conversation.setType(1);
                                    // An existing conversation keeps all its other stored fields;
                                    // only the type changes.
                                    db.updateConversation(conversation);
                                }
                                if (callback != null) {
                                    callback.onSuccess(conversation);
                                }
                            }
                        }
                    } else {
                        if (callback != null) {
                            MilatroError error = new MilatroError(code, serverMessage.getString("message", ""));
                            callback.onError(error);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
