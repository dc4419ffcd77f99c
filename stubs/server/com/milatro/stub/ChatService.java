package com.milatro.stub;

import app.milatro.network.packet.RoomEventType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the Milatro server's chat and live-chat service: conversations with their
 * members, message sequence numbers and per-member received/seen marks, messages, blocks and
 * chat requests, all in memory. It answers every chat request type with the fields the SDK's
 * handlers read, and pushes new messages, status reports and chat-request changes to members.
 */
class ChatService {
    private static final int PENDING = 1;
    private static final int ACCEPTED = 2;
    private static final int ENDED = 3;
    private static final int MISSED = 4;

    private final MilatroServer server;
    private final Map<String, Conv> conversations = new LinkedHashMap<>();
    /** Chat-request conversation id to its request. */
    private final Map<String, ChatRequest> chatRequests = new HashMap<>();
    private final Map<String, Set<String>> blockedUsers = new HashMap<>();
    private final Map<String, Set<String>> blockedInvites = new HashMap<>();
    private int ids;
    private long lastTime;

    /** One conversation; marks holds each member's [received, seen] sequence. */
    private static final class Conv {
        String id;
        String localDbId;
        String name;
        String creator;
        boolean group;
        boolean distinct;
        long lastUpdate;
        long lastTimeNewMsg;
        long seq;
        final Map<String, long[]> marks = new LinkedHashMap<>();
        final List<JSONObject> messages = new ArrayList<>();
        /** Member id to the ids of the messages that member deleted. */
        final Map<String, Set<String>> deleted = new HashMap<>();
    }

    /** A live-chat request from a customer to an agent, in one of the states above. */
    private static final class ChatRequest {
        int state = PENDING;
        String agent;
    }

    ChatService(MilatroServer server) {
        this.server = server;
        server.on(RoomEventType.CHAT_CREATE_CONVERSATION, this::create);
        server.on(RoomEventType.CHAT_CONVERSATION_LOAD, this::load);
        server.on(RoomEventType.GET_CONVERSATION, this::get);
        server.on(RoomEventType.CHAT_CONVERSATION_FOR_USERS, this::forUsers);
        server.on(RoomEventType.CHAT_MESSAGE, this::message);
        server.on(RoomEventType.CHAT_MESSAGE_REPORT, this::report);
        server.on(RoomEventType.CHAT_MESSAGE_LOAD, this::messages);
        server.on(RoomEventType.CHAT_UNREAD_CONVERSATION_COUNT, this::unreadCount);
        server.on(RoomEventType.CHAT_BLOCK_USER, this::block);
        server.on(RoomEventType.DELETE_MESSAGES, this::deleteMessages);
        server.on(RoomEventType.CHAT_ADD_PARTICIPANT, this::addParticipants);
        server.on(RoomEventType.CHAT_UPDATE_CONVERSATION, this::update);
        server.on(RoomEventType.CHAT_DELETE_CONVERSATION, this::delete);
        server.on(RoomEventType.CHAT_AGENT_RESPONSE, this::agentResponse);
        server.on(RoomEventType.END_CHAT, this::endChat);
    }

    /** Users who share a conversation with userId. */
    Set<String> peersOf(String userId) {
        Set<String> peers = new HashSet<>();
        for (Conv conv : conversations.values()) {
            if (conv.marks.containsKey(userId)) peers.addAll(conv.marks.keySet());
        }
        peers.remove(userId);
        return peers;
    }

    String startChatRequest(String customerId, String agentId) throws Exception {
        Conv conv = newConv(customerId, "", false, false, "");
        conv.marks.put(customerId, new long[2]);
        conv.marks.put(agentId, new long[2]);
        ChatRequest request = new ChatRequest();
        request.agent = agentId;
        chatRequests.put(conv.id, request);
        server.sendToUser(agentId, RoomEventType.CHAT_REQUEST, new JSONObject().put("convId", conv.id).put("customerId", customerId));
        return conv.id;
    }

    /** A clock that never repeats, so conversations keep a strict order by time. */
    private long now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    private Conv newConv(String creator, String name, boolean group, boolean distinct, String localDbId) {
        Conv conv = new Conv();
        conv.id = "conv-" + (++ids);
        conv.creator = creator;
        conv.name = name;
        conv.group = group;
        conv.distinct = distinct;
        conv.localDbId = localDbId;
        conv.lastUpdate = now();
        conversations.put(conv.id, conv);
        return conv;
    }

    /** The conversation, when from's user is a member of it. */
    private Conv member(Session from, String convId) {
        Conv conv = conversations.get(convId);
        return conv != null && conv.marks.containsKey(from.userId) ? conv : null;
    }

    private JSONObject participant(Conv conv, String userId) throws Exception {
        JSONObject profile = server.profile(userId);
        return new JSONObject().put("user", userId).put("displayName", profile.get("displayName"))
                .put("avatarUrl", profile.get("avatarUrl")).put("lastMsgSeqReceived", conv.marks.get(userId)[0])
                .put("lastMsgSeqSeen", conv.marks.get(userId)[1]);
    }

    /** Messages of conv that userId has not deleted, oldest first. */
    private List<JSONObject> visible(Conv conv, String userId) {
        List<JSONObject> list = new ArrayList<>();
        Set<String> deleted = conv.deleted.getOrDefault(userId, new HashSet<>());
        for (JSONObject message : conv.messages) {
            if (!deleted.contains(message.optString("id"))) list.add(message);
        }
        return list;
    }

    /** The conversation as the list, info and for-users replies carry it, seen by userId. */
    private JSONObject entry(Conv conv, String userId) throws Exception {
        List<JSONObject> messages = visible(conv, userId);
        JSONObject last = messages.isEmpty() ? null : messages.get(messages.size() - 1);
        int unread = 0;
        for (JSONObject message : messages) {
            if (!message.getString("user").equals(userId) && message.getLong("seq") > conv.marks.get(userId)[1]) unread++;
        }
        JSONArray participants = new JSONArray();
        for (String member : conv.marks.keySet()) participants.put(participant(conv, member));
        return new JSONObject().put("convId", conv.id).put("localDbId", conv.localDbId)
                .put("lastTimeNewMsg", conv.lastTimeNewMsg).put("lastUpdate", conv.lastUpdate)
                .put("lastMsgType", last == null ? 7 : last.getInt("type"))
                .put("lastMsg", last == null ? created(conv) : last.getJSONObject("content"))
                .put("lastMsgSender", last == null ? conv.creator : last.getString("user"))
                .put("lastMsgId", last == null ? "" : last.getString("id")).put("unread", unread)
                .put("creator", conv.creator).put("isGroup", conv.group).put("isDistinct", conv.distinct)
                .put("convName", conv.name).put("participants", participants).put("convLastSeq", conv.seq);
    }

    /** The content of a conversation's creation notice (message type 7). */
    private JSONObject created(Conv conv) throws Exception {
        return new JSONObject().put("creator", conv.creator).put("groupName", conv.name)
                .put("participants", new JSONArray(conv.marks.keySet()));
    }

    /**
     * CHAT_CREATE_CONVERSATION: a distinct request whose members match an existing distinct
     * conversation gets that one back with r 2; otherwise a new conversation (r 0). Users who
     * block group invites from the creator are left out of a new group.
     */
    private void create(Session from, JSONObject body) throws Exception {
        Set<String> members = new LinkedHashSet<>();
        members.add(from.userId);
        JSONArray ids = body.getJSONArray("participants");
        boolean group = body.optBoolean("isGroup");
        for (int i = 0; i < ids.length(); i++) {
            String id = ids.getString(i);
            if (!group || !blockedInvites.getOrDefault(id, new HashSet<>()).contains(from.userId)) members.add(id);
        }
        boolean distinct = body.optBoolean("distinct");
        String localDbId = body.getString("localDbId");
        if (distinct) {
            for (Conv conv : conversations.values()) {
                if (conv.distinct && conv.marks.keySet().equals(members)) {
                    JSONArray participants = new JSONArray();
                    for (String member : conv.marks.keySet()) participants.put(participant(conv, member));
                    JSONObject last = entry(conv, from.userId);
                    from.send(RoomEventType.CHAT_CREATE_CONVERSATION, MilatroServer.reply(body, 2)
                            .put("group", conv.id).put("localDbId", localDbId).put("distinct", true)
                            .put("seq", conv.seq).put("lastMsgId", last.get("lastMsgId"))
                            .put("lastMsgType", last.get("lastMsgType")).put("lastMsgSender", last.get("lastMsgSender"))
                            .put("info", new JSONObject().put("lastUpdate", conv.lastUpdate).put("creator", conv.creator)
                                    .put("name", conv.name).put("isGroup", conv.group).put("participants", participants)));
                    return;
                }
            }
        }
        Conv conv = newConv(from.userId, body.optString("name"), group, distinct, localDbId);
        JSONArray participants = new JSONArray();
        for (String member : members) {
            conv.marks.put(member, new long[2]);
            participants.put(participant(conv, member));
        }
        JSONObject lastMsg = new JSONObject().put("id", "").put("seq", 0).put("type", 7).put("content", created(conv));
        from.send(RoomEventType.CHAT_CREATE_CONVERSATION, MilatroServer.reply(body, 0).put("convId", conv.id)
                .put("localDbId", localDbId).put("distinct", distinct).put("isGroup", group)
                .put("lastUpdate", conv.lastUpdate).put("lastMsg", lastMsg).put("participants", participants));
    }

    /** CHAT_CONVERSATION_LOAD: the user's conversations updated within the bounds, newest first. */
    private void load(Session from, JSONObject body) throws Exception {
        long greater = body.getLong("lastUpdateGreater");
        long smaller = body.getLong("lastUpdateSmaller");
        List<Conv> list = new ArrayList<>();
        for (Conv conv : conversations.values()) {
            if (conv.marks.containsKey(from.userId) && conv.lastUpdate > greater && conv.lastUpdate < smaller) list.add(conv);
        }
        list.sort((a, b) -> Long.compare(b.lastUpdate, a.lastUpdate));
        JSONArray listConvs = new JSONArray();
        for (Conv conv : list.subList(0, Math.min(list.size(), body.getInt("limit")))) {
            listConvs.put(entry(conv, from.userId));
        }
        from.send(RoomEventType.CHAT_CONVERSATION_LOAD, MilatroServer.reply(body, 0).put("listConvs", listConvs));
    }

    /** GET_CONVERSATION: one conversation of the user; r 1 when it is unknown to them. */
    private void get(Session from, JSONObject body) throws Exception {
        Conv conv = member(from, body.getString("convIds"));
        JSONObject reply = MilatroServer.reply(body, conv == null ? 1 : 0);
        if (conv != null) reply.put("listConvs", new JSONArray().put(entry(conv, from.userId)));
        from.send(RoomEventType.GET_CONVERSATION, reply);
    }

    /** CHAT_CONVERSATION_FOR_USERS: the conversations whose members are exactly the users named. */
    private void forUsers(Session from, JSONObject body) throws Exception {
        Set<String> members = new HashSet<>();
        JSONArray ids = body.getJSONArray("participants");
        for (int i = 0; i < ids.length(); i++) members.add(ids.getString(i));
        JSONArray list = new JSONArray();
        for (Conv conv : conversations.values()) {
            if (conv.marks.keySet().equals(members)) list.put(entry(conv, from.userId));
        }
        from.send(RoomEventType.CHAT_CONVERSATION_FOR_USERS, MilatroServer.reply(body, 0).put("conversations", list));
    }

    /**
     * CHAT_MESSAGE: stores the message under the next sequence, marks it received and seen by the
     * sender, answers, and pushes it to the members' other links (not to a member who blocked the
     * sender).
     */
    private void message(Session from, JSONObject body) throws Exception {
        Conv conv = member(from, body.getString("convId"));
        if (conv == null) {
            from.send(RoomEventType.CHAT_MESSAGE, MilatroServer.reply(body, 1));
            return;
        }
        long created = now();
        JSONObject message = new JSONObject().put("id", "msg-" + (++ids)).put("localDbId", body.optString("localDbId"))
                .put("created", created).put("user", from.userId).put("seq", ++conv.seq)
                .put("type", body.getInt("type")).put("content", body.getJSONObject("message"));
        conv.messages.add(message);
        conv.marks.put(from.userId, new long[]{conv.seq, conv.seq});
        conv.lastUpdate = created;
        conv.lastTimeNewMsg = created;
        from.send(RoomEventType.CHAT_MESSAGE, MilatroServer.reply(body, 0).put("convId", conv.id)
                .put("localDbId", message.get("localDbId")).put("msgId", message.get("id"))
                .put("seq", conv.seq).put("created", created));
        JSONObject profile = server.profile(from.userId);
        JSONObject push = new JSONObject().put("from", from.userId).put("displayName", profile.get("displayName"))
                .put("avatarUrl", profile.get("avatarUrl")).put("convId", conv.id).put("msgId", message.get("id"))
                .put("createdTime", created).put("seq", conv.seq).put("type", message.get("type"))
                .put("message", message.get("content")).put("convName", conv.name);
        for (String member : conv.marks.keySet()) {
            if (blockedUsers.getOrDefault(member, new HashSet<>()).contains(from.userId)) continue;
            for (Session session : server.sessionsOf(member)) {
                if (session != from) session.send(RoomEventType.CHAT_MESSAGE_FROM_SERVER, push);
            }
        }
    }

    /**
     * CHAT_MESSAGE_REPORT: status 1 moves the reporter's received mark, 2 its seen mark (and
     * received), up to lastMsgSeq; the report goes on to the other members.
     */
    private void report(Session from, JSONObject body) throws Exception {
        Conv conv = member(from, body.getString("convId"));
        if (conv == null) {
            from.send(RoomEventType.CHAT_MESSAGE_REPORT, MilatroServer.reply(body, 1));
            return;
        }
        int status = body.getInt("status");
        long seq = Math.min(body.getLong("lastMsgSeq"), conv.seq);
        long[] marks = conv.marks.get(from.userId);
        marks[0] = Math.max(marks[0], seq);
        if (status == 2) marks[1] = Math.max(marks[1], seq);
        from.send(RoomEventType.CHAT_MESSAGE_REPORT, MilatroServer.reply(body, 0));
        JSONObject push = new JSONObject().put("convId", conv.id).put("status", status).put("lastMsgSeq", seq)
                .put("from", from.userId);
        for (String member : conv.marks.keySet()) {
            if (!member.equals(from.userId)) server.sendToUser(member, RoomEventType.CHAT_MESSAGE_REPORT_FROM_SERVER, push);
        }
    }

    /** CHAT_MESSAGE_LOAD: up to limit messages with seqGreater < seq < seqSmaller, from the sort's end. */
    private void messages(Session from, JSONObject body) throws Exception {
        Conv conv = member(from, body.getString("convId"));
        if (conv == null) {
            from.send(RoomEventType.CHAT_MESSAGE_LOAD, MilatroServer.reply(body, 1));
            return;
        }
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject message : visible(conv, from.userId)) {
            long seq = message.getLong("seq");
            if (seq > body.getLong("seqGreater") && seq < body.getLong("seqSmaller")) list.add(message);
        }
        int limit = Math.min(list.size(), body.getInt("limit"));
        boolean newest = "DESC".equalsIgnoreCase(body.optString("sort"));
        List<JSONObject> page = newest ? list.subList(list.size() - limit, list.size()) : list.subList(0, limit);
        from.send(RoomEventType.CHAT_MESSAGE_LOAD, MilatroServer.reply(body, 0).put("convId", conv.id)
                .put("msgs", new JSONArray(page)));
    }

    /** CHAT_UNREAD_CONVERSATION_COUNT: the user's conversations holding messages not yet seen. */
    private void unreadCount(Session from, JSONObject body) throws Exception {
        int count = 0;
        for (Conv conv : conversations.values()) {
            if (conv.marks.containsKey(from.userId) && entry(conv, from.userId).getInt("unread") > 0) count++;
        }
        from.send(RoomEventType.CHAT_UNREAD_CONVERSATION_COUNT, MilatroServer.reply(body, 0).put("count", count));
    }

    /** CHAT_BLOCK_USER: blockUser stops that user's messages, block_group_invite their group invites. */
    private void block(Session from, JSONObject body) throws Exception {
        if (body.has("blockUser")) {
            blockedUsers.computeIfAbsent(from.userId, k -> new HashSet<>()).add(body.getString("blockUser"));
        }
        if (body.has("block_group_invite")) {
            blockedInvites.computeIfAbsent(from.userId, k -> new HashSet<>()).add(body.getString("block_group_invite"));
        }
        from.send(RoomEventType.CHAT_BLOCK_USER, MilatroServer.reply(body, 0));
    }

    /** DELETE_MESSAGES: hides the listed messages from the requesting user. */
    private void deleteMessages(Session from, JSONObject body) throws Exception {
        Conv conv = member(from, body.getString("convId"));
        if (conv == null) {
            from.send(RoomEventType.DELETE_MESSAGES, MilatroServer.reply(body, 1).put("message", "Conversation not found."));
            return;
        }
        JSONArray messageIds = body.getJSONArray("messageIds");
        Set<String> deleted = conv.deleted.computeIfAbsent(from.userId, k -> new HashSet<>());
        for (int i = 0; i < messageIds.length(); i++) deleted.add(messageIds.getString(i));
        from.send(RoomEventType.DELETE_MESSAGES, MilatroServer.reply(body, 0).put("convId", conv.id)
                .put("messageIds", messageIds));
    }

    /** CHAT_ADD_PARTICIPANT: adds new members to a group; users blocking the adder's invites are left out. */
    private void addParticipants(Session from, JSONObject body) throws Exception {
        Conv conv = member(from, body.getString("convId"));
        if (conv == null || !conv.group) {
            from.send(RoomEventType.CHAT_ADD_PARTICIPANT, MilatroServer.reply(body, 1).put("convId", body.getString("convId"))
                    .put("message", conv == null ? "Conversation not found." : "Conversation is not a group."));
            return;
        }
        JSONArray ids = body.getJSONArray("participants");
        JSONArray added = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            String id = ids.getString(i);
            if (conv.marks.containsKey(id) || blockedInvites.getOrDefault(id, new HashSet<>()).contains(from.userId)) continue;
            conv.marks.put(id, new long[2]);
            added.put(participant(conv, id));
        }
        conv.lastUpdate = now();
        from.send(RoomEventType.CHAT_ADD_PARTICIPANT, MilatroServer.reply(body, 0).put("convId", conv.id).put("added", added));
    }

    /** CHAT_UPDATE_CONVERSATION: renames the conversation. */
    private void update(Session from, JSONObject body) throws Exception {
        Conv conv = member(from, body.getString("convId"));
        if (conv != null) {
            conv.name = body.optString("name", conv.name);
            conv.lastUpdate = now();
        }
        from.send(RoomEventType.CHAT_UPDATE_CONVERSATION, MilatroServer.reply(body, conv == null ? 1 : 0));
    }

    /** CHAT_DELETE_CONVERSATION: the user leaves the conversation. */
    private void delete(Session from, JSONObject body) throws Exception {
        Conv conv = member(from, body.getString("convId"));
        if (conv != null) conv.marks.remove(from.userId);
        from.send(RoomEventType.CHAT_DELETE_CONVERSATION, MilatroServer.reply(body, conv == null ? 1 : 0)
                .put("convId", body.getString("convId")));
    }

    /**
     * CHAT_AGENT_RESPONSE: the agent accepts or rejects a pending request. A rejected request is
     * missed, and the agent is told of the state change.
     */
    private void agentResponse(Session from, JSONObject body) throws Exception {
        String convId = body.getString("convId");
        ChatRequest request = chatRequests.get(convId);
        if (request == null || !request.agent.equals(from.userId) || request.state != PENDING) {
            from.send(RoomEventType.CHAT_AGENT_RESPONSE, MilatroServer.reply(body, 1).put("answer", body.optBoolean("answer"))
                    .put("message", "Chat request is not pending."));
            return;
        }
        boolean answer = body.getBoolean("answer");
        request.state = answer ? ACCEPTED : MISSED;
        from.send(RoomEventType.CHAT_AGENT_RESPONSE, MilatroServer.reply(body, 0).put("answer", answer).put("convId", convId));
        if (!answer) server.sendToUser(request.agent, RoomEventType.CHAT_REQUEST_STATE, new JSONObject().put("convId", convId));
    }

    /** END_CHAT: a member ends an accepted chat; the agent is told of the state change. */
    private void endChat(Session from, JSONObject body) throws Exception {
        String convId = body.getString("convId");
        ChatRequest request = chatRequests.get(convId);
        boolean active = request != null && member(from, convId) != null && request.state == ACCEPTED;
        from.send(RoomEventType.END_CHAT, MilatroServer.reply(body, active ? 0 : 1));
        if (active) {
            request.state = ENDED;
            server.sendToUser(request.agent, RoomEventType.CHAT_REQUEST_STATE, new JSONObject().put("convId", convId));
        }
    }
}
