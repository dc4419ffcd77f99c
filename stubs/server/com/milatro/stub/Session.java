package com.milatro.stub;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Stands in for one client's link on the Milatro server: reads the frames of the link (4-byte
 * big-endian length of what follows, 2-byte type, UTF-8 JSON body) and hands each to the server;
 * send() writes one frame. userId and deviceId are set once the client has authenticated.
 */
public class Session {
    public volatile String userId;
    public volatile String deviceId;
    private final MilatroServer server;
    private final Socket socket;
    private final DataOutputStream out;

    Session(MilatroServer server, Socket socket) throws IOException {
        this.server = server;
        this.socket = socket;
        this.out = new DataOutputStream(socket.getOutputStream());
    }

    /** Writes one frame; a link that fails to take it is closed. */
    public synchronized void send(int type, JSONObject body) {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        try {
            out.writeInt(bytes.length + 2);
            out.writeShort(type);
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            close();
        }
    }

    /** Drops the link, as a network failure would. */
    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        server.removed(this);
    }

    /** Reads frames until the link closes. */
    void readFrames() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                int length = in.readInt();
                int type = in.readUnsignedShort();
                byte[] body = new byte[length - 2];
                in.readFully(body);
                server.dispatch(this, type, new JSONObject(new String(body, StandardCharsets.UTF_8)));
            }
        } catch (Exception e) {
            close();
        }
    }
}
