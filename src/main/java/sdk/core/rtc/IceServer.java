/*
 * Holds one server entry as given; PeerConnectionWrapper turns each into the engine's IceServer.
 */
package sdk.core.rtc;

/**
 * One STUN/TURN server of a call, as the server lists it (urls, username, credential).
 */
public class IceServer {
    public final String url;
    public final String username;
    /**
     * Passed as the credential argument of the engine's IceServer.
     */
    public final String password;

    public IceServer(String url, String username, String password) {
        this.url = url;
        this.username = username;
        this.password = password;
    }
}
