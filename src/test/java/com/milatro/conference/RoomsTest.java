/*
 * Exercises conference rooms through Member helpers, each a freshly connected user whose room and
 * stream callbacks all feed one Events queue. join, publish and subscribe each block in await
 * until their confirming event, so tests chain them and then assert on room, stream and
 * VideoRoomClient state. Room ids come from a shared counter so no two tests meet in one room. The
 * RoomService settings changed for the error cases are restored in a finally block.
 */
package com.milatro.conference;

import static com.milatro.ConnectedClients.connect;
import static com.milatro.ConnectedClients.uid;
import static com.milatro.ConnectedClients.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.conference.VideoRoomClient;

import com.milatro.ConnectedClients;
import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.stub.RoomService;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;

/**
 * The room jobs with two connected clients against the server replacement and the room server
 * stand-in: join, publish, subscribe, unpublish and unsubscribe, a remote stream removed, leave,
 * and the three errors.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomsTest {
    /**
     * newRoom hands out 101 and up, so it never gives 0, the id joinErrorsReachTheListener uses
     * for a refused join.
     */
    private static int rooms = 100;

    /** One client's room and stream events as text, e.g. "added bob-2", "media alice-1", "error 3000". */
    static class Events implements MilatroRoomListener, MilatroStream.MilatroStreamListener {
        final BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        /**
         * Keyed by user id, so a later stream from the same user replaces the earlier one.
         */
        final Map<String, MilatroStream> added = new ConcurrentHashMap<>();
        /** The remote tracks each user's stream had when its media was announced, e.g. "1 audio, 1 video". */
        final Map<String, String> tracks = new ConcurrentHashMap<>();

        public void onRoomConnected(MilatroRoom room) {
            queue.add("connected");
        }

        public void onRoomDisconnected(MilatroRoom room) {
            queue.add("disconnected");
        }

        public void onRoomError(MilatroRoom room, MilatroError error) {
            queue.add("error " + error.getCode());
        }

        public void onStreamAdded(MilatroStream stream) {
            added.put(stream.getUserId(), stream);
            queue.add("added " + stream.getUserId());
        }

        public void onStreamRemoved(MilatroStream stream) {
            queue.add("removed " + stream.getUserId());
        }

        public void onStreamUnPublished(MilatroStream stream) {
            queue.add("unpublished " + stream.getUserId());
        }

        public void onStreamUnSubscribed(MilatroStream stream) {
            queue.add("unsubscribed " + stream.getUserId());
        }

        public void onStreamMediaAvailable(MilatroStream stream) {
            MediaStream media = stream.getMediaStream();
            // Counted when media is first announced, so later track changes do not show here.
            tracks.put(stream.getUserId(), media.audioTracks.size() + " audio, " + media.videoTracks.size() + " video");
            queue.add("media " + stream.getUserId());
        }

        /** Waits for the event, passing over others, and fails when it does not come in time. */
        void await(String event) throws InterruptedException {
            // One deadline covers the whole wait, however many other events pass in the meantime.
            long end = System.currentTimeMillis() + ConnectedClients.WAIT_SECONDS * 1000;
            String next;
            do {
                // Once the deadline has passed, the wait is zero or negative and poll returns null
                // at once.
                next = queue.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
                // Events passed over are dropped. Awaiting an event that an earlier await already
                // skipped therefore fails, so tests await events in the order they arrive.
                if (next == null) throw new AssertionError("no \"" + event + "\" in time");
            } while (!next.equals(event));
        }
    }

    /** A connected client of a new user. */
    static class Member {
        final String userId = uid("member");
        /**
         * Field initialisers run in order, so the user id exists before the connect and the client
         * is connected as soon as a Member is built.
         */
        final MilatroClient client = connect(userId);
        final Events events = new Events();
        MilatroRoom room;
        MilatroStream stream;

        /** Joins the room and waits until onRoomConnected. */
        Member join(int roomId) throws InterruptedException {
            // Each join builds a new MilatroRoom, so joining after leaving another room does not
            // reuse the old object.
            room = new MilatroRoom(client, roomId, events);
            room.connect("");
            events.await("connected");
            return this;
        }

        /** Publishes a new stream and waits until its media is available. */
        Member publish() throws InterruptedException {
            stream = new MilatroStream(RuntimeEnvironment.getApplication());
            // The listener is attached before publish, so the stream's media event is not missed.
            stream.setStreamListener(events);
            room.publish(stream);
            events.await("media " + userId);
            return this;
        }

        /** Subscribes to the stream of other that this member was told of. */
        MilatroStream subscribe(Member other) throws InterruptedException {
            // Null unless this member already received "added" for other, so callers await that
            // event first.
            MilatroStream remote = events.added.get(other.userId);
            remote.setStreamListener(events);
            room.getVideoRoomClient().subscribe(remote);
            events.await("media " + other.userId);
            return remote;
        }
    }

    @After
    public void disconnect() {
        ConnectedClients.disconnectAll();
    }

    /**
     * Synchronized, so concurrent callers never get the same id.
     */
    private static synchronized int newRoom() {
        return ++rooms;
    }

    @Test
    public void joinTellsTheListener() throws Exception {
        Member alice = new Member().join(newRoom());
        assertTrue(alice.room.connected);
        // The client's active rooms are keyed by room id and hold the very room object.
        assertSame(alice.room, alice.client.getActiveRooms().get(alice.room.getId()));
    }

    @Test
    public void publishGivesOwnMediaAndAnnouncesTheStream() throws Exception {
        int room = newRoom();
        Member alice = new Member().join(room);
        Member bob = new Member().join(room);
        alice.publish();
        // The published stream's media is the shared static VideoRoomClient.localStream.
        assertSame(VideoRoomClient.localStream, alice.stream.getMediaStream());
        // Polls until the publisher's peer connection reaches ICE CONNECTED.
        waitFor(() -> alice.stream.peerConnection != null && alice.stream.peerConnection.iceConnectionState() == PeerConnection.IceConnectionState.CONNECTED);
        bob.events.await("added " + alice.userId);
        // bob is told of the stream under the same id alice's side gave it.
        assertEquals(alice.stream.getId(), bob.events.added.get(alice.userId).getId());
    }

    @Test
    public void joinAnnouncesExistingStreamsAndSubscribeGetsTheirMedia() throws Exception {
        int room = newRoom();
        Member alice = new Member().join(room).publish();
        Member bob = new Member().join(room);
        bob.events.await("added " + alice.userId);
        // Bob never published: on his own device there would be no peer-connection factory yet.
        VideoRoomClient.peerConnectionFactory = null;
        MilatroStream remote = bob.subscribe(alice);
        assertFalse(remote.isLocal());
        assertEquals(1, remote.getMediaStream().videoTracks.size());
        assertEquals(1, remote.getMediaStream().audioTracks.size());
        // The same one audio and one video track were already present when the media was
        // announced.
        assertEquals("1 audio, 1 video", bob.events.tracks.get(alice.userId));
    }

    @Test
    public void unpublishAndUnsubscribeReachTheirListeners() throws Exception {
        int room = newRoom();
        Member alice = new Member().join(room).publish();
        Member bob = new Member().join(room);
        bob.events.await("added " + alice.userId);
        MilatroStream remote = bob.subscribe(alice);
        // Releasing a remote stream reports an unsubscribe; releasing one's own stream reports an
        // unpublish.
        bob.room.getVideoRoomClient().releaseStream(remote);
        bob.events.await("unsubscribed " + alice.userId);
        alice.room.getVideoRoomClient().releaseStream(alice.stream);
        alice.events.await("unpublished " + alice.userId);
    }

    @Test
    public void remoteStreamRemovedWhenItsPublisherLeaves() throws Exception {
        int room = newRoom();
        Member alice = new Member().join(room).publish();
        Member bob = new Member().join(room);
        bob.events.await("added " + alice.userId);
        alice.room.disconnect();
        bob.events.await("removed " + alice.userId);
        // Removing the stream also empties the subscriber's remoteStreams.
        assertTrue(bob.room.getVideoRoomClient().remoteStreams.isEmpty());
    }

    @Test
    public void leaveReportsDisconnected() throws Exception {
        Member alice = new Member().join(newRoom()).publish();
        alice.room.disconnect();
        alice.events.await("disconnected");
        // Leaving drops the room from the client's active rooms.
        assertTrue(alice.client.getActiveRooms().isEmpty());
    }

    @Test
    public void joinAgainAfterLeaving() throws Exception {
        Member alice = new Member().join(newRoom());
        alice.room.disconnect();
        alice.events.await("disconnected");
        // The same room object connects again after a disconnect.
        alice.room.connect("");
        alice.events.await("connected");
        alice.room.disconnect();
        alice.events.await("disconnected");
        // A different room id after leaving works through a new room object.
        alice.join(newRoom());
    }

    @Test
    public void joinErrorsReachTheListener() throws Exception {
        Member alice = new Member();
        MilatroRoom refused = new MilatroRoom(alice.client, 0, alice.events);
        refused.connect("");
        // Room 0 is refused with error 1.
        alice.events.await("error 1");
        refused.disconnect();
        // Disconnecting after the refusal leaves no entry for room 0.
        assertFalse(alice.client.getActiveRooms().containsKey(0));
        try {
            // A negative token lifetime produces error 3000.
            RoomService.tokenLifetimeMillis = -1;
            new MilatroRoom(alice.client, newRoom(), alice.events).connect("");
            alice.events.await("error 3000");
            // The lifetime is put back first, so only the room server address can cause the 2000
            // that follows.
            RoomService.tokenLifetimeMillis = 60_000;
            RoomService.roomServerHost = "127.0.0.1:1";
            new MilatroRoom(alice.client, newRoom(), alice.events).connect("");
            alice.events.await("error 2000");
        } finally {
            // Restored even when an await fails, so later tests do not see this test's settings.
            RoomService.tokenLifetimeMillis = 60_000;
            RoomService.roomServerHost = null;
        }
    }
}
