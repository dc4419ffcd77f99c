/*
 * Runs each HTTPS request on its own daemon thread. The thread opens the socket, writes the head
 * and body, parses the response head, and then forwards the raw body in chunks to the AppContext
 * loop. On the loop, a source Stream is wrapped by MilatroRequests.wrapBody, and its decoded
 * output is collected until the end. At the end the socket is closed, and the listener gets the
 * response with its body text, or the error. A failure before the body reaches the listener with a
 * null response.
 */
package app.net.milatro;

import app.net.async.AppContext;
import app.net.async.Stream;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

/**
 * HTTPS client of the room signaling transport. Each request opens its own TLS connection (socket
 * factory of MilatroRequests.createTrustedSocketFactory) and asks the server to close it after the
 * response. A thread per request connects, writes and reads; the status line and headers are
 * parsed there, and the body is decoded through MilatroRequests.wrapBody on the AppContext loop,
 * where the listener gets the whole response.
 */
public class ConnectionManager {
    public static ConnectionManager instance;

    public final AppContext appContext;

    /** Gets a response with its decoded body, or the error that ended the request. */
    public interface ResponseListener {
        void onResponse(Exception error, HttpResponse response);
    }

    public ConnectionManager(AppContext appContext) {
        this.appContext = appContext;
    }

    /**
     * Sends a request with an optional JSON body; the listener runs once on the loop.
     */
    public void execute(final String method, final URI uri, final String body, final ResponseListener listener) {
        // A new thread per call keeps blocking socket work off the loop; as a daemon it does not
        // keep the JVM running.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                request(method, uri, body, listener);
            }
        }, "ConnectionManager");
        thread.setDaemon(true);
        thread.start();
    }

    private void request(String method, URI uri, String body, final ResponseListener listener) {
        final Socket socket;
        final HttpResponse response;
        final InputStream in;
        try {
            // A URI with no port uses 443, the HTTPS default.
            int port = uri.getPort() == -1 ? 443 : uri.getPort();
            socket = MilatroRequests.createTrustedSocketFactory().createSocket(uri.getHost(), port);
        } catch (final Exception e) {
            post(() -> listener.onResponse(e, null));
            return;
        }
        try {
            // Without a body, no Content-Type or Content-Length header is sent and nothing is
            // written after the head.
            byte[] content = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // The target is the raw path plus the raw query, so percent-escapes go out unchanged,
            // for example /rooms?id=3.
            String target = uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
            // Connection: close asks the server to close the connection after the response, which
            // lets the body loop below read until end of stream.
            String head = method + " " + target + " HTTP/1.1\r\nHost: " + uri.getAuthority()
                    + "\r\nAccept-Encoding: gzip, deflate\r\nConnection: close\r\n"
                    + (body == null ? "" : "Content-Type: application/json\r\nContent-Length: " + content.length + "\r\n")
                    + "\r\n";
            OutputStream out = socket.getOutputStream();
            out.write(head.getBytes(StandardCharsets.US_ASCII));
            out.write(content);
            out.flush();
            in = new BufferedInputStream(socket.getInputStream());
            response = readHead(in);
        } catch (final Exception e) {
            MilatroRequests.closeQuietly(socket);
            post(() -> listener.onResponse(e, null));
            return;
        }

        // This source stream only names the loop; chunks enter it through deliver and its end
        // through report, and both run on the loop.
        final Stream source = new Stream() {
            @Override
            public AppContext getAppContext() {
                return appContext;
            }
        };
        // This task is posted before any chunk, so the decoding chain and its callbacks exist
        // before the first deliver runs.
        post(() -> {
            Stream decoded = MilatroRequests.wrapBody(source, response.protocol, response, false);
            final ByteArrayOutputStream collected = new ByteArrayOutputStream();
            decoded.setDataCallback((from, data) -> collected.write(data, 0, data.length));
            decoded.setEndCallback(e -> {
                MilatroRequests.closeQuietly(socket);
                // The collected bytes are decoded as UTF-8 even when e is an error, so a failed
                // response still carries whatever body was decoded.
                response.body = new String(collected.toByteArray(), StandardCharsets.UTF_8);
                listener.onResponse(e, response);
            });
        });
        byte[] buffer = new byte[8192];
        try {
            int count;
            while ((count = in.read(buffer)) != -1) {
                // Each chunk is copied because buffer is reused by the next read, while the posted
                // task may run later.
                final byte[] data = Arrays.copyOf(buffer, count);
                post(() -> source.deliver(data));
            }
            // End of stream is the normal end of the body, because the server closes the
            // connection after the response.
            post(() -> source.report(null));
        } catch (final IOException e) {
            post(() -> source.report(e));
        }
    }

    /**
     * Reads the status line and the headers up to the empty line.
     */
    private static HttpResponse readHead(InputStream in) throws IOException {
        HttpResponse response = new HttpResponse();
        // Example: "HTTP/1.1 200 OK" splits into the version, the code and the reason; the limit
        // of 3 keeps any spaces inside the reason.
        String[] status = readLine(in).split(" ", 3);
        response.protocol = Protocol.get(status[0]);
        // Fewer than two parts means the line had no space and so no status code.
        if (response.protocol == null || status.length < 2) {
            throw new HttpParseException("bad status line");
        }
        try {
            response.code = Integer.parseInt(status[1]);
        } catch (NumberFormatException e) {
            throw new HttpParseException("bad status code: " + status[1]);
        }
        String line;
        while (!(line = readLine(in)).isEmpty()) {
            int colon = line.indexOf(':');
            if (colon <= 0) {
                throw new HttpParseException("bad header: " + line);
            }
            // Names are trimmed and lower-cased so lookups do not depend on the server's case; a
            // repeated header keeps only its last value.
            response.headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
        }
        return response;
    }

    /**
     * One line of the head without its CRLF; the connection ending first is an error.
     */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        // Each byte becomes one char, so bytes outside ASCII are not decoded as UTF-8. A bare \n
        // also ends the line, and every \r is dropped.
        while ((c = in.read()) != '\n') {
            if (c == -1) {
                throw new HttpParseException("connection closed in the response head");
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private void post(Runnable runnable) {
        // A zero delay runs the task on the loop as soon as the loop reaches it.
        appContext.postDelayed(runnable, 0);
    }
}
