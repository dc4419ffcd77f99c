/*
 * start() and stop() bracket one call. start records the audio mode and speaker setting before
 * changing them, so stop can put them back, then takes focus and selects the default output.
 * setSpeakerphoneOn is the one place the active device is chosen and reported, and the Listener
 * hears every switch until stop clears it. updateFocus can also be fed later focus changes, and
 * only a state other than loss touches the audio mode.
 */
package sdk.core.common;

import android.content.Context;
import android.media.AudioManager;

import java.util.EnumSet;
import java.util.Set;

/**
 * Routes call audio through Android's AudioManager: while started it holds audio focus in
 * communication mode and plays through the speakerphone (the default for video calls) or the
 * earpiece (a wired headset when one is plugged in); stop() gives the previous settings back.
 */
public class AudioRouter {

    public enum Device {
        SPEAKER_PHONE, WIRED_HEADSET, EARPIECE
    }

    public interface Listener {
        void onDevicesChanged(Device activeDevice, Set<Device> availableDevices);
    }

    public final AudioManager audioManager;
    /**
     * True for video calls, taken from create's video flag; start() turns the speaker on when it
     * is set.
     */
    public final boolean defaultToSpeaker;
    /** The focus held: AUDIOFOCUS_GAIN_TRANSIENT once started, AUDIOFOCUS_LOSS when stopped. */
    public int focusState = AudioManager.AUDIOFOCUS_LOSS;
    private Listener listener;
    private AudioManager.OnAudioFocusChangeListener focusListener;
    private int savedMode;
    private boolean savedSpeakerphone;

    private AudioRouter(Context context, boolean video) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.defaultToSpeaker = video;
    }

    public static AudioRouter create(Context context, boolean video) {
        return new AudioRouter(context, video);
    }

    /** Saves the current mode and speaker setting, takes focus and picks the default device. */
    public void start(Listener listener, AudioManager.OnAudioFocusChangeListener focusListener) {
        this.listener = listener;
        this.focusListener = focusListener;
        // Read before any change, so stop restores the settings from before the call rather than
        // the call's own.
        savedMode = audioManager.getMode();
        savedSpeakerphone = audioManager.isSpeakerphoneOn();
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        updateFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        setSpeakerphoneOn(defaultToSpeaker);
    }

    /** Records the focus state; while focus is held the audio is in communication mode. */
    public void updateFocus(int focusState) {
        this.focusState = focusState;
        // A loss leaves the mode as it is; stop() is what restores the saved one.
        if (focusState != AudioManager.AUDIOFOCUS_LOSS) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
    }

    /** Switches between the speakerphone and the earpiece or headset and tells the listener. */
    public void setSpeakerphoneOn(boolean on) {
        audioManager.setSpeakerphoneOn(on);
        // Example: with a wired headset plugged in and on false, the listener gets WIRED_HEADSET
        // as active and {SPEAKER_PHONE, WIRED_HEADSET} as available.
        Device other = audioManager.isWiredHeadsetOn() ? Device.WIRED_HEADSET : Device.EARPIECE;
        if (listener != null) {
            listener.onDevicesChanged(on ? Device.SPEAKER_PHONE : other, EnumSet.of(Device.SPEAKER_PHONE, other));
        }
    }

    public void stop() {
        audioManager.setSpeakerphoneOn(savedSpeakerphone);
        audioManager.setMode(savedMode);
        audioManager.abandonAudioFocus(focusListener);
        focusState = AudioManager.AUDIOFOCUS_LOSS;
        // With the listener cleared, later setSpeakerphoneOn calls still switch the output but
        // report nothing.
        listener = null;
    }
}
