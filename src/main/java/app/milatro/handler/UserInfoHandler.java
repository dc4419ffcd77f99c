/*
 * Stores user profiles from the server on the client's executor, then releases messages that were
 * waiting for them. For r 0 each user in the users array is inserted or updated with display name
 * and avatar URL. After that, any server messages queued for that user in PendingMessages are
 * dispatched through the web socket's message handler. No callback is notified, and a nonzero code
 * or an empty array does nothing.
 */
package app.milatro.handler;

import app.common.PendingMessages;
import app.milatro.network.ClientConnection;
import app.milatro.network.packet.ServerMessage;

import app.database.DatabaseHelper;

import com.milatro.MilatroClient;
import com.milatro.messaging.User;

import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoHandler extends ResponseHandler {
    @Override
    public void handle(final MilatroClient milatroClient, final ServerMessage message) {
        milatroClient.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                message.parse();
                try {
                    int r = message.getInt("r");
                    if (r == 0) {
                        JSONArray users = (JSONArray) message.getObject("users");
                        if (users != null && users.length() > 0) {
                            for (int i = 0; i < users.length(); i++) {
                                JSONObject userObj = users.getJSONObject(i);
                                String userId = userObj.getString("userId");
                                // optString gives an empty string for an absent field, and that
                                // empty string then replaces the stored value.
                                String displayName = userObj.optString("displayName");
                                String avatarUrl = userObj.optString("avatarUrl");
                                User user = DatabaseHelper.getInstance(milatroClient.getContext()).getUser(userId);
                                boolean isNew = false;
                                if (user == null) {
                                    user = new User(userId);
                                    isNew = true;
                                }
                                user.setName(displayName);
                                user.setAvatarUrl(avatarUrl);
                                if (isNew) {
                                    DatabaseHelper.getInstance(milatroClient.getContext()).insertUser(user);
                                } else {
                                    DatabaseHelper.getInstance(milatroClient.getContext()).updateUser(user);
                                }

                                // messages held back until this user's info arrived are dispatched again
                                Queue<ServerMessage> pendingMessages = PendingMessages.queuesByUser.get(userId);
                                if (pendingMessages != null) {
                                    // The user row is written before the queue is drained, so
                                    // handlers for the replayed messages can find the user.
                                    // Messages leave in the queue's order.
                                    while (!pendingMessages.isEmpty()) {
                                        ServerMessage msg = pendingMessages.remove();
                                        // The connection is fetched for each message and handed to
                                        // dispatch along with it.
                                        ClientConnection conn = milatroClient.getWebSocket();
                                        conn.messageHandler.dispatch(msg, conn);
                                    }
                                    PendingMessages.queuesByUser.remove(userId);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
