/*
 * Marks the call found by callId as ended and tells its listener. It runs on the client's executor
 * and ignores unknown call ids.
 */
package app.milatro.handler;

import app.milatro.network.packet.ServerMessage;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;

import org.json.JSONException;

/**
 * Takes the other side's hang-up (CALL_STOP). The call gets the ended status 487, so a later
 * hangup() sends nothing back and only releases the media, and its listener hears ENDED.
 */
public class CallStopHandler extends ResponseHandler {

    @Override
    public void handle(final MilatroClient client, final ServerMessage message) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                message.parse();
                try {
                    // get, not remove: the call stays in getCallsByCallId after the stop.
                    MilatroCall call = client.getCallsByCallId().get(message.getString("callId"));
                    if (call == null) {
                        return;
                    }
                    // Status is set before the listener runs, so code inside the callback already
                    // sees 487.
                    call.setCallStatus(487);
                    call.setSignalingState(MilatroCall.SignalingState.ENDED);
                    MilatroCall.MilatroCallListener listener = call.getCallListener();
                    if (listener != null) {
                        // -1 takes the place of a SIP code, and the reason is empty, since only
                        // the callId is read from this frame.
                        listener.onSignalingStateChange(call, MilatroCall.SignalingState.ENDED, "Ended", -1, "");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
