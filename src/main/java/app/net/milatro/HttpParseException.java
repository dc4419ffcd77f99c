/*
 * Extends IOException, so parse failures take the same paths as read errors.
 */
package app.net.milatro;

import java.io.IOException;

/**
 * An HTTP response that could not be read: a bad status line or header, or a body that breaks its
 * framing or encoding.
 */
public class HttpParseException extends IOException {
    public HttpParseException(String message) {
        super(message);
    }
}
