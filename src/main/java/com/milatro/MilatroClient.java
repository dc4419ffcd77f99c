/*
 * Holds one client's connection, call, conversation and callback state for chat and calls, and
 * turns each API call into a server request. Lifecycle and local-database work is posted to a
 * single-thread executor, so connect, disconnect and those lookups run one at a time in submission
 * order. connect builds the MessageQueue, ReceiveThread and ClientConnection and hands the
 * connection to both; disconnect stops and drops all three and clears the call, request and room
 * tables. Most request methods take a request id, file the listener under it, then enqueue a
 * ServerMessage or call a MilatroRequests sender so the reply handler can find the listener.
 */
package com.milatro;

import app.database.DatabaseHelper;
import app.net.milatro.MilatroRequests;
import sdk.core.rtc.SignalingMessage;
import app.common.CallbackRegistry;
import app.common.PreferenceStore;
import app.milatro.network.packet.RoomEventType;
import app.milatro.network.ReceiveThread;
import app.milatro.network.ConnectionHandle;
import app.milatro.network.MessageQueue;
import app.milatro.network.ClientConnection;
import app.milatro.network.packet.ServerMessage;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.milatro.call.MilatroCall;
import com.milatro.conference.MilatroRoom;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.ConversationOptions;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListenter;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MilatroClient {
    /**
     * Static, so one room table is shared by every MilatroClient in the process; disconnect on any
     * instance empties it for all of them.
     */
    public static final ConcurrentHashMap<Integer, MilatroRoom> rooms =
            new ConcurrentHashMap<>();

    public MilatroConnectionListener connectionListener;
    public ChangeEventListenter changeEventListener;
    public MessageQueue chatManager;
    public ReceiveThread requestHandler;
    /**
     * Only read by connect and set false by disconnect; it becomes true through setConnected,
     * called from outside this class.
     */
    public boolean connected;
    public boolean reconnectEnabled;
    public boolean paused;
    /**
     * True from the start of a connect attempt until a start failure or disconnect resets it;
     * together with connected it turns repeated connect calls into no-ops.
     */
    public boolean connectRequested;
    public Context context;
    public ClientConnection webSocket;
    /**
     * Holds the token passed to connect.
     */
    public String sessionId;
    public String userId;
    /**
     * Calls are indexed twice, by integer id here and by call id string below; disconnect clears
     * both tables.
     */
    public final ConcurrentHashMap<Integer, MilatroCall> callsById = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, MilatroCall> callsByCallId =
            new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, ServerMessage> pendingRequests =
            new ConcurrentHashMap<>();
    /**
     * Per call id, the non-SDP signaling messages in arrival order, filled by addPendingSignal.
     */
    public final ConcurrentHashMap<String, LinkedBlockingQueue<SignalingMessage>> iceQueues =
            new ConcurrentHashMap<>();
    /**
     * Per call id, only the most recent SDP signaling message; a new one replaces the old.
     */
    public final ConcurrentHashMap<String, SignalingMessage> sdpMessages = new ConcurrentHashMap<>();
    /**
     * Conversations created on this device, keyed by the local id built in createConversation.
     */
    public final ConcurrentHashMap<String, Conversation> conversations =
            new ConcurrentHashMap<>();
    /**
     * Result callbacks keyed by request id, for requests whose reply carries data rather than only
     * success or failure.
     */
    public final ConcurrentHashMap<Integer, CallbackListener> callbacksById =
            new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Integer, MilatroRoom> activeRooms =
            new ConcurrentHashMap<>();
    /**
     * Single thread, so tasks posted by connect, disconnect, setConnectionListener and the local
     * lookups never overlap and run in the order they were submitted.
     */
    public final ScheduledExecutorService executor;
    public String clientSessionId;
    public String deviceId;
    public int projectId;
    public JSONObject profile;

    /**
     * The device id survives restarts: it is read from the app's private preferences and
     * generated, as "android-" plus a random UUID, only when absent. The chat queue and receive
     * thread are created here but are started only by connect.
     */
    public MilatroClient(Context context) {
        String DEVICE_ID_KEY = "device_id";
        this.context = context;
        this.executor = Executors.newSingleThreadScheduledExecutor();
        SharedPreferences preferences = context.getSharedPreferences("com.milatro.android.sdk",
                Context.MODE_PRIVATE);
        this.deviceId = preferences.getString(DEVICE_ID_KEY, null);
        if (this.deviceId == null) {
            this.deviceId = "android-" + UUID.randomUUID().toString();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(DEVICE_ID_KEY, this.deviceId);
            // commit writes synchronously, so the new id is on disk before the constructor returns
            // and the next instance reads the same one.
            editor.commit();
        }
        // Unlike deviceId this differs per instance: device id, a dash, then the current epoch
        // milliseconds, e.g. android-<uuid>-1234567890123.
        this.clientSessionId = this.deviceId + "-" + System.currentTimeMillis();
        this.chatManager = new MessageQueue(this);
        this.requestHandler = new ReceiveThread();
        // Called only for its effect; the returned helper is discarded and later calls fetch it
        // again by context.
        DatabaseHelper.getInstance(context);
    }

    /**
     * These static accessors take the client as an argument and are what the anonymous Runnables
     * below use to reach its fields; each setter returns the value it stored.
     */
    public static MilatroConnectionListener storeConnectionListener(MilatroClient client, MilatroConnectionListener listener) {
        client.connectionListener = listener;
        return listener;
    }

    public static boolean isConnectRequested(MilatroClient client) {
        return client.connectRequested;
    }

    public static boolean isConnectedState(MilatroClient client) {
        return client.connected;
    }

    public static boolean setConnectRequested(MilatroClient client, boolean value) {
        client.connectRequested = value;
        return value;
    }

    public static MessageQueue getChatManager(MilatroClient client) {
        return client.chatManager;
    }

    public static MessageQueue setChatManager(MilatroClient client, MessageQueue queue) {
        client.chatManager = queue;
        return queue;
    }

    public static ReceiveThread getRequestHandler(MilatroClient client) {
        return client.requestHandler;
    }

    public static ReceiveThread setRequestHandler(MilatroClient client, ReceiveThread handler) {
        client.requestHandler = handler;
        return handler;
    }

    public static ClientConnection setWebSocket(MilatroClient client, ClientConnection webSocket) {
        client.webSocket = webSocket;
        return webSocket;
    }

    public static ClientConnection getWebSocket(MilatroClient client) {
        return client.webSocket;
    }

    public static ConcurrentHashMap getCallsByCallId(MilatroClient client) {
        return client.callsByCallId;
    }

    public static ConcurrentHashMap getCallsById(MilatroClient client) {
        return client.callsById;
    }

    public static ConcurrentHashMap getPendingRequests(MilatroClient client) {
        return client.pendingRequests;
    }

    public static ConcurrentHashMap getActiveRooms(MilatroClient client) {
        return client.activeRooms;
    }

    public static boolean setReconnectEnabled(MilatroClient client, boolean value) {
        client.reconnectEnabled = value;
        return value;
    }

    public static Context getContext(MilatroClient client) {
        return client.context;
    }

    public static ConcurrentHashMap getCallbacksById(MilatroClient client) {
        return client.callbacksById;
    }

    public static String getUserIdOf(MilatroClient client) {
        return client.userId;
    }

    /**
     * The listener is stored on the executor thread, so it takes effect only after tasks already
     * queued, such as a pending connect; getConnectionListener called right after may still return
     * the previous listener.
     */
    public void setConnectionListener(MilatroConnectionListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                storeConnectionListener(MilatroClient.this, listener);
            }
        });
    }

    public MilatroConnectionListener getConnectionListener() {
        return this.connectionListener;
    }

    public void setChangeEventListenter(ChangeEventListenter listener) {
        this.changeEventListener = listener;
    }

    public ChangeEventListenter getChangeEventListenter() {
        return this.changeEventListener;
    }

    public MessageQueue getChatManager() {
        return chatManager;
    }

    public ReceiveThread getRequestHandler() {
        return requestHandler;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setConnectRequested(boolean connectRequested) {
        this.connectRequested = connectRequested;
    }

    public ClientConnection getWebSocket() {
        return webSocket;
    }

    public void setWebSocket(ClientConnection webSocket) {
        this.webSocket = webSocket;
    }

    public boolean isReconnectEnabled() {
        return reconnectEnabled;
    }

    public void setReconnectEnabled(boolean reconnectEnabled) {
        this.reconnectEnabled = reconnectEnabled;
    }

    public Context getContext() {
        return context;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public ConcurrentHashMap<Integer, MilatroRoom> getActiveRooms() {
        return activeRooms;
    }

    public ConcurrentHashMap<Integer, MilatroCall> getCallsById() {
        return callsById;
    }

    public ConcurrentHashMap<String, MilatroCall> getCallsByCallId() {
        return callsByCallId;
    }

    public ConcurrentHashMap<String, ServerMessage> getPendingRequests() {
        return pendingRequests;
    }

    public ConcurrentHashMap<String, LinkedBlockingQueue<SignalingMessage>> getIceQueues() {
        return iceQueues;
    }

    public ConcurrentHashMap<String, SignalingMessage> getSdpMessages() {
        return sdpMessages;
    }

    public ConcurrentHashMap<String, Conversation> getConversations() {
        return conversations;
    }

    public ConcurrentHashMap<Integer, CallbackListener> getCallbacksById() {
        return callbacksById;
    }

    public ScheduledExecutorService getExecutor() {
        return executor;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getProjectId() {
        return projectId;
    }

    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }

    public JSONObject getProfile() {
        return profile;
    }

    public void setProfile(JSONObject profile) {
        this.profile = profile;
    }

    public String getClientSessionId() {
        return clientSessionId;
    }

    /**
     * Runs entirely on the executor. It resolves the service host, picks an address, makes sure a
     * MessageQueue and ReceiveThread exist, creates a fresh ClientConnection on port 9879, gives
     * both workers that connection, then starts the queue and finally the connection.
     */
    public void connect(final String token) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // While a connect is requested or the client is connected, a second call does
                // nothing, so the earlier token stays in sessionId.
                if (isConnectRequested(MilatroClient.this) || isConnectedState(MilatroClient.this)) {
                    return;
                }
                setConnectRequested(MilatroClient.this, true);
                MilatroClient.this.setSessionId(token);
                // Stays the host name unless an address is chosen below.
                String hostname = "v1.milatro.com";
                String addrStr = "";
                String addrStr_v6 = "";
                try {
                    // When several addresses resolve, the last IPv4 and the last IPv6 in the array
                    // win. A lookup failure is only printed, leaving both strings empty so the
                    // host name is kept.
                    InetAddress[] addresses = InetAddress.getAllByName("v1.milatro.com");
                    if (addresses != null) {
                        for (InetAddress address : addresses) {
                            if (address != null) {
                                if (address instanceof Inet4Address) {
                                    addrStr = address.getHostAddress();
                                } else if (address instanceof Inet6Address) {
                                    addrStr_v6 = address.getHostAddress();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                boolean isNetworkAvailable = false;
                try {
                    Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                    if (en != null) {
                        while (en.hasMoreElements()) {
                            Enumeration<InetAddress> enumIpAddr = en.nextElement().getInetAddresses();
                            if (enumIpAddr != null) {
                                while (enumIpAddr.hasMoreElements()) {
                                    InetAddress inetAddress = enumIpAddr.nextElement();
                                    String ip = inetAddress.getHostAddress();
                                    if (ip != null && !inetAddress.isLoopbackAddress() && ip.length() < 17) {
                                        isNetworkAvailable = true;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // With a usable interface prefer the resolved IPv4 address, otherwise the resolved IPv6 one
                if (isNetworkAvailable) {
                    if (addrStr.length() > 0) {
                        hostname = addrStr;
                    }
                } else if (addrStr_v6.length() > 0) {
                    hostname = addrStr_v6;
                }
                // disconnect sets both workers to null, so a connect after disconnect builds new
                // ones here.
                if (getChatManager(MilatroClient.this) == null) {
                    setChatManager(MilatroClient.this, new MessageQueue(MilatroClient.this));
                }
                if (getRequestHandler(MilatroClient.this) == null) {
                    setRequestHandler(MilatroClient.this, new ReceiveThread());
                }
                ConnectionHandle connectionHandle = new ConnectionHandle(MilatroClient.this);
                // The host name is passed alongside the chosen hostname, which may by now be a
                // literal address.
                setWebSocket(MilatroClient.this, new ClientConnection(connectionHandle, hostname, 9879, true, "v1.milatro.com"));
                // Both workers receive the same new connection object before either the queue or
                // the connection is started.
                getChatManager(MilatroClient.this).webSocket = getWebSocket(MilatroClient.this);
                getRequestHandler(MilatroClient.this).webSocket = getWebSocket(MilatroClient.this);
                try {
                    // The queue is started only when not already running; a failure clears
                    // connectRequested so a later connect can try again.
                    if (!getChatManager(MilatroClient.this).running) {
                        getChatManager(MilatroClient.this).start();
                    }
                } catch (Exception e) {
                    setConnectRequested(MilatroClient.this, false);
                    e.printStackTrace();
                }
                try {
                    // Started even if the queue failed above; a failure here likewise clears
                    // connectRequested.
                    getWebSocket(MilatroClient.this).start();
                } catch (Exception e) {
                    setConnectRequested(MilatroClient.this, false);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Runs on the executor after any queued connect. The tables are cleared first, then the
     * workers are told to stop and dropped under CallbackRegistry.connectionLock, and the flags
     * are reset last, so the next connect passes its guard and rebuilds the workers.
     */
    public void disconnect() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                getCallsByCallId(MilatroClient.this).clear();
                getCallsById(MilatroClient.this).clear();
                getPendingRequests(MilatroClient.this).clear();
                // rooms is the static table, so this also empties the rooms of every other client
                // instance.
                rooms.clear();
                getActiveRooms(MilatroClient.this).clear();
                MilatroClient.this.setPaused(false);
                synchronized (CallbackRegistry.connectionLock) {
                    if (getChatManager(MilatroClient.this) != null) {
                        // Clearing running is how the queue is told to stop; nothing here waits
                        // for it to finish.
                        getChatManager(MilatroClient.this).running = false;
                        setChatManager(MilatroClient.this, null);
                    }
                    if (getRequestHandler(MilatroClient.this) != null) {
                        getRequestHandler(MilatroClient.this).running = false;
                        setRequestHandler(MilatroClient.this, null);
                    }
                    if (getWebSocket(MilatroClient.this) != null) {
                        // The handle is marked disconnected before the socket is stopped, and stop
                        // is called only while the connection reports itself running.
                        ConnectionHandle connectionHandle = getWebSocket(MilatroClient.this).connectionHandle;
                        if (connectionHandle != null) {
                            connectionHandle.connected = false;
                        }
                        if (getWebSocket(MilatroClient.this).isRunning()) {
                            getWebSocket(MilatroClient.this).stop();
                        }
                        setWebSocket(MilatroClient.this, null);
                    }
                }
                setConnectRequested(MilatroClient.this, false);
                MilatroClient.this.setConnected(false);
                // connect never sets reconnectEnabled back, so it stays false until
                // setReconnectEnabled is called.
                setReconnectEnabled(MilatroClient.this, false);
            }
        });
    }

    /**
     * Buffers signaling for a call: a message whose type is "sdp" replaces any stored one for that
     * call id, and any other type is appended to the call's queue, which is created on first use.
     * message.type must not be null, or equals throws.
     */
    public void addPendingSignal(String callId, SignalingMessage message) {
        if (message.type.equals("sdp")) {
            sdpMessages.put(callId, message);
        } else {
            LinkedBlockingQueue<SignalingMessage> iceQueue = iceQueues.get(callId);
            if (iceQueue == null) {
                iceQueue = new LinkedBlockingQueue<>();
                iceQueue.add(message);
                iceQueues.put(callId, iceQueue);
            } else {
                iceQueue.add(message);
            }
        }
    }

    public void registerPushToken(String deviceToken, StatusListener listener) {
        if (!connected && listener != null) {
            listener.onError(new MilatroError(-1, "MilatroClient not connected."));
        }
        // The pending record's key is "push_register_" plus the app package name, so each package
        // has its own entry.
        String packageName = context.getPackageName();
        String key = "push_register_" + packageName;
        PreferenceStore.getInstance(context).save(key, deviceToken, "registering");
        // Not connected: the error above is the listener's only answer; ConnectHandler sends the
        // stored token once connected.
        if (!connected) {
            return;
        }
        int requestId;
        // Request ids come from one counter shared through CallbackRegistry and incremented under
        // its lock, so ids stay unique across calls and threads. The callback is registered before
        // the request goes out, so a fast reply finds it. StatusListener callbacks go to the
        // shared CallbackRegistry.statusListeners, and CallbackListener callbacks go to this client's
        // callbacksById.
        synchronized (CallbackRegistry.lock) {
            requestId = ++CallbackRegistry.requestCounter;
        }
        CallbackRegistry.statusListeners.put(requestId, listener);
        MilatroRequests.sendPushDeviceTokenRegister(this, deviceToken, packageName, requestId);
    }

    /**
     * Unlike registration, nothing is stored while disconnected: the listener gets the error and
     * the method returns at once.
     */
    public void unregisterPushToken(String deviceToken, StatusListener listener) {
        if (!connected) {
            if (listener != null) {
                listener.onError(new MilatroError(-1, "MilatroClient not connected."));
            }
            return;
        }
        String packageName = context.getPackageName();
        // Key is package, project id and user id joined by dots, e.g. com.example.app.42.u1; it
        // reads the current projectId and userId, so both must already be set.
        String key = packageName + "." + projectId + "." + userId;
        PreferenceStore.getInstance(context).saveUnregistration(key, deviceToken, userId, projectId);
        int requestId;
        synchronized (CallbackRegistry.lock) {
            requestId = ++CallbackRegistry.requestCounter;
        }
        CallbackRegistry.statusListeners.put(requestId, listener);
        MilatroRequests.sendPushDeviceTokenUnregister(this, deviceToken, packageName, userId, projectId, requestId);
    }

    /**
     * No connection check: the listener is registered and the message enqueued whenever a queue
     * exists; when none exists, as after disconnect, nothing is sent.
     */
    public void sendCustomMessage(String toUserId, JSONObject message, StatusListener listener) {
        int requestId;
        synchronized (CallbackRegistry.lock) {
            requestId = ++CallbackRegistry.requestCounter;
        }
        CallbackRegistry.statusListeners.put(requestId, listener);
        ServerMessage serverMessage = new ServerMessage(RoomEventType.CUSTOM_MESSAGE);
        serverMessage.put("requestId", requestId);
        serverMessage.put("toUser", toUserId);
        serverMessage.put("message", message);
        if (getChatManager() != null) {
            getChatManager().enqueue(serverMessage);
        }
    }

    /**
     * Same pattern as sendCustomMessage, carrying one attribute name and its new value.
     */
    public void changeAttribute(String attribute, String value, StatusListener listener) {
        int requestId;
        synchronized (CallbackRegistry.lock) {
            requestId = ++CallbackRegistry.requestCounter;
        }
        CallbackRegistry.statusListeners.put(requestId, listener);
        ServerMessage serverMessage = new ServerMessage(RoomEventType.CHANGE_ATTRIBUTE);
        serverMessage.put("requestId", requestId);
        serverMessage.put("attribute", attribute);
        serverMessage.put("value", value);
        if (getChatManager() != null) {
            getChatManager().enqueue(serverMessage);
        }
    }

    public void createConversation(List<User> participants, CallbackListener<Conversation> callback) {
        createConversation(participants, null, callback);
    }

    /**
     * Needs userId, so it fails at once before a connection has supplied one. The current user is
     * added when absent, which changes the caller's list itself, and the conversation is kept in
     * conversations under a local id before any server reply arrives.
     */
    public void createConversation(List<User> participants, ConversationOptions options, CallbackListener<Conversation> callback) {
        if (userId == null) {
            callback.onError(new MilatroError(-1, "MilatroClient has not connected yet."));
            return;
        }
        String name = "";
        boolean isGroup = false;
        boolean isDistinct = false;
        if (options != null) {
            name = options.getName();
            isGroup = options.isGroup();
            isDistinct = options.isDistinct();
        }
        // options.getName() may return null; the empty string keeps the name field present in the
        // request.
        if (name == null) name = "";
        boolean containsClientId = false;
        for (int i = 0, l = participants.size(); i < l; i++) {
            String id = participants.get(i).getUserId();
            if (id != null && id.equals(userId)) {
                containsClientId = true;
                break;
            }
        }
        if (!containsClientId) {
            participants.add(new User(userId));
        }
        // Local id is deviceId, "-conversation-" and the epoch milliseconds, e.g.
        // android-<uuid>-conversation-1234567890123; it is also sent as localDbId.
        String localDbId = deviceId + "-conversation-" + System.currentTimeMillis();
        Conversation conv = new Conversation();
        conv.setCreator(userId);
        conv.setName(name);
        conv.setGroup(isGroup);
        conv.setDistinct(isDistinct);
        conv.setParticipants(participants);
        conv.setLocalId(localDbId);
        conversations.put(localDbId, conv);
        int requestId;
        synchronized (CallbackRegistry.lock) {
            requestId = ++CallbackRegistry.requestCounter;
        }
        callbacksById.put(requestId, callback);
        ServerMessage serverMessage = new ServerMessage(RoomEventType.CHAT_CREATE_CONVERSATION);
        serverMessage.put("requestId", requestId);
        serverMessage.put("localDbId", conv.getLocalId());
        serverMessage.put("distinct", Boolean.valueOf(conv.isDistinct()));
        serverMessage.put("isGroup", Boolean.valueOf(conv.isGroup()));
        String convName = conv.getName();
        if (convName == null) convName = "";
        serverMessage.put("name", convName);
        JSONArray userIds = new JSONArray();
        JSONArray participantsInfo = new JSONArray();
        List<User> partList = conv.getParticipants();
        // participantsInfo lists every participant with name and avatar, while participants lists
        // only ids that differ from conv.getClientId(); a null id on either side counts as
        // different, so that entry is listed.
        String creatorId = conv.getClientId();
        for (User user : partList) {
            String uId = user.getUserId();
            JSONObject p = new JSONObject();
            try {
                p.put("userId", uId);
                p.put("display_name", user.getName());
                p.put("avatar_url", user.getAvatarUrl());
                participantsInfo.put(p);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (uId == null || creatorId == null || !uId.equals(creatorId)) {
                userIds.put(user.getUserId());
            }
        }
        serverMessage.put("participants", userIds);
        serverMessage.put("participantsInfo", participantsInfo);
        if (getChatManager() != null) {
            getChatManager().enqueue(serverMessage);
        }
    }

    /**
     * Reads only the local database, on the executor, and never contacts the server; the callback
     * runs on the executor thread.
     */
    public void getLocalConversations(final String userId, final CallbackListener<List<Conversation>> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (userId == null) {
                    callback.onError(new MilatroError(-1, "User id is null."));
                    return;
                }
                List<Conversation> conversations = DatabaseHelper.getInstance(getContext(MilatroClient.this)).getConversations(userId);
                if (callback != null) {
                    callback.onSuccess(conversations);
                }
            }
        });
    }

    /**
     * Loads at most count conversations with the time window fully open, from 0 to Long.MAX_VALUE;
     * getConversationsAfter raises the lower end to datetime and getConversationsBefore lowers the
     * upper end to it.
     */
    public void getLastConversations(int count, CallbackListener<List<Conversation>> callback) {
        int requestId;
        synchronized (CallbackRegistry.lock) {
            requestId = ++CallbackRegistry.requestCounter;
        }
        callbacksById.put(requestId, callback);
        MilatroRequests.sendChatConversationLoad(requestId, this, 0L, Long.MAX_VALUE, count);
    }

    public void getConversationsAfter(long datetime, int count, CallbackListener<List<Conversation>> callback) {
        int requestId;
        synchronized (CallbackRegistry.lock) {
            requestId = ++CallbackRegistry.requestCounter;
        }
        callbacksById.put(requestId, callback);
        MilatroRequests.sendChatConversationLoad(requestId, this, datetime, Long.MAX_VALUE, count);
    }

    public void getConversationsBefore(long datetime, int count, CallbackListener<List<Conversation>> callback) {
        int requestId;
        synchronized (CallbackRegistry.lock) {
            requestId = ++CallbackRegistry.requestCounter;
        }
        callbacksById.put(requestId, callback);
        MilatroRequests.sendChatConversationLoad(requestId, this, 0L, datetime, count);
    }

    /**
     * Prefers the local copy: the database is asked only when userId is set, and the server only
     * when nothing is found locally. The id and callback are registered first so a server reply
     * can find them; when the local copy answers, no request goes out with that id.
     */
    public void getConversation(final String convId, final CallbackListener<Conversation> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                int requestId;
                synchronized (CallbackRegistry.lock) {
                    requestId = ++CallbackRegistry.requestCounter;
                }
                getCallbacksById(MilatroClient.this).put(requestId, callback);
                Conversation conversation = null;
                if (getUserIdOf(MilatroClient.this) != null) {
                    conversation = DatabaseHelper.getInstance(getContext(MilatroClient.this)).getConversation(convId, getUserIdOf(MilatroClient.this));
                }
                if (conversation != null) {
                    callback.onSuccess(conversation);
                } else {
                    MilatroRequests.sendGetConversation(requestId, MilatroClient.this, convId);
                }
            }
        });
    }

    /**
     * Skips the local database and always asks the server.
     */
    public void getConversationFromServer(final String convId, final CallbackListener<Conversation> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                int requestId;
                synchronized (CallbackRegistry.lock) {
                    requestId = ++CallbackRegistry.requestCounter;
                }
                getCallbacksById(MilatroClient.this).put(requestId, callback);
                MilatroRequests.sendGetConversation(requestId, MilatroClient.this, convId);
            }
        });
    }

    /**
     * Synchronous local lookup on the caller's thread.
     */
    public User getUser(String userId) {
        return DatabaseHelper.getInstance(context).getUser(userId);
    }

    /**
     * Empties five chat tables on the executor; the in-memory conversations table and the
     * registered callbacks are left as they are.
     */
    public void clearDb() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = DatabaseHelper.getInstance(getContext(MilatroClient.this)).getWritableDatabase();
                db.execSQL("DELETE FROM conversations");
                db.execSQL("DELETE FROM messages");
                db.execSQL("DELETE FROM participants");
                db.execSQL("DELETE FROM users");
                db.execSQL("DELETE FROM chatRequest");
            }
        });
    }

    public void deleteMessages(String convId, JSONArray messageIds, StatusListener callback) {
        int requestId;
        synchronized (CallbackRegistry.lock) {
            requestId = ++CallbackRegistry.requestCounter;
        }
        CallbackRegistry.statusListeners.put(requestId, callback);
        ServerMessage serverMessage = new ServerMessage(RoomEventType.DELETE_MESSAGES);
        serverMessage.put("requestId", requestId);
        serverMessage.put("convId", convId);
        serverMessage.put("messageIds", messageIds);
        if (getChatManager() != null) {
            getChatManager().enqueue(serverMessage);
        }
    }

    public void acceptChatRequest(String convId, int channelType, CallbackListener<Conversation> callback) {
        respondToChatRequest(convId, channelType, true, callback);
    }

    public void rejectChatRequest(String convId, int channelType, CallbackListener<Conversation> callback) {
        respondToChatRequest(convId, channelType, false, callback);
    }

    /**
     * Local database only, on the executor; unlike getLocalConversations, a null userId is passed
     * straight to the query.
     */
    public void getChatRequests(final String userId, final CallbackListener<List<ChatRequest>> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                List<ChatRequest> requests = DatabaseHelper.getInstance(getContext(MilatroClient.this)).getChatRequests(userId);
                if (callback != null) {
                    callback.onSuccess(requests);
                }
            }
        });
    }

    public void endChat(String convId, StatusListener callback) {
        int requestId;
        synchronized (CallbackRegistry.lock) {
            requestId = ++CallbackRegistry.requestCounter;
        }
        CallbackRegistry.statusListeners.put(requestId, callback);
        ServerMessage serverMessage = new ServerMessage(RoomEventType.END_CHAT);
        serverMessage.put("requestId", requestId);
        serverMessage.put("convId", convId);
        if (getChatManager() != null) {
            getChatManager().enqueue(serverMessage);
        }
    }

    /**
     * blockUser and preventAddingToGroup send through the same MilatroRequests.sendChatBlockUser
     * call; here the user id goes in the first slot, there in the second, with null in the other.
     */
    public void blockUser(String userId, StatusListener callback) {
        int requestId;
        synchronized (CallbackRegistry.lock) {
            requestId = ++CallbackRegistry.requestCounter;
        }
        CallbackRegistry.statusListeners.put(requestId, callback);
        MilatroRequests.sendChatBlockUser(this, requestId, userId, null);
    }

    public void preventAddingToGroup(String userId, StatusListener callback) {
        int requestId;
        synchronized (CallbackRegistry.lock) {
            requestId = ++CallbackRegistry.requestCounter;
        }
        CallbackRegistry.statusListeners.put(requestId, callback);
        MilatroRequests.sendChatBlockUser(this, requestId, null, userId);
    }

    /**
     * Writes the message's file data to the database first, then, when a listener is set, reports
     * the message as an UPDATE change on the caller's thread.
     */
    public void updateAttachment(Message message) {
        DatabaseHelper.getInstance(context).updateMessageFiles(message);
        if (changeEventListener != null) {
            MilatroChange change = new MilatroChange(MilatroChange.Type.UPDATE, message);
            changeEventListener.onChangeEvent(change);
        }
    }

    /**
     * Fails at once without a current userId; otherwise sends a two-element participant array with
     * the current user first, e.g. [me, other].
     */
    public void getConversationByUserId(String userId, CallbackListener<Conversation> callback) {
        if (this.userId == null) {
            callback.onError(new MilatroError(-1, "MilatroClient is not connected yet."));
            return;
        }
        int requestId;
        synchronized (CallbackRegistry.lock) {
            requestId = ++CallbackRegistry.requestCounter;
        }
        callbacksById.put(requestId, callback);
        JSONArray participants = new JSONArray();
        participants.put(this.userId);
        participants.put(userId);
        ServerMessage serverMessage = new ServerMessage(RoomEventType.CHAT_CONVERSATION_FOR_USERS);
        serverMessage.put("requestId", requestId);
        serverMessage.put("participants", participants);
        if (getChatManager() != null) {
            getChatManager().enqueue(serverMessage);
        }
    }

    public void getTotalUnread(CallbackListener<Integer> callback) {
        int requestId;
        synchronized (CallbackRegistry.lock) {
            requestId = ++CallbackRegistry.requestCounter;
        }
        callbacksById.put(requestId, callback);
        ServerMessage serverMessage = new ServerMessage(RoomEventType.CHAT_UNREAD_CONVERSATION_COUNT);
        serverMessage.put("requestId", requestId);
        if (getChatManager() != null) {
            getChatManager().enqueue(serverMessage);
        }
    }

    /**
     * Shared by acceptChatRequest and rejectChatRequest, which differ only in answer; channelType
     * is sent unchanged.
     */
    public final void respondToChatRequest(String convId, int channelType, boolean answer, CallbackListener<Conversation> callback) {
        int requestId;
        synchronized (CallbackRegistry.lock) {
            requestId = ++CallbackRegistry.requestCounter;
        }
        callbacksById.put(requestId, callback);
        ServerMessage serverMessage = new ServerMessage(RoomEventType.CHAT_AGENT_RESPONSE);
        serverMessage.put("requestId", requestId);
        serverMessage.put("convId", convId);
        serverMessage.put("answer", Boolean.valueOf(answer));
        serverMessage.put("channelType", channelType);
        if (getChatManager() != null) {
            getChatManager().enqueue(serverMessage);
        }
    }

    /**
     * Stores the message as SENDING under its local id (one is made when it has none), then sends
     * it; SendMessageHandler marks it SENT when the server acknowledges it. A photo (2) or video
     * (3) message first gets a thumbnail made from its file.
     */
    public void sendMessage(Message message, StatusListener listener) {
        // A message that already has a local id keeps it, so sending it again reuses that id;
        // otherwise the id is deviceId, "-message-" and a random UUID.
        if (message.getLocalId() == null) {
            message.setLocalId(deviceId + "-message-" + UUID.randomUUID().toString());
        }
        // Sender and client id both take the current userId, which is null until a connection sets
        // it.
        message.setSenderId(userId);
        message.setClientId(userId);
        message.setMsgType(0);
        message.setLocalCreatedAt(System.currentTimeMillis());
        message.setState(Message.State.SENDING);
        if (message.getType() == 2 || message.getType() == 3) {
            message.setThumbnail(MilatroRequests.createThumbnail(message.getFilePath(), message.getType()));
        }
        // Stored before the request is sent, so the row already exists when the acknowledgement
        // marks it SENT.
        DatabaseHelper.getInstance(context).insertMessage(message);
        int requestId;
        synchronized (CallbackRegistry.lock) {
            requestId = ++CallbackRegistry.requestCounter;
        }
        CallbackRegistry.statusListeners.put(requestId, listener);
        MilatroRequests.sendChatMessage(this, requestId, message);
    }

    /**
     * Loads up to count messages of a conversation whose sequence lies between seqGreater and
     * seqSmaller, ordered by sort ("ASC" or "DESC"); GetMessagesHandler stores them and passes
     * them to the callback oldest first.
     */
    public void getMessages(String convId, long seqGreater, long seqSmaller, int count, String sort, CallbackListener<List<Message>> callback) {
        int requestId;
        synchronized (CallbackRegistry.lock) {
            requestId = ++CallbackRegistry.requestCounter;
        }
        callbacksById.put(requestId, callback);
        MilatroRequests.sendChatMessageLoad(requestId, this, convId, seqGreater, seqSmaller, count, sort);
    }

    /**
     * AddParticipantsHandler stores the users the server added and passes them to the callback.
     */
    public void addParticipants(String convId, List<User> participants, CallbackListener<List<User>> callback) {
        int requestId;
        synchronized (CallbackRegistry.lock) {
            requestId = ++CallbackRegistry.requestCounter;
        }
        callbacksById.put(requestId, callback);
        // Only user ids are sent; names and avatars in the User objects stay local.
        JSONArray userIds = new JSONArray();
        for (User user : participants) {
            userIds.put(user.getUserId());
        }
        ServerMessage serverMessage = new ServerMessage(RoomEventType.CHAT_ADD_PARTICIPANT);
        serverMessage.put("requestId", requestId);
        serverMessage.put("convId", convId);
        serverMessage.put("participants", userIds);
        if (getChatManager() != null) {
            getChatManager().enqueue(serverMessage);
        }
    }

    /**
     * Sends the conversation's name; once the server accepts it, UpdateConversationHandler stores
     * the conversation registered here under the request id.
     */
    public void updateConversation(Conversation conv, StatusListener callback) {
        int requestId;
        synchronized (CallbackRegistry.lock) {
            requestId = ++CallbackRegistry.requestCounter;
        }
        CallbackRegistry.statusListeners.put(requestId, callback);
        CallbackRegistry.conversations.put(requestId, conv);
        ServerMessage serverMessage = new ServerMessage(RoomEventType.CHAT_UPDATE_CONVERSATION);
        serverMessage.put("requestId", requestId);
        // Only the conversation id and name go to the server.
        serverMessage.put("convId", conv.getId());
        serverMessage.put("name", conv.getName());
        if (getChatManager() != null) {
            getChatManager().enqueue(serverMessage);
        }
    }

    /**
     * DeleteConversationHandler removes the local copy once the server has deleted it.
     */
    public void deleteConversation(String convId, StatusListener callback) {
        int requestId;
        synchronized (CallbackRegistry.lock) {
            requestId = ++CallbackRegistry.requestCounter;
        }
        CallbackRegistry.statusListeners.put(requestId, callback);
        ServerMessage serverMessage = new ServerMessage(RoomEventType.CHAT_DELETE_CONVERSATION);
        serverMessage.put("requestId", requestId);
        serverMessage.put("convId", convId);
        if (getChatManager() != null) {
            getChatManager().enqueue(serverMessage);
        }
    }

}
