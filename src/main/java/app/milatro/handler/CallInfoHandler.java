/*
 * Passes a server call-info message to the listener of the matching call: on the client's
 * executor, it parses the message and reads the call id and the info object. It then looks the
 * call up in the client's call-id map and hands the call and the info to the call's listener.
 */
package app.milatro.handler;

import app.milatro.network.packet.ServerMessage;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;

import org.json.JSONException;
import org.json.JSONObject;

public class CallInfoHandler extends ResponseHandler {

    @Override
    public void handle(final MilatroClient client, final ServerMessage message) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                message.parse();
                try {
                    String callId = message.getString("callId");
                    JSONObject info = (JSONObject) message.getObject("info");
                    MilatroCall call = client.getCallsByCallId().get(callId);
                    // Info for an unknown call, or for a call with no listener, is dropped
                    // silently.
                    if (call != null) {
                        MilatroCall.MilatroCallListener callListener = call.getCallListener();
                        if (callListener != null) {
                            callListener.onCallInfo(call, info);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
