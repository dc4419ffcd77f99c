/*
 * Checks the live-chat flow end to end: an agent client connects, the server starts a chat request
 * from a fresh customer, and each test acts on it. Every change to the request comes back through
 * the change listener into the changes queue, and state() reads them in order. Callback results go
 * into the results queue.
 */
package com.milatro;

import static com.milatro.ConnectedClients.connect;
import static com.milatro.ConnectedClients.into;
import static com.milatro.ConnectedClients.status;
import static com.milatro.ConnectedClients.take;
import static com.milatro.ConnectedClients.uid;
import static org.junit.Assert.assertEquals;

import app.database.DatabaseHelper;

import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The live-chat jobs: a customer's request reaches an agent, who accepts, rejects or ends it. */
@RunWith(RobolectricTestRunner.class)
public class LiveChatTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets an agent id of its own.
     */
    private final String agentId = uid("agent");
    private final BlockingQueue<MilatroChange> changes = new LinkedBlockingQueue<>();
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
    private MilatroClient agent;

    @After
    public void disconnect() {
        ConnectedClients.disconnectAll();
    }

    /** Connects the agent, starts a request from a new customer and returns its stored state. */
    private ChatRequest incoming() throws Exception {
        agent = connect(agentId);
        // The change listener is set before the server starts the request, so the INSERT change
        // cannot be missed.
        agent.setChangeEventListenter(changes::add);
        ConnectedClients.server().startChatRequest(uid("customer"), agentId);
        return state(MilatroChange.Type.INSERT);
    }

    /** The chat request of the next change, which must be of the given type. */
    private ChatRequest state(MilatroChange.Type type) {
        MilatroChange change = take(changes);
        // Fails the test when the next change is of another type. The result is read as a
        // ChatRequest, so only changes that carry one should arrive here.
        assertEquals(type, change.getType());
        return (ChatRequest) change.getObject();
    }

    @Test
    public void incomingChatRequestIsStoredPending() throws Exception {
        ChatRequest request = incoming();
        // The test expects state 1 for a new request.
        assertEquals(1, request.getState());
        agent.getChatRequests(agentId, into(results));
        // The callback from into() queues the list as a plain Object, so it is cast back here.
        List<ChatRequest> stored = (List<ChatRequest>) take(results);
        assertEquals(request.getConversationId(), stored.get(0).getConversationId());
        assertEquals(request.getCustomerId(), stored.get(0).getCustomerId());
    }

    @Test
    public void acceptOpensTheConversation() throws Exception {
        String convId = incoming().getConversationId();
        agent.acceptChatRequest(convId, 1, into(results));
        // The update from accepting carries state 2, and the callback returns the opened
        // Conversation with the same id.
        assertEquals(2, state(MilatroChange.Type.UPDATE).getState());
        assertEquals(convId, ((Conversation) take(results)).getId());
        // The accepted conversation must also be stored in the local database for this agent, with
        // type 1.
        assertEquals(1, DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getConversation(convId, agentId).getType());
    }

    @Test
    public void rejectedRequestBecomesMissed() throws Exception {
        String convId = incoming().getConversationId();
        agent.rejectChatRequest(convId, 1, into(results));
        assertEquals(4, state(MilatroChange.Type.UPDATE).getState());
    }

    @Test
    public void endChatEndsAnAcceptedRequest() throws Exception {
        String convId = incoming().getConversationId();
        agent.acceptChatRequest(convId, 1, into(results));
        state(MilatroChange.Type.UPDATE);
        agent.endChat(convId, status(results));
        // The results queue still holds the Conversation from the accept, so it is taken first and
        // the next entry is endChat's "ok".
        take(results);
        assertEquals("ok", take(results));
        assertEquals(3, state(MilatroChange.Type.UPDATE).getState());
    }
}
