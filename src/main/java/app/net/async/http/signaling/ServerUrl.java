/*
 * Normalizes a room server's base URL and builds the URIs of its signaling paths from it.
 */
package app.net.async.http.signaling;

import java.net.URI;

/**
 * The base URL of a room server ("https://host:port"); its signaling paths lie under /signaling/.
 */
public class ServerUrl {
    public final String url;

    public ServerUrl(String url) {
        this.url = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /** The URI of a signaling path, such as "poll?sid=..". */
    public URI resolve(String path) {
        return URI.create(url + "/signaling/" + path);
    }
}
