/*
 * Holds one framed socket to the Milatro server. start opens a plain or TLS socket and hands
 * control to ConnectionHandle through onOpen. A daemon reader thread then turns frames into
 * ServerMessage objects for messageHandler until a read fails or running is cleared, and it always
 * ends by calling onClose. send writes frames from any thread, one at a time under the object's
 * lock. stop closes the socket, which makes the blocked reader fail and exit.
 */
package app.milatro.network;

import app.milatro.handler.MessageHandler;
import app.milatro.network.packet.ServerMessage;
import app.net.milatro.MilatroRequests;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collections;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

/**
 * The socket to the Milatro server. Each frame is a 4-byte big-endian length of what follows, a
 * 2-byte big-endian type (a RoomEventType constant) and the UTF-8 JSON body. start() opens the
 * socket and reads frames on its own thread while connectionHandle.running, handing each one to
 * messageHandler.
 */
public class ClientConnection {
    public ConnectionHandle connectionHandle;
    public MessageHandler messageHandler = new MessageHandler();
    public String host;
    public int port;
    public boolean secure;
    public String sniName;
    private Socket socket;
    private DataOutputStream out;

    /**
     * host may be an address literal; sniName is the server's DNS name, sent as the TLS server
     * name when secure.
     */
    public ClientConnection(ConnectionHandle connectionHandle, String host, int port, boolean secure, String sniName) {
        this.connectionHandle = connectionHandle;
        this.host = host;
        this.port = port;
        this.secure = secure;
        this.sniName = sniName;
    }

    /**
     * Opens the socket (TLS from MilatroRequests.createTrustedSocketFactory when secure), tells
     * the handle the link is open and starts the reader thread. A socket that cannot be opened is
     * reported to the handle, which may try again, and the exception is thrown on.
     */
    public void start() throws Exception {
        try {
            if (secure) {
                SSLSocket sslSocket = (SSLSocket) MilatroRequests.createTrustedSocketFactory().createSocket();
                SSLParameters parameters = sslSocket.getSSLParameters();
                // The TLS server name comes from sniName rather than host, so a host given as an
                // address literal still presents the server's DNS name in the handshake.
                parameters.setServerNames(Collections.singletonList(new SNIHostName(sniName)));
                sslSocket.setSSLParameters(parameters);
                socket = sslSocket;
            } else {
                socket = new Socket();
            }
            socket.connect(new InetSocketAddress(host, port));
            if (secure) {
                ((SSLSocket) socket).startHandshake();
            }
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        } catch (Exception e) {
            // Any half-open socket is closed before another attempt is scheduled; the exception
            // still reaches the caller afterwards.
            MilatroRequests.closeQuietly(socket);
            connectionHandle.reconnect();
            throw e;
        }
        final DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        // running is set before onOpen, so the reader loop's condition holds and a close during
        // authentication can count as a drop in onClose.
        connectionHandle.running = true;
        connectionHandle.onOpen(this);
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (connectionHandle.running) {
                        // The length counts the 2-byte type plus the body, so the body is length -
                        // 2 bytes; for example, a 12-byte JSON body arrives with length 14.
                        int length = in.readInt();
                        int type = in.readShort();
                        byte[] body = new byte[length - 2];
                        in.readFully(body);
                        // Frames are dispatched on this reader thread, one after another, in
                        // arrival order.
                        messageHandler.dispatch(new ServerMessage(type, body), ClientConnection.this);
                    }
                } catch (IOException e) {
                    // the link is closed: stop() was called or the server went away
                } finally {
                    // This runs on every exit, including the normal one after running is cleared,
                    // so onClose always hears of the close and decides whether it was a drop.
                    MilatroRequests.closeQuietly(socket);
                    connectionHandle.onClose(ClientConnection.this);
                }
            }
        }, "milatro-connection");
        // A daemon thread, so an open link does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Writes one frame. Throws when the socket is not open.
     */
    public synchronized void send(ServerMessage message) throws IOException {
        // out is set only after a successful connect, so an early send fails at once.
        if (out == null) {
            throw new IOException("Connection is not open.");
        }
        byte[] body = message.toBytes();
        // Mirrors the reader: the length written includes the 2-byte type, so a 12-byte body gives
        // 14.
        out.writeInt(body.length + 2);
        out.writeShort(message.type);
        out.write(body);
        out.flush();
    }

    public boolean isRunning() {
        // Looks only at the socket, not at connectionHandle; it is false before start and after
        // stop or close.
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    /**
     * Closes the socket; the reader thread then ends.
     */
    public void stop() {
        // Closing makes the reader's blocked read throw IOException, which ends its loop and leads
        // to onClose.
        MilatroRequests.closeQuietly(socket);
    }
}
