/*
 * Strips a gzip header from the start of a body and hands the rest to the raw-deflate inflater of
 * InflaterStage. Incoming chunks pile up in header until headerLength can measure the whole
 * header. The bytes after the header then go to the inflater in one piece, and every later chunk
 * passes straight through.
 */
package app.net.async.milatro.filter;

import app.net.async.Stream;
import app.net.milatro.HttpParseException;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.zip.Inflater;

/**
 * Decodes a gzip body: reads past the gzip header (with its optional extra field, name, comment
 * and header CRC), then inflates the deflate data after it. The trailer is not checked.
 */
public class GzipStage extends InflaterStage {
    /** The header bytes received so far; null once the header has been read. */
    private ByteArrayOutputStream header = new ByteArrayOutputStream();

    public GzipStage() {
        // The true argument makes the Inflater read raw deflate data with no zlib wrapper, which
        // is the form that follows a gzip header.
        super(new Inflater(true));
    }

    @Override
    public void onData(Stream from, byte[] data) {
        if (header == null) {
            super.onData(from, data);
            return;
        }
        // The whole buffer is parsed again on each call, so a header split over many chunks is
        // found once its last byte arrives.
        header.write(data, 0, data.length);
        byte[] bytes = header.toByteArray();
        int length;
        try {
            length = headerLength(bytes);
        } catch (HttpParseException e) {
            report(e);
            return;
        }
        if (length < 0) {
            return;
        }
        // Setting header to null here sends every later chunk down the pass-through branch above.
        header = null;
        // Example: a 25-byte first chunk with a 10-byte header hands bytes 10 to 24 to the
        // inflater.
        super.onData(from, Arrays.copyOfRange(bytes, length, bytes.length));
    }

    /**
     * The length of the gzip header at the start of bytes, or -1 while it is incomplete.
     */
    private static int headerLength(byte[] bytes) throws HttpParseException {
        if (bytes.length < 10) {
            return -1;
        }
        if ((bytes[0] & 0xff) != 0x1f || (bytes[1] & 0xff) != 0x8b) {
            throw new HttpParseException("not gzip data");
        }
        // Flag bits used: 4 is an extra field, 8 a name, 16 a comment and 2 a header CRC.
        int flags = bytes[3];
        int position = 10;
        if ((flags & 4) != 0) {
            if (bytes.length < position + 2) {
                return -1;
            }
            // The extra field is a two-byte little-endian length followed by that many bytes; the
            // bytes 0x05 0x00 move position from 10 to 17.
            position += 2 + ((bytes[position] & 0xff) | (bytes[position + 1] & 0xff) << 8);
        }
        for (int flag : new int[]{8, 16}) {
            if ((flags & flag) != 0) {
                // Name and comment each end at a zero byte; with no zero byte yet, the header is
                // still incomplete.
                while (position < bytes.length && bytes[position] != 0) {
                    position++;
                }
                if (position >= bytes.length) {
                    return -1;
                }
                position++;
            }
        }
        if ((flags & 2) != 0) {
            position += 2;
        }
        // A skipped extra field or CRC may run past the buffer, so the header counts as complete
        // only when position fits inside it.
        return position <= bytes.length ? position : -1;
    }
}
