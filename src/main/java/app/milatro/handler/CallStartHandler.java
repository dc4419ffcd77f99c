/*
 * Completes an outgoing call on the client's executor, not the reader thread. The call is found by
 * the request id makeCall used, and is then moved to the by-callId map where later call frames
 * find it. Only a successful reply builds the PeerConnectionWrapper from the reply's ICE servers
 * and starts the offer. Any missing field aborts the rest, with only a printed stack trace.
 */
package app.milatro.handler;

import app.common.CallbackRegistry;
import app.milatro.network.packet.ServerMessage;
import sdk.core.rtc.IceServer;
import sdk.core.rtc.PeerConnectionWrapper;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes the CALL_START reply. The call that makeCall keyed by the request id gets its callId, is
 * registered under it and starts its media by sending an offer. A refusal (r other than 0) goes
 * to the call's listener as an error with that code.
 */
public class CallStartHandler extends ResponseHandler {

    @Override
    public void handle(final MilatroClient client, final ServerMessage message) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Parsing happens here, on the executor, not on the reader thread.
                message.parse();
                try {
                    // remove, not get, so a duplicate reply for the same request finds null and is
                    // ignored.
                    MilatroCall call = client.getCallsById().remove(message.getInt("requestId"));
                    if (call == null) {
                        return;
                    }
                    int r = message.getInt("r");
                    if (r != 0) {
                        if (call.getCallListener() != null) {
                            call.getCallListener().onError(call, r, "Failed to make the call.");
                        }
                        // A refused call is never put in getCallsByCallId, so later frames for it
                        // are ignored.
                        return;
                    }
                    String callId = message.getString("callId");
                    call.setCallId(callId);
                    call.setInternalCall(message.getBoolean("toInternal"));
                    // Registered before the ICE servers are read; if a server entry lacks a field,
                    // the call stays registered with no peer connection.
                    client.getCallsByCallId().put(callId, call);
                    JSONArray iceServersData = message.data.getJSONArray("iceServers");
                    List<IceServer> iceServers = new LinkedList<>();
                    for (int i = 0; i < iceServersData.length(); i++) {
                        JSONObject iceServerData = iceServersData.getJSONObject(i);
                        // Each entry must have urls, username and credential as strings, or
                        // JSONException ends the setup.
                        iceServers.add(new IceServer(iceServerData.getString("urls"), iceServerData.getString("username"), iceServerData.getString("credential")));
                    }
                    call.setPeerConnection(new PeerConnectionWrapper(call, iceServers, call.peerObserver));
                    // Counted like an answered call's connection, which hangup uncounts.
                    CallbackRegistry.activeCallCount++;
                    // The offer is created only after setPeerConnection, so the call's own peer
                    // connection is the one producing it.
                    call.getPeerConnection().createOffer();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
