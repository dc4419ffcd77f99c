package com.milatro.stub;

import app.milatro.network.packet.RoomEventType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the Milatro server (v1.milatro.com, port 9879) that MilatroClient connects to.
 * It runs in-process over TLS on 127.0.0.1:9879, checks access tokens (Tokens), and keeps in
 * memory what the real server keeps: user profiles and push tokens here, conversations, messages
 * and chat requests in ChatService, calls in CallRouter and rooms in RoomService. Every request
 * type has one Handler; handlers run one at a time.
 */
public class MilatroServer {
    public static final int PORT = 9879;
    /** The project id reported to every authenticated client. */
    public static final int PROJECT_ID = 1;
    private static final char[] STORE_PASSWORD = "milatro".toCharArray();
    private static MilatroServer instance;

    /** Handles one request frame from an authenticated session (AUTHEN from any session). */
    public interface Handler {
        void handle(Session from, JSONObject body) throws Exception;
    }

    private final Map<Integer, Handler> handlers = new ConcurrentHashMap<>();
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final SSLServerSocket serverSocket;
    private final ChatService chat;
    /** User id to the attributes set through CHANGE_ATTRIBUTE. */
    private final Map<String, Map<String, String>> attributes = new HashMap<>();
    /** "userId/packageName" to the push tokens registered for it. */
    private final Map<String, Set<String>> pushTokens = new HashMap<>();
    private int connectionCount;

    /** Returns the one running server, starting it on the first call. */
    public static synchronized MilatroServer start() {
        if (instance == null) {
            try {
                instance = new MilatroServer();
            } catch (Exception e) {
                throw new IllegalStateException("Milatro server replacement did not start", e);
            }
        }
        return instance;
    }

    private MilatroServer() throws Exception {
        serverSocket = (SSLServerSocket) keyMaterial().getServerSocketFactory()
                .createServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
        on(RoomEventType.AUTHEN, this::authenticate);
        on(RoomEventType.PING, (from, body) -> from.send(RoomEventType.PING, reply(body, 0)));
        on(RoomEventType.CUSTOM_MESSAGE, this::customMessage);
        on(RoomEventType.CHANGE_ATTRIBUTE, this::changeAttribute);
        on(RoomEventType.PUSH_DEVICE_TOKEN_REGISTER, this::registerPush);
        on(RoomEventType.PUSH_DEVICE_TOKEN_UNREGISTER, this::unregisterPush);
        chat = new ChatService(this);
        CallRouter.install(this);
        RoomService.install(this);
        Thread acceptor = new Thread(this::accept, "milatro-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Sets the handler of a request type, replacing any earlier one. */
    public void on(int type, Handler handler) {
        handlers.put(type, handler);
    }

    /** The authenticated links of a user, one per connected client. */
    public List<Session> sessionsOf(String userId) {
        List<Session> list = new ArrayList<>();
        for (Session session : sessions) {
            if (userId != null && userId.equals(session.userId)) list.add(session);
        }
        return list;
    }

    /** A new reply body: the request's requestId and the result code r. */
    public static JSONObject reply(JSONObject request, int r) {
        JSONObject body = new JSONObject();
        try {
            body.put("requestId", request.opt("requestId"));
            body.put("r", r);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return body;
    }

    /**
     * Starts a live-chat request from a customer to an agent: a conversation between the two,
     * pushed to the agent as CHAT_REQUEST. Returns the conversation id.
     */
    public synchronized String startChatRequest(String customerId, String agentId) throws Exception {
        return chat.startChatRequest(customerId, agentId);
    }

    /** Sends body to every link of the user. */
    void sendToUser(String userId, int type, JSONObject body) {
        for (Session session : sessionsOf(userId)) session.send(type, body);
    }

    /** A user's profile as the SDK reads it: userId, displayName and avatarUrl. */
    JSONObject profile(String userId) throws Exception {
        Map<String, String> attrs = attributes.getOrDefault(userId, new HashMap<>());
        return new JSONObject().put("userId", userId).put("displayName", attrs.getOrDefault("display_name", ""))
                .put("avatarUrl", attrs.getOrDefault("avatar_url", ""));
    }

    void removed(Session session) {
        sessions.remove(session);
    }

    /** Runs the handler of a frame; only AUTHEN is taken before the link has authenticated. */
    void dispatch(Session from, int type, JSONObject body) {
        Handler handler = handlers.get(type);
        if (handler == null || (from.userId == null && type != RoomEventType.AUTHEN)) return;
        synchronized (this) {
            try {
                handler.handle(from, body);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void accept() {
        while (true) {
            try {
                Socket socket = serverSocket.accept();
                Session session = new Session(this, socket);
                sessions.add(session);
                Thread reader = new Thread(session::readFrames, "milatro-session");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** AUTHEN: checks the token and answers with the user id, project and connection id. */
    private void authenticate(Session from, JSONObject body) throws Exception {
        JSONObject reply = reply(body, 0);
        try {
            String userId = Tokens.check(body.optString("accesstoken", null));
            reply.put("userId", userId).put("projectId", PROJECT_ID).put("connectionId", ++connectionCount);
            from.deviceId = body.optString("deviceId");
            from.userId = userId;
        } catch (Tokens.Refusal refusal) {
            reply.put("r", refusal.code);
        }
        from.send(RoomEventType.AUTHEN, reply);
    }

    /** CUSTOM_MESSAGE: answered, and pushed to every link of toUser with the sender's id. */
    private void customMessage(Session from, JSONObject body) throws Exception {
        from.send(RoomEventType.CUSTOM_MESSAGE, reply(body, 0));
        JSONObject push = new JSONObject().put("fromUser", from.userId).put("message", body.getJSONObject("message"));
        sendToUser(body.getString("toUser"), RoomEventType.CUSTOM_MESSAGE_FROM_SERVER, push);
    }

    /**
     * CHANGE_ATTRIBUTE: stores the value and sends the new profile (display_name and avatar_url
     * give displayName and avatarUrl) as USER_INFO to the users who share a conversation with them.
     */
    private void changeAttribute(Session from, JSONObject body) throws Exception {
        attributes.computeIfAbsent(from.userId, k -> new HashMap<>())
                .put(body.getString("attribute"), body.getString("value"));
        from.send(RoomEventType.CHANGE_ATTRIBUTE, reply(body, 0));
        JSONObject info = new JSONObject().put("r", 0).put("users", new JSONArray().put(profile(from.userId)));
        for (String peer : chat.peersOf(from.userId)) {
            sendToUser(peer, RoomEventType.USER_INFO, info);
        }
    }

    /** PUSH_DEVICE_TOKEN_REGISTER: stores the token for the user and package. */
    private void registerPush(Session from, JSONObject body) throws Exception {
        String packageName = body.optString("packageName");
        pushTokens.computeIfAbsent(from.userId + "/" + packageName, k -> new HashSet<>())
                .add(body.getString("deviceToken"));
        from.send(RoomEventType.PUSH_DEVICE_TOKEN_REGISTER, reply(body, 0).put("packageName", packageName)
                .put("deviceToken", body.getString("deviceToken")).put("userId", from.userId)
                .put("projectId", PROJECT_ID));
    }

    /**
     * PUSH_DEVICE_TOKEN_UNREGISTER: removes the token of the user and project named in the
     * request; r 1 without a package name, 2 when the token is not registered.
     */
    private void unregisterPush(Session from, JSONObject body) throws Exception {
        String packageName = body.optString("packageName");
        String userId = body.optString("userId");
        Set<String> tokens = pushTokens.get(userId + "/" + packageName);
        int r = packageName.isEmpty() ? 1 : tokens != null && tokens.remove(body.optString("deviceToken")) ? 0 : 2;
        from.send(RoomEventType.PUSH_DEVICE_TOKEN_UNREGISTER, reply(body, r).put("userId", userId)
                .put("projectId", body.optInt("projectId")));
    }

    /** The TLS context of the servers here, with a key pair made by the JDK's keytool into target/ once. */
    static SSLContext keyMaterial() throws Exception {
        File dir = new File("target");
        dir.mkdirs();
        File store = new File(dir, "milatro-server.p12");
        if (!store.exists()) {
            // Made under a name of this process and moved into place, so two builds starting at
            // once each see a whole file.
            File made = new File(dir, "milatro-server-" + ProcessHandle.current().pid() + ".p12");
            made.delete();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-alias", "milatro", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=v1.milatro.com", "-ext", "SAN=dns:v1.milatro.com,dns:localhost,ip:127.0.0.1",
                    "-storetype", "PKCS12", "-keystore", made.getPath(), "-storepass", new String(STORE_PASSWORD),
                    "-keypass", new String(STORE_PASSWORD))
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
            Files.move(made.toPath(), store.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, STORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }
}
