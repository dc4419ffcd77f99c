/*
 * Drives one-to-one calls between clients connected through ConnectedClients. Each test builds
 * caller and callee Sides whose Events listeners turn every callback into one line of text on a
 * queue, then asserts the exact order of those lines. ring and answered take a call through
 * makeCall, the incoming-call listener, initAnswer and answer, checking events at each step, so
 * later tests start from a ringing or media-connected pair. Every call made is recorded in calls
 * so tearDown can end it and wait for the hangup to go out before the clients are disconnected.
 */
package com.milatro.call;

import static com.milatro.ConnectedClients.connect;
import static com.milatro.ConnectedClients.status;
import static com.milatro.ConnectedClients.take;
import static com.milatro.ConnectedClients.uid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.milatro.ConnectedClients;
import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.CameraVideoCapturer;

/** The call jobs between two (for a transfer three) connected users. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Both sides of every call a test creates, so tearDown can end them even when an assertion
     * fails partway through.
     */
    private final List<MilatroCall> calls = new ArrayList<>();

    /** Call events as text: "local", "state RINGING 180", "media CONNECTED", "remote", "info {..}". */
    static class Events implements MilatroCall.MilatroCallListener {
        /**
         * Callbacks from client threads add lines while the test thread takes them; lines not yet
         * taken stay queued in arrival order for the next read.
         */
        final BlockingQueue<String> queue = new LinkedBlockingQueue<>();

        /**
         * Only the state and SIP code are kept. A state the side reaches by its own action carries
         * -1 here, as in "state ANSWERED -1" on the answering side.
         */
        public void onSignalingStateChange(MilatroCall call, MilatroCall.SignalingState state, String reason, int sipCode, String sipReason) {
            queue.add("state " + state + " " + sipCode);
        }

        public void onError(MilatroCall call, int code, String description) {
            queue.add("error " + code);
        }

        public void onHandledOnAnotherDevice(MilatroCall call, MilatroCall.SignalingState state, String description) {
            queue.add("other device");
        }

        public void onMediaStateChange(MilatroCall call, MilatroCall.MediaState state) {
            queue.add("media " + state);
        }

        public void onLocalStream(MilatroCall call) {
            queue.add("local");
        }

        public void onRemoteStream(MilatroCall call) {
            queue.add("remote");
        }

        public void onCallInfo(MilatroCall call, JSONObject info) {
            queue.add("info " + info);
        }

        /** The next n events. */
        List<String> next(int n) {
            List<String> list = new ArrayList<>();
            while (list.size() < n) list.add(take(queue));
            return list;
        }
    }

    /** Collects the incoming calls of a client. */
    static class Incoming implements MilatroConnectionListener {
        final BlockingQueue<MilatroCall> calls = new LinkedBlockingQueue<>();

        public void onConnectionConnected(MilatroClient client, boolean isReconnecting) {
        }

        public void onConnectionError(MilatroClient client, MilatroError error) {
        }

        public void onRequestNewToken(MilatroClient client) {
        }

        public void onCustomMessage(String fromUserId, JSONObject message) {
        }

        public void onIncomingCall(MilatroCall call) {
            calls.add(call);
        }
    }

    /** One side of a call with its listener's events. */
    static class Side {
        final MilatroCall call;
        final Events events = new Events();

        /**
         * The listener is attached in the constructor, before makeCall or initAnswer runs, so the
         * first "local" event cannot be missed.
         */
        Side(MilatroCall call) {
            this.call = call;
            call.setCallListener(events);
        }
    }

    /** Hangs up every call and waits for each client's link to carry it before disconnecting. */
    @After
    public void tearDown() throws Exception {
        // All hangups are issued before any flushing, so no call waits on another's round trip.
        for (MilatroCall call : calls) call.hangup();
        BlockingQueue<Object> flushed = new LinkedBlockingQueue<>();
        for (MilatroCall call : calls) {
            // Waiting on an empty task submitted to the client's executor lets work queued ahead
            // of it, such as the hangup, run before the DTMF goes out.
            call.getClient().getExecutor().submit(() -> { }).get();
            // The DTMF is a round trip over the same link. CallRouter answers r 1 for a call it
            // has already dropped, so the reply may be an error. Only its arrival matters: it
            // shows the hangup was carried first.
            call.sendDTMF("0", status(flushed));
            take(flushed);
        }
        ConnectedClients.disconnectAll();
    }

    /** Calls from a new user to `to` (connected with incoming) and returns caller and callee, ringing. */
    private Side[] ring(String to, Incoming incoming, boolean video) {
        // A fresh caller per call, so no two tests share a user.
        String from = uid("caller");
        MilatroCall out = new MilatroCall(connect(from), "out-" + from, from, to);
        out.setVideoCall(video);
        Side caller = new Side(out);
        out.makeCall();
        // The callee Side wraps the call that the Incoming listener received for the `to` user.
        Side callee = new Side(take(incoming.calls));
        calls.addAll(Arrays.asList(out, callee.call));
        assertEquals(from, callee.call.getFrom());
        callee.call.initAnswer(context, callee.call.getClient());
        // The caller's own local stream comes first, then the 180 relayed from the callee side.
        // CallRouter adds "Ringing" to that relayed state.
        assertEquals(Arrays.asList("local", "state RINGING 180"), caller.events.next(2));
        // The callee gets only its local stream here; it never receives a RINGING state of its
        // own.
        assertEquals("local", take(callee.events.queue));
        return new Side[] {caller, callee};
    }

    /** A call answered with media connected on both sides. */
    private Side[] answered(boolean video) {
        String bob = uid("bob");
        Incoming incoming = new Incoming();
        connect(bob, incoming);
        Side[] sides = ring(bob, incoming, video);
        sides[1].call.answer();
        // The caller learns of the answer through the relayed 200. On both sides the remote stream
        // comes before media connects.
        assertEquals(Arrays.asList("state ANSWERED 200", "remote", "media CONNECTED"), sides[0].events.next(3));
        assertEquals(Arrays.asList("state ANSWERED -1", "remote", "media CONNECTED"), sides[1].events.next(3));
        return sides;
    }

    @Test
    public void callRingsAndAnswerConnectsMedia() {
        Side[] sides = answered(false);
        for (Side side : sides) {
            // Both sides report the same status, 1000, once media is up.
            assertEquals(1000, side.call.getCallStatus());
            // The call is audio-only: one remote audio track and no remote video track.
            assertEquals(1, side.call.remoteStream.audioTracks.size());
            assertEquals(0, side.call.remoteStream.videoTracks.size());
        }
        // CallRouter hands the same "call-N" id to the caller in its reply and to the callee in
        // its push.
        assertEquals(sides[0].call.getCallId(), sides[1].call.getCallId());
    }

    @Test
    public void rejectGivesBusy() {
        String bob = uid("bob");
        Incoming incoming = new Incoming();
        connect(bob, incoming);
        Side[] sides = ring(bob, incoming, false);
        sides[1].call.reject();
        // CallRouter turns 486 into "Busy Here" and drops the call, since codes of 300 and up end
        // it.
        assertEquals("state BUSY 486", take(sides[0].events.queue));
    }

    @Test
    public void answerOnOneDeviceIsHeardOnTheCalleesOther() {
        String bob = uid("bob");
        Incoming first = new Incoming();
        Incoming second = new Incoming();
        connect(bob, first);
        // Two links for bob. CallRouter pushes the incoming call to every link of the callee.
        connect(bob, second);
        Side[] sides = ring(bob, first, false);
        Side other = new Side(take(second.calls));
        calls.add(other.call);
        // CallRouter forwards the 200 to the callee's other links and then keeps only the
        // answering link.
        sides[1].call.answer();
        assertEquals("other device", take(other.events.queue));
        other.call.answer();
        // A later answer from the other device is refused with error -2 rather than joining the
        // call.
        assertEquals("error -2", take(other.events.queue));
    }

    @Test
    public void incomingCallTakesTheCallersDisplayName() {
        String bob = uid("bob");
        Incoming incoming = new Incoming();
        connect(bob, incoming);
        MilatroClient caller = connect(uid("ann"));
        BlockingQueue<Object> result = new LinkedBlockingQueue<>();
        // The name is set before calling, so CallRouter's push carries it as fromAlias.
        caller.changeAttribute("display_name", "Ann", status(result));
        assertEquals("ok", take(result));
        MilatroCall out = new MilatroCall(caller, "out-ann", caller.getUserId(), bob);
        calls.add(out);
        out.makeCall();
        MilatroCall call = take(incoming.calls);
        calls.add(call);
        call.initAnswer(context, call.getClient());
        // The aliases are read only after initAnswer has given the call a peer connection.
        ConnectedClients.waitFor(() -> call.getPeerConnection() != null);
        assertEquals("Ann", call.getFromAlias());
        // bob never set a display name, so the callee's alias is empty.
        assertEquals("", call.getToAlias());
    }

    @Test
    public void hangUpOnEitherSideEndsTheOther() {
        Side[] sides = answered(false);
        sides[0].call.hangup();
        assertEquals("state ENDED -1", take(sides[1].events.queue));
        // A second call in the same test with a new caller and callee. Both calls stay in calls
        // for tearDown.
        sides = answered(false);
        sides[1].call.hangup();
        assertEquals("state ENDED -1", take(sides[0].events.queue));
    }

    @Test
    public void muteSpeakerVideoCameraAndViews() throws Exception {
        // A video call, so the local and remote streams each have a video track to check.
        Side[] sides = answered(true);
        MilatroCall call = sides[0].call;
        call.mute(true);
        assertTrue(call.isMute());
        // Muting disables the local audio track; the track stays in the stream.
        assertFalse(call.localStream.audioTracks.get(0).enabled());
        // The speakerphone is already on after a video call is answered.
        assertTrue(call.isSpeakerPhoneOn());
        call.setSpeakerphoneOn(false);
        assertFalse(call.isSpeakerPhoneOn());
        call.enableVideo(false);
        // Turning video off likewise only disables the local video track.
        assertFalse(call.localStream.videoTracks.get(0).enabled());
        BlockingQueue<Boolean> front = new LinkedBlockingQueue<>();
        // The switch result arrives on another thread and is handed to the test through the queue.
        call.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
            public void onCameraSwitchDone(boolean isFrontCamera) {
                front.add(isFrontCamera);
            }

            public void onCameraSwitchError(String errorDescription) {
            }
        });
        // After one switch the camera is not the front one, so the call began on the front camera.
        assertFalse(take(front));
        call.renderLocalView(true);
        call.renderRemoteView(false);
        // Rendering adds each view as a sink of its video track. The boolean sets mirroring: on
        // for the local view, off for the remote view.
        assertTrue(call.localStream.videoTracks.get(0).sinks.contains(call.getLocalView()));
        assertTrue(call.remoteStream.videoTracks.get(0).sinks.contains(call.getRemoteView()));
        assertTrue(call.getLocalView().mirror);
        assertFalse(call.getRemoteView().mirror);
    }

    @Test
    public void dtmfIsAnswered() {
        Side[] sides = answered(false);
        BlockingQueue<Object> result = new LinkedBlockingQueue<>();
        // CallRouter answers r 0 to a link that is in the call, and status gives that reply as
        // "ok".
        sides[0].call.sendDTMF("12#", status(result));
        assertEquals("ok", take(result));
    }

    @Test
    public void callInfoReachesTheOtherSide() throws Exception {
        Side[] sides = answered(false);
        sides[0].call.sendCallInfo(new JSONObject().put("note", "hello"));
        // The JSON body is relayed unchanged through CALL_INFO and arrives as the same text.
        assertEquals("info {\"note\":\"hello\"}", take(sides[1].events.queue));
    }

    @Test
    public void holdAndUnhold() {
        Side[] sides = answered(false);
        BlockingQueue<Object> result = new LinkedBlockingQueue<>();
        // onHold is checked only after the ok reply has been taken.
        sides[0].call.hold(status(result));
        assertEquals("ok", take(result));
        assertTrue(sides[0].call.onHold);
        // The same result queue is reused, since its previous element was already taken.
        sides[0].call.unHold(status(result));
        assertEquals("ok", take(result));
        assertFalse(sides[0].call.onHold);
    }

    @Test
    public void transferMovesTheCall() {
        Side[] sides = answered(false);
        BlockingQueue<Object> result = new LinkedBlockingQueue<>();
        sides[1].call.transferToUserId(uid("nobody"), status(result));
        // status delivers a MilatroError for a failed request. The "nobody" user never connected,
        // so CallRouter answers r 2.
        assertEquals(2, ((MilatroError) take(result)).getCode());
        String carol = uid("carol");
        Incoming incoming = new Incoming();
        connect(carol, incoming);
        sides[1].call.transferToUserId(carol, status(result));
        assertEquals("ok", take(result));
        // After a successful transfer, CallRouter stops the transferring link, which ends the call
        // on that side.
        assertEquals("state ENDED -1", take(sides[1].events.queue));
        Side moved = new Side(take(incoming.calls));
        calls.add(moved.call);
        // carol is rung as if by the original caller, so the moved call keeps the caller's user
        // id.
        assertEquals(sides[0].call.getFrom(), moved.call.getFrom());
        // CallRouter follows the push with the caller's last offer, which initAnswer and answer
        // can then use.
        moved.call.initAnswer(context, moved.call.getClient());
        moved.call.answer();
        // The caller sees a fresh ringing and answer from carol's link, with no end of the first
        // leg.
        assertEquals(Arrays.asList("state RINGING 180", "state ANSWERED 200"), sides[0].events.next(2));
        assertEquals(Arrays.asList("local", "state ANSWERED -1", "remote", "media CONNECTED"), moved.events.next(4));
    }

    @Test
    public void statsGrowAndIdleTicksRestartIce() {
        Side[] sides = answered(false);
        BlockingQueue<MilatroCall.MilatroCallStats> stats = new LinkedBlockingQueue<>();
        sides[0].call.getStats(stats::add);
        // Two reads of stats. Received bytes must grow between them because media keeps flowing.
        int first = take(stats).callBytesReceived;
        sides[0].call.getStats(stats::add);
        assertTrue(take(stats).callBytesReceived > first);
        // The stats are fed straight into StatsTimerListener, without any timer running.
        StatsTimerListener ticks = new StatsTimerListener(new StatsTimerTask(sides[0].call));
        MilatroCall.MilatroCallStats idle = new MilatroCall.MilatroCallStats();
        // Because of <=, this makes MAX_IDLE_TICKS + 1 ticks, one more than the limit, each
        // carrying a stats object fresh from its constructor.
        for (int i = 0; i <= sdk.core.common.Limits.MAX_IDLE_TICKS; i++) ticks.onCallStats(idle);
        // The ICE restart shows up as media reaching CONNECTED again on both sides.
        assertEquals("media CONNECTED", take(sides[0].events.queue));
        assertEquals("media CONNECTED", take(sides[1].events.queue));
    }
}
