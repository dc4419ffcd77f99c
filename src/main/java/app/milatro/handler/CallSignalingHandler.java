/*
 * Routes a signaling message for a known call, either straight into the call's peer connection or
 * into the client's pending-signal store. The work runs on the client's executor. The call is
 * looked up by id, and messages for unknown calls or for calls handled on another device are
 * dropped. Pending signals are keyed by the call id joined with the sender's device id, so signals
 * from each sending device are kept apart. A JSON error is printed and the message is abandoned.
 */
package app.milatro.handler;

import sdk.core.rtc.SignalingMessage;
import app.milatro.network.packet.ServerMessage;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;

import org.json.JSONException;
import org.json.JSONObject;

public class CallSignalingHandler extends ResponseHandler {

    @Override
    public void handle(final MilatroClient client, final ServerMessage message) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                message.parse();
                try {
                    String callId = message.getString("callId");
                    MilatroCall call = client.getCallsByCallId().get(callId);
                    if (call == null) {
                        return;
                    }
                    if (call.isHandledOnAnotherDevice()) {
                        return;
                    }
                    // A missing deviceId becomes the empty string, and the pending key is then
                    // just the call id.
                    String fromSessionId = message.getString("deviceId", "");
                    String signalType = message.getString("type");
                    String signalData = message.getString("data");
                    SignalingMessage signal = new SignalingMessage(signalType, signalData);

                    // For an outgoing call, every signal records its sender as the session id.
                    // Incoming calls keep the session id they already have and use it below to
                    // filter senders.
                    if (!call.isIncoming()) {
                        call.setSessionId(fromSessionId);
                    }
                    // This check runs only while the call is in status 1000, is still marked
                    // voice-only, and the signal is SDP. The data is parsed as JSON and its sdp
                    // text is split into CRLF lines. Only the first BUNDLE line is examined:
                    // a=group:BUNDLE audio video sets video, while a=group:BUNDLE audio does not.
                    if (call.getCallStatus() == 1000 && !call.isVideoCall() && signalType.equals("sdp")) {
                        // The call becomes a video call when the SDP bundle group lists video
                        String signalDataStr = new JSONObject(signalData).getString("sdp");
                        String[] sdpLines = signalDataStr.split("\r\n");
                        for (int i = 0; i < sdpLines.length; i++) {
                            String sdpLine = sdpLines[i];
                            if (sdpLine != null && sdpLine.contains("a=group:BUNDLE")) {
                                if (sdpLine.contains("video")) {
                                    call.setVideoCall(true);
                                }
                                break;
                            }
                        }
                    }
                    if (call.isIncoming()) {
                        // Incoming app-to-phone calls pass every signal to handleSdp, whatever its
                        // type.
                        if (call.isAppToPhoneCall()) {
                            JSONObject data = new JSONObject(signal.data);
                            call.getPeerConnection().handleSdp(call, data);
                        } else {
                            int callStatus = call.getCallStatus();
                            // Other incoming calls apply a signal only in status 200 or 1000, and
                            // only when it comes from the device recorded as the session. Anything
                            // else is queued.
                            if ((callStatus == 200 || callStatus == 1000) && call.getSessionId() != null && call.getSessionId().equals(fromSessionId)) {
                                JSONObject data = new JSONObject(signal.data);
                                if (signal.type.equalsIgnoreCase("sdp")) {
                                    call.getPeerConnection().handleSdp(call, data);
                                } else {
                                    // A candidate is applied at once only when the remote side is
                                    // ready and isMute is true. Otherwise it is queued on the
                                    // call's own client, and the signal is lost if that client is
                                    // null.
                                    if (call.isRemoteReady() && call.isMute()) {
                                        call.getPeerConnection().handleCandidate(data);
                                    } else {
                                        MilatroClient callClient = call.getClient();
                                        if (callClient != null) {
                                            callClient.addPendingSignal(call.getCallId() + fromSessionId, signal);
                                        }
                                    }
                                }
                            } else {
                                MilatroClient callClient = call.getClient();
                                if (callClient != null) {
                                    callClient.addPendingSignal(call.getCallId() + fromSessionId, signal);
                                }
                            }
                        }
                    } else {
                        // Outgoing internal calls that are not phone-to-app apply SDP at once,
                        // whatever the status. Every other outgoing signal goes into this
                        // handler's client queue.
                        if (call.isInternalCall() && !call.isPhoneToAppCall()) {
                            JSONObject data = new JSONObject(signal.data);
                            if (signal.type.equalsIgnoreCase("sdp")) {
                                call.getPeerConnection().handleSdp(call, data);
                            } else {
                                if ((call.getCallStatus() == 200 || call.getCallStatus() == 1000) && call.isMute() && call.isRemoteReady()) {
                                    call.getPeerConnection().handleCandidate(data);
                                } else {
                                    String pendingKey = call.getCallId() + fromSessionId;
                                    client.addPendingSignal(pendingKey, signal);
                                }
                            }
                        } else {
                            String pendingKey = call.getCallId() + fromSessionId;
                            client.addPendingSignal(pendingKey, signal);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
