/*
 * Holds one parsed response: readHead fills protocol, code and headers, and body is set only when
 * the decoded body ends.
 */
package app.net.milatro;

import java.util.HashMap;
import java.util.Map;

/**
 * A response of the room server: status, headers (names in lower case) and, once read, the
 * decoded body text.
 */
public class HttpResponse {
    public Protocol protocol;
    public int code;
    public final Map<String, String> headers = new HashMap<>();
    public String body;
}
