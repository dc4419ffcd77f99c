package org.webrtc;

import android.content.Context;

/** Stands in for WebRTC's org.webrtc.VideoCapturer. */
public interface VideoCapturer {
    void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver);

    /**
     * WebRTC's interface also declares changeCaptureFormat, absent here.
     */
    void startCapture(int width, int height, int framerate);

    void stopCapture() throws InterruptedException;

    void dispose();

    boolean isScreencast();
}
