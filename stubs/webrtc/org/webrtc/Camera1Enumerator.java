package org.webrtc;

/** Stands in for WebRTC's org.webrtc.Camera1Enumerator: a device with a front and a back camera. */
public class Camera1Enumerator implements CameraEnumerator {
    /**
     * A fixed list, unlike WebRTC, which asks the device for its cameras.
     */
    static final String[] NAMES = {"Camera 1, Facing front", "Camera 0, Facing back"};

    public Camera1Enumerator(boolean captureToTexture) {
    }

    @Override
    public String[] getDeviceNames() {
        return NAMES.clone();
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return deviceName.endsWith("front");
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        return deviceName.endsWith("back");
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        // eventsHandler is ignored.
        return new CameraCapturer(isFrontFacing(deviceName));
    }
}
