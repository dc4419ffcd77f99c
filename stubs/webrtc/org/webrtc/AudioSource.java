package org.webrtc;

/** Stands in for WebRTC's org.webrtc.AudioSource (the microphone). */
public class AudioSource extends MediaSource {
}
