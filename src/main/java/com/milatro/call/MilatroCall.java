/*
 * Manages one client-side voice or video call. It sends call-control requests (start, state, stop,
 * DTMF, transfer, hold) through the client's chat manager, owns the peer connection, both media
 * streams and their renderers, and reports progress to a MilatroCallListener. An incoming call
 * goes through initAnswer, which reads ICE servers from the pending request and builds the
 * PeerConnectionWrapper, and then answer, which applies the SDP offer and ICE candidates buffered
 * under callId plus sessionId. callStatus moves to 180 in initAnswer, 200 in answer, 1000 when
 * media connects from 200 and 487 in hangup, and several methods check these values. The static
 * sharedAudio router and the CallbackRegistry counters are shared by every call, and makeCall,
 * initAnswer, answer, hangup and setCallListener do their work on the client's executor.
 */
package com.milatro.call;

import app.net.milatro.MilatroRequests;
import sdk.core.rtc.OfferOptions;
import sdk.core.rtc.IceCandidateInfo;
import sdk.core.rtc.IceServer;
import sdk.core.rtc.PeerConnectionWrapper;
import sdk.core.rtc.SdpMessage;
import sdk.core.rtc.SignalingMessage;
import sdk.core.common.AudioRouter;
import app.common.CallbackRegistry;
import app.milatro.network.packet.ServerMessage;
import app.milatro.network.packet.RoomEventType;
import sdk.shared.util.media.ConstraintUtils;

import android.content.Context;
import android.media.AudioManager;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.exception.MilatroException;
import com.milatro.listener.StatusListener;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.SurfaceViewRenderer;

public class MilatroCall {

    /**
     * Signaling progress reported through onSignalingStateChange. This class assigns only ANSWERED
     * and ENDED directly; any other value arrives through setSignalingState.
     */
    public enum SignalingState {
        CALLING(0), RINGING(1), ANSWERED(2), BUSY(3), ENDED(4);

        public final short value;

        SignalingState(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }
    }

    /**
     * Reported by the peer observer when the wrapper's connection state becomes CONNECTED or
     * DISCONNECTED; other connection states are not forwarded to listeners.
     */
    public enum MediaState {
        CONNECTED(0), DISCONNECTED(1);

        public final short value;

        MediaState(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }
    }

    /**
     * One audio router for the whole process. makeCall or answer creates it lazily with the
     * context and video flag of whichever call needs it first. hangup stops and clears it, and
     * cleanup does so only when it releases the last call. Later calls reuse the existing router
     * as it is.
     */
    public static AudioRouter sharedAudio;
    /**
     * Numeric progress code. initAnswer writes 180, answer writes 200, a media connect from 200
     * writes 1000 and hangup writes 487. hangup sends nothing when it is 486, 603 or 487, and
     * hold, unHold and transferToUserId require 200 or 1000.
     */
    public int callStatus;
    public MilatroClient client;
    public MilatroCallListener callListener;
    public String callId;
    public String customId;
    public String from;
    public String to;
    public boolean appToPhoneCall;
    public boolean phoneToAppCall;
    public boolean incoming;
    public boolean reconnecting;
    /**
     * answer drains buffered remote ICE candidates only when this is true; restartIce resets it to
     * false.
     */
    public boolean remoteReady;
    /**
     * When set, initAnswer reports onHandledOnAnotherDevice and stops, answer reports error -2,
     * and hangup skips all messages to the server.
     */
    public boolean handledOnAnotherDevice;
    public String custom;
    public String sessionId;
    public String fromAlias;
    public String toAlias;
    public String customDataFromServer;
    public int quality;

    public MediaStream localStream;
    public MediaStream remoteStream;
    public SurfaceViewRenderer localView;
    public SurfaceViewRenderer remoteView;
    public EglBase.Context eglContext;
    public PeerConnectionWrapper peerConnection;
    public Context context;
    public boolean muted;
    /**
     * makeCall overwrites this with the fresh request id of its CALL_START and registers the call
     * under that id in the client's callsById map.
     */
    public int sipCode;
    public SignalingState signalingState;
    public boolean holdRequested;
    public boolean onHold;
    /**
     * Count of consecutive stats samples without newly received bytes, kept by StatsTimerListener.
     * It resets to 0 when bytes arrive or after it triggers restartIce.
     */
    public int tickCount;
    /**
     * Cumulative received-byte total from the previous stats sample, used to compute each tick's
     * delta.
     */
    public long lastBytesReceived;
    public boolean internalCall;
    public boolean videoCall;
    /**
     * startTimer creates the timer and its task; hangup and cleanup cancel both and set them to
     * null.
     */
    public Timer timer;
    public TimerTask timerTask;

    /**
     * Passed to every sharedAudio.start call. On any of the four focus-gain changes it reapplies
     * the router's current focus state. Focus losses are ignored, and so is every change while no
     * router exists.
     */
    public static AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Reads the static field once, so a concurrent hangup that nulls sharedAudio cannot
            // cause a null dereference between the check and the calls below.
            AudioRouter audio = sharedAudio;
            if (audio == null)
                return;

            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                    audio.updateFocus(audio.focusState);
                    break;

                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
                    audio.updateFocus(audio.focusState);
                    break;
            }
        }
    };

    /**
     * Bridges wrapper events back to this call. Local ICE candidates and SDP descriptions go to
     * the server as CALL_SDP_CANDIDATE requests, each with a fresh request id. Connection changes
     * drive callStatus and onMediaStateChange, and a remote stream is stored and announced.
     */
    public PeerConnectionWrapper.Observer peerObserver = new PeerConnectionWrapper.Observer() {
        @Override
        public void onIceCandidate(IceCandidateInfo candidate) {
            try {
                JSONObject data = new JSONObject();
                data.put("sdpMid", candidate.sdpMid);
                data.put("sdpMLineIndex", candidate.sdpMLineIndex);
                data.put("candidate", candidate.candidate);

                ServerMessage request = new ServerMessage(RoomEventType.CALL_SDP_CANDIDATE);
                request.put("callId", callId);
                synchronized (CallbackRegistry.lock) {
                    // Request ids come from one process-wide counter. Incrementing it under
                    // CallbackRegistry.lock keeps the ids unique when several threads build
                    // requests at once.
                    request.put("requestId", ++CallbackRegistry.requestCounter);
                }
                request.put("type", "candidate");
                request.put("data", data);

                // Before media connects (status below 1000) the candidate is always sent.
                // Afterwards it is sent only while the client reports a connection and is
                // otherwise dropped. For example, status 200 sends it, but status 1000 with the
                // client offline drops it.
                if (callStatus < 1000) {
                    client.getChatManager().send(request);
                } else if (client.isConnected()) {
                    client.getChatManager().send(request);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        @Override
        public void onConnectionStateChange(String connectionState, ConnectionState cState) {
            if (cState == ConnectionState.CONNECTED) {
                // Only an answered call (200) is promoted to 1000. A call in any other status
                // keeps that status, yet listeners still hear CONNECTED.
                if (callStatus == 200) {
                    setCallStatus(1000);
                }

                if (callListener != null) {
                    callListener.onMediaStateChange(MilatroCall.this, MediaState.CONNECTED);
                }
            }

            if (cState == ConnectionState.DISCONNECTED && callListener != null) {
                callListener.onMediaStateChange(MilatroCall.this, MediaState.DISCONNECTED);
            }
        }

        @Override
        public void onAddStream(MediaStream stream) {
            remoteStream = stream;
            if (callListener != null) {
                callListener.onRemoteStream(MilatroCall.this);
            }
            // Pushes the current mute flag to the wrapper again once the remote stream is
            // attached, so a mute set before this point is reapplied.
            peerConnection.setMuted(muted);
        }

        @Override
        public void onLocalDescription(SdpMessage message) {
            try {
                JSONObject data = new JSONObject();
                data.put("sdp", message.sdp);
                // Maps the SDP type to its lowercase wire name. Any other type leaves "type"
                // absent from data.
                if (message.type == SdpMessage.SdpType.OFFER) {
                    data.put("type", "offer");
                } else if (message.type == SdpMessage.SdpType.ANSWER) {
                    data.put("type", "answer");
                } else if (message.type == SdpMessage.SdpType.PRANSWER) {
                    data.put("type", "pranswer");
                }
                // Descriptions share the CALL_SDP_CANDIDATE event with candidates and are told
                // apart by the outer "type", "sdp" here versus "candidate". Unlike candidates,
                // they are sent regardless of callStatus or connection state.
                ServerMessage request = new ServerMessage(RoomEventType.CALL_SDP_CANDIDATE);
                request.put("callId", callId);
                request.put("data", data);
                synchronized (CallbackRegistry.lock) {
                    request.put("requestId", ++CallbackRegistry.requestCounter);
                }
                request.put("type", "sdp");
                client.getChatManager().send(request);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Callback interface for call events.
     */
    public interface MilatroCallListener {
        /**
         * This class calls it with sipCode -1 and an empty sipReason. The reason is "Ended" from
         * initAnswer or "Starting" from answer.
         */
        void onSignalingStateChange(MilatroCall milatroCall, SignalingState signalingState, String reason, int sipCode, String sipReason);

        /**
         * Codes raised in this class: -1 when the client is not connected, -2 when the call was
         * answered on another device, -3 when the incoming request is malformed.
         */
        void onError(MilatroCall milatroCall, int code, String description);

        void onHandledOnAnotherDevice(MilatroCall milatroCall, SignalingState signalingState, String description);

        void onMediaStateChange(MilatroCall milatroCall, MediaState state);

        void onLocalStream(MilatroCall milatroCall);

        void onRemoteStream(MilatroCall milatroCall);

        void onCallInfo(MilatroCall milatroCall, JSONObject jsonObject);
    }

    /**
     * Receives the result of one getStats request. StatsTimerListener implements it for idle
     * detection.
     */
    public interface CallStatsListener {
        void onCallStats(MilatroCallStats stats);
    }

    /**
     * Plain holder filled by the wrapper's getStats. StatsTimerListener treats callBytesReceived
     * as a running total and takes differences between samples.
     */
    public static class MilatroCallStats {
        public int callPacketsLost;
        public int callPacketsReceived;
        public int callBytesReceived;
        public long timeStamp;
    }

    /**
     * Called from initAnswer with the "data" object of the pending request, which is null when the
     * payload or "data" is absent. It takes the two users' aliases and the app server's custom data.
     */
    public void handleCallInfo(JSONObject callInfo) {
        // optString with a null fallback turns each missing key into null, overwriting any alias
        // or custom data set earlier through the setters.
        if (callInfo != null) {
            fromAlias = callInfo.optString("fromAlias", null);
            toAlias = callInfo.optString("toAlias", null);
            customDataFromServer = callInfo.optString("customDataFromYourServer", null);
        }
    }

    /**
     * Builds an incoming call without a callId and without any map registration. initAnswer looks
     * the pending request up by callId and returns quietly when none is found, so callId has to be
     * set first.
     */
    public MilatroCall(Context context, MilatroClient client, String from, String to) {
        this.context = context;
        this.client = client;
        this.from = from;
        this.to = to;
        this.incoming = true;
    }

    /**
     * Registers the call in the client's callsByCallId map under roomId. context is the client's,
     * which the audio router and the view getters need.
     */
    public MilatroCall(MilatroClient client, String roomId, String from, String to) {
        // incoming stays false here. hangup before answer or connect therefore sends state 486
        // instead of a stop, for example while the status is still the initial 0.
        this.callId = roomId;
        this.client = client;
        this.context = client.getContext();
        this.from = from;
        this.to = to;
        this.client.getCallsByCallId().put(roomId, this);
    }

    /**
     * Creates the renderer lazily on this call's context and reuses it until hangup or cleanup
     * releases and nulls it; the next call then makes a new one.
     */
    public SurfaceViewRenderer getLocalView() {
        if (this.localView == null) {
            this.localView = new SurfaceViewRenderer(context);
        }
        return this.localView;
    }

    public SurfaceViewRenderer getRemoteView() {
        if (this.remoteView == null) {
            this.remoteView = new SurfaceViewRenderer(context);
        }
        return this.remoteView;
    }

    public Context getContext() {
        return this.context;
    }

    public int getQuality() {
        return this.quality;
    }

    public void setQuality(int q) {
        this.quality = q;
    }

    public String getCallId() {
        return this.callId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public String getFrom() {
        return this.from;
    }

    public String getTo() {
        return this.to;
    }

    public int getSipCode() {
        return this.sipCode;
    }

    public boolean isVideoCall() {
        return videoCall;
    }

    public void setVideoCall(boolean videoCall) {
        this.videoCall = videoCall;
    }

    public boolean isPhoneToAppCall() {
        return this.phoneToAppCall;
    }

    public void setPhoneToAppCall(boolean phoneToApp) {
        this.phoneToAppCall = phoneToApp;
    }

    public boolean isAppToPhoneCall() {
        return this.appToPhoneCall;
    }

    public void setAppToPhoneCall(boolean appToPhone) {
        this.appToPhoneCall = appToPhone;
    }

    public String getCustom() {
        return this.custom;
    }

    public void setCustom(String custom) {
        this.custom = custom;
    }

    public int getCallStatus() {
        return callStatus;
    }

    public void setCallStatus(int status) {
        this.callStatus = status;
    }

    public PeerConnectionWrapper getPeerConnection() {
        return this.peerConnection;
    }

    public void setPeerConnection(PeerConnectionWrapper peerConnection) {
        this.peerConnection = peerConnection;
    }

    public boolean isMute() {
        return this.muted;
    }

    public void setLocalStream(MediaStream localStream) {
        this.localStream = localStream;
    }

    public void setRemoteStream(MediaStream remoteStream) {
        this.remoteStream = remoteStream;
    }

    public void setEglContext(EglBase.Context eglContext) {
        this.eglContext = eglContext;
    }

    public boolean isInternalCall() {
        return internalCall;
    }

    public void setInternalCall(boolean internalCall) {
        this.internalCall = internalCall;
    }

    public String getFromAlias() {
        return fromAlias;
    }

    public void setFromAlias(String fromAlias) {
        this.fromAlias = fromAlias;
    }

    public String getToAlias() {
        return toAlias;
    }

    public void setToAlias(String toAlias) {
        this.toAlias = toAlias;
    }

    public boolean isHoldRequested() {
        return holdRequested;
    }

    public void setHoldRequested(boolean holdRequested) {
        this.holdRequested = holdRequested;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public void setIncoming(boolean incoming) {
        this.incoming = incoming;
    }

    public boolean isRemoteReady() {
        return remoteReady;
    }

    public void setRemoteReady(boolean remoteReady) {
        this.remoteReady = remoteReady;
    }

    public boolean isReconnecting() {
        return reconnecting;
    }

    public void setReconnecting(boolean reconnecting) {
        this.reconnecting = reconnecting;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public boolean isHandledOnAnotherDevice() {
        return handledOnAnotherDevice;
    }

    public void setHandledOnAnotherDevice(boolean handledOnAnotherDevice) {
        this.handledOnAnotherDevice = handledOnAnotherDevice;
    }

    public String getCustomDataFromYourServer() {
        return customDataFromServer;
    }

    public void setCustomDataFromServer(String customDataFromServer) {
        this.customDataFromServer = customDataFromServer;
    }

    public String getCustomId() {
        return this.customId;
    }

    public void setCustomId(String customId) {
        this.customId = customId;
    }

    public MilatroCallListener getCallListener() {
        return this.callListener;
    }

    /**
     * The assignment is queued on the client's executor rather than made at once. Code that reads
     * callListener right after this returns can still see the old value.
     */
    public void setCallListener(final MilatroCallListener callListener) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                MilatroCall.this.callListener = callListener;
            }
        });
    }

    public MilatroClient getClient() {
        return client;
    }

    public SignalingState getState() {
        return signalingState;
    }

    public void setSignalingState(SignalingState signalingState) {
        this.signalingState = signalingState;
    }

    /**
     * Runs on the caller's thread, unlike makeCall. It throws at once when client is null, and
     * sends nothing when there is no chat manager.
     */
    public void sendDTMF(String digits, StatusListener listener) {
        if (client != null) {
            int rId;
            synchronized (CallbackRegistry.lock) {
                rId = ++CallbackRegistry.requestCounter;
            }
            // The listener is stored under the request id before the request is sent, so it is
            // already registered when any reply to that id comes back.
            CallbackRegistry.statusListeners.put(rId, listener);
            ServerMessage request = new ServerMessage(RoomEventType.CALL_DTMF);
            request.put("requestId", rId);
            request.put("callId", callId);
            request.put("digits", digits);
            if (client.getChatManager() != null) {
                client.getChatManager().send(request);
            }
        } else {
            throw new MilatroException("MilatroClient has not been initialized.");
        }
    }

    /**
     * Make a call
     */
    public void makeCall() {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (client != null) {
                    // A client without reconnect enabled is reported as not connected through
                    // onError -1, and no request is sent.
                    if (!client.isReconnectEnabled()) {
                        if (callListener != null) {
                            callListener.onError(MilatroCall.this, -1, "MilatroClient has not been connected yet.");
                        }
                        return;
                    }
                    // The first call that needs audio creates the shared router with its own video
                    // flag. The device-change callback is empty, so routing changes reach no
                    // listener.
                    if (sharedAudio == null) {
                        sharedAudio = AudioRouter.create(context, videoCall);
                        sharedAudio.start(new AudioRouter.Listener() {
                            @Override
                            public void onDevicesChanged(AudioRouter.Device activeDevice, Set<AudioRouter.Device> availableDevices) {
                            }
                        }, audioFocusListener);
                    }
                    synchronized (CallbackRegistry.lock) {
                        // The same fresh id is stored in sipCode, used as the callsById key and
                        // sent as requestId, so the call is registered before CALL_START leaves.
                        sipCode = ++CallbackRegistry.requestCounter;
                    }
                    MilatroCall.this.client.getCallsById().put(sipCode, MilatroCall.this);
                    ServerMessage request = new ServerMessage(RoomEventType.CALL_START);
                    request.put("requestId", sipCode);
                    request.put("toNumber", to);
                    request.put("fromNumber", from);
                    request.put("video", videoCall);
                    // custom is sent only when set, while video always carries the videoCall flag.
                    if (custom != null) {
                        request.put("custom", custom);
                    }
                    if (client.getChatManager() != null) {
                        client.getChatManager().send(request);
                    }
                } else {
                    throw new MilatroException("MilatroClient has not been initialized.");
                }
            }
        });
    }

    /**
     * Prepares an incoming call on the executor. It swaps in the given context and client,
     * acknowledges with state 180, and builds the peer connection from the pending request's ICE
     * servers. It stops early, building nothing, when the client is not reconnect-enabled, the
     * call is already ended (487), it is handled on another device, or no pending request exists
     * for callId.
     */
    public void initAnswer(final Context context, final MilatroClient milatroClient) {
        // The executor comes from this call's current client, not from milatroClient. Both
        // constructors set that client beforehand.
        this.client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (milatroClient != null) {
                    if (!milatroClient.isReconnectEnabled()) {
                        if (callListener != null) {
                            callListener.onError(MilatroCall.this, -1, "MilatroClient has not been connected yet.");
                        }
                        return;
                    }

                    // The 487 check comes before the other-device check, so an already ended call
                    // reports ENDED even when it was also handled elsewhere.
                    if (callStatus == 487) {
                        signalingState = SignalingState.ENDED;
                        if (callListener != null) {
                            callListener.onSignalingStateChange(MilatroCall.this, SignalingState.ENDED, "Ended", -1, "");
                        }
                        return;
                    }
                    if (handledOnAnotherDevice) {
                        if (callListener != null) {
                            callListener.onHandledOnAnotherDevice(MilatroCall.this, signalingState, "This call is handled from another device.");
                        }
                        return;
                    }
                    MilatroCall.this.context = context;
                    MilatroCall.this.client = milatroClient;
                    // State 180 goes out before the pending request is looked up, so it is sent
                    // even when initAnswer then returns because no request is found.
                    MilatroRequests.sendCallState(MilatroCall.this.client, callId, 180);
                    final ServerMessage requestData = MilatroCall.this.client.getPendingRequests().get(MilatroCall.this.callId);
                    if (requestData == null) {
                        return;
                    }
                    try {
                        requestData.parse();
                        JSONObject payload = requestData.data;
                        // Both the payload and its "data" member may be absent. objData is then
                        // null, and handleCallInfo leaves the aliases as they were.
                        JSONObject objData = payload != null ? payload.optJSONObject("data") : null;
                        JSONArray iceServersData = (JSONArray) requestData.getObject("iceServers");
                        List<IceServer> iceServers = new LinkedList<>();
                        // Each entry needs string urls, username and credential. org.json
                        // getString throws JSONException for a missing key, which the catch below
                        // reports as error -3, leaving no peer connection.
                        for (int i = 0; i < iceServersData.length(); i++) {
                            JSONObject iceServerData = iceServersData.getJSONObject(i);
                            String url = iceServerData.getString("urls");
                            String user = iceServerData.getString("username");
                            String pwd = iceServerData.getString("credential");
                            IceServer iceServer = new IceServer(url, user, pwd);
                            iceServers.add(iceServer);
                        }
                        // fromInternal false marks a phone-to-app call, which makes answer start
                        // the stats timer.
                        boolean fromInternal = requestData.getBoolean("fromInternal");
                        setPhoneToAppCall(!fromInternal);
                        handleCallInfo(objData);
                        // Status 180 and the wrapper are set only after all parsing succeeds, so a
                        // malformed request keeps the previous status and peerConnection.
                        setCallStatus(180);
                        setPeerConnection(new PeerConnectionWrapper(MilatroCall.this, iceServers, peerObserver));
                        peerConnection.setOfferSent(false);
                        // activeCallCount is incremented here and, for outgoing calls, by
                        // CallStartHandler. hangup decrements it when a peer connection exists.
                        CallbackRegistry.activeCallCount++;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (callListener != null) {
                            callListener.onError(MilatroCall.this, -3, "The incoming call request is malformed: " + e.getMessage());
                        }
                    }
                } else {
                    throw new MilatroException("MilatroClient has not been initialized.");
                }
            }
        });
    }

    /**
     * Completes an incoming call on the executor. It starts shared audio if needed, sends and
     * records state 200 and reports ANSWERED. It then applies the SDP offer buffered for this call
     * and, if the remote side is ready, feeds every queued ICE candidate to the peer connection.
     */
    public void answer() {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (client != null) {
                    if (!client.isReconnectEnabled()) {
                        if (callListener != null) {
                            callListener.onError(MilatroCall.this, -1, "MilatroClient has not been connected yet.");
                        }
                        return;
                    }
                    if (handledOnAnotherDevice) {
                        if (callListener != null) {
                            callListener.onError(MilatroCall.this, -2, "This call is answered from another device.");
                        }
                        return;
                    }
                    // peerConnection exists only after a successful initAnswer. Without it the
                    // task throws on the executor thread rather than in the caller.
                    if (peerConnection != null) {
                        if (sharedAudio == null) {
                            sharedAudio = AudioRouter.create(context, videoCall);
                            sharedAudio.start(new AudioRouter.Listener() {
                                @Override
                                public void onDevicesChanged(AudioRouter.Device activeDevice, Set<AudioRouter.Device> availableDevices) {
                                }
                            }, audioFocusListener);
                        }

                        MilatroRequests.sendCallState(client, callId, 200);
                        setCallStatus(200);
                        signalingState = SignalingState.ANSWERED;
                        if (callListener != null) {
                            callListener.onSignalingStateChange(MilatroCall.this, SignalingState.ANSWERED, "Starting", -1, "");
                        }
                        // Buffered signalling is keyed by callId concatenated with sessionId. For
                        // example, callId "c1" and sessionId "s9" give "c1s9", and a null
                        // sessionId gives "c1null".
                        String keyId = callId + sessionId;
                        SignalingMessage data = client.getSdpMessages().get(keyId);
                        // The offer is removed only after handleOffer returns normally. A
                        // malformed offer stays buffered, and its error is only printed.
                        if (data != null) {
                            try {
                                JSONObject sdpJsonObj = new JSONObject(data.data);
                                peerConnection.handleOffer(MilatroCall.this, sdpJsonObj);
                                client.getSdpMessages().remove(keyId);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Candidates are applied only when remoteReady is already set; otherwise
                        // answer leaves them in the queue.
                        if (remoteReady) {
                            LinkedBlockingQueue<SignalingMessage> iceQueue = client.getIceQueues().get(keyId);
                            if (iceQueue != null) {
                                // poll empties the queue one entry at a time. A candidate that
                                // fails to parse is skipped, and the rest are still applied.
                                while (!iceQueue.isEmpty()) {
                                    SignalingMessage iceData = iceQueue.poll();
                                    try {
                                        JSONObject iceJson = new JSONObject(iceData.data);
                                        peerConnection.addIceCandidate(iceJson);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        // Only phone-to-app calls get the once-per-second stats timer that can
                        // trigger restartIce.
                        if (phoneToAppCall) {
                            startTimer();
                        }
                    } else {
                        throw new MilatroException("initAnswer method has not been called.");
                    }
                } else {
                    throw new MilatroException("MilatroClient has not been initialized.");
                }
            }
        });
    }

    /**
     * Ends the call on the executor. It stops the stats timer and drops all buffered signalling
     * for the call. Unless the call is already over or handled elsewhere, it tells the server. It
     * then closes the peer connection, releases both views and stops shared audio.
     */
    public void hangup() {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (timerTask != null) {
                    timerTask.cancel();
                    timerTask = null;
                }
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                if (client != null) {
                    if (callId != null) {
                        String keyId = callId + sessionId;
                        client.getSdpMessages().remove(keyId);
                        client.getIceQueues().remove(keyId);
                        client.getPendingRequests().remove(callId);
                        // Nothing is sent when another device handled the call or the status is
                        // already 486, 603 or 487. A second hangup, after the first has set 487,
                        // therefore stays silent.
                        if (!handledOnAnotherDevice && callStatus != 486 && callStatus != 603 && callStatus != 487) {
                            // Incoming calls and answered or connected outgoing calls send a stop.
                            // An outgoing call in any other status, such as the initial 0, sends
                            // state 486 instead.
                            if (incoming || callStatus == 1000 ||
                                    callStatus == 200 ||
                                    callStatus == 487) {
                                MilatroRequests.sendCallStop(client, callId);
                            } else {
                                MilatroRequests.sendCallState(client, callId, 486);
                            }
                        }
                        client.getCallsByCallId().remove(callId);
                    }
                    setCallStatus(487);
                    signalingState = SignalingState.ENDED;
                    // isLastCall is read before the decrement. With a count of 1 this call is the
                    // last and close receives true; with a count of 2 it receives false.
                    boolean isLastCall = CallbackRegistry.activeCallCount <= 1;
                    if (peerConnection != null) {
                        CallbackRegistry.activeCallCount--;
                        peerConnection.close(isLastCall);
                        peerConnection = null;
                    }
                    if (localView != null) {
                        localView.release();
                        localView = null;
                    }
                    if (remoteView != null) {
                        remoteView.release();
                        remoteView = null;
                    }
                    // Unlike cleanup, which stops the router only for the last call, hangup stops
                    // and clears it whenever it exists.
                    if (sharedAudio != null) {
                        sharedAudio.stop();
                        sharedAudio = null;
                    }
                } else {
                    throw new MilatroException("MilatroClient has not been initialized.");
                }
            }
        });

    }

    /**
     * Stores the flag on the caller's thread even without a peer connection; onAddStream pushes it
     * to the wrapper again once a remote stream arrives.
     */
    public void mute(final boolean mute) {
        this.muted = mute;
        if (peerConnection != null) {
            peerConnection.setMuted(muted);
        }
    }

    /**
     * Does nothing until makeCall or answer has created the shared router.
     */
    public void setSpeakerphoneOn(final boolean on) {
        if (sharedAudio != null)
            sharedAudio.setSpeakerphoneOn(on);
    }

    public boolean isSpeakerPhoneOn() {
        // Reports false while no shared router exists.
        return sharedAudio != null && sharedAudio.audioManager.isSpeakerphoneOn();
    }

    /**
     * overlay is passed to setZOrderMediaOverlay. Nothing is rendered unless the local stream has
     * at least one video track.
     */
    public void renderLocalView(boolean overlay) {
        if (localStream != null && localStream.videoTracks != null && localStream.videoTracks.size() > 0) {
            SurfaceViewRenderer view = getLocalView();
            // The view is released before init so the same renderer can be initialised again on
            // repeated calls. The local preview is mirrored, and the remote view in
            // renderRemoteView is not.
            view.release();
            view.init(eglContext, null);
            view.setMirror(true);
            view.setZOrderMediaOverlay(overlay);
            // Only the first video track is drawn, even when the stream holds several.
            localStream.videoTracks.get(0).addSink(view);
        }
    }

    public void renderRemoteView(boolean overlay) {
        if (remoteStream != null && remoteStream.videoTracks != null && remoteStream.videoTracks.size() > 0) {
            SurfaceViewRenderer view = getRemoteView();
            view.release();
            view.init(eglContext, null);
            view.setMirror(false);
            view.setZOrderMediaOverlay(overlay);
            remoteStream.videoTracks.get(0).addSink(view);
        }
    }

    public void getStats(CallStatsListener listener) {
        // The wrapper delivers the sample to listener. Without a peer connection nothing happens,
        // and the listener is not called.
        if (peerConnection != null) {
            peerConnection.getStats(listener);
        }
    }

    public void enableVideo(boolean enable) {
        if (peerConnection != null) {
            peerConnection.enableVideo(enable);
        }
    }

    public void switchCamera(CameraVideoCapturer.CameraSwitchHandler handler) {
        if (peerConnection != null) {
            peerConnection.switchCamera(handler);
        }
    }

    public void sendCallInfo(JSONObject data) {
        MilatroRequests.sendCallInfo(client, data, callId);
    }

    /**
     * removeFromCalls decides whether the call is also removed from callsByCallId. Unlike hangup,
     * this sends nothing to the server and does not decrement activeCallCount. Like hangup, it
     * stops the stats timer.
     */
    public void cleanup(boolean removeFromCalls) {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (client != null) {
            if (callId != null) {
                // Buffered signalling is cleared only for a non-empty sessionId, whereas hangup
                // always removes the callId plus sessionId key.
                if (sessionId != null && sessionId.length() > 0) {
                    String keyId = callId + sessionId;
                    client.getSdpMessages().remove(keyId);
                    client.getIceQueues().remove(keyId);
                }
                client.getPendingRequests().remove(callId);
                if (removeFromCalls) {
                    client.getCallsByCallId().remove(callId);
                }
            }
            // Read without any decrement. With a count of 1 this call closes the connection as the
            // last one and also stops shared audio; with a higher count the router is kept.
            boolean isLastCall = CallbackRegistry.activeCallCount <= 1;
            if (peerConnection != null) {
                peerConnection.close(isLastCall);
                peerConnection = null;
            }
            if (localView != null) {
                localView.release();
                localView = null;
            }
            if (remoteView != null) {
                remoteView.release();
                remoteView = null;
            }
            if (isLastCall && sharedAudio != null) {
                sharedAudio.stop();
                sharedAudio = null;
            }
        } else {
            throw new MilatroException("MilatroClient has not been initialized.");
        }
    }

    /**
     * Sends state 486 at once on the caller's thread. It leaves callStatus, the peer connection,
     * views and timer as they are.
     */
    public void reject() {
        if (client != null) {
            MilatroRequests.sendCallState(client, callId, 486);
        } else {
            throw new MilatroException("MilatroClient has not been initialized.");
        }
    }

    public void transferToUserId(String toUserId, StatusListener listener) {
        if (client != null) {
            // Transfer is allowed only while answered or connected (200 or 1000). Otherwise the
            // listener gets error -2 and nothing is sent.
            if (callStatus != 200 && callStatus != 1000) {
                listener.onError(new MilatroError(-2, "Call not answered."));
                return;
            }
            int rId;
            synchronized (CallbackRegistry.lock) {
                rId = ++CallbackRegistry.requestCounter;
            }
            CallbackRegistry.statusListeners.put(rId, listener);
            ServerMessage request = new ServerMessage(RoomEventType.TRANSFER_CALL);
            request.put("requestId", rId);
            request.put("callId", callId);
            // This local shadows the to field, so the call's own destination is untouched. The
            // target is sent as an internal user whose number and alias are both toUserId.
            JSONObject to = new JSONObject();
            try {
                to.put("number", toUserId);
                to.put("type", "internal");
                to.put("alias", toUserId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            request.put("to", to);
            if (client.getChatManager() != null) {
                client.getChatManager().send(request);
            }
        } else {
            throw new MilatroException("MilatroClient has not been initialized.");
        }
    }

    public void hold(StatusListener listener) {
        // Video calls are refused with -1 and unanswered calls with -2. Otherwise the request is
        // sent and onHold is set at once, before any reply, which pauses idle counting in
        // StatsTimerListener.
        if (client != null) {
            if (videoCall) {
                listener.onError(new MilatroError(-1, "Only can hold a voice call."));
            } else if (callStatus != 200 && callStatus != 1000) {
                listener.onError(new MilatroError(-2, "Call not answered."));
            } else {
                int rId;
                synchronized (CallbackRegistry.lock) {
                    rId = ++CallbackRegistry.requestCounter;
                }
                CallbackRegistry.statusListeners.put(rId, listener);
                MilatroRequests.sendHold(client, rId, callId, true);
                onHold = true;
            }
        } else {
            throw new MilatroException("MilatroClient has not been initialized.");
        }
    }

    public void unHold(StatusListener listener) {
        // Checks the same conditions as hold and sends false. Clearing onHold lets
        // StatsTimerListener count idle ticks again.
        if (client != null) {
            if (videoCall) {
                listener.onError(new MilatroError(-1, "Only can unhold a voice call."));
            } else if (callStatus != 200 && callStatus != 1000) {
                listener.onError(new MilatroError(-2, "Call not answered."));
            } else {
                int rId;
                synchronized (CallbackRegistry.lock) {
                    rId = ++CallbackRegistry.requestCounter;
                }
                CallbackRegistry.statusListeners.put(rId, listener);
                MilatroRequests.sendHold(client, rId, callId, false);
                onHold = false;
            }
        } else {
            throw new MilatroException("MilatroClient has not been initialized.");
        }
    }

    /**
     * Sends a new offer with an ICE restart.
     */
    public void restartIce() {
        // Works on a local copy of the wrapper reference; nothing happens when there is no peer
        // connection.
        PeerConnectionWrapper wrapper = peerConnection;
        if (wrapper != null) {
            // Offer constraints are built on first use. Audio is always received, and video only
            // for video calls.
            if (wrapper.offerConstraints == null) {
                wrapper.offerConstraints = new MediaConstraints();
                ConstraintUtils.addPair("OfferToReceiveAudio", "true", wrapper.offerConstraints.mandatory);
                if (wrapper.call.isVideoCall()) {
                    ConstraintUtils.addPair("OfferToReceiveVideo", "true", wrapper.offerConstraints.mandatory);
                } else {
                    ConstraintUtils.addPair("OfferToReceiveVideo", "false", wrapper.offerConstraints.mandatory);
                }
            }
            ConstraintUtils.addPair("IceRestart", "true", wrapper.offerConstraints.mandatory);
            // Both flags are cleared before the new offer, so this call counts as not ready until
            // something sets remoteReady again.
            wrapper.call.setReconnecting(false);
            wrapper.call.setRemoteReady(false);
            OfferOptions offerOptions = new OfferOptions(true, wrapper.call);
            wrapper.peerConnection.createOffer(offerOptions, wrapper.offerConstraints);
        }
    }

    public void startTimer() {
        // Schedules a StatsTimerTask for this call to run at once and then every 1000 ms on the
        // Timer's own thread, apart from the client's executor.
        timer = new Timer();
        timerTask = new StatsTimerTask(this);
        timer.schedule(timerTask, 0L, 1000L);
    }
}
