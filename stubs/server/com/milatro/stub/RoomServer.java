/*
 * Serves each accepted TLS connection on its own thread for one HTTP request, routed by path:
 * handshake registers a Participant, send hands its packets to received, which updates the token
 * and stream maps and queues acks and room events on the participants' outgoing queues, and poll
 * returns what a session's queue holds. The maps are read and changed only under the instance
 * lock. A poll waits on its blocking queue outside that lock, so a long poll does not hold up send
 * requests. Tokens, sessions and streams live only in this process's memory.
 */
package com.milatro.stub;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLServerSocket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the video room (media) server that VideoRoomClient signals with over HTTPS; no
 * media is relayed. It runs in-process over TLS on its own loopback port, with the key of the
 * Milatro server replacement, and speaks the signaling transport's HTTP: GET handshake (a session
 * id), long-poll GET poll (the session's packets, gzip in chunks), POST send (the client's packets,
 * answered with a body read to the close). It checks each room token once, answers with the ICE
 * servers and the room's streams, answers publish and subscribe offers with an answer SDP made
 * from the offer (and a candidate), tells the room's participants onAddStream / onRemoveStream,
 * and acknowledges unpublish and unsubscribe.
 */
public class RoomServer {
    private static RoomServer instance;

    public final int port;
    private final SSLServerSocket serverSocket;
    /** Room tokens not used yet: token id to {roomId, userId, expires}. */
    private final Map<String, JSONObject> tokens = new HashMap<>();
    /** Signaling sessions by session id. */
    private final Map<String, Participant> participants = new HashMap<>();
    /** Published streams by stream id. */
    private final Map<String, Published> streams = new LinkedHashMap<>();

    private static class Participant {
        final String sid = UUID.randomUUID().toString();
        final LinkedBlockingQueue<JSONObject> outgoing = new LinkedBlockingQueue<>();
        int roomId;
        String userId;
    }

    private static class Published {
        Participant owner;
        JSONObject description;
        String sdp;
    }

    /** Returns the one running room server, starting it on the first call. */
    public static synchronized RoomServer start() {
        if (instance == null) {
            try {
                instance = new RoomServer();
            } catch (Exception e) {
                throw new IllegalStateException("room server stand-in did not start", e);
            }
        }
        return instance;
    }

    private RoomServer() throws Exception {
        serverSocket = (SSLServerSocket) MilatroServer.keyMaterial().getServerSocketFactory()
                .createServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        port = serverSocket.getLocalPort();
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = serverSocket.accept();
                    Thread connection = new Thread(() -> serve(socket), "room-server-connection");
                    connection.setDaemon(true);
                    connection.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, "room-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * A room token as the SDK reads it: Base64 of {host, secure, tokenId}, valid once for the
     * given time.
     */
    public synchronized String mint(int roomId, String userId, String host, long lifetimeMillis) throws JSONException {
        String tokenId = UUID.randomUUID().toString();
        tokens.put(tokenId, new JSONObject().put("roomId", roomId).put("userId", userId)
                .put("expires", System.currentTimeMillis() + lifetimeMillis));
        JSONObject token = new JSONObject().put("host", host).put("secure", true).put("tokenId", tokenId);
        return Base64.getEncoder().encodeToString(token.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** This server's address as a room token names it. */
    public String host() {
        return "127.0.0.1:" + port;
    }

    /** Serves one request of a connection, which is closed after the response. */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] requestLine = readLine(in).split(" ");
            int length = 0;
            String line;
            while (!(line = readLine(in)).isEmpty()) {
                if (line.toLowerCase().startsWith("content-length:")) {
                    length = Integer.parseInt(line.substring(15).trim());
                }
            }
            String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
            URI uri = URI.create(requestLine[1]);
            String query = uri.getQuery() == null ? "" : uri.getQuery();
            String sid = query.startsWith("sid=") ? query.substring(4) : "";
            OutputStream out = s.getOutputStream();
            switch (uri.getPath()) {
                case "/signaling/handshake":
                    byte[] handshake = new JSONObject().put("sid", join().sid).toString().getBytes(StandardCharsets.UTF_8);
                    out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + handshake.length
                            + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    out.write(handshake);
                    break;
                case "/signaling/send":
                    received(sid, new JSONArray(body));
                    out.write("HTTP/1.1 200 OK\r\nConnection: close\r\n\r\n{}".getBytes(StandardCharsets.US_ASCII));
                    break;
                case "/signaling/poll":
                    JSONArray packets = poll(sid);
                    if (packets == null) {
                        out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                        break;
                    }
                    ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                    try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                        gzip.write(packets.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Encoding: gzip\r\n"
                            + "Transfer-Encoding: chunked\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    byte[] bytes = zipped.toByteArray();
                    for (int i = 0; i < bytes.length; i += 256) {
                        int count = Math.min(256, bytes.length - i);
                        out.write((Integer.toHexString(count) + "\r\n").getBytes(StandardCharsets.US_ASCII));
                        out.write(bytes, i, count);
                        out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                    }
                    out.write("0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    break;
                default:
                    out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            }
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private synchronized Participant join() {
        Participant participant = new Participant();
        participants.put(participant.sid, participant);
        return participant;
    }

    /**
     * The packets waiting for a session, after waiting up to 10 s for the first; null for an
     * unknown session.
     */
    private JSONArray poll(String sid) throws InterruptedException {
        Participant participant;
        synchronized (this) {
            participant = participants.get(sid);
        }
        if (participant == null) {
            return null;
        }
        JSONArray packets = new JSONArray();
        JSONObject first = participant.outgoing.poll(10, TimeUnit.SECONDS);
        if (first != null) {
            List<JSONObject> rest = new ArrayList<>();
            participant.outgoing.drainTo(rest);
            packets.put(first);
            for (JSONObject packet : rest) {
                packets.put(packet);
            }
        }
        return packets;
    }

    /** Handles the client's packets in order; events before an accepted token are dropped. */
    private synchronized void received(String sid, JSONArray packets) throws JSONException {
        Participant from = participants.get(sid);
        for (int i = 0; from != null && i < packets.length(); i++) {
            JSONObject packet = packets.getJSONObject(i);
            String name = packet.optString("name");
            JSONArray args = packet.optJSONArray("args");
            int id = packet.optInt("id");
            if (name.equals("token")) {
                JSONObject token = tokens.remove(args.getJSONObject(0).optString("tokenId"));
                if (token == null || token.getLong("expires") < System.currentTimeMillis()) {
                    ack(from, id, new JSONArray().put("error").put("token refused"));
                    continue;
                }
                from.roomId = token.getInt("roomId");
                from.userId = token.getString("userId");
                JSONArray inRoom = new JSONArray();
                for (Published stream : streams.values()) {
                    if (stream.owner.roomId == from.roomId) inRoom.put(stream.description);
                }
                // The one ICE server handed to every client is a fixed STUN address on loopback,
                // not one this class opens; a real media server's list names servers it actually
                // provides.
                JSONObject ice = new JSONObject().put("url", "stun:127.0.0.1:3478");
                ack(from, id, new JSONArray().put("success").put(new JSONObject().put("id", from.roomId)
                        .put("iceServers", new JSONArray().put(ice)).put("streams", inRoom)));
            } else if (from.userId == null) {
                continue;
            } else if (name.equals("publish")) {
                JSONObject config = args.getJSONObject(0);
                Published stream = new Published();
                stream.owner = from;
                stream.sdp = config.getString("sdp");
                stream.description = new JSONObject().put("id", config.getString("id")).put("userId", from.userId)
                        .put("createdAt", config.optLong("createdAt")).put("attributes", config.optJSONObject("attributes"));
                streams.put(config.getString("id"), stream);
                ack(from, id, new JSONArray().put(answer(stream.sdp, "recvonly", null)));
                send(from, "signaling_message_erizo", candidate(new JSONObject().put("streamId", config.getString("id"))));
                toRoom(from.roomId, "onAddStream", stream.description);
            } else if (name.equals("subscribe")) {
                JSONObject options = args.getJSONObject(0);
                Published stream = streams.get(options.optString("streamId"));
                if (stream == null) {
                    ack(from, id, new JSONArray().put("error"));
                    continue;
                }
                ack(from, id, new JSONArray().put(answer(options.getString("sdp"), "sendonly", stream.sdp)));
                send(from, "signaling_message_erizo", candidate(new JSONObject().put("peerId", options.optString("streamId"))));
            } else if (name.equals("unpublish")) {
                Published stream = streams.get(args.optString(0));
                if (stream != null && stream.owner == from) {
                    unpublished(args.optString(0));
                }
                ack(from, id, new JSONArray().put(true));
            } else if (name.equals("unsubscribe")) {
                ack(from, id, new JSONArray().put(true));
            } else if (name.equals("disconnect")) {
                participants.remove(sid);
                for (String streamId : new ArrayList<>(streams.keySet())) {
                    if (streams.get(streamId).owner == from) unpublished(streamId);
                }
            }
        }
    }

    /** Forgets a stream and tells its room. */
    private void unpublished(String streamId) throws JSONException {
        Published stream = streams.remove(streamId);
        toRoom(stream.owner.roomId, "onRemoveStream", new JSONObject().put("id", streamId));
    }

    /** An erizo candidate message for the stream or peer named in target. */
    private static JSONObject candidate(JSONObject target) throws JSONException {
        // Unlike a real media server, which sends candidates for addresses where it receives
        // media, this always sends the same loopback host candidate on port 40000 for the audio
        // line, and this class opens no socket on that port.
        JSONObject candidate = new JSONObject().put("sdpMid", "audio").put("sdpMLineIndex", 0)
                .put("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 40000 typ host");
        return target.put("mess", new JSONObject().put("type", "candidate").put("candidate", candidate));
    }

    /**
     * The answer to an offer: its lines with each media direction set to direction, our setup
     * role, no candidates or sources, and, when media is given, the sources (msid) of media's
     * tracks of each kind.
     */
    private static String answer(String offer, String direction, String media) {
        // A WebRTC answerer puts its own ICE credentials and DTLS fingerprint into its answer;
        // this copies every other line of the offer as it is, so the answer carries the offerer's
        // ufrag, password and fingerprint back to it. When a published stream's SDP is given, each
        // answer section with an a=mid line gets the ssrc lines of the media section whose text
        // after "m=" starts with that mid value (for a mid of audio, the section beginning "audio
        // ...").
        StringBuilder answer = new StringBuilder();
        for (String line : offer.split("\r\n")) {
            if (line.startsWith("a=ssrc:") || line.startsWith("a=candidate")) continue;
            if (line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) line = "a=" + direction;
            if (line.equals("a=setup:actpass")) line = "a=setup:active";
            answer.append(line).append("\r\n");
            if (media != null && line.startsWith("a=mid:")) {
                for (String section : media.split("\r\nm=")) {
                    if (!section.startsWith(line.substring(6))) continue;
                    for (String source : section.split("\r\n")) {
                        if (source.startsWith("a=ssrc:")) answer.append(source).append("\r\n");
                    }
                }
            }
        }
        return answer.toString();
    }

    private void toRoom(int roomId, String event, JSONObject argument) throws JSONException {
        for (Participant participant : participants.values()) {
            if (participant.userId != null && participant.roomId == roomId) send(participant, event, argument);
        }
    }

    private static void send(Participant to, String event, JSONObject argument) throws JSONException {
        to.outgoing.add(new JSONObject().put("name", event).put("args", new JSONArray().put(argument)));
    }

    private static void ack(Participant to, int id, JSONArray args) throws JSONException {
        if (id != 0) to.outgoing.add(new JSONObject().put("ack", id).put("args", args));
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != '\n') {
            if (c == -1) throw new IOException("connection closed in the request head");
            if (c != '\r') line.append((char) c);
        }
        return line.toString();
    }
}
