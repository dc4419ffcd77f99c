/*
 * Runs one client's video-conference session over a signaling connection and WebRTC.
 * connectWithToken decodes a Base64 JSON token and opens the connection; ConnectCallback and
 * TokenResponse then register the event listeners and fill iceServers. Publishing and subscribing
 * each build a PeerConnection with its own PeerObserver and SdpHandler pair, whose work is posted
 * to one background HandlerThread. Remote streams are tracked by id in remoteStreams and by user
 * in streamsByUser. The peer-connection factory and local media are static, so every instance
 * shares them, and initialize() must run before any path that posts to handler.
 */
package app.conference;

import app.common.CallbackRegistry;
import app.milatro.network.packet.RoomEventType;
import app.milatro.network.packet.ServerMessage;

import app.net.async.AppContext;
import app.net.async.future.ResultHolder;
import app.net.milatro.ConnectionManager;
import app.net.async.http.signaling.ConnectHandler;
import app.net.async.http.signaling.EventListener;
import app.net.async.http.signaling.ResponseCallback;
import app.net.async.http.signaling.ServerUrl;
import app.net.async.http.signaling.SignalingConnection;
import app.net.async.http.signaling.SignalingTransport;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;

import com.milatro.MilatroClient;
import com.milatro.conference.MilatroRoom;
import com.milatro.conference.MilatroStream;
import com.milatro.listener.MilatroRoomListener;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class VideoRoomClient {
    public MilatroClient milatroClient;
    public Context context;

    /**
     * Guards the lazy creation of handler in initialize().
     */
    public Object lock = new Object();
    /**
     * Stays null until initialize(). Every post in this class goes to the single background thread
     * behind it.
     */
    public Handler handler = null;

    /**
     * initialize() sets this to kDisconnected, and TokenResponse sets it to kConnected on a
     * successful token reply.
     */
    public volatile ConnectionState state = ConnectionState.kUninitialized;
    /**
     * Set by ConnectCallback after a successful connect. While it is null, both sendRequest
     * overloads return without sending.
     */
    public volatile SignalingConnection signalingConnection = null;
    /**
     * parseIceServers appends to this list, and each createPeerConnection call here receives it.
     */
    public volatile ArrayList<PeerConnection.IceServer> iceServers = new ArrayList<>();

    public MilatroRoom room;
    public boolean subscribeEnabled = true;

    public EglBase eglBase;
    public EglBase.Context eglBaseContext;

    public SurfaceTextureHelper surfaceTextureHelper;
    /**
     * These static WebRTC objects are shared by all VideoRoomClient instances.
     * createPeerConnectionFactory and setupLocalMedia overwrite them.
     */
    public static PeerConnectionFactory peerConnectionFactory;
    public static MediaStream localStream;
    public static VideoSource videoSource;
    public static AudioSource audioSource;
    public static VideoTrack localVideoTrack;
    public static AudioTrack localAudioTrack;
    public static VideoCapturer videoCapturer;
    public static boolean initialized = false;

    /**
     * remoteStreams maps stream id to stream. streamsByUser maps user id to the stream most
     * recently passed to subscribe.
     */
    public ConcurrentHashMap<String, MilatroStream> remoteStreams = new ConcurrentHashMap<>();
    public ConcurrentHashMap<String, MilatroStream> streamsByUser = new ConcurrentHashMap<>();
    public ConcurrentHashMap<String, MilatroStream> pendingStreams = new ConcurrentHashMap<>();

    public enum ConnectionState {
        kUninitialized,
        kDisconnected,
        kConnecting,
        kConnectingWaitingForToken,
        kConnected,
        kDisconnecting,
    }

    public VideoRoomClient(MilatroClient client) {
        this.milatroClient = client;
        this.context = client.getContext();
    }

    /**
     * The thread is created under lock, so repeated or concurrent calls make at most one handler.
     * Each call still resets state to kDisconnected.
     */
    public void initialize() {
        synchronized (lock) {
            if (handler == null) {
                HandlerThread handlerThread = new HandlerThread("VideoThread");
                handlerThread.start();
                handler = new Handler(handlerThread.getLooper());
            }
        }
        state = ConnectionState.kDisconnected;
    }

    /**
     * Sends msg as a one-element array. A null callback is replaced by one that only logs, so emit
     * always receives a non-null callback. The replacement is built even when the request is then
     * dropped for lack of a connection.
     */
    public void sendRequest(String method, Object msg, ResponseCallback callback) {
        if (callback == null) {
            callback = new ResponseCallback() {
                @Override
                public void onResponse(JSONArray data) {
                    log("VCConnector: No one interested in response: " + data.toString());
                }
            };
        }
        if (signalingConnection == null) {
            return;
        }
        JSONArray data = new JSONArray();
        data.put(msg);
        signalingConnection.emit(method, data, callback);
    }

    /**
     * This method is static and takes the client explicitly. It uses the static factory and
     * localStream, so setupLocalMedia must have run first; otherwise peerConnectionFactory is
     * null. The SdpHandler is built with isPublish true, so its onSetSuccess sends a "publish"
     * request.
     */
    public static void publish(VideoRoomClient client, MilatroStream stream) {
        MediaConstraints pcConstraints = client.createMediaConstraints();
        SdpHandler sdpHandler = client.new SdpHandler(stream, true);
        PeerObserver peerObserver = client.new PeerObserver(sdpHandler, stream);
        PeerConnection peerConnection = peerConnectionFactory.createPeerConnection(client.iceServers, pcConstraints, peerObserver);
        peerConnection.addStream(localStream);
        stream.startPublishing(peerConnection, peerObserver.sdpHandler);
    }

    public void subscribe(MilatroStream stream) {
        // The stream is recorded by user before the media check. From then on, addStream treats
        // this user as existing and takes its swap path.
        streamsByUser.put(stream.getUserId(), stream);

        // When stream.getMediaStream() is already set, no second peer connection is made and the listener only
        // hears that media is available again.
        boolean subscribed = stream.getMediaStream() != null;
        if (subscribed) {
            notifyMediaAvailable(stream);
            return;
        }

        // Creates the shared factory on the first subscribe when setupLocalMedia has not made one
        // yet.
        if (peerConnectionFactory == null) {
            createPeerConnectionFactory();
        }
        MediaConstraints pcConstraints = createMediaConstraints();
        // With isPublish false, onSetSuccess sends a "subscribe" request that carries the stream
        // id.
        SdpHandler sdpHandler = new SdpHandler(stream, false);
        PeerObserver peerObserver = new PeerObserver(sdpHandler, stream);
        PeerConnection peerConnection = peerConnectionFactory.createPeerConnection(iceServers, pcConstraints, peerObserver);
        stream.startSubscribing(peerConnection, peerObserver.sdpHandler);
    }

    //<editor-fold desc="******** Signaling Listeners **********">
    public EventListener onAddStreamListener = new EventListener() {
        @Override
        public void onEvent(JSONArray jsonArray, ResponseCallback responseCallback) {
            log("OnAddStream: " + jsonArray.toString());
            try {
                JSONObject json = jsonArray.getJSONObject(0);
                final MilatroStream stream = new MilatroStream(context);
                stream.fromJson(json);

                // The event is forwarded through milatroClient.getChatManager() before the own-stream check,
                // so the app also hears about its own streams.
                if (milatroClient != null) {
                    ServerMessage message = new ServerMessage(RoomEventType.VIDEO_CONFERENCE_STREAM_ADDED);
                    message.put("streamId", stream.getId());
                    message.put("roomId", room.getId());
                    message.put("attributes", stream.getAttributes());

                    synchronized (CallbackRegistry.lock) {
                        // The counter is incremented under CallbackRegistry.lock, so each message
                        // sent this way gets its own request id.
                        message.put("requestId", ++CallbackRegistry.requestCounter);
                    }
                    milatroClient.getChatManager().send(message);
                }

                boolean isLocal = stream.getUserId().equals(milatroClient.getUserId());
                // This flag decides later whether releaseStream sends "unpublish" or "unsubscribe"
                // for the stream.
                stream.setLocal(isLocal);
                if (!isLocal) {
                    remoteStreams.put(stream.getId(), stream);
                    addStream(stream);
                }
            } catch (JSONException e) {
            }
        }
    };

    /**
     * The first stream for a user goes straight to the room listener and is not subscribed here. A
     * user already in streamsByUser, which only subscribe fills, takes the swap path on the
     * handler thread. For example, if user u is subscribed with stream A and stream B arrives, A
     * is released and removed from remoteStreams, B takes A's listener, and subscribe(B) runs. If
     * A itself arrives again, nothing is released and subscribe(A) only notifies that media is
     * available.
     */
    public void addStream(final MilatroStream stream) {
        MilatroStream existing = streamsByUser.get(stream.getUserId());
        if (existing == null) {
            if (room != null) {
                MilatroRoomListener listener = room.getListener();
                if (listener != null) {
                    stream.setRoom(room);
                    listener.onStreamAdded(stream);
                }
            }
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!existing.getId().equals(stream.getId())) {
                        // The user has a new stream; release the previous one.
                        releaseStream(existing);
                        remoteStreams.remove(existing.getId());
                    }
                    // Copying the listener lets the app's existing listener hear about the new
                    // stream's media without registering again.
                    stream.setStreamListener(existing.getStreamListener());
                    stream.setRoom(room);
                    subscribe(stream);
                }
            });
        }
    }

    /**
     * The "onSubscribeP2P", "onPublishP2P" and "onDataStream" events are only logged and change no
     * state.
     */
    public EventListener onSubscribeP2PListener = new EventListener() {
        @Override
        public void onEvent(JSONArray jsonArray, ResponseCallback responseCallback) {
            log("========== event: OnSubscribeP2P");
        }
    };

    public EventListener onPublishP2PListener = new EventListener() {
        @Override
        public void onEvent(JSONArray jsonArray, ResponseCallback responseCallback) {
            log("========== event: OnPublishP2P");
        }
    };

    public EventListener onDataStreamListener = new EventListener() {
        @Override
        public void onEvent(JSONArray jsonArray, ResponseCallback responseCallback) {
            log("========== event: OnDataStream");
        }
    };

    /**
     * Looks the stream up by the "id" of the first element. Ids not in remoteStreams are ignored,
     * and local streams are never put there.
     */
    public EventListener onRemoveStreamListener = new EventListener() {
        @Override
        public void onEvent(JSONArray jsonArray, ResponseCallback responseCallback) {
            log("OnRemoveStream: " + jsonArray.toString());
            try {
                JSONObject json = jsonArray.getJSONObject(0);
                String streamId = json.getString("id");
                MilatroStream stream = remoteStreams.get(streamId);

                if (milatroClient != null && stream != null) {
                    ServerMessage message = new ServerMessage(RoomEventType.VIDEO_CONFERENCE_STREAM_REMOVED);
                    message.put("streamId", stream.getId());
                    message.put("roomId", room.getId());
                    message.put("attributes", stream.getAttributes());

                    synchronized (CallbackRegistry.lock) {
                        message.put("requestId", ++CallbackRegistry.requestCounter);
                    }
                    milatroClient.getChatManager().send(message);

                    removeStream(stream);
                }
            } catch (JSONException e) {
            }
        }
    };

    /**
     * The "endCall" event is only logged; no teardown happens here.
     */
    public EventListener onDisconnectListener = new EventListener() {
        @Override
        public void onEvent(JSONArray jsonArray, ResponseCallback responseCallback) {
            log("OnDisconnect: " + jsonArray.toString());
        }
    };

    /**
     * stream.detachView() runs on the caller's thread; the rest of the teardown goes to the handler, after
     * any tasks already queued there, such as a pending swap in addStream.
     */
    public void removeStream(MilatroStream stream) {
        stream.detachView();
        handler.post(new StreamRemoveTask(this, stream));
    }

    /**
     * Null is a no-op. stream.peerConnection is cleared after dispose so a second call skips it. The server
     * gets "unpublish" when stream.isLocal() is true and "unsubscribe" otherwise. The listener hears
     * about it only when the response's first element is true, and by then the stream is already
     * torn down. A malformed response is printed and the listener is not called.
     */
    public void releaseStream(final MilatroStream stream) {
        if (stream == null) {
            return;
        }
        if (stream.peerConnection != null) {
            stream.peerConnection.dispose();
            stream.peerConnection = null;
        }
        if (stream.getView() != null) {
            // The view is released here but not detached; removeStream detaches it before queuing
            // this teardown.
            stream.getView().release();
        }
        // Media is cleared before the server request, so it is gone whatever the reply says.
        stream.clearMedia();

        if (stream.isLocal()) {
            sendRequest("unpublish", stream.getId(), new ResponseCallback() {
                @Override
                public void onResponse(JSONArray jsonArray) {
                    try {
                        boolean success = jsonArray.getBoolean(0);
                        if (success) {
                            if (room != null) {
                                MilatroRoomListener listener = room.getListener();
                                if (listener != null) {
                                    listener.onStreamUnPublished(stream);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            sendRequest("unsubscribe", stream.getId(), new ResponseCallback() {
                @Override
                public void onResponse(JSONArray jsonArray) {
                    try {
                        boolean success = jsonArray.getBoolean(0);
                        if (success) {
                            if (room != null) {
                                MilatroRoomListener listener = room.getListener();
                                if (listener != null) {
                                    listener.onStreamUnSubscribed(stream);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
    //</editor-fold>

    public EventListener signalingListener = new SignalingMessageListener(this);

    /**
     * One observer is made per PeerConnection, and it ties WebRTC callbacks to the stream and
     * SdpHandler it was built with. Only ICE gathering completion and the arrival of remote media
     * are acted on; the other callbacks do nothing.
     */
    private class PeerObserver implements PeerConnection.Observer {
        public SdpHandler sdpHandler;
        public MilatroStream remoteStream;

        public PeerObserver(SdpHandler sdpHandler, MilatroStream stream) {
            this.sdpHandler = sdpHandler;
            this.remoteStream = stream;
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {

        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {

        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
            if (iceGatheringState == PeerConnection.IceGatheringState.COMPLETE) {
                // The flag is set on the WebRTC callback thread before IceGatheringCompleteTask is
                // queued. onCreateSuccess keeps a created description only once this flag is true.
                this.sdpHandler.localDescriptionReady = true;

                handler.post(new IceGatheringCompleteTask(sdpHandler));
            }
        }

        @Override
        public void onIceCandidate(IceCandidate iceCandidate) {

        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {

        }

        @Override
        public void onAddStream(MediaStream mediaStream) {
            // Local (published) streams do not report remote media.
            if (sdpHandler.stream != null && sdpHandler.stream.isLocal()) {
                return;
            }

            log("============= on stream media available");
            // A media stream with neither video nor audio tracks is ignored.
            if (mediaStream.videoTracks.size() > 0 || mediaStream.audioTracks.size() > 0) {
                if (remoteStream != null) {
                    // The media stream is set before notifying, and subscribe checks it: a
                    // non-null value makes subscribe skip building another connection.
                    remoteStream.setMediaStream(mediaStream);
                    notifyMediaAvailable(remoteStream);
                }
            }
        }

        @Override
        public void onRemoveStream(MediaStream mediaStream) {

        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {

        }

        @Override
        public void onRenegotiationNeeded() {
        }

        @Override
        public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {

        }
    }

    /**
     * Does nothing when the stream has no listener attached.
     */
    public void notifyMediaAvailable(MilatroStream stream) {
        MilatroStream.MilatroStreamListener listener = stream.getStreamListener();
        if (listener != null) {
            listener.onStreamMediaAvailable(stream);
        }
    }

    /**
     * Receives SDP callbacks for one stream and moves each one onto the handler thread, so they
     * run in order with the other posted tasks. mode is "publish" or "subscribe" and doubles as
     * the name of the request sent to the server.
     */
    class SdpHandler implements SdpObserver {
        public SessionDescription localDescription = null;
        public MilatroStream stream;
        public boolean isPublish = false;
        public String mode = "subscribe";
        /**
         * Set by PeerObserver when ICE gathering completes, and read in onCreateSuccess.
         */
        public boolean localDescriptionReady = false;

        public SdpHandler(MilatroStream stream, boolean isPublish) {
            this.stream = stream;
            this.isPublish = isPublish;
            this.mode = isPublish ? "publish" : "subscribe";
        }

        @Override
        public void onCreateSuccess(final SessionDescription sessionDescription) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Once a description is kept, any later created description is dropped
                    // entirely and is not even applied to the connection.
                    if (localDescription != null) {
                        return;
                    }
                    // Before gathering completes, the description is applied to the connection but
                    // not kept. onSetSuccess then finds localDescription null and sends nothing.
                    if (localDescriptionReady) {
                        localDescription = sessionDescription;
                        stream.setLocalDescription(localDescription);
                    }

                    // setLocalDescription is skipped when stream.peerConnection is null or its ICE state is
                    // CLOSED.
                    if (stream.peerConnection != null && stream.peerConnection.iceConnectionState() != PeerConnection.IceConnectionState.CLOSED) {
                        stream.peerConnection.setLocalDescription(SdpHandler.this, sessionDescription);
                    }
                }
            });
        }

        @Override
        public void onSetSuccess() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Nothing goes to the server until a kept description exists, nor after release.
                    if (localDescription == null || stream.peerConnection == null) {
                        return;
                    }
                    // Send the local description to the server until a remote description is set.
                    if (stream.peerConnection.getRemoteDescription() == null) {
                        if (isPublish) {
                            // The publish request passes no extra object, so the array sent ends
                            // with the string "null".
                            JSONObject config = stream.getOptions("erizo");
                            log("publish: " + config.toString());
                            sendRequest(mode, config, null, new PublishResponse(SdpHandler.this));
                        } else {
                            final JSONObject json = stream.getOptions(null);
                            try {
                                // The subscribe payload is the stream's options plus its id. If
                                // the put fails, the payload goes out without the id.
                                json.put("streamId", stream.getId());
                            } catch (JSONException e) {
                            }
                            // SubscribeResponse also receives the exact payload that was sent.
                            sendRequest(mode, json, null, new SubscribeResponse(SdpHandler.this, json));
                        }
                    }
                }
            });
        }

        @Override
        public void onCreateFailure(String error) {
            log("SdpObserver#onCreateFailure: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            log("SdpObserver#onSetFailure: " + error);
        }
    }

    /**
     * Always sends two elements: options, then extra, or the string "null" (not JSON null) when
     * extra is null. For example, options={...} with extra=null gives [{...},"null"]. The callback
     * is passed through as given and may be null. The request is dropped when there is no connection.
     */
    public void sendRequest(String method, JSONObject options, JSONObject extra, ResponseCallback callback) {
        if (signalingConnection == null) {
            return;
        }
        JSONArray data = new JSONArray();
        data.put(options);
        if (extra != null) {
            data.put(extra);
        } else {
            data.put("null");
        }
        signalingConnection.emit(method, data, callback);
    }

    public void log(String message) {
    }

    /**
     * Each peer connection gets these three optional constraints and no mandatory ones.
     */
    public MediaConstraints createMediaConstraints() {
        MediaConstraints pcConstraints = new MediaConstraints();

        pcConstraints.optional.add(new MediaConstraints.KeyValuePair("RtpDataChannels", "true"));
        pcConstraints.optional.add(new MediaConstraints.KeyValuePair("EnableDtlsSrtp", "true"));
        pcConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));

        return pcConstraints;
    }

    /**
     * Makes the static peer-connection factory that publishing and subscribing share, with its EGL
     * context.
     */
    public final void createPeerConnectionFactory() {
        // Each call makes a new EglBase and factory and replaces the static ones. The EGL context
        // is shared by the encoder, the decoder and the capture SurfaceTextureHelper.
        eglBase = EglBase.create();
        eglBaseContext = eglBase.getEglBaseContext();

        PeerConnectionFactory.InitializationOptions initializationOptions = PeerConnectionFactory.InitializationOptions.builder(context.getApplicationContext()).createInitializationOptions();
        PeerConnectionFactory.initialize(initializationOptions);

        DefaultVideoEncoderFactory encoderFactory = null;
        DefaultVideoDecoderFactory decoderFactory = null;

        // The flags turn on the Intel VP8 hardware encoder and leave H.264 High Profile off.
        encoderFactory = new DefaultVideoEncoderFactory(eglBaseContext, true, false);
        decoderFactory = new DefaultVideoDecoderFactory(eglBaseContext);

        peerConnectionFactory = PeerConnectionFactory.builder()
                .setVideoEncoderFactory(encoderFactory)
                .setVideoDecoderFactory(decoderFactory)
                .createPeerConnectionFactory();
    }

    /**
     * Builds the static localStream. It always gets an audio track, and gets a video track from
     * the first camera that can be opened, preferring a front-facing one. It always makes a new
     * factory first.
     */
    public final void setupLocalMedia(MilatroStream stream, int resolution) {
        createPeerConnectionFactory();

        int videoWidth = 800;
        int videoHeight = 480;
        // Resolution 0, 1 and 2 select 800x480, 1280x720 and 1920x1080, and any other value keeps
        // the 800x480 default. For example, resolution 1 starts capture at 1280x720 and 30 frames
        // per second.
        switch (resolution) {
            case 0:
                videoWidth = 800;
                videoHeight = 480;
                break;
            case 1:
                videoWidth = 1280;
                videoHeight = 720;
                break;
            case 2:
                videoWidth = 1920;
                videoHeight = 1080;
                break;
        }

        MediaConstraints audioConstraints = new MediaConstraints();
        audioConstraints.optional.add(new MediaConstraints.KeyValuePair("googEchoCancellation2", "true"));
        audioConstraints.optional.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));

        localStream = peerConnectionFactory.createLocalMediaStream("ARDAMS");
        audioSource = peerConnectionFactory.createAudioSource(audioConstraints);
        localAudioTrack = peerConnectionFactory.createAudioTrack("ARDAMSa0", audioSource);
        localStream.addTrack(localAudioTrack);

        // Camera2 is used when the device supports it, else Camera1. The true argument makes
        // Camera1 capture to a texture.
        if (Camera2Enumerator.isSupported(context.getApplicationContext())) {
            videoCapturer = createCameraCapturer(new Camera2Enumerator(context.getApplicationContext()));
        } else {
            videoCapturer = createCameraCapturer(new Camera1Enumerator(true));
        }
        // Without a camera that can be opened, the local stream carries audio only.
        if (videoCapturer == null) {
            return;
        }
        surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglBaseContext);
        videoSource = peerConnectionFactory.createVideoSource(videoCapturer.isScreencast());
        // The capturer must be initialized with the helper and the source's capturer observer
        // before startCapture is called.
        videoCapturer.initialize(surfaceTextureHelper, context, videoSource.getCapturerObserver());
        videoCapturer.startCapture(videoWidth, videoHeight, 30);

        localVideoTrack = peerConnectionFactory.createVideoTrack("ARDAMSv0", videoSource);
        localVideoTrack.setEnabled(true);
        localStream.addTrack(localVideoTrack);
    }

    /**
     * Searches in two passes. Any front-facing camera that yields a capturer wins, and back-facing
     * cameras are tried only after that. Returns null when no capturer can be created, including
     * when there are no devices at all.
     */
    public final VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        final String[] deviceNames = enumerator.getDeviceNames();
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                final VideoCapturer capturer = enumerator.createCapturer(deviceName, null);

                if (capturer != null) {
                    return capturer;
                }
            }
        }
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                final VideoCapturer capturer = enumerator.createCapturer(deviceName, null);

                if (capturer != null) {
                    return capturer;
                }
            }
        }

        return null;
    }

    public final void connectWithToken(String token) {
        // A null token, or a decode that yields no string, returns before any connection attempt.
        if (token == null) {
            return;
        }
        String vccToken = null;

        try {
            vccToken = new String(Base64.decode(token.getBytes(), Base64.DEFAULT), "UTF-8");
            log("VC token decoded: " + vccToken);
        } catch (UnsupportedEncodingException ex) {
            log("Failed to decode token: " + ex.getMessage());
        }

        if (vccToken == null) {
            return;
        }

        try {
            JSONObject tokenObj = new JSONObject(vccToken);
            // A token without "host" throws JSONException, which is caught, so no connection is
            // attempted.
            String host = tokenObj.getString("host");
            if (!host.startsWith("https://")) {
                host = "https://" + host;
            }

            // The shared ConnectionManager is created on first use and reused afterwards.
            if (ConnectionManager.instance == null) {
                ConnectionManager.instance = new ConnectionManager(AppContext.instance);
            }
            ConnectionManager connectionManager = ConnectionManager.instance;
            // The connect result goes to this callback, which then sends the parsed token over the
            // new connection.
            ConnectCallback connectCallback = new ConnectCallback(this, tokenObj);
            ServerUrl serverUrl = new ServerUrl(host);
            ResultHolder future = new ResultHolder<>();
            SignalingTransport transport = new SignalingTransport(connectionManager, serverUrl);
            ConnectHandler connectHandler = new ConnectHandler(serverUrl, connectCallback, future, transport);
            transport.clients.add(new SignalingConnection(transport, "", connectHandler));
            // connect receives the same ResultHolder that was given to the ConnectHandler.
            transport.connect(future);
        } catch (JSONException e) {
        }
    }

    /**
     * Each entry needs "url", while "username" and "credential" default to the empty string. For
     * example, [{"url":u},{"username":x}] adds one server, u with empty credentials; the second
     * entry is printed and skipped. Entries are appended to the existing list.
     */
    public final void parseIceServers(JSONArray iceServersArray) {
        for (int i = 0; i < iceServersArray.length(); i++) {
            try {
                JSONObject item = iceServersArray.getJSONObject(i);

                String url = item.getString("url");
                String username = item.optString("username", "");
                String credential = item.optString("credential", "");
                PeerConnection.IceServer iceServer = new PeerConnection.IceServer(url, username, credential);
                iceServers.add(iceServer);
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
        }
    }
}
