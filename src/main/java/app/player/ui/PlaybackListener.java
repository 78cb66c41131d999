package app.player.ui;

/**
 * Callbacks for play, pause, progress and track-change events.
 */
public interface PlaybackListener
{
	void onPlay();

	void onPause();

	void onProgress(int aPosition);

	void onTrackChanged(TrackInfo aInfo);
}
/* vim: set ft=java ts=4 sw=4 sts=0 noet: */
