package org.webrtc;

import android.content.Context;

/** Stands in for WebRTC's camera capturer: captures nothing, switches between front and back. */
class CameraCapturer implements CameraVideoCapturer {
    private volatile boolean front;
    private volatile boolean capturing;

    CameraCapturer(boolean front) {
        this.front = front;
    }

    /**
     * All arguments are ignored.
     */
    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver) {
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        // Only sets a flag: no camera opens and no frames reach an observer.
        capturing = true;
    }

    @Override
    public void stopCapture() throws InterruptedException {
        capturing = false;
    }

    @Override
    public void dispose() {
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    /** Switches to the other camera and reports on the engine's thread, as the camera thread would. */
    @Override
    public void switchCamera(final CameraSwitchHandler handler) {
        Engine.post(() -> {
            if (!capturing) {
                if (handler != null) handler.onCameraSwitchError("Camera is not running.");
                return;
            }
            front = !front;
            if (handler != null) handler.onCameraSwitchDone(front);
        });
    }
}
