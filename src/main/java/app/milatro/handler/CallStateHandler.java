/*
 * Maps a remote state code to a SignalingState and applies it to the call found by callId. For an
 * incoming call answered elsewhere, it only marks the call as such and leaves status and state as
 * they were. Frames for unknown call ids are dropped. The work runs on the client's executor,
 * after parse.
 */
package app.milatro.handler;

import app.milatro.network.packet.ServerMessage;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;

import org.json.JSONException;

/**
 * Takes the other side's call state (CALL_STATE): 180 rings, 200 answers, 486 and 603 are busy
 * and any other code ends the call. The call keeps the code as its status (487, the ended status,
 * for an end), and its listener hears the new state with the SIP code and reason. A 200 for a
 * call incoming here means another device of this user answered it.
 */
public class CallStateHandler extends ResponseHandler {

    @Override
    public void handle(final MilatroClient client, final ServerMessage message) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                message.parse();
                try {
                    MilatroCall call = client.getCallsByCallId().get(message.getString("callId"));
                    if (call == null) {
                        return;
                    }
                    // For example, 486 and 603 both give BUSY, while 404 falls to ENDED.
                    int code = message.getInt("code");
                    MilatroCall.SignalingState state;
                    String reason;
                    if (code == 180) {
                        state = MilatroCall.SignalingState.RINGING;
                        reason = "Ringing";
                    } else if (code == 200) {
                        state = MilatroCall.SignalingState.ANSWERED;
                        reason = "Answered";
                    } else if (code == 486 || code == 603) {
                        state = MilatroCall.SignalingState.BUSY;
                        reason = "Busy";
                    } else {
                        state = MilatroCall.SignalingState.ENDED;
                        reason = "Ended";
                    }
                    MilatroCall.MilatroCallListener listener = call.getCallListener();
                    // This check runs after the mapping, so the listener still gets ANSWERED, and
                    // it returns before status and state change.
                    if (code == 200 && call.isIncoming()) {
                        call.setHandledOnAnotherDevice(true);
                        if (listener != null) {
                            listener.onHandledOnAnotherDevice(call, state, "This call is handled from another device.");
                        }
                        return;
                    }
                    // An ended call always stores 487; any other state keeps the received code, so
                    // 404 becomes 487 and 180 stays 180.
                    call.setCallStatus(state == MilatroCall.SignalingState.ENDED ? 487 : code);
                    call.setSignalingState(state);
                    if (listener != null) {
                        // The server's own reason text, or "" when it is absent, follows the fixed
                        // reason and code.
                        listener.onSignalingStateChange(call, state, reason, code, message.getString("reason", ""));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
