package org.webrtc;

/** Stands in for WebRTC's org.webrtc.CameraEnumerator, the list of a device's cameras. */
public interface CameraEnumerator {
    String[] getDeviceNames();

    boolean isFrontFacing(String deviceName);

    boolean isBackFacing(String deviceName);

    /**
     * WebRTC's interface also has getSupportedFormats.
     */
    CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler);
}
