/*
 * Relays Android audio-focus changes to the player service. Gaining focus marks the service
 * Focused and re-applies its volume. Losses are forwarded as onAudioFocusChange(false), or as
 * onAudioFocusChange(true) when the loss allows ducking. Two AppSettings flags can skip the
 * reaction to a permanent loss or cancel the resume after a transient one.
 */
package app.player.ui;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

import jp.gr.java_conf.dbit.cndplayer.RadioPlayerService;

public class AudioFocusHandler implements AudioManager.OnAudioFocusChangeListener {
    public AudioManager audioManager;
    /**
     * Every focus branch casts this to RadioPlayerService, so any other host causes a
     * ClassCastException.
     */
    public AudioFocusHost host;
    public AudioFocusRequest focusRequest = null;
    /**
     * Set only by a transient loss, from the service's return value, and forced back to false
     * unless use_call_comeback is on. A later gain re-applies volume while this is true, even if
     * the player is not Playing.
     */
    public boolean resumeOnFocus = false;

    public AudioFocusHandler(Context context, AudioFocusHost host) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.host = host;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {

        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                RadioPlayerService service = (RadioPlayerService) host;
                service.audioFocus = RadioPlayerService.AudioFocusState.Focused;
                if (RadioPlayerService.playerState == RadioPlayerService.PlayerState.Playing || resumeOnFocus) {
                    service.updateVolume();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                if (!AppSettings.instance.getBoolean("use_ignore_focuslost", false)) {
                    ((RadioPlayerService) host).onAudioFocusChange(false);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                resumeOnFocus = ((RadioPlayerService) host).onAudioFocusChange(false);
                if (!AppSettings.instance.getBoolean("use_call_comeback", false)) {
                    resumeOnFocus = false;
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                ((RadioPlayerService) host).onAudioFocusChange(true);
                break;
        }
    }

}
