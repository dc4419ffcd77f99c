/*
 * Checks the local database through a fresh helper for each test, built on the Robolectric
 * application and closed afterwards. Small helpers store users, conversations with their members,
 * messages of conversation c1 and chat requests. Each test then reads them back through the
 * helper's queries to pin down several rules: uniqueness per conversation and account,
 * newest-first or oldest-first ordering with ties, names joined from the users table, and state
 * changes that never move back. The marks helper reads the participants table with raw SQL, so it
 * depends on that table's column names.
 */
package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules of the local database that the chat and live-chat jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    /**
     * Rebuilt in setUp and closed in tearDown, so no handle outlives a test.
     */
    private DatabaseHelper db;

    @Before
    public void setUp() {
        // The Robolectric application is the context, so the database lives in the runner's
        // sandbox.
        db = new DatabaseHelper(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Releases the database handle; the next test gets a new helper from setUp.
        db.close();
    }

    /** Stores a user of the users table. */
    private void user(String id, String name) {
        // Only id and name are set; the member names checked later come from this row.
        User u = new User(id);
        u.setName(name);
        db.insertUser(u);
    }

    /** Stores a conversation of account me with the given members. */
    private long conversation(String convId, String me, long updateAt, boolean group, String... members) {
        Conversation conv = new Conversation();
        conv.setConvId(convId);
        // The local id is derived from the conversation id, e.g. c1 gives local-c1, which the
        // update step later expects to survive an empty local id.
        conv.setLocalId("local-" + convId);
        conv.setUserId(me);
        conv.setUpdateAt(updateAt);
        conv.setGroup(group);
        // A group is stored as not distinct and a one-to-one as distinct, so isDistinct on the
        // listed copy can be checked.
        conv.setDistinct(!group);
        // Members are keyed by conversation id only, with both marks 0, and are written before the
        // conversation row; a call with no members adds none.
        for (String member : members) {
            db.insertParticipant(convId, member, 0, 0);
        }
        // Returns insertConversation's result; the tests rely on -1 when that conversation already
        // exists for the account.
        return db.insertConversation(conv);
    }

    /**
     * Keeps list order, so member order can be compared with List.of.
     */
    private static List<String> ids(List<User> users) {
        List<String> ids = new ArrayList<>();
        for (User u : users) {
            ids.add(u.getUserId());
        }
        return ids;
    }

    @Test
    public void conversationsCarryTheirMembersAndAreListedNewestFirst() {
        user("alice", "Alice");
        user("bob", "Bob");
        long rowId = conversation("c1", "me", 100, false, "me", "alice");
        conversation("c2", "me", 200, true, "bob", "carol", "alice");
        // This one belongs to account other, so listing for me must skip it although its time 300
        // is the newest.
        conversation("c3", "other", 300, false, "other", "alice");
        // One copy per conversation and account.
        assertEquals(-1, conversation("c1", "me", 500, false));

        // Expects c2 (200) then c1 (100); c3 is excluded by account, not by time.
        List<Conversation> list = db.getConversations("me");
        assertEquals(2, list.size());
        Conversation newest = list.get(0);
        assertEquals("c2", newest.getId());
        assertTrue(newest.isGroup());
        // Members sorted by user id; one without a users row keeps its id and has no name.
        assertEquals(List.of("alice", "bob", "carol"), ids(newest.getParticipants()));
        assertEquals("Alice", newest.getParticipants().get(0).getName());
        // Index 2 is carol, stored as a member but never in the users table.
        assertNull(newest.getParticipants().get(2).getName());
        assertEquals("c1", list.get(1).getId());
        assertTrue(list.get(1).isDistinct());

        // Lookup takes both conversation id and account, so c1 asked for as other gives null.
        Conversation one = db.getConversation("c1", "me");
        assertEquals(rowId, one.getRowId());
        // The client id read back is the account passed as user id when stored.
        assertEquals("me", one.getClientId());
        // The c1 members me and alice come back sorted by id, alice first.
        assertEquals(List.of("alice", "me"), ids(one.getParticipants()));
        assertNull(db.getConversation("c1", "other"));

        // An update by row id moves it to the front; an empty local id keeps the stored one.
        one.setUpdateAt(400);
        one.setLastMsg("hi");
        one.setLocalId("");
        // Matched by row id, one row changes; time 400 now beats c2's 200.
        assertEquals(1, db.updateConversation(one));
        list = db.getConversations("me");
        assertEquals("c1", list.get(0).getId());
        assertEquals("hi", list.get(0).getText());
        // The empty local id was not written, so local-c1 remains.
        assertEquals("local-c1", list.get(0).getLocalId());

        // Deleting takes the conversation row only; its members stay.
        db.deleteConversation("c1", "me");
        assertNull(db.getConversation("c1", "me"));
        // Membership survives because participants rows are keyed by conversation id and were not
        // removed with the conversation.
        assertTrue(db.isParticipant("c1", "alice"));
        // Only c2 is left for me.
        assertEquals(1, db.getConversations("me").size());

        // Many conversations sharing update times still sort, newest first.
        for (int i = 0; i < 32; i++) {
            conversation(String.format("t%02d", i), "many", i % 2, false);
        }
        list = db.getConversations("many");
        assertEquals(1, list.get(0).getUpdateAt());
        assertEquals(0, list.get(31).getUpdateAt());
    }

    /** Stores a text message of conversation c1 for account me: kind 0 own, 1 incoming. */
    private Message message(String localId, String id, int kind, long seq, Message.State state, long createdAt) {
        // kind doubles as sender choice and message type: 0 is sent by me, 1 by alice, all in c1
        // for account me.
        Message m = new Message();
        m.setLocalId(localId);
        m.setId(id);
        m.setConversationId("c1");
        m.setClientId("me");
        m.setSenderId(kind == 0 ? "me" : "alice");
        m.setMsgType(kind);
        m.setSequence(seq);
        m.setState(state);
        m.setCreatedAt(createdAt);
        // Text follows the local id, e.g. l1 gives text l1.
        m.setText("text " + localId);
        db.insertMessage(m);
        return m;
    }

    private Message.State state(String localId) {
        // The true flag looks the row up by local id, for account me.
        return db.getMessage(localId, "me", true).getState();
    }

    @Test
    public void messageStatesOnlyMoveForward() {
        // l1 is already READ, l2 and l4 are SENT own messages, l3 is an incoming DELIVERED one and
        // l5 is pending with no server id and sequence 0.
        message("l1", "s1", 0, 1, Message.State.READ, 10);
        message("l2", "s2", 0, 2, Message.State.SENT, 20);
        message("l3", "s3", 1, 3, Message.State.DELIVERED, 30);
        message("l4", "s4", 0, 4, Message.State.SENT, 40);
        Message pending = message("l5", null, 0, 0, Message.State.SENDING, 0);

        // The peer received up to 2: own messages only, and the read one stays read.
        db.updateMessageStates(1, 2, "c1", "me", 0);
        assertEquals(Message.State.READ, state("l1"));
        assertEquals(Message.State.DELIVERED, state("l2"));
        assertEquals(Message.State.SENT, state("l4"));

        // Seen up to 4, then a late received mark: nothing goes back.
        db.updateMessageStates(2, 4, "c1", "me", 0);
        db.updateMessageStates(1, 4, "c1", "me", 0);
        assertEquals(Message.State.READ, state("l2"));
        // Reads l4 by its sequence 4 instead of its local id.
        assertEquals(Message.State.READ, db.getMessageBySequence("c1", "me", 4).getState());
        // An own message without a sequence is not marked; an incoming one is not touched.
        assertEquals(Message.State.SENDING, state("l5"));
        assertEquals(Message.State.DELIVERED, state("l3"));
        // Unread counts incoming messages below READ up to the sequence.
        assertEquals(0, db.countUnreadMessages("c1", "me", 2));
        assertEquals(1, db.countUnreadMessages("c1", "me", 4));

        // The acknowledgement stores the server id and sequence on the local row.
        pending.setId("s5");
        pending.setSequence(5);
        pending.setCreatedAt(50);
        pending.setState(Message.State.SENT);
        // Finds the row by local id l5 and writes the server id, sequence, time and state onto it.
        db.updateMessageByLocalId(pending);
        // The false flag looks up by server id, so s5 finds the row stored as l5.
        Message acked = db.getMessage("s5", "me", false);
        assertEquals("l5", acked.getLocalId());
        assertEquals(5, acked.getSequence());
        assertEquals(Message.State.SENT, acked.getState());
        // The acknowledged sequence 5 is now the highest, up from 4.
        assertEquals(5, db.getLastSequence("c1", "me"));
        assertEquals("s5", db.getLatestMessage("c1", "me").getId());

        // The newest messages by server time, shown oldest first.
        List<Message> recent = db.getRecentMessages(2, "c1", "me");
        assertEquals("s4", recent.get(0).getId());
        assertEquals("s5", recent.get(1).getId());

        // Unsent messages sharing local times still sort, oldest first.
        for (int i = 0; i < 32; i++) {
            // These rows have no server id or sequence, so ordering falls to local creation times
            // cycling 0, 1, 2 across 32 rows of c2.
            Message unsent = new Message();
            unsent.setLocalId("u" + i);
            unsent.setConversationId("c2");
            unsent.setClientId("me");
            unsent.setLocalCreatedAt(i % 3);
            db.insertMessage(unsent);
        }
        recent = db.getRecentMessages(32, "c2", "me");
        assertEquals(0, recent.get(0).getLocalCreatedAt());
        assertEquals(2, recent.get(31).getLocalCreatedAt());

        // Removing s5 by server id drops the last sequence back to l4's 4.
        db.deleteMessages("c1", "me", new String[]{"s5"});
        assertNull(db.getMessage("s5", "me", false));
        assertEquals(4, db.getLastSequence("c1", "me"));
    }

    /** Reads the received and seen marks of one member, or null when it has no row. */
    private long[] marks(String convId, String userId) {
        // Bypasses the helper's queries and reads the raw columns through its readableDb field.
        Cursor c = db.readableDb.rawQuery("SELECT last_msg_received_seq, last_msg_seen_seq FROM participants"
                + " WHERE conversation_id = ? AND user_id = ?", new String[]{convId, userId});
        try {
            // moveToFirst is false when no row matches, which is how a removed or never-stored
            // member yields null.
            return c.moveToFirst() ? new long[]{c.getLong(0), c.getLong(1)} : null;
        } finally {
            // finally closes the cursor even if a getLong call throws.
            c.close();
        }
    }

    @Test
    public void participantMarksChangeOnlyForStoredMembers() throws Exception {
        db.insertParticipant("c1", "alice", 0, 0);
        assertTrue(db.isParticipant("c1", "alice"));
        assertFalse(db.isParticipant("c1", "bob"));

        // Sets received to 5 and seen to 3 in one call; marks index 0 is received and index 1 is
        // seen.
        db.updateParticipantSeqs("c1", "alice", 5, 3);
        assertEquals(5, marks("c1", "alice")[0]);
        assertEquals(3, marks("c1", "alice")[1]);
        // Moves only the received mark, 5 to 7, leaving seen at 3.
        db.updateReceivedSeq("c1", "alice", 7);
        assertEquals(7, marks("c1", "alice")[0]);
        assertEquals(3, marks("c1", "alice")[1]);

        // Marks of someone not stored add no row.
        db.updateParticipantSeqs("c1", "bob", 5, 5);
        assertFalse(db.isParticipant("c1", "bob"));

        // Members added together start at 0; removing one leaves the other.
        JSONArray added = new JSONArray()
                .put(new JSONObject().put("user", "x"))
                .put(new JSONObject().put("user", "y"));
        // Each JSON entry names its member under the user key; both rows start with received and
        // seen at 0.
        db.insertParticipants("c2", added);
        assertEquals(0, marks("c2", "x")[0]);
        assertEquals(0, marks("c2", "y")[1]);
        // Removes only the ids in the array, for conversation c2 only.
        db.deleteParticipants("c2", new String[]{"x"});
        assertNull(marks("c2", "x"));
        assertTrue(db.isParticipant("c2", "y"));
    }

    /** Stores a chat request of conversation convId for account agent. */
    private ChatRequest request(String convId, String agent, int state, long updatedAt, String... members) {
        // members[0] becomes the customer, so at least one member must be passed.
        ChatRequest r = new ChatRequest();
        r.setConversationId(convId);
        r.setUserId(agent);
        r.setState(state);
        r.setName("request " + convId);
        // Creation and update time share one value, which orders the waiting list.
        r.setCreatedAt(updatedAt);
        r.setUpdatedAt(updatedAt);
        r.setCustomerId(members[0]);
        for (String member : members) {
            db.insertParticipant(convId, member, 0, 0);
        }
        db.insertChatRequest(r);
        return r;
    }

    @Test
    public void chatRequestsAreListedByStateWithTheirMembers() {
        user("cust", "Customer");
        user("agent", "Agent");
        user("cust2", "Second");
        // q1 and q2 wait in state 1 for agent, q3 is in state 2 and q4 belongs to agent2, so
        // agent's list is q2 (200) then q1 (100).
        request("q1", "agent", 1, 100, "cust", "agent");
        request("q2", "agent", 1, 200, "cust2", "agent");
        request("q3", "agent", 2, 300, "cust", "agent");
        request("q4", "agent2", 1, 400, "cust");
        // One request per conversation and account.
        assertEquals(-1, db.insertChatRequest(db.getChatRequest("q1", "agent")));

        // Only waiting requests of this account, newest first, with their members.
        List<ChatRequest> waiting = db.getChatRequests("agent");
        assertEquals(2, waiting.size());
        assertEquals("q2", waiting.get(0).getConversationId());
        ChatRequest q1 = waiting.get(1);
        assertEquals("q1", q1.getConversationId());
        assertEquals("cust", q1.getCustomerId());
        // Members are sorted by id, agent before cust, and carry names from the users table.
        assertEquals(List.of("agent", "cust"), ids(q1.getParticipants()));
        assertEquals("Customer", q1.getParticipants().get(1).getName());

        ChatRequest stored = db.getChatRequest("q1", "agent");
        assertEquals(1, stored.getState());
        assertEquals(2, stored.getParticipants().size());
        // The same conversation under another account has no request.
        assertNull(db.getChatRequest("q1", "agent2"));

        // A request that ends leaves the list.
        stored.setState(4);
        stored.setUpdatedAt(500);
        // State 4 is stored and read back by getChatRequest but no longer listed, leaving q2
        // alone.
        db.updateChatRequest(stored);
        assertEquals(4, db.getChatRequest("q1", "agent").getState());
        waiting = db.getChatRequests("agent");
        assertEquals(1, waiting.size());
        assertEquals("q2", waiting.get(0).getConversationId());
    }
}
