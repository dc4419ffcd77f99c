/*
 * Drives a full two-client exchange inside one JUnit test. The in-process server starts first,
 * then each user connects through connect, which blocks until that client reports being connected
 * or ten seconds pass. Every cross-thread hand-off goes through a CountDownLatch that an SDK
 * callback counts down and the test thread awaits. The order matters: the conversation must exist
 * before the message can carry its id, and both clients disconnect only after the delivery latches
 * release or time out.
 */
package com.milatro.example;

import android.content.Context;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.stub.MilatroServer;
import com.milatro.stub.Tokens;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Two users chat through the SDK against the Milatro server replacement in stubs/server, with
 * Robolectric as the Android host: alice creates a conversation with bob and sends him a message.
 * Run it with: mvn -q test -Dtest=ChatExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ChatExample {

    @Test
    public void main() throws Exception {
        // Started before any client, since connect immediately needs the server to answer.
        MilatroServer.start();
        // Each latch needs one count: the first DELIVERED message event on alice's client releases
        // delivered, and the first on bob's client releases received.
        CountDownLatch delivered = new CountDownLatch(1);
        CountDownLatch received = new CountDownLatch(1);
        MilatroClient alice = connect("alice", delivered);
        MilatroClient bob = connect("bob", received);

        CountDownLatch created = new CountDownLatch(1);
        // A one-element array because the anonymous callback can only capture effectively final
        // locals; the callback writes the slot, and countDown before await returning makes that
        // write visible here.
        Conversation[] conversation = new Conversation[1];
        List<User> participants = new ArrayList<>();
        participants.add(new User("bob"));
        alice.createConversation(participants, new CallbackListener<Conversation>() {
            @Override
            public void onSuccess(Conversation conv) {
                System.out.println("alice: conversation " + conv.getId() + " with " + conv.getParticipants().size() + " participants");
                conversation[0] = conv;
                created.countDown();
            }
        });
        // The boolean returned by await is ignored, so after ten seconds the test carries on; the
        // slot is then still null and getId below throws NullPointerException.
        created.await(10, TimeUnit.SECONDS);

        Message message = new Message();
        message.setConversationId(conversation[0].getId());
        message.setType(1);
        message.setText("Hello Bob!");
        alice.sendMessage(message, new StatusListener() {
            @Override
            public void onSuccess() {
                System.out.println("alice: the server took the message");
            }

            @Override
            public void onError(MilatroError error) {
                System.out.println("alice: not sent: " + error.getMessage());
            }
        });
        // Bob's latch is awaited first, and each await has its own ten-second limit, so this step
        // can take up to twenty seconds in all.
        received.await(10, TimeUnit.SECONDS);
        delivered.await(10, TimeUnit.SECONDS);
        alice.disconnect();
        bob.disconnect();
        System.out.println("both disconnected");
    }

    /**
     * Connects userId with a token minted by the server replacement and prints what its listeners
     * report; done counts down when alice's message is DELIVERED or bob has received it.
     */
    private static MilatroClient connect(String userId, CountDownLatch done) throws InterruptedException {
        // Under Robolectric both clients get this same application context, hence the shared
        // preferences file.
        Context context = RuntimeEnvironment.getApplication();
        // Both users share this host's preferences: a new device id for each client.
        context.getSharedPreferences("com.milatro.android.sdk", Context.MODE_PRIVATE).edit().remove("device_id").commit();
        MilatroClient client = new MilatroClient(context);
        CountDownLatch connected = new CountDownLatch(1);
        client.setConnectionListener(new MilatroConnectionListener() {
            @Override
            public void onConnectionConnected(MilatroClient c, boolean isReconnecting) {
                System.out.println(userId + ": connected");
                connected.countDown();
            }

            @Override
            public void onConnectionError(MilatroClient c, MilatroError error) {
                System.out.println(userId + ": connection error " + error.getMessage());
            }

            @Override
            public void onRequestNewToken(MilatroClient c) {
            }

            @Override
            public void onCustomMessage(String fromUserId, JSONObject message) {
            }

            @Override
            public void onIncomingCall(MilatroCall call) {
            }
        });
        // A change event carries either a Message or a Conversation; an object of any other type
        // is skipped with no output.
        client.setChangeEventListenter(change -> {
            Object object = change.getObject();
            if (object instanceof Message) {
                Message m = (Message) object;
                System.out.println(userId + ": " + change.getType() + " message \"" + m.getText() + "\" from " + m.getSenderId() + ", " + m.getState());
                // Only the DELIVERED state counts down; later DELIVERED events leave the latch at
                // zero.
                if (m.getState() == Message.State.DELIVERED) done.countDown();
            } else if (object instanceof Conversation) {
                System.out.println(userId + ": " + change.getType() + " conversation " + ((Conversation) object).getId());
            }
        });
        client.connect(Tokens.mint(userId, 3600));
        // The client is returned even when the ten seconds ran out without a connected callback.
        connected.await(10, TimeUnit.SECONDS);
        return client;
    }
}
