/*
 * Checks the rules call handling rests on, by feeding server packets straight into
 * CallSignalingHandler and IncomingCallHandler and reading the client's SDP map and ICE queues
 * afterwards. Those maps are keyed by callId followed by deviceId, for example "in" and "devA"
 * give "indevA". Other tests use connected clients and the CallTest listeners to see state
 * changes, idle-tick counting on stats, and the error codes of refused requests.
 */
package com.milatro.call;

import static com.milatro.ConnectedClients.connect;
import static com.milatro.ConnectedClients.newClient;
import static com.milatro.ConnectedClients.status;
import static com.milatro.ConnectedClients.take;
import static com.milatro.ConnectedClients.uid;
import static com.milatro.ConnectedClients.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.milatro.handler.CallSignalingHandler;
import app.milatro.handler.IncomingCallHandler;
import app.milatro.network.packet.RoomEventType;
import app.milatro.network.packet.ServerMessage;
import sdk.core.common.Limits;
import sdk.core.rtc.PeerConnectionWrapper;

import com.milatro.ConnectedClients;
import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the call jobs rest on: signal routing and queueing, idle ticks, refused requests. */
@RunWith(RobolectricTestRunner.class)
public class CallRulesTest {
    /**
     * A host ICE candidate on the loopback address, in the JSON form the signals carry.
     */
    private static final String CANDIDATE = "{\"sdpMid\":\"audio\",\"sdpMLineIndex\":0,\"candidate\":\"candidate:1 1 udp 1 127.0.0.1 5000 typ host\"}";
    /**
     * An SDP offer whose BUNDLE line lists audio and video, with both media lines sendrecv.
     */
    private static final String VIDEO_OFFER = "{\"type\":\"offer\",\"sdp\":\"v=0\\r\\na=group:BUNDLE audio video\\r\\n"
            + "m=audio 9 RTP/SAVPF 111\\r\\na=ice-ufrag:x\\r\\na=sendrecv\\r\\nm=video 9 RTP/SAVPF 96\\r\\na=sendrecv\\r\\n\"}";
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        ConnectedClients.disconnectAll();
    }

    /** Hands one relayed signal to CallSignalingHandler and waits until the client has taken it. */
    private static void signal(MilatroClient client, String callId, String deviceId, String type, String data) throws Exception {
        JSONObject body = new JSONObject().put("callId", callId).put("deviceId", deviceId).put("type", type).put("data", new JSONObject(data));
        new CallSignalingHandler().handle(client, new ServerMessage(RoomEventType.CALL_SDP_CANDIDATE, body.toString().getBytes(StandardCharsets.UTF_8)));
        // get() on an empty task blocks until the executor reaches it, so the assertions after
        // signal() see work the handler queued ahead of it.
        client.getExecutor().submit(() -> { }).get();
    }

    private static int queued(MilatroClient client, String key) {
        // Returns 0 when no queue exists yet for the key.
        return client.getIceQueues().containsKey(key) ? client.getIceQueues().get(key).size() : 0;
    }

    @Test
    public void signalsTheCallCannotTakeAreQueuedByCallAndDevice() throws Exception {
        MilatroClient client = newClient();
        MilatroCall in = new MilatroCall(context, client, "a", "b");
        in.setCallId("in");
        in.setSessionId("devA");
        // Status 180 is set so the incoming call cannot take signals yet, and they are parked.
        in.setCallStatus(180);
        client.getCallsByCallId().put("in", in);
        signal(client, "in", "devA", "sdp", VIDEO_OFFER);
        signal(client, "in", "devA", "candidate", CANDIDATE);
        // The offer is kept in getSdpMessages rather than in the ICE queue, and the candidate gets
        // a queue of its own.
        assertEquals("sdp", client.getSdpMessages().get("indevA").type);
        assertEquals(1, queued(client, "indevA"));
        // Answered, but the signal comes from another device of the caller.
        in.setCallStatus(200);
        // After status 200, a candidate from devX still goes to a separate queue keyed "indevX".
        signal(client, "in", "devX", "candidate", CANDIDATE);
        assertEquals(1, queued(client, "indevX"));
        // Unknown calls and calls handled on another device drop their signals.
        in.setHandledOnAnotherDevice(true);
        signal(client, "in", "devA", "candidate", CANDIDATE);
        signal(client, "none", "devA", "candidate", CANDIDATE);
        // The count is still 1, so the candidate for the call handled elsewhere was dropped. No
        // queue was made for the unknown call "none".
        assertEquals(1, queued(client, "indevA"));
        assertEquals(0, queued(client, "nonedevA"));
        // An outgoing call that is not internal queues everything; its session is the last sender.
        MilatroCall out = new MilatroCall(client, "out", "b", "a");
        signal(client, "out", "devB", "sdp", VIDEO_OFFER);
        signal(client, "out", "devC", "candidate", CANDIDATE);
        // The session id follows the device of the most recent signal, here devC rather than devB.
        assertEquals("devC", out.getSessionId());
        assertEquals("sdp", client.getSdpMessages().get("outdevB").type);
        assertEquals(1, queued(client, "outdevC"));
    }

    @Test
    public void internalOutgoingCallTakesSdpAtOnceAndCandidatesWhenReadyAndMuted() throws Exception {
        MilatroClient client = connect(uid("router"));
        MilatroCall out = new MilatroCall(client, "internal", "b", "a");
        out.setInternalCall(true);
        // The call gets a peer connection with an empty list, so the offer can be applied to it at
        // once.
        out.setPeerConnection(new PeerConnectionWrapper(out, Collections.emptyList(), out.peerObserver));
        CallTest.Events events = new CallTest.Events();
        out.setCallListener(events);
        out.setCallStatus(1000);
        // An offer on a connected audio call whose bundle lists video makes it a video call.
        signal(client, "internal", "devB", "sdp", VIDEO_OFFER);
        assertTrue(out.isVideoCall());
        // The offer was applied directly, so nothing was parked in getSdpMessages.
        assertNull(client.getSdpMessages().get("internaldevB"));
        waitFor(out::isRemoteReady);
        signal(client, "internal", "devB", "candidate", CANDIDATE);
        assertEquals(1, queued(client, "internaldevB"));
        out.mute(true);
        signal(client, "internal", "devB", "candidate", CANDIDATE);
        // The second candidate, sent while muted, leaves the queue at one entry.
        assertEquals(1, queued(client, "internaldevB"));
        assertEquals("media CONNECTED", take(events.queue));
        out.cleanup(true);
    }

    /** An incoming call pushed to client as the server sends it, with request fields merged in. */
    private static MilatroCall push(MilatroClient client, CallTest.Incoming incoming, String callId, JSONObject fields) throws Exception {
        // Copying fields through toString() keeps the caller's object unchanged, and the fixed
        // keys put after the copy win over any of the same name in fields.
        JSONObject body = new JSONObject(fields.toString()).put("callId", callId).put("from", "+15550100")
                .put("to", client.getUserId()).put("video", false).put("iceServers", new JSONArray());
        new IncomingCallHandler().handle(client, new ServerMessage(RoomEventType.CALL_START_FROM_SERVER, body.toString().getBytes(StandardCharsets.UTF_8)));
        // The Incoming listener passed to connect() puts each call it hears into incoming.calls,
        // which is how the pushed call is handed back.
        return take(incoming.calls);
    }

    @Test
    public void phoneToAppCallStopsItsStatsTimerOnCleanupAndAMalformedRequestIsAnError() throws Exception {
        CallTest.Incoming incoming = new CallTest.Incoming();
        MilatroClient client = connect(uid("callee"), incoming);
        MilatroCall phone = push(client, incoming, "p2a", new JSONObject().put("fromInternal", false));
        phone.initAnswer(context, client);
        phone.answer();
        // The stats TimerTask is set some time after answer(), so the test polls for it.
        waitFor(() -> phone.timerTask != null);
        TimerTask stats = phone.timerTask;
        phone.cleanup(true);
        // TimerTask.cancel() returns false when the task was already cancelled, which shows
        // cleanup stopped the stats timer.
        assertFalse(stats.cancel());

        // With no request fields at all, initAnswer reports error -3 to the call listener.
        MilatroCall malformed = push(client, incoming, "bad", new JSONObject());
        CallTest.Events events = new CallTest.Events();
        malformed.setCallListener(events);
        malformed.initAnswer(context, client);
        assertEquals("error -3", take(events.queue));
    }

    @Test
    public void idleTicksCountOnlyWhileConnectedAndNotOnHold() {
        MilatroCall call = new MilatroCall(connect(uid("ticker")), "ticks", "a", "b");
        StatsTimerListener ticks = new StatsTimerListener(new StatsTimerTask(call));
        MilatroCall.MilatroCallStats idle = new MilatroCall.MilatroCallStats();
        MilatroCall.MilatroCallStats growing = new MilatroCall.MilatroCallStats();
        growing.callBytesReceived = 5000;
        // Stats with no change in received bytes are idle, so each call adds one tick until the
        // count reaches MAX_IDLE_TICKS.
        for (int i = 0; i < Limits.MAX_IDLE_TICKS; i++) ticks.onCallStats(idle);
        assertEquals(Limits.MAX_IDLE_TICKS, call.tickCount);
        // One tick past the limit restarts ICE and counts from 0 again.
        ticks.onCallStats(idle);
        assertEquals(0, call.tickCount);
        ticks.onCallStats(idle);
        // The idle stats count one tick, then 5000 received bytes count as growth and reset the
        // count to 0.
        ticks.onCallStats(growing);
        assertEquals(0, call.tickCount);
        // The same count again is idle, but not counted on hold.
        call.onHold = true;
        // The byte count is still 5000, so these stats would be idle, but on hold they are not
        // counted.
        ticks.onCallStats(growing);
        assertEquals(0, call.tickCount);
        MilatroCall offline = new MilatroCall(newClient(), "offline", "a", "b");
        // The client for this call was never connected, so idle stats add no tick.
        new StatsTimerListener(new StatsTimerTask(offline)).onCallStats(idle);
        assertEquals(0, offline.tickCount);
    }

    @Test
    public void holdAndTransferAreRefusedBeforeAnswerAndHoldOnVideoCalls() {
        MilatroCall call = new MilatroCall(newClient(), "refused", "a", "b");
        BlockingQueue<Object> result = new LinkedBlockingQueue<>();
        call.hold(status(result));
        call.unHold(status(result));
        call.transferToUserId("c", status(result));
        // Before the call is answered, hold, unHold and transfer each fail with code -2, in the
        // order they were asked.
        for (int i = 0; i < 3; i++) assertEquals(-2, ((MilatroError) take(result)).getCode());
        call.setCallStatus(200);
        call.setVideoCall(true);
        call.hold(status(result));
        call.unHold(status(result));
        // Once answered, a video call refuses hold and unHold with -1, and onHold stays false.
        for (int i = 0; i < 2; i++) assertEquals(-1, ((MilatroError) take(result)).getCode());
        assertFalse(call.onHold);
    }

    @Test
    public void callToAUserNotConnectedEnds() {
        String alice = uid("alice");
        MilatroCall call = new MilatroCall(connect(alice), "lonely", alice, uid("away"));
        CallTest.Events events = new CallTest.Events();
        call.setCallListener(events);
        call.makeCall();
        // The listener first hears "local", then the call ends with 480 because the callee is not
        // connected.
        assertEquals("local", take(events.queue));
        assertEquals("state ENDED 480", take(events.queue));
        // The offer and its candidates go out before the hang-up: stats come after them.
        waitFor(() -> call.getPeerConnection() != null && call.getPeerConnection().offerSent);
        BlockingQueue<MilatroCall.MilatroCallStats> settled = new LinkedBlockingQueue<>();
        // Reading stats after the offer was sent makes the test wait until that signaling is done
        // before it hangs up.
        call.getStats(settled::add);
        take(settled);
        call.hangup();
    }
}
