package app.player.ui;

/**
 * The audio-focus host: AudioFocusHandler reports focus losses through it.
 */
public interface AudioFocusHost
{
	/** canDuck true: duck; false: focus lost. Returns true when playback was running. */
	boolean onAudioFocusChange(boolean canDuck);
}
