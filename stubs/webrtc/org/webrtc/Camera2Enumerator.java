package org.webrtc;

import android.content.Context;

/** Stands in for WebRTC's org.webrtc.Camera2Enumerator: the same two cameras as Camera1Enumerator. */
public class Camera2Enumerator extends Camera1Enumerator {
    public Camera2Enumerator(Context context) {
        super(true);
    }

    public static boolean isSupported(Context context) {
        // Always true, unlike WebRTC's device check.
        return true;
    }
}
