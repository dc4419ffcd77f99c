/*
 * Starts the in-process server and queues a request on a client before connect, then checks that
 * the request still completes once the token is accepted. disconnectAll after the test closes
 * every client, so no link carries into the next one.
 */
package app.milatro.network;

import static com.milatro.ConnectedClients.newClient;
import static com.milatro.ConnectedClients.status;
import static com.milatro.ConnectedClients.take;
import static com.milatro.ConnectedClients.uid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.milatro.ConnectedClients;
import com.milatro.MilatroClient;
import com.milatro.stub.Tokens;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The link rule that requests made before authentication rest on. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {

    @After
    public void disconnect() {
        // Closes every client made in the test so the next one starts with none connected.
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
        // Called before connect; its outcome lands in results as ok or an error.
        client.changeAttribute("display_name", "Early", status(results));
        // The token is minted for a unique id with 60 as its lifetime argument.
        client.connect(Tokens.mint(uid("early"), 60));
        // ok only arrives if the held request went out after authentication succeeded.
        assertEquals("ok", take(results));
        assertTrue(client.isConnected());
    }
}
