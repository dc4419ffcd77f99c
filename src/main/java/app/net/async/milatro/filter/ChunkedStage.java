/*
 * Decodes HTTP chunked transfer coding as a stream stage. onData joins the bytes left over from
 * the last call with the new ones and runs a state machine. It reads a size line, passes exactly
 * that many data bytes on, and expects an empty line after them. After a zero size it skips
 * trailer lines until an empty one ends the stage normally. Bytes that do not yet complete a line
 * are kept in pending for the next call.
 */
package app.net.async.milatro.filter;

import app.net.async.Stream;
import app.net.async.StreamStage;
import app.net.milatro.HttpParseException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Decodes a chunked body: each chunk's hex size line, its data and its CRLF, up to the last
 * (empty) chunk and the trailer lines after it, which end the stage. A source that ends sooner
 * ends it with an error.
 */
public class ChunkedStage extends StreamStage {
    /**
     * SIZE expects a hex size line, DATA passes chunk bytes on, DATA_END expects the empty line
     * after them, and TRAILER reads header lines until an empty one.
     */
    private static final int SIZE = 0, DATA = 1, DATA_END = 2, TRAILER = 3;

    private int state = SIZE;
    private long remaining;
    /** Bytes received but not yet taken: an incomplete line. */
    private byte[] pending = new byte[0];

    @Override
    public void onData(Stream from, byte[] data) {
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        joined.write(pending, 0, pending.length);
        joined.write(data, 0, data.length);
        byte[] buffer = joined.toByteArray();
        int position = 0;
        while (!ended && position < buffer.length) {
            if (state == DATA) {
                // Data is passed on as it arrives, not held until the chunk is whole; with
                // remaining 10 and 4 bytes in hand, 4 are delivered and remaining becomes 6.
                int count = (int) Math.min(remaining, buffer.length - position);
                deliver(Arrays.copyOfRange(buffer, position, position + count));
                position += count;
                remaining -= count;
                if (remaining == 0) {
                    state = DATA_END;
                }
                continue;
            }
            int lineEnd = indexOfCrlf(buffer, position);
            if (lineEnd < 0) {
                // No complete line yet, so the rest is kept in pending and the stage waits for
                // more data.
                break;
            }
            String line = new String(buffer, position, lineEnd - position, StandardCharsets.US_ASCII);
            position = lineEnd + 2;
            if (state == SIZE) {
                try {
                    // Chunk extensions after ';' are ignored: "1a;x=y" gives 26 data bytes.
                    remaining = Long.parseLong(line.split(";", 2)[0].trim(), 16);
                } catch (NumberFormatException e) {
                    report(new HttpParseException("bad chunk size line: " + line));
                    return;
                }
                // A size of 0 marks the last chunk; only trailer lines follow it.
                state = remaining == 0 ? TRAILER : DATA;
            } else if (state == DATA_END) {
                if (!line.isEmpty()) {
                    report(new HttpParseException("chunk not ended by CRLF"));
                    return;
                }
                state = SIZE;
            } else if (line.isEmpty()) {
                // super.report skips this class's override, so the end is reported with a null
                // error as a normal end; ended is now true and the loop stops.
                super.report(null);
            }
        }
        // Unconsumed bytes, such as a partial line, are saved for the next call.
        pending = Arrays.copyOfRange(buffer, position, buffer.length);
    }

    @Override
    public void report(Exception error) {
        // A report(null) from outside means the body stopped before its last chunk, so it becomes
        // an error; the normal end goes through super.report instead.
        if (error == null) {
            error = new HttpParseException("chunked body ended before its last chunk");
        }
        super.report(error);
    }

    private static int indexOfCrlf(byte[] buffer, int from) {
        // The loop stops one byte early, so i + 1 is always in range; the result is the index of
        // the CR.
        for (int i = from; i + 1 < buffer.length; i++) {
            if (buffer[i] == '\r' && buffer[i + 1] == '\n') {
                return i;
            }
        }
        return -1;
    }
}
