/*
 * Builds WebRTC constraint lists one pair at a time for the offer and answer code.
 */
package sdk.shared.util.media;

import java.util.List;

import org.webrtc.MediaConstraints;

/**
 * Helpers for WebRTC media constraints.
 */
public final class ConstraintUtils {

    private ConstraintUtils() {
    }

    /** Appends one key/value pair to a constraint list. */
    public static void addPair(String key, String value, List<MediaConstraints.KeyValuePair> constraints) {
        // Appends without looking for an existing key, so adding a key twice leaves two pairs.
        constraints.add(new MediaConstraints.KeyValuePair(key, value));
    }
}
