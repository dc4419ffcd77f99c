/*
 * Processes the server's reply to a connect request. On success it marks the client connected,
 * stores the user, project and connection ids, and makes sure a users row exists for the current
 * user. It also moves messages queued while offline into the outgoing queue and resends any
 * push-token register or unregister requests kept in preferences. It then tells the connection
 * listener whether this was a reconnect: on a reconnect it rejoins active rooms, and on the first
 * connect it starts the receive thread. On failure it stops the socket and maps the r code to an
 * error for the listener.
 */
package app.milatro.handler;

import app.common.CallbackRegistry;
import app.common.PreferenceStore;
import app.milatro.network.ClientConnection;
import app.milatro.network.ConnectionHandle;
import app.milatro.network.MessageQueue;
import app.milatro.network.ReceiveThread;
import app.milatro.network.packet.ServerMessage;
import app.database.DatabaseHelper;
import app.net.milatro.MilatroRequests;

import android.content.Context;

import com.milatro.MilatroClient;
import com.milatro.conference.MilatroRoom;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.messaging.User;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectHandler extends ResponseHandler {

    @Override
    public void handle(final MilatroClient client, final ServerMessage message) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                message.parse();
                MilatroConnectionListener listener = client.getConnectionListener();
                try {
                    message.parse();
                    int r = message.getInt("r");
                    if (r == 0) {
                        client.setConnected(true);
                        // Set uId và pId
                        JSONObject profile = new JSONObject();
                        // projectId defaults to 0 when absent. userId and connectionId are
                        // required: if either is missing, the code throws and skips everything
                        // after it, including clearing the connect-requested flag.
                        String userId = message.getString("userId");
                        int projectId = message.getInt("projectId", 0);
                        int connectionId = message.getInt("connectionId");
                        profile.put("userId", userId);
                        profile.put("connectionId", connectionId);
                        client.setUserId(userId);
                        client.setProjectId(projectId);
                        client.setProfile(profile);
                        // Insert user nếu trong bảng chưa có uId hiện tại
                        DatabaseHelper db = DatabaseHelper.getInstance(client.getContext());
                        if (db.getUser(userId) == null) {
                            db.insertUser(new User(userId));
                        }
                        // Messages waiting in pending are moved to outgoing one by one. take is
                        // called only after isEmpty reports an item, and an interruption on one
                        // item is logged before the loop goes on.
                        MessageQueue messageQueue = client.getChatManager();
                        if (messageQueue != null) {
                            while (!messageQueue.pending.isEmpty()) {
                                try {
                                    ServerMessage queued = messageQueue.pending.take();
                                    messageQueue.outgoing.put(queued);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        Context context = client.getContext();
                        String packageName = context.getPackageName();
                        // The key depends on the package, so a package named com.example.app reads
                        // the key push_register_com.example.app. The stored value is a JSON object
                        // holding status and token.
                        String pushKey = "push_register_" + packageName;
                        String pushRegistration = PreferenceStore.getInstance(context).getString(pushKey);
                        if (pushRegistration != null) {
                            try {
                                JSONObject push = new JSONObject(pushRegistration);
                                String status = push.getString("status");
                                // A registration not yet marked as registered is sent again.
                                // getString throws on a missing key, so a record without status or
                                // token is logged and not sent.
                                if (status == null || !status.equals("registered")) {
                                    String token = push.getString("token");
                                    int requestId;
                                    // Request ids come from a counter shared across the process.
                                    // Incrementing it under CallbackRegistry.lock stops two
                                    // threads from getting the same id.
                                    synchronized (CallbackRegistry.lock) {
                                        requestId = ++CallbackRegistry.requestCounter;
                                    }
                                    MilatroRequests.sendPushDeviceTokenRegister(client, token, packageName, requestId);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // push_unregister holds a JSON array of entries. Each entry carries its
                        // own user and project ids, so a token is unregistered under the ids it
                        // was stored with, not under those of the user who just connected.
                        String pushUnregisters = PreferenceStore.getInstance(context).getString("push_unregister");
                        if (pushUnregisters != null) {
                            try {
                                JSONArray arr = new JSONArray(pushUnregisters);
                                // An entry with a missing key throws and ends the loop, so entries
                                // after it are not sent on this connect.
                                for (int i = 0; i < arr.length(); i++) {
                                    JSONObject unregister = arr.getJSONObject(i);
                                    String token = unregister.getString("token");
                                    String storedUserId = unregister.getString("user_id");
                                    int storedProjectId = unregister.getInt("project_id");
                                    int requestId;
                                    synchronized (CallbackRegistry.lock) {
                                        requestId = ++CallbackRegistry.requestCounter;
                                    }
                                    MilatroRequests.sendPushDeviceTokenUnregister(client, token, packageName, storedUserId, storedProjectId, requestId);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // The reconnect flag picks the branch. It is set during the first
                        // successful connect, so every later connect reports true and rejoins
                        // rooms instead of starting the receive thread.
                        if (client.isReconnectEnabled()) {
                            if (listener != null) {
                                listener.onConnectionConnected(client, true);
                            }
                            ConcurrentHashMap<Integer, MilatroRoom> rooms = client.getActiveRooms();
                            for (Integer roomId : rooms.keySet()) {
                                // Rooms whose id is zero or below are skipped, so only rooms with
                                // a positive id are rejoined, each with an empty string as the
                                // last argument.
                                int id = rooms.get(roomId).getId();
                                if (id > 0) {
                                    MilatroRequests.sendJoinRoom(client, id, "");
                                }
                            }
                        } else {
                            client.setReconnectEnabled(true);
                            if (listener != null) {
                                listener.onConnectionConnected(client, false);
                            }
                            ReceiveThread receiveThread = client.getRequestHandler();
                            // The receive thread is started only when its running flag is false.
                            if (!receiveThread.running) {
                                receiveThread.start();
                            }
                        }
                    } else {
                        // On a rejected connect, the connection handle's running flag is cleared
                        // before stop is called on the connection.
                        ClientConnection web = client.getWebSocket();
                        if (web != null) {
                            ConnectionHandle connectionHandle = web.connectionHandle;
                            if (connectionHandle != null) {
                                connectionHandle.running = false;
                            }
                            web.stop();
                        }
                        if (listener != null) {
                            // Codes with no case of their own, such as 9 or 13, keep this default
                            // text. Every branch sends exactly one error to the listener.
                            String msg = "Authentication failed.";
                            switch (r) {
                                case 1:
                                    msg = "Access token is missing.";
                                    listener.onConnectionError(client, new MilatroError(r, msg));
                                    break;
                                case 2:
                                    msg = "Access token can not be decoded.";
                                    listener.onConnectionError(client, new MilatroError(r, msg));
                                    break;
                                case 3:
                                    msg = "Access token format is invalid.";
                                    listener.onConnectionError(client, new MilatroError(r, msg));
                                    break;
                                case 4:
                                    msg = "HS256 must be used to generate the access token.";
                                    listener.onConnectionError(client, new MilatroError(r, msg));
                                    break;
                                case 5:
                                    msg = "API key is not found.";
                                    listener.onConnectionError(client, new MilatroError(r, msg));
                                    break;
                                case 6:
                                    msg = "Access token is expired or invalid.";
                                    listener.onConnectionError(client, new MilatroError(r, msg));
                                    // Only code 6 also asks the listener for a new token, and it
                                    // does so after the error has been reported.
                                    listener.onRequestNewToken(client);
                                    break;
                                case 7:
                                    msg = "Access token payload is incorrect.";
                                    listener.onConnectionError(client, new MilatroError(r, msg));
                                    break;
                                case 8:
                                    msg = "Project is not found.";
                                    listener.onConnectionError(client, new MilatroError(r, msg));
                                    break;
                                case 10:
                                    msg = "Invalid signature.";
                                    listener.onConnectionError(client, new MilatroError(r, msg));
                                    break;
                                case 11:
                                    msg = "Account expired.";
                                    listener.onConnectionError(client, new MilatroError(r, msg));
                                    break;
                                case 12:
                                    msg = "Account deactivated.";
                                    listener.onConnectionError(client, new MilatroError(r, msg));
                                    break;
                                default:
                                    listener.onConnectionError(client, new MilatroError(r, msg));
                            }
                        }
                    }
                    // The flag is cleared after both success and failure, but not when an
                    // exception is thrown above.
                    client.setConnectRequested(false);
                } catch (Exception e) {
                    // Any Exception is caught here, including one thrown from a listener callback
                    // or a database call. The exception is logged and the connect-requested flag
                    // stays set.
                    e.printStackTrace();
                }
            }
        });
    }

}
