package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/** Stands in for WebRTC's org.webrtc.MediaConstraints: mandatory and optional key/value pairs. */
public class MediaConstraints {
    public final List<KeyValuePair> mandatory = new ArrayList<>();
    public final List<KeyValuePair> optional = new ArrayList<>();

    public static class KeyValuePair {
        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }

    /** The value of the first mandatory pair with this key, or null. */
    String get(String key) {
        // WebRTC's class has no such lookup; optional pairs are never searched here.
        for (KeyValuePair pair : mandatory) {
            if (pair.key.equals(key)) return pair.value;
        }
        return null;
    }
}
