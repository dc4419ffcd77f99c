package org.webrtc;

/** Stands in for WebRTC's org.webrtc.DefaultVideoDecoderFactory. */
public class DefaultVideoDecoderFactory {
    /**
     * Keeps no context and makes no decoders.
     */
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
