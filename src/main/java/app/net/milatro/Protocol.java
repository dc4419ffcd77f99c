/*
 * Maps the version word of a status line to a constant, ignoring case; any other word yields null,
 * which readHead rejects.
 */
package app.net.milatro;

/**
 * The HTTP version of a response's status line.
 */
public enum Protocol {
    HTTP_1_0,
    HTTP_1_1;

    /**
     * The version of a status line's first word, such as "HTTP/1.1"; null when it is neither.
     */
    public static Protocol get(String version) {
        if ("HTTP/1.1".equalsIgnoreCase(version)) {
            return HTTP_1_1;
        }
        return "HTTP/1.0".equalsIgnoreCase(version) ? HTTP_1_0 : null;
    }
}
