/*
 * Runs each chat job through a connected client against the stub server, checking both the
 * callback result and what the shared DatabaseHelper singleton stored per account. Results of
 * every request go to one queue through into or status, so each call is followed by take. Helpers
 * create conversations with options, send a text and wait for its acknowledgement to be stored,
 * skip change events until one of a given type, and feed handcrafted server replies to response
 * handlers. Both users' copies share one database, told apart by account id.
 */
package com.milatro;

import static com.milatro.ConnectedClients.connect;
import static com.milatro.ConnectedClients.into;
import static com.milatro.ConnectedClients.status;
import static com.milatro.ConnectedClients.take;
import static com.milatro.ConnectedClients.uid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.database.DatabaseHelper;
import app.milatro.handler.ConversationListHandler;
import app.milatro.handler.CreateConversationHandler;
import app.milatro.handler.GetMessagesHandler;
import app.milatro.handler.ResponseHandler;
import app.milatro.network.packet.RoomEventType;
import app.milatro.network.packet.ServerMessage;

import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.ConversationOptions;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The chat jobs, each through MilatroClient against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * The singleton the clients write to, so rows they store are read here; the account argument
     * separates each user's copy.
     */
    private final DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
    /**
     * One queue for all results; each call is followed by take, so calls must not overlap.
     */
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();

    @After
    public void disconnect() {
        ConnectedClients.disconnectAll();
    }

    private Conversation create(MilatroClient client, boolean group, boolean distinct, String... others) {
        ConversationOptions options = new ConversationOptions();
        options.setGroup(group);
        options.setDistinct(distinct);
        List<User> users = new ArrayList<>();
        // Only the other members are passed; the created conversation also holds the creator,
        // giving 2 members for one other user.
        for (String other : others) users.add(new User(other));
        client.createConversation(users, options, into(results));
        return (Conversation) take(results);
    }

    /** Sends a text message and returns it as stored once the server acknowledged it. */
    private Message send(MilatroClient client, String convId, String text) {
        Message message = new Message();
        message.setConversationId(convId);
        // Type 1 is what this helper uses for a text message.
        message.setType(1);
        message.setText(text);
        client.sendMessage(message, status(results));
        assertEquals("ok", take(results));
        // The row is found by the local id sendMessage set on message, and polled until the
        // server's sequence is stored above 0.
        ConnectedClients.waitFor(() -> db.getMessage(message.getLocalId(), client.getUserId(), true).getSequence() > 0);
        return db.getMessage(message.getLocalId(), client.getUserId(), true);
    }

    private static MilatroChange next(BlockingQueue<MilatroChange> changes, Class<?> kind) {
        MilatroChange change;
        // Discards changes whose object is another type, e.g. conversation changes between message
        // changes; blocks in take if none comes.
        do {
            change = take(changes);
        } while (!kind.isInstance(change.getObject()));
        return change;
    }

    @Test
    public void createConversationThenTheExistingDistinctOne() {
        String amy = uid("amy");
        String ben = uid("ben");
        MilatroClient client = connect(amy);
        BlockingQueue<MilatroChange> changes = new LinkedBlockingQueue<>();
        client.setChangeEventListenter(changes::add);
        Conversation created = create(client, false, true, ben);
        // The first change is the conversation insert.
        assertEquals(MilatroChange.Type.INSERT, take(changes).getType());
        assertEquals(2, created.getParticipants().size());
        // The returned row id is the one stored for the creator's account.
        assertEquals(created.getRowId(), db.getConversation(created.getId(), amy).getRowId());

        // Distinct with the same member gives back the stored conversation, same id and row id,
        // not a new one.
        Conversation again = create(client, false, true, ben);
        assertEquals(created.getId(), again.getId());
        assertEquals(created.getRowId(), again.getRowId());
    }

    @Test
    public void loadConversationsLastAfterBeforeKeepingANewerLocalCopy() {
        String amy = uid("amy");
        MilatroClient client = connect(amy);
        // Not distinct, so three separate conversations, created in order and listed newest first.
        String first = create(client, false, false, uid("ben")).getId();
        String second = create(client, false, false, uid("cid")).getId();
        String third = create(client, false, false, uid("dan")).getId();
        client.getLastConversations(10, into(results));
        List<Conversation> last = (List<Conversation>) take(results);
        assertEquals(Arrays.asList(third, second, first), Arrays.asList(last.get(0).getId(), last.get(1).getId(), last.get(2).getId()));
        // The middle update time splits the list: after gives only third, before gives only first.
        long middle = last.get(1).getUpdateAt();
        client.getConversationsAfter(middle, 10, into(results));
        assertEquals(third, ((List<Conversation>) take(results)).get(0).getId());
        client.getConversationsBefore(middle, 10, into(results));
        List<Conversation> before = (List<Conversation>) take(results);
        assertEquals(1, before.size());
        assertEquals(first, before.get(0).getId());

        Conversation local = db.getConversation(first, amy);
        local.setName("kept");
        // A local copy 1000 newer than anything listed must win on the next load, keeping its
        // local name.
        local.setUpdateAt(last.get(0).getUpdateAt() + 1000);
        db.updateConversation(local);
        client.getLastConversations(10, into(results));
        Conversation newest = ((List<Conversation>) take(results)).get(0);
        assertEquals(first, newest.getId());
        assertEquals("kept", newest.getName());
    }

    @Test
    public void getConversationLocalFirstFromServerByUserAndLocalLists() {
        String amy = uid("amy");
        String ben = uid("ben");
        MilatroClient client = connect(amy);
        MilatroClient other = connect(ben);
        String convId = create(client, false, false, ben).getId();
        Conversation local = db.getConversation(convId, amy);
        local.setName("local name");
        db.updateConversation(local);
        // getConversation answers from the local row, so the local name shows.
        client.getConversation(convId, into(results));
        assertEquals("local name", ((Conversation) take(results)).getName());
        // The server copy has an empty name and replaces the local one in the database too.
        client.getConversationFromServer(convId, into(results));
        assertEquals("", ((Conversation) take(results)).getName());
        assertEquals("", db.getConversation(convId, amy).getName());

        // The other account has no row until it asks; its getConversation then fetches from the
        // server and stores it.
        assertNull(db.getConversation(convId, ben));
        other.getConversation(convId, into(results));
        assertEquals(convId, ((Conversation) take(results)).getId());
        assertNotNull(db.getConversation(convId, ben));

        client.getConversationByUserId(ben, into(results));
        assertEquals(convId, ((Conversation) take(results)).getId());
        // No conversation with that user gives error -100.
        client.getConversationByUserId(uid("nobody"), into(results));
        assertEquals(-100, ((MilatroError) take(results)).getCode());

        client.getLocalConversations(amy, into(results));
        assertEquals(convId, ((List<Conversation>) take(results)).get(0).getId());
        assertEquals(ben, client.getUser(ben).getUserId());
        // This account has no chat requests, so the list is empty.
        client.getChatRequests(amy, into(results));
        assertTrue(((List<?>) take(results)).isEmpty());
    }

    @Test
    public void sendMessageIsSentDeliveredAndStoredByTheRecipient() {
        String amy = uid("amy");
        String ben = uid("ben");
        MilatroClient sender = connect(amy);
        MilatroClient recipient = connect(ben);
        String convId = create(sender, false, false, ben).getId();
        BlockingQueue<MilatroChange> sent = new LinkedBlockingQueue<>();
        BlockingQueue<MilatroChange> received = new LinkedBlockingQueue<>();
        sender.setChangeEventListenter(sent::add);
        recipient.setChangeEventListenter(received::add);

        Message message = send(sender, convId, "hello");
        assertEquals(Message.State.SENT, ((Message) next(sent, Message.class).getObject()).getState());
        Message stored = (Message) next(received, Message.class).getObject();
        assertEquals("hello", stored.getText());
        // The recipient's copy, found by server id under its own account, is DELIVERED on arrival.
        assertEquals(Message.State.DELIVERED, db.getMessage(message.getId(), ben, false).getState());
        // The recipient did not know the conversation, so it was fetched from the server.
        MilatroChange fetched = next(received, Conversation.class);
        assertEquals(MilatroChange.Type.INSERT, fetched.getType());
        assertNotNull(db.getConversation(convId, ben));
        // The recipient's delivery report moves the sender's copy on.
        assertEquals(Message.State.DELIVERED, ((Message) next(sent, Message.class).getObject()).getState());
        assertEquals(Message.State.DELIVERED, db.getMessage(message.getLocalId(), amy, true).getState());
    }

    @Test
    public void loadMessagesDerivesStatesAndReportsDelivery() throws Exception {
        String amy = uid("amy");
        String ben = uid("ben");
        MilatroClient sender = connect(amy);
        String convId = create(sender, false, false, ben).getId();
        // A 300 by 150 PNG gives the picture message a real file for ratio and thumbnail.
        File photo = new File(Files.createTempDirectory("photos").toFile(), "photo.png");
        ImageIO.write(new BufferedImage(300, 150, BufferedImage.TYPE_INT_RGB), "png", photo);
        Message picture = new Message();
        picture.setConversationId(convId);
        picture.setType(2);
        picture.setFilePath(photo.getPath());
        // Both URLs are preset, so the thumbnail URL read back is the one given here.
        picture.setFileUrl("https://files.milatro.test/photo.png");
        picture.setThumbnailUrl("https://files.milatro.test/photo-thumbnail.png");
        // Sent first, so it sits at index 0: the load asks DESC yet lists oldest first, picture
        // then one then two.
        sender.sendMessage(picture, status(results));
        assertEquals("ok", take(results));
        Message one = send(sender, convId, "one");
        send(sender, convId, "two");
        sender.getMessages(convId, 0, Long.MAX_VALUE, 10, "DESC", into(results));
        List<Message> own = (List<Message>) take(results);
        assertEquals("https://files.milatro.test/photo-thumbnail.png", own.get(0).getThumbnailUrl());
        assertEquals(Arrays.asList("one", "two"), Arrays.asList(own.get(1).getText(), own.get(2).getText()));
        // No one has received them yet, so two is still SENT.
        assertEquals(Message.State.SENT, own.get(2).getState());

        BlockingQueue<MilatroChange> changes = new LinkedBlockingQueue<>();
        sender.setChangeEventListenter(changes::add);
        // The recipient connects only after all three were sent.
        MilatroClient recipient = connect(ben);
        // A page of 1 in DESC holds only the newest, two, DELIVERED as an incoming message.
        recipient.getMessages(convId, 0, Long.MAX_VALUE, 1, "DESC", into(results));
        List<Message> page = (List<Message>) take(results);
        assertEquals(1, page.size());
        assertEquals("two", page.get(0).getText());
        assertEquals(Message.State.DELIVERED, page.get(0).getState());
        // The newest incoming message is acknowledged, so the sender's copies become DELIVERED.
        assertEquals(Message.State.DELIVERED, ((Message) next(changes, Message.class).getObject()).getState());
        // one has a lower sequence than two and is DELIVERED too, so the acknowledgement covers
        // every sequence up to the newest.
        assertEquals(Message.State.DELIVERED, db.getMessage(one.getId(), amy, false).getState());
    }

    /** Hands client a reply of the given type as the server would send it, and waits until it is handled. */
    private static void reply(MilatroClient client, ResponseHandler handler, int type, JSONObject body) throws Exception {
        // Calls the handler directly with the body as UTF-8 JSON bytes, with no link involved.
        handler.handle(client, new ServerMessage(type, body.toString().getBytes(StandardCharsets.UTF_8)));
        // Blocks on an empty task on the client's executor, the point after which the handler's
        // queued work is taken as done.
        client.getExecutor().submit(() -> { }).get();
    }

    @Test
    public void listedConversationWithoutLocalIdKeepsItsOwnAndRepliesMissingAFieldFailTheRequest() throws Exception {
        String amy = uid("amy");
        MilatroClient client = connect(amy);
        Conversation stored = new Conversation();
        stored.setConvId("chat-" + amy);
        stored.setLocalId("local-" + amy);
        stored.setUserId(amy);
        // Stored with a local id; the list reply below names it by server id only.
        db.insertConversation(stored);
        Message message = new Message();
        message.setLocalId("message-" + amy);
        message.setConversationLocalId(stored.getLocalId());
        message.setClientId(amy);
        // The message refers to the conversation by local id only.
        db.insertMessage(message);
        // Carries every field the list handler reads; participants empty and sequences 0.
        JSONObject entry = new JSONObject().put("convId", stored.getId()).put("lastTimeNewMsg", 1).put("lastMsgType", 1)
                .put("unread", 0).put("lastUpdate", 1).put("lastMsg", new JSONObject()).put("creator", amy)
                .put("isGroup", false).put("convName", "").put("participants", new JSONArray()).put("convLastSeq", 0);
        reply(client, new ConversationListHandler(), RoomEventType.CHAT_CONVERSATION_LOAD,
                new JSONObject().put("r", 0).put("requestId", 0).put("listConvs", new JSONArray().put(entry)));
        // The message still points to the original local id, so the listed entry did not replace
        // it.
        assertEquals(stored.getLocalId(), db.getMessage(message.getLocalId(), amy, true).getConversationLocalId());

        // Each reply lacks a field its handler needs (an entry's times, a message's times, the local id).
        Object[][] missingAField = {
                {new ConversationListHandler(), RoomEventType.CHAT_CONVERSATION_LOAD, new JSONObject().put("listConvs", new JSONArray().put(new JSONObject().put("convId", "x")))},
                {new GetMessagesHandler(), RoomEventType.CHAT_MESSAGE_LOAD, new JSONObject().put("msgs", new JSONArray().put(new JSONObject().put("id", "x")))},
                {new CreateConversationHandler(), RoomEventType.CHAT_CREATE_CONVERSATION, new JSONObject()}};
        for (Object[] malformed : missingAField) {
            // Registers the callback under request id 1000 so a reply with that id reaches
            // results.
            client.getCallbacksById().put(1000, into(results));
            // Adds r 0, request id 1000 and convId to each incomplete body; each must end the
            // request with a MilatroError.
            reply(client, (ResponseHandler) malformed[0], (Short) malformed[1], ((JSONObject) malformed[2]).put("r", 0).put("requestId", 1000).put("convId", "x"));
            assertTrue(take(results) instanceof MilatroError);
        }
    }

    @Test
    public void deleteTheNewestMessageMovesThePreview() {
        String amy = uid("amy");
        MilatroClient client = connect(amy);
        String convId = create(client, false, false, uid("ben")).getId();
        send(client, convId, "one");
        Message two = send(client, convId, "two");
        // Deletes by server id; the conversation's preview text falls back to one.
        client.deleteMessages(convId, new JSONArray().put(two.getId()), status(results));
        assertEquals("ok", take(results));
        assertNull(db.getMessage(two.getId(), amy, false));
        assertEquals("one", db.getConversation(convId, amy).getText());
    }

    @Test
    public void unreadConversationCount() {
        String ben = uid("ben");
        MilatroClient sender = connect(uid("amy"));
        send(sender, create(sender, false, false, ben).getId(), "unread");
        // The recipient connects after the message was sent and counts one unread conversation.
        connect(ben).getTotalUnread(into(results));
        assertEquals(1, take(results));
    }

    @Test
    public void blockUserAndGroupInvites() {
        MilatroClient client = connect(uid("amy"));
        // Both only check the server's ok; nothing local is read.
        client.blockUser(uid("ben"), status(results));
        assertEquals("ok", take(results));
        client.preventAddingToGroup(uid("cid"), status(results));
        assertEquals("ok", take(results));
    }

    @Test
    public void updateAttachmentStoresFilesAndTellsTheListener() {
        String amy = uid("amy");
        MilatroClient client = connect(amy);
        Message message = send(client, create(client, false, false, uid("ben")).getId(), "file");
        BlockingQueue<MilatroChange> changes = new LinkedBlockingQueue<>();
        client.setChangeEventListenter(changes::add);
        message.setFileUrl("https://files.example/a.png");
        // Writes the new URL to the row found by server id and emits an UPDATE change.
        client.updateAttachment(message);
        assertEquals(MilatroChange.Type.UPDATE, take(changes).getType());
        assertEquals("https://files.example/a.png", db.getMessage(message.getId(), amy, false).getFileUrl());
    }

    @Test
    public void clearDatabase() {
        String amy = uid("amy");
        MilatroClient client = connect(amy);
        create(client, false, false, uid("ben"));
        // Empties the local tables, so the local list comes back empty.
        client.clearDb();
        client.getLocalConversations(amy, into(results));
        assertTrue(((List<?>) take(results)).isEmpty());
    }

    @Test
    public void addParticipantsToAGroup() {
        String amy = uid("amy");
        String cid = uid("cid");
        MilatroClient client = connect(amy);
        String convId = create(client, true, false, uid("ben")).getId();
        // Returns the added users, and the new member is also stored in participants.
        client.addParticipants(convId, new ArrayList<>(Arrays.asList(new User(cid))), into(results));
        assertEquals(cid, ((List<User>) take(results)).get(0).getUserId());
        assertTrue(db.isParticipant(convId, cid));
    }

    @Test
    public void updateConversationName() {
        String amy = uid("amy");
        MilatroClient client = connect(amy);
        Conversation conversation = create(client, true, false, uid("ben"));
        conversation.setName("renamed");
        client.updateConversation(conversation, status(results));
        assertEquals("ok", take(results));
        // The stored name is polled because it is checked after the callback, not at once.
        ConnectedClients.waitFor(() -> "renamed".equals(db.getConversation(conversation.getId(), amy).getName()));
    }

    @Test
    public void deleteConversation() {
        String amy = uid("amy");
        MilatroClient client = connect(amy);
        String convId = create(client, false, false, uid("ben")).getId();
        client.deleteConversation(convId, status(results));
        assertEquals("ok", take(results));
        // The conversation row is gone for the creator's account.
        assertNull(db.getConversation(convId, amy));
    }
}
