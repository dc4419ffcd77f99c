package org.webrtc;

/** Stands in for WebRTC's org.webrtc.DefaultVideoEncoderFactory. */
public class DefaultVideoEncoderFactory {
    /**
     * All arguments ignored; no encoders made.
     */
    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
    }
}
