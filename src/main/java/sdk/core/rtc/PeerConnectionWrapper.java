/*
 * Builds and drives one call's WebRTC connection over a factory and EGL context shared by all
 * calls. The constructor creates the shared factory if needed, then the connection and local
 * stream, and hands the stream to the MilatroCall. An outgoing call next calls createOffer, and
 * OfferOptions sets and sends the offer. Every relayed signal goes through handleSdp, where
 * RemoteDescription sets the remote description, adds the candidates queued before it and answers
 * an offer. close releases this call's media, and with isLastCall also the shared factory.
 */
package sdk.core.rtc;

import sdk.shared.util.media.ConstraintUtils;

import com.milatro.call.MilatroCall;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStats;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * Runs one call's media on a WebRTC peer connection: the local audio (and the front camera on a
 * video call), offer and answer, candidates both ways, mute, video, camera switch and stats.
 * Local descriptions and candidates, the connection state and the remote stream go to the
 * Observer; the engine calls back on its own thread.
 */
public class PeerConnectionWrapper {

    public interface Observer {
        enum ConnectionState {
            NEW, CHECKING, CONNECTED, DISCONNECTED, FAILED, CLOSED
        }

        void onIceCandidate(IceCandidateInfo candidate);

        void onConnectionStateChange(String connectionState, ConnectionState cState);

        void onAddStream(MediaStream stream);

        void onLocalDescription(SdpMessage message);
    }

    /** Shared by every call; close(true) disposes them with the last call. */
    public static PeerConnectionFactory factory;
    /**
     * The EGL context used by the video encoder and decoder factories and handed to every call for
     * rendering; it is made and released together with factory.
     */
    public static EglBase eglBase;

    public final MilatroCall call;
    public final Observer observer;
    public PeerConnection peerConnection;
    public MediaConstraints offerConstraints;
    public MediaStream localStream;
    public AudioSource audioSource;
    public VideoSource videoSource;
    public CameraVideoCapturer capturer;
    /**
     * Set true by OfferOptions once the local offer is set, just before it is sent.
     */
    public boolean offerSent;

    /** Maps the engine's callbacks to the Observer; COMPLETED counts as CONNECTED. */
    public final PeerConnection.Observer engineObserver = new PeerConnection.Observer() {
        @Override
        public void onIceCandidate(IceCandidate candidate) {
            observer.onIceCandidate(new IceCandidateInfo(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp));
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
            // valueOf throws IllegalArgumentException for a name that ConnectionState lacks, and
            // COMPLETED is the one engine state it lacks, so that state is renamed first. The raw
            // name still goes as the first argument, so COMPLETED gives ("COMPLETED", CONNECTED).
            String name = state == PeerConnection.IceConnectionState.COMPLETED ? "CONNECTED" : state.name();
            observer.onConnectionStateChange(state.name(), Observer.ConnectionState.valueOf(name));
        }

        @Override
        public void onAddStream(MediaStream stream) {
            observer.onAddStream(stream);
        }
    };

    /**
     * Creates the connection with the call's local stream: one audio track, and a video track from
     * the front camera when the call is a video call. The call gets the stream and the renderers'
     * EGL context, and its listener hears onLocalStream.
     */
    public PeerConnectionWrapper(MilatroCall call, List<IceServer> iceServers, Observer observer) {
        this.call = call;
        this.observer = observer;
        // Only the first wrapper initializes the engine and builds the factory. Later ones reuse
        // it until close(true) nulls it, and the next wrapper then builds a new one.
        if (factory == null) {
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(call.getContext()).createInitializationOptions());
            eglBase = EglBase.create();
            factory = PeerConnectionFactory.builder()
                    .setVideoEncoderFactory(new DefaultVideoEncoderFactory(eglBase.getEglBaseContext(), true, false))
                    .setVideoDecoderFactory(new DefaultVideoDecoderFactory(eglBase.getEglBaseContext()))
                    .createPeerConnectionFactory();
        }
        List<PeerConnection.IceServer> servers = new ArrayList<>();
        for (IceServer server : iceServers) {
            servers.add(new PeerConnection.IceServer(server.url, server.username, server.password));
        }
        // All engine callbacks for this connection arrive through engineObserver, on the engine's
        // thread.
        peerConnection = factory.createPeerConnection(servers, new MediaConstraints(), engineObserver);
        // The stream and track labels are the same fixed strings for every call.
        localStream = factory.createLocalMediaStream("ARDAMS");
        audioSource = factory.createAudioSource(new MediaConstraints());
        localStream.addTrack(factory.createAudioTrack("ARDAMSa0", audioSource));
        if (call.isVideoCall()) {
            CameraEnumerator enumerator = new Camera1Enumerator(true);
            for (String name : enumerator.getDeviceNames()) {
                // The loop keeps the first front-facing camera in enumeration order; the null
                // check skips any later ones.
                if (capturer == null && enumerator.isFrontFacing(name)) {
                    capturer = enumerator.createCapturer(name, null);
                }
            }
            videoSource = factory.createVideoSource(false);
            // Capture runs on its own SurfaceTextureHelper thread, which shares the EGL context,
            // and frames reach videoSource through its capturer observer. startCapture then asks
            // for 1280 by 720 at 30 frames a second.
            capturer.initialize(SurfaceTextureHelper.create("CaptureThread", eglBase.getEglBaseContext()), call.getContext(), videoSource.getCapturerObserver());
            capturer.startCapture(1280, 720, 30);
            localStream.addTrack(factory.createVideoTrack("ARDAMSv0", videoSource));
        }
        // The stream is attached before the call receives it, so by the time onLocalStream fires
        // the connection already carries local media.
        peerConnection.addStream(localStream);
        call.setLocalStream(localStream);
        call.setEglContext(eglBase.getEglBaseContext());
        // onLocalStream fires inside this constructor, and only when a call listener is set.
        if (call.getCallListener() != null) {
            call.getCallListener().onLocalStream(call);
        }
    }

    /** Sends the first offer of an outgoing call; video is asked for on video calls only. */
    public void createOffer() {
        offerConstraints = new MediaConstraints();
        ConstraintUtils.addPair("OfferToReceiveAudio", "true", offerConstraints.mandatory);
        // Example: an audio call sends OfferToReceiveAudio=true and OfferToReceiveVideo=false.
        ConstraintUtils.addPair("OfferToReceiveVideo", String.valueOf(call.isVideoCall()), offerConstraints.mandatory);
        // false marks a first offer rather than an ICE restart; OfferOptions sets it locally and
        // only then sends it.
        peerConnection.createOffer(new OfferOptions(false, call), offerConstraints);
    }

    public void setOfferSent(boolean offerSent) {
        this.offerSent = offerSent;
    }

    /** A relayed signal: an offer is answered, an answer is applied, anything else is a candidate. */
    public void handleSdp(MilatroCall call, JSONObject data) throws JSONException {
        // optString gives an empty string when type is missing, so such data falls to the
        // candidate branch, which then needs sdpMid, sdpMLineIndex and candidate.
        String type = data.optString("type");
        if (type.equals("offer")) {
            handleOffer(call, data);
        } else if (type.equals("answer") || type.equals("pranswer")) {
            // fromCanonicalForm maps "answer" or "pranswer" to its Type; RemoteDescription(false)
            // adds the queued candidates but creates no answer.
            SessionDescription answer = new SessionDescription(SessionDescription.Type.fromCanonicalForm(type), data.getString("sdp"));
            peerConnection.setRemoteDescription(new RemoteDescription(false), answer);
        } else {
            handleCandidate(data);
        }
    }

    /** Sets the remote offer, then creates, sets and sends the answer. */
    public void handleOffer(MilatroCall call, JSONObject data) throws JSONException {
        SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER, data.getString("sdp"));
        // This returns once the set is requested; the answer is created and sent later from
        // RemoteDescription's callbacks on the engine thread.
        peerConnection.setRemoteDescription(new RemoteDescription(true), offer);
    }

    public void handleCandidate(JSONObject data) throws JSONException {
        addIceCandidate(data);
    }

    public void addIceCandidate(JSONObject data) throws JSONException {
        // A missing or mistyped field throws JSONException, which reaches the caller of handleSdp.
        peerConnection.addIceCandidate(new IceCandidate(data.getString("sdpMid"), data.getInt("sdpMLineIndex"), data.getString("candidate")));
    }

    /** Muting disables the local audio tracks. */
    public void setMuted(boolean muted) {
        // The tracks stay in the stream and are only disabled, so unmuting re-enables the same
        // tracks, and muting twice leaves them muted.
        for (AudioTrack track : localStream.audioTracks) {
            track.setEnabled(!muted);
        }
    }

    public void enableVideo(boolean enable) {
        // Audio calls have no video tracks, so this changes nothing there.
        for (VideoTrack track : localStream.videoTracks) {
            track.setEnabled(enable);
        }
    }

    /** Audio calls have no camera, and the handler is not called. */
    public void switchCamera(CameraVideoCapturer.CameraSwitchHandler handler) {
        if (capturer != null) {
            capturer.switchCamera(handler);
        }
    }

    /** Sums the inbound RTP streams of one engine sample into the listener's stats. */
    public void getStats(final MilatroCall.CallStatsListener listener) {
        // The lambda runs on the engine's thread, so onCallStats is called there rather than on
        // the caller's thread.
        peerConnection.getStats(report -> {
            MilatroCall.MilatroCallStats stats = new MilatroCall.MilatroCallStats();
            for (RTCStats rtcStats : report.getStatsMap().values()) {
                // Only inbound streams count. For example, audio with 1,000 packets and 5 lost
                // plus video with 3,000 packets and 20 lost gives 4,000 received and 25 lost.
                if (rtcStats.getType().equals("inbound-rtp")) {
                    Map<String, Object> members = rtcStats.getMembers();
                    stats.callBytesReceived += number(members.get("bytesReceived"));
                    stats.callPacketsReceived += number(members.get("packetsReceived"));
                    stats.callPacketsLost += number(members.get("packetsLost"));
                }
            }
            // Converts microseconds to milliseconds: 2,500,000 becomes 2,500.
            stats.timeStamp = report.getTimestampUs() / 1000;
            listener.onCallStats(stats);
        });
    }

    /** Stops the camera and closes the connection; the last call also disposes the factory. */
    public void close(boolean isLastCall) {
        if (capturer != null) {
            try {
                capturer.stopCapture();
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller still sees it, while dispose below
                // still runs.
                Thread.currentThread().interrupt();
            }
            capturer.dispose();
            // Nulled so that switchCamera after close does nothing.
            capturer = null;
        }
        if (videoSource != null) {
            videoSource.dispose();
        }
        audioSource.dispose();
        peerConnection.dispose();
        // The null check means only the first close(true) frees the shared factory and EGL
        // context; nulling them lets the next wrapper rebuild both.
        if (isLastCall && factory != null) {
            factory.dispose();
            factory = null;
            eglBase.release();
            eglBase = null;
        }
    }

    private static int number(Object value) {
        // A missing or non-numeric member counts as 0; numbers are narrowed with intValue().
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    /**
     * Observes a remote description being set. Once set, the candidates queued for the remote side
     * (under callId + sessionId) are added and it is marked ready; an offer is then answered.
     */
    private class RemoteDescription implements SdpObserver {
        private final boolean offer;
        /**
         * Null until onCreateSuccess stores the created answer.
         */
        private SessionDescription answer;

        RemoteDescription(boolean offer) {
            this.offer = offer;
        }

        @Override
        public void onSetSuccess() {
            // For an offer this observer is used twice, first for the remote offer and then for
            // the local answer, so onSetSuccess runs twice and answer tells the two runs apart.
            if (answer != null) {
                observer.onLocalDescription(new SdpMessage(SdpMessage.SdpType.ANSWER, answer.description));
                return;
            }
            // Candidates can be added only after a remote description is set, so the ones that
            // arrived earlier are drained here in arrival order; a missing queue means none
            // arrived.
            LinkedBlockingQueue<SignalingMessage> queue = call.getClient().getIceQueues().get(call.getCallId() + call.getSessionId());
            while (queue != null && !queue.isEmpty()) {
                try {
                    // A queued entry that is not valid JSON is printed and skipped, and the rest
                    // are still added.
                    addIceCandidate(new JSONObject(queue.poll().data));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            call.setRemoteReady(true);
            if (offer) {
                MediaConstraints answerConstraints = new MediaConstraints();
                ConstraintUtils.addPair("OfferToReceiveAudio", "true", answerConstraints.mandatory);
                ConstraintUtils.addPair("OfferToReceiveVideo", String.valueOf(call.isVideoCall()), answerConstraints.mandatory);
                // Like the offer, the answer asks for video only on video calls; creating it calls
                // back into onCreateSuccess of this same observer.
                peerConnection.createAnswer(this, answerConstraints);
            }
        }

        /** The created answer is set as the local description and, once set, sent. */
        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            answer = sdp;
            // Passing this observer again brings onSetSuccess back, this time with answer set.
            peerConnection.setLocalDescription(this, sdp);
        }

        @Override
        public void onCreateFailure(String error) {
        }

        @Override
        public void onSetFailure(String error) {
        }
    }
}
