package com.milatro.stub;

import app.milatro.network.packet.RoomEventType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the Milatro server's call routing between connected users. CALL_START is answered
 * with a call id and goes to every link of the callee as CALL_START_FROM_SERVER (the caller's
 * device id, ICE servers, fromInternal); CALL_STATE, CALL_STOP, CALL_SDP_CANDIDATE and CALL_INFO
 * go to the other side with the sender's device id. The callee side narrows to the link that
 * answers (200), and its other links hear that 200. CALL_DTMF and HOLD are answered (r 1 from a
 * link not in the call); TRANSFER_CALL moves the sender's side to another connected user, with
 * the codes CallTransferHandler names.
 */
public final class CallRouter {
    private static final JSONArray ICE_SERVERS = new JSONArray().put(new JSONObject(
            Map.of("urls", "stun:127.0.0.1:3478", "username", "", "credential", "")));

    /** One call: the caller's side and the callee's side, and each link's last offer. */
    private static final class Call {
        final String id;
        final boolean video;
        List<Session> caller;
        List<Session> callee;
        final Map<Session, JSONObject> offers = new HashMap<>();

        Call(String id, boolean video, List<Session> caller, List<Session> callee) {
            this.id = id;
            this.video = video;
            this.caller = caller;
            this.callee = callee;
        }

        /** The side across from a link, or null when the link is not in the call. */
        List<Session> other(Session from) {
            return caller.contains(from) ? callee : callee.contains(from) ? caller : null;
        }
    }

    private final MilatroServer server;
    private final Map<String, Call> calls = new HashMap<>();
    private int callCount;

    private CallRouter(MilatroServer server) {
        this.server = server;
    }

    /** Registers the call handlers on the server. */
    public static void install(MilatroServer server) {
        CallRouter router = new CallRouter(server);
        server.on(RoomEventType.CALL_START, router::start);
        server.on(RoomEventType.CALL_STATE, router::state);
        server.on(RoomEventType.CALL_STOP, (from, body) -> {
            Call call = router.relay(from, RoomEventType.CALL_STOP, body);
            if (call != null) router.calls.remove(call.id);
        });
        server.on(RoomEventType.CALL_SDP_CANDIDATE, router::signal);
        server.on(RoomEventType.CALL_INFO, (from, body) -> router.relay(from, RoomEventType.CALL_INFO, body));
        server.on(RoomEventType.CALL_DTMF, (from, body) -> router.answer(from, RoomEventType.CALL_DTMF, body));
        server.on(RoomEventType.HOLD, (from, body) -> router.answer(from, RoomEventType.HOLD, body));
        server.on(RoomEventType.TRANSFER_CALL, router::transfer);
    }

    /** CALL_START: a callee without a connected link ends the call at once with 480. */
    private void start(Session from, JSONObject body) throws Exception {
        String to = body.getString("toNumber");
        Call call = new Call("call-" + ++callCount, body.optBoolean("video"), List.of(from), server.sessionsOf(to));
        calls.put(call.id, call);
        from.send(RoomEventType.CALL_START, MilatroServer.reply(body, 0).put("callId", call.id)
                .put("toInternal", true).put("iceServers", ICE_SERVERS));
        if (call.callee.isEmpty()) {
            calls.remove(call.id);
            from.send(RoomEventType.CALL_STATE, new JSONObject().put("callId", call.id).put("code", 480)
                    .put("reason", "Temporarily Unavailable").put("deviceId", ""));
            return;
        }
        ring(call, from, to, body.optString("custom", null));
    }

    /**
     * Offers the call to the callee side as coming from a link of the other side; "data" carries
     * both users' display names.
     */
    private void ring(Call call, Session from, String to, String custom) throws Exception {
        JSONObject push = new JSONObject().put("callId", call.id).put("from", from.userId).put("to", to)
                .put("deviceId", from.deviceId).put("video", call.video).put("fromInternal", true)
                .put("iceServers", ICE_SERVERS).putOpt("custom", custom)
                .put("data", new JSONObject().put("fromAlias", server.profile(from.userId).getString("displayName"))
                        .put("toAlias", server.profile(to).getString("displayName")));
        for (Session session : call.callee) session.send(RoomEventType.CALL_START_FROM_SERVER, push);
    }

    /**
     * CALL_STATE: the SIP reason is added; 200 binds the callee side to the answering link (its
     * other links hear the 200 too), 300 and up end the call.
     */
    private void state(Session from, JSONObject body) throws Exception {
        int code = body.getInt("code");
        String reason = code == 180 ? "Ringing" : code == 200 ? "OK" : code == 486 ? "Busy Here"
                : code == 603 ? "Decline" : "";
        JSONObject withReason = new JSONObject(body.toString()).put("reason", reason);
        Call call = relay(from, RoomEventType.CALL_STATE, withReason);
        if (call != null && code == 200 && call.callee.contains(from)) {
            forward(from, call.callee, RoomEventType.CALL_STATE, withReason);
            call.callee = List.of(from);
        }
        if (call != null && code >= 300) calls.remove(call.id);
    }

    /** CALL_SDP_CANDIDATE: each link's last offer is kept for a transfer. */
    private void signal(Session from, JSONObject body) throws Exception {
        Call call = relay(from, RoomEventType.CALL_SDP_CANDIDATE, body);
        JSONObject data = body.optJSONObject("data");
        if (call != null && data != null && "offer".equals(data.optString("type"))) call.offers.put(from, body);
    }

    /** Sends the body to the other side of the sender's call with the sender's device id. */
    private Call relay(Session from, int type, JSONObject body) throws Exception {
        Call call = calls.get(body.optString("callId"));
        List<Session> other = call == null ? null : call.other(from);
        if (other == null) return null;
        forward(from, other, type, body);
        return call;
    }

    /** Sends a copy of body, with the sender's device id and no requestId, to each link but the sender. */
    private static void forward(Session from, List<Session> links, int type, JSONObject body) throws Exception {
        JSONObject push = new JSONObject(body.toString()).put("deviceId", from.deviceId);
        push.remove("requestId");
        for (Session session : links) if (session != from) session.send(type, push);
    }

    /** CALL_DTMF and HOLD: r 0 for a link in the call, 1 otherwise. */
    private void answer(Session from, int type, JSONObject body) {
        Call call = calls.get(body.optString("callId"));
        from.send(type, MilatroServer.reply(body, call != null && call.other(from) != null ? 0 : 1));
    }

    /**
     * TRANSFER_CALL: r 4 without a "to" object, 5 without its number, 1 for an unknown call, 3
     * from a link not in the call, 2 when the user is not connected. Otherwise the user's links
     * take the sender's side: they are rung with the other side's last offer, and the sender's
     * link is stopped.
     */
    private void transfer(Session from, JSONObject body) throws Exception {
        JSONObject to = body.optJSONObject("to");
        String number = to == null ? "" : to.optString("number");
        Call call = calls.get(body.optString("callId"));
        List<Session> target = server.sessionsOf(number);
        int r = to == null ? 4 : number.isEmpty() ? 5 : call == null ? 1 : call.other(from) == null ? 3
                : target.isEmpty() ? 2 : 0;
        from.send(RoomEventType.TRANSFER_CALL, MilatroServer.reply(body, r));
        if (r != 0) return;
        Session remaining = call.other(from).get(0);
        call.caller = List.of(remaining);
        call.callee = new ArrayList<>(target);
        ring(call, remaining, number, null);
        JSONObject offer = call.offers.get(remaining);
        if (offer != null) {
            JSONObject push = new JSONObject(offer.toString()).put("deviceId", remaining.deviceId);
            for (Session session : call.callee) session.send(RoomEventType.CALL_SDP_CANDIDATE, push);
        }
        from.send(RoomEventType.CALL_STOP, new JSONObject().put("callId", call.id).put("deviceId", remaining.deviceId));
    }
}
