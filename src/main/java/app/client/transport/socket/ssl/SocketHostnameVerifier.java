/*
 * Supplies a HostnameVerifier whose single check passes for any host name and any session.
 */
package app.client.transport.socket.ssl;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Hostname verifier of the SDK's trusted socket factory: accepts every host name, so the link
 * works with a server certificate made for another name (the SDK connects by address and names
 * the server only through SNI).
 */
public class SocketHostnameVerifier implements HostnameVerifier {

    @Override
    public boolean verify(String hostname, SSLSession session) {
        // Returning true means the name-to-certificate match never fails the handshake.
        return true;
    }
}
