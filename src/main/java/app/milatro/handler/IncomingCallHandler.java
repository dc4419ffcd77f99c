/*
 * Builds an incoming MilatroCall from the server's push on the client's executor. It fills in the
 * ids, video flag and custom data, then registers the call in both lookups before telling the app.
 */
package app.milatro.handler;

import app.milatro.network.packet.ServerMessage;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.listener.MilatroConnectionListener;

import org.json.JSONException;

/**
 * Takes an incoming call (CALL_START_FROM_SERVER): a new incoming MilatroCall whose session is
 * the caller's device, registered under its callId, with the message kept in the pending
 * requests for initAnswer. The app hears of it through onIncomingCall.
 */
public class IncomingCallHandler extends ResponseHandler {

    @Override
    public void handle(final MilatroClient client, final ServerMessage message) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                message.parse();
                try {
                    String callId = message.getString("callId");
                    // from and to are required; a missing one throws, and no call is created.
                    MilatroCall call = new MilatroCall(client.getContext(), client, message.getString("from"), message.getString("to"));
                    call.setCallId(callId);
                    // deviceId and custom are optional, defaulting to "" and null.
                    call.setSessionId(message.getString("deviceId", ""));
                    call.setVideoCall(message.getBoolean("video"));
                    call.setCustom(message.getString("custom", null));
                    client.getCallsByCallId().put(callId, call);
                    // Keyed by callId, the same key as the call map, so the answer side can find
                    // the original frame.
                    client.getPendingRequests().put(callId, message);
                    MilatroConnectionListener listener = client.getConnectionListener();
                    // Both registrations happen first, so the app may answer from inside
                    // onIncomingCall.
                    if (listener != null) {
                        listener.onIncomingCall(call);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
