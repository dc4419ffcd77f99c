/*
 * Inflates each chunk it receives and passes on what comes out. The stage ends with an error on
 * bad data, or on an end that comes before the inflater finishes.
 */
package app.net.async.milatro.filter;

import app.net.async.Stream;
import app.net.async.StreamStage;
import app.net.milatro.HttpParseException;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Inflates a compressed body ("deflate": zlib data) with the given inflater. Data that cannot be
 * inflated, or an end before the compressed data is complete, ends the stage with an error.
 */
public class InflaterStage extends StreamStage {
    public final Inflater inflater;

    public InflaterStage(Inflater inflater) {
        this.inflater = inflater;
    }

    @Override
    public void onData(Stream from, byte[] data) {
        // Chunks that arrive after the stage ended, or after the compressed data finished, are
        // dropped.
        if (ended || inflater.finished()) {
            return;
        }
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            int count;
            // inflate returns 0 once it needs more input or has finished, so this loop drains all
            // the output of this chunk.
            while ((count = inflater.inflate(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } catch (DataFormatException e) {
            report(new HttpParseException("bad compressed data: " + e.getMessage()));
            return;
        }
        deliver(out.toByteArray());
    }

    @Override
    public void report(Exception error) {
        // A normal end (null) counts as early unless the inflater has reached the end of its
        // compressed data.
        if (error == null && !inflater.finished()) {
            error = new HttpParseException("compressed body ended early");
        }
        // The inflater is released on every end, so it must not be used after report.
        inflater.end();
        super.report(error);
    }
}
