package app.milatro.network;

import static com.milatro.ConnectedClients.connect;
import static com.milatro.ConnectedClients.newClient;
import static com.milatro.ConnectedClients.status;
import static com.milatro.ConnectedClients.take;
import static com.milatro.ConnectedClients.uid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.milatro.network.packet.RoomEventType;

import com.milatro.ConnectedClients;
import com.milatro.MilatroClient;
import com.milatro.stub.MilatroServer;
import com.milatro.stub.Tokens;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The link rules that the account and chat jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {

    @After
    public void disconnect() {
        ConnectedClients.disconnectAll();
    }

    /**
     * A request enqueued before the client has authenticated is held and sent after the accepted
     * authentication (the server ignores requests of a link that has not authenticated).
     */
    @Test
    public void requestMadeBeforeAuthenticationIsSentAfterIt() {
        ConnectedClients.server();
        MilatroClient client = newClient();
        BlockingQueue<Object> results = new LinkedBlockingQueue<>();
        client.changeAttribute("display_name", "Early", status(results));
        client.connect(Tokens.mint(uid("early"), 60));
        assertEquals("ok", take(results));
        assertTrue(client.isConnected());
    }

    /** The idle link gets a PING within the 30 s interval, and the server's answer keeps it up. */
    @Test
    public void idleLinkIsPinged() throws InterruptedException {
        BlockingQueue<String> pings = new LinkedBlockingQueue<>();
        ConnectedClients.server().on(RoomEventType.PING, (from, body) -> {
            pings.add(from.userId);
            from.send(RoomEventType.PING, MilatroServer.reply(body, 0));
        });
        String user = uid("idle");
        MilatroClient client = connect(user);
        long start = System.currentTimeMillis();
        String from;
        do {
            from = pings.poll(ReceiveThread.PING_INTERVAL_MS + 5000, TimeUnit.MILLISECONDS);
        } while (!user.equals(from));
        assertTrue(System.currentTimeMillis() - start >= ReceiveThread.PING_INTERVAL_MS - 1000);
        assertTrue(client.isConnected());
    }
}
