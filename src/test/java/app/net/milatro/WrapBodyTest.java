/*
 * Drives MilatroRequests.wrapBody with a hand-made Stream whose parts are posted to the AppContext
 * loop, and collects what the wrapped stream emits until its end callback. The wrap is posted
 * first and each part after it, so the wrapper is attached before any data or end report arrives.
 * Each test covers one way a body is framed, and a failure shows as an ExecutionException whose
 * cause is an HttpParseException.
 */
package app.net.milatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.net.async.AppContext;
import app.net.async.Stream;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

/**
 * MilatroRequests.wrapBody's decoding of a response body: by length, chunked, gzip, deflate, and
 * with neither length nor chunking. The body arrives in small parts on the AppContext loop.
 */
public class WrapBodyTest {

    /**
     * Feeds bytes in parts of partSize through wrapBody for a response with the headers
     * ("name: value" lines), then ends the connection; returns the decoded body. Null bytes feed
     * nothing and leave the connection open.
     */
    private static String decode(Protocol protocol, byte[] bytes, int partSize, String... headers) throws Exception {
        HttpResponse response = new HttpResponse();
        for (String header : headers) {
            // Splits on the first colon-space only, so a value may itself contain one.
            String[] nameValue = header.split(": ", 2);
            response.headers.put(nameValue[0], nameValue[1]);
        }
        // Only getAppContext is overridden; deliver and report come from Stream and push data and
        // the end into whatever wrapBody attached.
        Stream source = new Stream() {
            @Override
            public AppContext getAppContext() {
                return AppContext.instance;
            }
        };
        CompletableFuture<String> body = new CompletableFuture<>();
        // Wrapping runs on the loop, like the deliveries after it; all posts use delay 0 and run
        // in the order posted.
        AppContext.instance.postDelayed(() -> {
            Stream decoded = MilatroRequests.wrapBody(source, protocol, response, false);
            ByteArrayOutputStream collected = new ByteArrayOutputStream();
            // Each part is appended as it arrives; the text is built only at the end.
            decoded.setDataCallback((from, data) -> collected.write(data, 0, data.length));
            decoded.setEndCallback(e -> {
                // A non-null error fails the future, which get then throws as an
                // ExecutionException.
                if (e != null) body.completeExceptionally(e);
                else body.complete(new String(collected.toByteArray(), StandardCharsets.UTF_8));
            });
        }, 0);
        for (int i = 0; bytes != null && i < bytes.length; i += partSize) {
            // A fresh copy for each iteration, so each lambda captures its own slice.
            byte[] part = Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + partSize));
            AppContext.instance.postDelayed(() -> source.deliver(part), 0);
        }
        // With null bytes no end is reported, so the body must end on its own, e.g. by a length of
        // 0.
        if (bytes != null) {
            AppContext.instance.postDelayed(() -> source.report(null), 0);
        }
        // Waits at most 10 seconds, so a body that never ends fails with a timeout instead of
        // hanging.
        return body.get(10, TimeUnit.SECONDS);
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static String failure(Protocol protocol, byte[] bytes, String... headers) throws Exception {
        try {
            // Uses 3-byte parts; a successful decode is prefixed so it never equals failed.
            return "decoded " + decode(protocol, bytes, 3, headers);
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof HttpParseException);
            return "failed";
        }
    }

    @Test
    public void byLengthStopsAtTheLengthAndFailsWhenShort() throws Exception {
        // Length 5 takes hello out of hello world in 2-byte parts and ignores the rest; 3 bytes
        // then the end, short of 5, fails.
        assertEquals("hello", decode(Protocol.HTTP_1_1, bytes("hello world"), 2, "content-length: 5"));
        assertEquals("", decode(Protocol.HTTP_1_1, null, 2, "content-length: 0"));
        assertEquals("failed", failure(Protocol.HTTP_1_1, bytes("hel"), "content-length: 5"));
    }

    @Test
    public void chunkedJoinsChunksSplitAnywhereAndFailsWithoutTheLastChunk() throws Exception {
        // Chunk sizes are hex, 5 then 6, with an extension and a trailer to skip; parts of 1, 4
        // and the whole cover splits inside sizes, data and CRLFs.
        byte[] chunked = bytes("5;name=x\r\nhello\r\n6\r\n world\r\n0\r\nTrailer: t\r\n\r\n");
        for (int partSize : new int[]{1, 4, chunked.length}) {
            assertEquals("hello world", decode(Protocol.HTTP_1_1, chunked, partSize, "transfer-encoding: chunked"));
        }
        // A body that ends before the zero-size chunk fails, and zz is not a hex size.
        assertEquals("failed", failure(Protocol.HTTP_1_1, bytes("5\r\nhello\r\n"), "transfer-encoding: chunked"));
        assertEquals("failed", failure(Protocol.HTTP_1_1, bytes("zz\r\nhello\r\n"), "transfer-encoding: chunked"));
    }

    @Test
    public void gzipAndDeflateAreInflated() throws Exception {
        // Fifty repeats compress well and span many 5-byte parts.
        String text = "{\"streams\":[]} ".repeat(50);
        ByteArrayOutputStream gzip = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gzip)) {
            out.write(bytes(text));
        }
        ByteArrayOutputStream deflate = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(deflate)) {
            out.write(bytes(text));
        }
        assertEquals(text, decode(Protocol.HTTP_1_1, gzip.toByteArray(), 5,
                "content-length: " + gzip.size(), "content-encoding: gzip"));
        assertEquals(text, decode(Protocol.HTTP_1_1, deflate.toByteArray(), 5,
                "content-length: " + deflate.size(), "content-encoding: deflate"));
        // 21 is the plain text's length, so the length is met but inflating fails.
        assertEquals("failed", failure(Protocol.HTTP_1_1, bytes("not compressed at all"),
                "content-length: 21", "content-encoding: deflate"));
    }

    @Test
    public void withNeitherLengthNorChunkingTheBodyRunsToTheCloseOrIsEmpty() throws Exception {
        // Without a length, a connection: close or HTTP/1.0 response reads until the source
        // reports its end.
        assertEquals("until close", decode(Protocol.HTTP_1_1, bytes("until close"), 4, "connection: close"));
        assertEquals("until close", decode(Protocol.HTTP_1_0, bytes("until close"), 4));
        // A kept-alive HTTP/1.1 response ends at once with an empty body.
        assertEquals("", decode(Protocol.HTTP_1_1, null, 4));
    }
}
