package org.webrtc;

/** Stands in for WebRTC's org.webrtc.CameraVideoCapturer, a camera that can be switched. */
public interface CameraVideoCapturer extends VideoCapturer {
    /** Told of camera events (opening, errors); nothing calls it here. */
    interface CameraEventsHandler {
    }

    /** Told, on the camera thread, how a switch went. */
    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    void switchCamera(CameraSwitchHandler switchEventsHandler);
}
