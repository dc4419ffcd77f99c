/*
 * Connects clients through ConnectedClients to the in-process stub server and turns each
 * connection listener callback into a text line on a queue, so a test takes events in order and
 * compares strings. Tests cover an accepted token, each refusal code, a manual disconnect then
 * connect, a dropped link, push token bookkeeping in PreferenceStore, custom messages between two
 * users and an attribute change reaching a peer. Every user id comes from uid, and disconnectAll
 * after each test closes all clients.
 */
package com.milatro;

import static com.milatro.ConnectedClients.connect;
import static com.milatro.ConnectedClients.status;
import static com.milatro.ConnectedClients.take;
import static com.milatro.ConnectedClients.uid;
import static com.milatro.ConnectedClients.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.common.PreferenceStore;

import com.milatro.call.MilatroCall;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.messaging.User;
import com.milatro.stub.MilatroServer;
import com.milatro.stub.Tokens;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The account jobs: connect, refusals, disconnect, reconnect, push tokens, custom messages, attributes. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The Robolectric application, used for PreferenceStore and for the package name in its keys.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Connection events as text: "connected false", "error 6 ...", "new token", "custom from {..}". */
    static class Events implements MilatroConnectionListener {
        /**
         * Unbounded and thread-safe, so callbacks on client threads can add while the test thread
         * blocks in take.
         */
        final BlockingQueue<String> queue = new LinkedBlockingQueue<>();

        public void onConnectionConnected(MilatroClient client, boolean isReconnecting) {
            queue.add("connected " + isReconnecting);
        }

        public void onConnectionError(MilatroClient client, MilatroError error) {
            // Code then message, matching the strings in the refusal table.
            queue.add("error " + error.getCode() + " " + error.getMessage());
        }

        public void onRequestNewToken(MilatroClient client) {
            queue.add("new token");
        }

        public void onCustomMessage(String fromUserId, JSONObject message) {
            queue.add("custom " + fromUserId + " " + message);
        }

        public void onIncomingCall(MilatroCall call) {
            queue.add("call");
        }
    }

    @After
    public void disconnect() {
        ConnectedClients.disconnectAll();
    }

    @Test
    public void connectIsAccepted() {
        String alice = uid("alice");
        Events events = new Events();
        MilatroClient client = connect(alice, events);
        // false marks a first connect, not a reconnect.
        assertEquals("connected false", take(events.queue));
        assertTrue(client.isConnected());
        assertEquals(alice, client.getUserId());
        assertEquals(MilatroServer.PROJECT_ID, client.getProjectId());
        assertEquals(alice, client.getUser(alice).getUserId());
    }

    @Test
    public void refusalsReportTheirTextAndExpiryAsksForANewToken() throws Exception {
        // Started explicitly because these clients are made by hand and connected without the
        // connect helper.
        ConnectedClients.server();
        String user = uid("refused");
        // Expiry ten minutes ahead in seconds, so only the token minted with -60 is expired.
        long exp = System.currentTimeMillis() / 1000 + 600;
        JSONObject hs256 = new JSONObject().put("alg", "HS256");
        JSONObject payload = new JSONObject().put("iss", Tokens.API_KEY).put("exp", exp).put("userId", user);
        // Rows after the second start from the valid payload and change one thing each: algorithm,
        // issuer, expiry, an empty userId or the signing key.
        Object[][] cases = {
                {null, "1 Access token is missing."},
                {"not-a-token", "2 Access token can not be decoded."},
                {Tokens.sign(new JSONObject().put("alg", "HS512"), payload, Tokens.SECRET),
                        "4 HS256 must be used to generate the access token."},
                {Tokens.sign(hs256, new JSONObject(payload.toString()).put("iss", "other"), Tokens.SECRET),
                        "5 API key is not found."},
                {Tokens.mint(user, -60), "6 Access token is expired or invalid."},
                {Tokens.sign(hs256, new JSONObject(payload.toString()).put("userId", ""), Tokens.SECRET),
                        "7 Access token payload is incorrect."},
                {Tokens.sign(hs256, payload, "another-secret".getBytes()), "10 Invalid signature."}};
        for (Object[] refusal : cases) {
            MilatroClient client = ConnectedClients.newClient();
            Events events = new Events();
            client.setConnectionListener(events);
            // The first case passes a null token as is.
            client.connect((String) refusal[0]);
            assertEquals("error " + refusal[1], take(events.queue));
            // Only code 6 is followed by a request for a new token.
            if (refusal[1].toString().startsWith("6")) assertEquals("new token", take(events.queue));
        }
    }

    @Test
    public void disconnectThenConnectAgain() {
        String bob = uid("bob");
        Events events = new Events();
        MilatroClient client = connect(bob, events);
        // Drops the first connected event.
        take(events.queue);
        client.disconnect();
        // Waits until the server holds no session for the user, so the count of 1 below is the new
        // session alone.
        waitFor(() -> ConnectedClients.server().sessionsOf(bob).isEmpty());
        client.connect(Tokens.mint(bob, 60));
        assertEquals("connected false", take(events.queue));
        assertEquals(1, ConnectedClients.server().sessionsOf(bob).size());
    }

    @Test
    public void reconnectsAfterTheLinkDrops() {
        String carol = uid("carol");
        Events events = new Events();
        connect(carol, events);
        take(events.queue);
        // Closing the server side of the session drops the link; the client reconnects and reports
        // true.
        ConnectedClients.server().sessionsOf(carol).get(0).close();
        assertEquals("connected true", take(events.queue));
        assertEquals(1, ConnectedClients.server().sessionsOf(carol).size());
    }

    @Test
    public void registerAndUnregisterPushTokenPruningOnlyThisUsersEntry() throws Exception {
        MilatroClient client = connect(uid("dave"));
        BlockingQueue<Object> results = new LinkedBlockingQueue<>();
        client.registerPushToken("token-1", status(results));
        assertEquals("ok", take(results));
        PreferenceStore store = PreferenceStore.getInstance(context);
        String registerKey = "push_register_" + context.getPackageName();
        // The register entry, under push_register_ plus the package name, is JSON whose status
        // becomes registered once the server accepts.
        assertEquals("registered", new JSONObject(store.getString(registerKey)).getString("status"));

        // Another user's unregistration is seeded first; unregistering this token must remove only
        // this user's entry.
        store.saveUnregistration("other.1.erin", "token-9", "erin", 1);
        client.unregisterPushToken("token-1", status(results));
        assertEquals("ok", take(results));
        JSONArray left = new JSONArray(store.getString("push_unregister"));
        assertEquals(1, left.length());
        assertEquals("erin", left.getJSONObject(0).getString("user_id"));

        // A second unregistration of the same token gets code 2 because the server no longer has
        // it.
        client.unregisterPushToken("token-1", status(results));
        MilatroError error = (MilatroError) take(results);
        assertEquals(2, error.getCode());
        assertEquals("Fail to unregister push token. Device token does not exist.", error.getMessage());
    }

    @Test
    public void connectResendsPendingPushRegistrationAndUnregistration() throws Exception {
        String frank = uid("frank");
        PreferenceStore store = PreferenceStore.getInstance(context);
        String registerKey = "push_register_" + context.getPackageName();
        // A pending register in state registering and a pending unregistration for this user and
        // project are seeded before connect.
        store.save(registerKey, "token-2", "registering");
        store.saveUnregistration(context.getPackageName() + "." + MilatroServer.PROJECT_ID + "." + frank,
                "token-2", frank, MilatroServer.PROJECT_ID);
        connect(frank);
        // Connect resends both; the unregister key reads null once emptied and the register entry
        // turns registered.
        waitFor(() -> store.getString("push_unregister") == null);
        assertEquals("registered", new JSONObject(store.getString(registerKey)).getString("status"));
    }

    @Test
    public void customMessageReachesTheOtherUser() throws Exception {
        String gina = uid("gina");
        String hank = uid("hank");
        Events hankEvents = new Events();
        MilatroClient sender = connect(gina);
        connect(hank, hankEvents);
        // Drops the recipient's connected event so the next line is the custom message.
        take(hankEvents.queue);
        BlockingQueue<Object> results = new LinkedBlockingQueue<>();
        sender.sendCustomMessage(hank, new JSONObject().put("text", "hi"), status(results));
        assertEquals("ok", take(results));
        // Arrives as the sender's id followed by the JSON text.
        assertEquals("custom " + gina + " {\"text\":\"hi\"}", take(hankEvents.queue));
    }

    @Test
    public void changedAttributeReachesConversationPeers() {
        String ivan = uid("ivan");
        String judy = uid("judy");
        MilatroClient client = connect(ivan);
        MilatroClient peer = connect(judy);
        BlockingQueue<Object> results = new LinkedBlockingQueue<>();
        // The conversation makes the other user a peer, which the attribute change must reach.
        client.createConversation(new ArrayList<>(Arrays.asList(new User(judy))), ConnectedClients.into(results));
        take(results);
        client.changeAttribute("display_name", "Ivan", status(results));
        assertEquals("ok", take(results));
        // Polls the peer's user cache until the new name shows.
        waitFor(() -> peer.getUser(ivan) != null && "Ivan".equals(peer.getUser(ivan).getName()));
    }
}
