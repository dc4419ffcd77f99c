package com.milatro;

import android.content.Context;

import com.milatro.call.MilatroCall;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.stub.MilatroServer;
import com.milatro.stub.Tokens;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: starts the Milatro server replacement and connects MilatroClients to it, each with
 * its own device id and a token minted for its user.
 */
public final class ConnectedClients {
    /** How long a test waits for anything the server or a client should do. */
    public static final long WAIT_SECONDS = 10;
    /**
     * Every client newClient() has built and disconnectAll() has not yet cleared; it is static, so
     * it outlives single test instances, and all access synchronizes on the list itself.
     */
    private static final List<MilatroClient> clients = new ArrayList<>();
    /**
     * Shared by all names, so the numbers uid() hands out never repeat within the JVM.
     */
    private static int users;

    private ConnectedClients() {
    }

    /** The running server replacement (started on first use). */
    public static MilatroServer server() {
        return MilatroServer.start();
    }

    /** A user id not handed out before in this JVM, e.g. "alice-3" (the server lives per JVM). */
    public static synchronized String uid(String name) {
        // The counter is incremented before use and is shared across names: uid("alice") then
        // uid("bob") give "alice-1" and "bob-2". The method is synchronized, so two threads never
        // get the same number.
        return name + "-" + (++users);
    }

    /** A new client with a device id of its own, not connected. */
    public static MilatroClient newClient() {
        Context context = RuntimeEnvironment.getApplication();
        // All clients share one application context, so without removing the stored device_id
        // entry first, a new client would find the previous client's value.
        context.getSharedPreferences("com.milatro.android.sdk", Context.MODE_PRIVATE).edit().remove("device_id").commit();
        MilatroClient client = new MilatroClient(context);
        synchronized (clients) {
            clients.add(client);
        }
        return client;
    }

    /** Connects a new client as userId and returns once it is connected. */
    public static MilatroClient connect(String userId) {
        return connect(userId, null);
    }

    /**
     * Connects a new client as userId with a valid token and returns once onConnectionConnected
     * was called; listener (may be null) hears every event of the connection listener.
     */
    public static MilatroClient connect(String userId, MilatroConnectionListener listener) {
        // Makes sure the server is running before the client tries to reach it.
        server();
        MilatroClient client = newClient();
        CountDownLatch connected = new CountDownLatch(1);
        // Forward counts the latch down on onConnectionConnected, which is what the wait below
        // blocks on.
        client.setConnectionListener(new Forward(listener, connected));
        client.connect(Tokens.mint(userId, 3600));
        try {
            // await returns false when the timeout passes with the latch still above zero.
            if (!connected.await(WAIT_SECONDS, TimeUnit.SECONDS)) {
                throw new AssertionError("client of " + userId + " did not connect");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return client;
    }

    /** Disconnects every client made here; for @After. */
    public static void disconnectAll() {
        synchronized (clients) {
            // Disconnects every client first, then clears the list, so the next test starts with
            // no clients left over.
            for (MilatroClient client : clients) client.disconnect();
            clients.clear();
        }
    }

    /** The next element of queue, failing the test when none comes in time. */
    public static <T> T take(BlockingQueue<T> queue) {
        try {
            T next = queue.poll(WAIT_SECONDS, TimeUnit.SECONDS);
            // A BlockingQueue never holds null, so a null from poll means the timeout ran out.
            if (next == null) throw new AssertionError("nothing arrived in " + WAIT_SECONDS + " s");
            return next;
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Polls condition until it holds, failing the test when it does not in time. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + WAIT_SECONDS * 1000;
        // The condition is checked again after each 20 ms sleep, and the deadline only after a
        // failed check, so a condition that already holds returns at once.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in " + WAIT_SECONDS + " s");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A CallbackListener that puts its result, or its MilatroError, into queue. */
    public static <T> CallbackListener<T> into(BlockingQueue<Object> queue) {
        // Results and errors go into the same Object queue, so the test casts whatever take()
        // returns, for example to MilatroError to read its code.
        return new CallbackListener<T>() {
            @Override
            public void onSuccess(T result) {
                queue.add(result);
            }

            @Override
            public void onError(MilatroError error) {
                queue.add(error);
            }
        };
    }

    /** A StatusListener that puts "ok", or its MilatroError, into queue. */
    public static StatusListener status(BlockingQueue<Object> queue) {
        return new StatusListener() {
            @Override
            public void onSuccess() {
                // A fixed marker, since onSuccess has no value of its own to queue.
                queue.add("ok");
            }

            @Override
            public void onError(MilatroError error) {
                queue.add(error);
            }
        };
    }

    /** Passes every event on to the test's listener and counts the connection down. */
    private static final class Forward implements MilatroConnectionListener {
        private final MilatroConnectionListener listener;
        private final CountDownLatch connected;

        Forward(MilatroConnectionListener listener, CountDownLatch connected) {
            this.listener = listener;
            this.connected = connected;
        }

        @Override
        public void onConnectionConnected(MilatroClient client, boolean isReconnecting) {
            if (listener != null) listener.onConnectionConnected(client, isReconnecting);
            // The latch is counted down after forwarding, so the test's listener has seen the
            // event before connect() returns. A later reconnect counts down again, which does
            // nothing once the latch is at zero.
            connected.countDown();
        }

        @Override
        public void onConnectionError(MilatroClient client, MilatroError error) {
            if (listener != null) listener.onConnectionError(client, error);
        }

        @Override
        public void onRequestNewToken(MilatroClient client) {
            if (listener != null) listener.onRequestNewToken(client);
        }

        @Override
        public void onCustomMessage(String fromUserId, JSONObject message) {
            if (listener != null) listener.onCustomMessage(fromUserId, message);
        }

        @Override
        public void onIncomingCall(MilatroCall call) {
            if (listener != null) listener.onIncomingCall(call);
        }
    }
}
