package org.webrtc;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stands in for WebRTC's org.webrtc.PeerConnection. No media flows: the SDP text is made from the
 * streams added and the constraints, and the observers are called on the engine's thread as the
 * engine would call them: a local description set gathers one host candidate per media line, then
 * gathering completes; once an answer completes the negotiation, the streams the remote SDP sends
 * are announced and ICE connects. While connected, each stats sample counts more bytes received.
 */
public class PeerConnection {
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    /** The engine's callbacks; each has an empty default. */
    public interface Observer {
        /**
         * Never called by this stub, unlike WebRTC, which reports each signaling state change.
         */
        default void onSignalingChange(SignalingState newState) {
        }

        default void onIceConnectionChange(IceConnectionState newState) {
        }

        default void onIceConnectionReceivingChange(boolean receiving) {
        }

        default void onIceGatheringChange(IceGatheringState newState) {
        }

        default void onIceCandidate(IceCandidate candidate) {
        }

        default void onIceCandidatesRemoved(IceCandidate[] candidates) {
        }

        default void onAddStream(MediaStream stream) {
        }

        default void onRemoveStream(MediaStream stream) {
        }

        default void onDataChannel(DataChannel dataChannel) {
        }

        default void onRenegotiationNeeded() {
        }

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }
    }

    private static final AtomicInteger COUNTER = new AtomicInteger();
    private final Observer observer;
    private final List<MediaStream> localStreams = new CopyOnWriteArrayList<>();
    private final Map<String, MediaStream> remoteStreams = new HashMap<>();
    private final int session = COUNTER.incrementAndGet();
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private volatile IceConnectionState iceState = IceConnectionState.NEW;
    private String ufrag = newUfrag();
    private String gatheredUfrag;
    private String remoteUfrag;
    private long samples;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public boolean addStream(MediaStream stream) {
        return localStreams.add(stream);
    }

    public void removeStream(MediaStream stream) {
        localStreams.remove(stream);
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public IceConnectionState iceConnectionState() {
        return iceState;
    }

    /** "IceRestart" "true" in the constraints gives the offer new ICE credentials. */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        Engine.post(() -> {
            if (iceState == IceConnectionState.CLOSED) {
                sdpObserver.onCreateFailure("PeerConnection is closed.");
                return;
            }
            if ("true".equals(constraints.get("IceRestart"))) ufrag = newUfrag();
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp(null, constraints)));
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        Engine.post(() -> {
            SessionDescription remote = remoteDescription;
            if (remote == null || remote.type != SessionDescription.Type.OFFER || iceState == IceConnectionState.CLOSED) {
                sdpObserver.onCreateFailure("No remote offer to answer.");
                return;
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp(remote.description, constraints)));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        Engine.post(() -> {
            if (iceState == IceConnectionState.CLOSED) {
                sdpObserver.onSetFailure("PeerConnection is closed.");
                return;
            }
            // No check against signaling state or SDP syntax is made here, whereas WebRTC fails a
            // description set out of order.
            localDescription = sdp;
            sdpObserver.onSetSuccess();
            String used = attribute(sdp.description, "a=ice-ufrag:");
            if (!used.equals(gatheredUfrag)) {
                gatheredUfrag = used;
                restarting();
                observer.onIceGatheringChange(IceGatheringState.GATHERING);
                String[] sections = sdp.description.split("\r\nm=");
                for (int i = 1; i < sections.length; i++) {
                    String mid = attribute(sections[i], "a=mid:");
                    // All candidates come at once inside this task, each a fixed loopback host
                    // candidate, where WebRTC gathers them over time from the network.
                    observer.onIceCandidate(new IceCandidate(mid, i - 1, candidate(i - 1)));
                }
                observer.onIceGatheringChange(IceGatheringState.COMPLETE);
            }
            negotiated(sdp);
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        Engine.post(() -> {
            if (iceState == IceConnectionState.CLOSED) {
                sdpObserver.onSetFailure("PeerConnection is closed.");
                return;
            }
            remoteDescription = sdp;
            String used = attribute(sdp.description, "a=ice-ufrag:");
            if (sdp.type == SessionDescription.Type.OFFER && remoteUfrag != null && !remoteUfrag.equals(used)) {
                ufrag = newUfrag();
                restarting();
            }
            remoteUfrag = used;
            sdpObserver.onSetSuccess();
            negotiated(sdp);
        });
    }

    /** Taken once a remote description is set. */
    public boolean addIceCandidate(IceCandidate candidate) {
        // The candidate itself is ignored; WebRTC's call applies it to the connection's
        // transports.
        return remoteDescription != null && iceState != IceConnectionState.CLOSED;
    }

    /** Delivers one sample: per remote track an inbound-rtp object whose counts grow while connected. */
    public void getStats(RTCStatsCollectorCallback callback) {
        Engine.post(() -> {
            if (iceState == IceConnectionState.CONNECTED) samples++;
            long now = System.currentTimeMillis() * 1000;
            // Only inbound-rtp objects are built, without the transport, codec and candidate-pair
            // objects WebRTC reports.
            Map<String, RTCStats> map = new LinkedHashMap<>();
            for (MediaStream stream : remoteStreams.values()) {
                List<MediaStreamTrack> tracks = new ArrayList<>(stream.audioTracks);
                tracks.addAll(stream.videoTracks);
                for (MediaStreamTrack track : tracks) {
                    boolean audio = track instanceof AudioTrack;
                    Map<String, Object> members = new HashMap<>();
                    members.put("kind", audio ? "audio" : "video");
                    members.put("trackIdentifier", track.id());
                    // Counts are made up rather than measured as in WebRTC: three connected
                    // samples give an audio track 12000 bytes and 150 packets, and a video track
                    // 180000 bytes and 270 packets.
                    members.put("bytesReceived", BigInteger.valueOf(samples * (audio ? 4000 : 60000)));
                    members.put("packetsReceived", samples * (audio ? 50 : 90));
                    members.put("packetsLost", 0);
                    String id = "RTCInboundRTP" + (audio ? "Audio" : "Video") + "Stream_" + track.id();
                    map.put(id, new RTCStats(now, "inbound-rtp", id, members));
                }
            }
            callback.onStatsDelivered(new RTCStatsReport(now, map));
        });
    }

    public void close() {
        // Only the field changes; WebRTC's close also shuts down transports and media.
        iceState = IceConnectionState.CLOSED;
    }

    public void dispose() {
        close();
        // Streams are just dropped from the list, while WebRTC's dispose also disposes each local
        // stream.
        localStreams.clear();
    }

    /** New ICE credentials while connected take the connection back to checking. */
    private void restarting() {
        if (iceState == IceConnectionState.CONNECTED) {
            iceState = IceConnectionState.CHECKING;
            observer.onIceConnectionChange(iceState);
        }
    }

    /** An answer with both descriptions set announces the remote streams and connects. */
    private void negotiated(SessionDescription sdp) {
        // The streams of a remote offer wait here until an answer completes negotiation, whereas
        // WebRTC announces remote media when the remote description is set.
        if (sdp.type != SessionDescription.Type.ANSWER || localDescription == null || remoteDescription == null) return;
        String[] sections = remoteDescription.description.split("\r\nm=");
        List<MediaStream> added = new ArrayList<>();
        for (int i = 1; i < sections.length; i++) {
            String direction = direction(sections[i]);
            String msid = attribute(sections[i], " msid:");
            if (msid.isEmpty() || !(direction.equals("sendrecv") || direction.equals("sendonly"))) continue;
            String[] ids = msid.split(" ");
            MediaStream stream = remoteStreams.get(ids[0]);
            if (stream == null) {
                stream = new MediaStream(ids[0]);
                remoteStreams.put(ids[0], stream);
                added.add(stream);
            }
            if (sections[i].startsWith("video") && stream.videoTracks.isEmpty()) stream.addTrack(new VideoTrack(ids[1]));
            if (sections[i].startsWith("audio") && stream.audioTracks.isEmpty()) stream.addTrack(new AudioTrack(ids[1]));
        }
        // Like the engine, a new stream is announced once the whole description has added its tracks.
        for (MediaStream stream : added) observer.onAddStream(stream);
        if (iceState != IceConnectionState.CONNECTED) {
            // Jumps straight to connected, where WebRTC first passes through checking and may
            // fail.
            iceState = IceConnectionState.CONNECTED;
            observer.onIceConnectionChange(iceState);
        }
    }

    /**
     * The SDP of an offer (remoteOffer null: a line per kind sent or asked for) or of an answer
     * (a line per line of the remote offer, sending what was added and receiving what it sends).
     */
    private String sdp(String remoteOffer, MediaConstraints constraints) {
        List<String> kinds = new ArrayList<>();
        List<String> directions = new ArrayList<>();
        String[] remote = remoteOffer == null ? new String[0] : remoteOffer.split("\r\nm=");
        for (String kind : new String[] {"audio", "video"}) {
            String receive = constraints.get("OfferToReceive" + (kind.equals("audio") ? "Audio" : "Video"));
            boolean send = !tracks(kind).isEmpty();
            boolean recv;
            if (remoteOffer == null) {
                recv = "true".equals(receive) || (receive == null && send);
            } else {
                String offered = null;
                for (int i = 1; i < remote.length; i++) {
                    if (remote[i].startsWith(kind)) offered = direction(remote[i]);
                }
                if (offered == null) continue;
                send = send && (offered.equals("sendrecv") || offered.equals("recvonly"));
                recv = !"false".equals(receive) && (offered.equals("sendrecv") || offered.equals("sendonly"));
            }
            if (!send && !recv && remoteOffer == null) continue;
            kinds.add(kind);
            directions.add(send && recv ? "sendrecv" : send ? "sendonly" : recv ? "recvonly" : "inactive");
        }
        StringBuilder b = new StringBuilder("v=0\r\no=- " + session + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE");
        for (String kind : kinds) b.append(' ').append(kind);
        b.append("\r\na=msid-semantic: WMS");
        for (MediaStream stream : localStreams) b.append(' ').append(stream.getId());
        b.append("\r\n");
        for (int i = 0; i < kinds.size(); i++) {
            String kind = kinds.get(i);
            boolean audio = kind.equals("audio");
            b.append("m=").append(kind).append(audio ? " 9 UDP/TLS/RTP/SAVPF 111" : " 9 UDP/TLS/RTP/SAVPF 96")
                    .append("\r\nc=IN IP4 0.0.0.0\r\na=ice-ufrag:").append(ufrag).append("\r\na=ice-pwd:").append(ufrag)
                    .append("pwd0123456789abcdef\r\na=fingerprint:sha-256 00:11:22:33:44:55:66:77:88:99:AA:BB:CC:DD:EE:FF")
                    .append(":00:11:22:33:44:55:66:77:88:99:AA:BB:CC:DD:EE:FF\r\na=setup:")
                    .append(remoteOffer == null ? "actpass" : "active").append("\r\na=mid:").append(kind)
                    .append("\r\na=").append(directions.get(i)).append("\r\na=rtcp-mux\r\na=rtpmap:")
                    .append(audio ? "111 opus/48000/2" : "96 VP8/90000").append("\r\n");
            if (directions.get(i).startsWith("send")) {
                for (String[] track : tracks(kind)) {
                    b.append("a=ssrc:").append(session * 10 + i).append(" msid:").append(track[0]).append(' ')
                            .append(track[1]).append("\r\n");
                }
            }
            if (ufrag.equals(gatheredUfrag)) b.append("a=").append(candidate(i)).append("\r\n");
        }
        return b.toString();
    }

    /** Stream id and track id of each local track of a kind. */
    private List<String[]> tracks(String kind) {
        List<String[]> list = new ArrayList<>();
        for (MediaStream stream : localStreams) {
            for (MediaStreamTrack track : kind.equals("audio") ? stream.audioTracks : stream.videoTracks) {
                list.add(new String[] {stream.getId(), track.id()});
            }
        }
        return list;
    }

    private String candidate(int index) {
        return "candidate:" + session + " 1 udp 2122260223 127.0.0.1 " + (50000 + session * 4 + index) + " typ host";
    }

    private static String direction(String section) {
        for (String direction : new String[] {"sendrecv", "sendonly", "recvonly", "inactive"}) {
            if (("\r\n" + section + "\r\n").contains("\r\na=" + direction + "\r\n")) return direction;
        }
        return "sendrecv";
    }

    /** The rest of the first line holding key, or "". */
    private static String attribute(String text, String key) {
        int start = text.indexOf(key);
        if (start < 0) return "";
        int end = text.indexOf("\r\n", start);
        return text.substring(start + key.length(), end < 0 ? text.length() : end);
    }

    private static String newUfrag() {
        return "u" + Integer.toHexString(COUNTER.incrementAndGet() * 7919);
    }
}
