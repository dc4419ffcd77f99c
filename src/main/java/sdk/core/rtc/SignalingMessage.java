/*
 * Holds a signal as text, parsed only when it is used.
 */
package sdk.core.rtc;

/**
 * One relayed call signal: its type ("sdp" or "candidate") and its data as JSON text.
 */
public class SignalingMessage {
    public final String type;
    /**
     * RemoteDescription parses this with new JSONObject when it drains queued candidates.
     */
    public final String data;

    public SignalingMessage(String type, String data) {
        this.type = type;
        this.data = data;
    }
}
