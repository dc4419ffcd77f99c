/*
 * Cuts a body to a declared length: passes bytes on until remaining reaches zero, then ends the
 * stage.
 */
package app.net.async.milatro.filter;

import app.net.async.Stream;
import app.net.async.StreamStage;
import app.net.milatro.HttpParseException;

import java.util.Arrays;

/**
 * Passes on exactly length bytes and then ends; a source that ends sooner ends it with an error.
 */
public class LengthLimitedStage extends StreamStage {
    public long remaining;

    public LengthLimitedStage(long length) {
        this.remaining = length;
    }

    @Override
    public void onData(Stream from, byte[] data) {
        // Example: with remaining 5 and an 8-byte chunk, count is 5, so bytes 0 to 4 are passed on
        // and the rest is dropped.
        int count = (int) Math.min(remaining, data.length);
        remaining -= count;
        deliver(count == data.length ? data : Arrays.copyOf(data, count));
        if (remaining == 0) {
            report(null);
        }
    }

    @Override
    public void report(Exception error) {
        // A normal end while bytes are still owed becomes an error that names how many are
        // missing.
        if (error == null && remaining != 0) {
            error = new HttpParseException("body ended " + remaining + " bytes short of its length");
        }
        super.report(error);
    }
}
