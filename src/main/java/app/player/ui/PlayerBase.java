/*
 * Shared base for players: subclasses override the playback, effect and capability methods, which
 * here do nothing or return false or 0, while this class owns a wake lock, the host callbacks and
 * a message handler. Player code posts numbered messages through scheduleMessage or postCommand,
 * and PlayerHandler dispatches them on its looper to the registered hosts, each cast to
 * RadioPlayerService. The static position, duration and path fields are shared by all instances
 * and read when metadata is refreshed. createHandler must run before any message method, because
 * those use handler without a null check.
 */
package app.player.ui;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

import java.io.IOException;

import jp.gr.java_conf.dbit.cndplayer.RadioPlayerService;

/** Base class for audio/video player implementations. */
public abstract class PlayerBase
{
	/**
	 * Shared by all instances; message 1 divides these by 1000 to get milliseconds.
	 */
	public static long positionMicros;
	public static long durationMicros;
	/**
	 * Compared against the service's metadataPath in message 1 to decide whether the media session
	 * metadata is rebuilt.
	 */
	public static String currentPath = "";
	/** The "current_path" for which the screens last reloaded their lists. */
	public static String listedPath = null;

	public CompletionHost completionHost;
	public String path = null;
	/** The media length in ms. */
	public long length = 0;
	/** The current playback time in ms. */
	public long time = 0;
	public StateHost stateHost;
	public SkipHost skipHost;
	public SeekHost seekHost;
	public NotifyHost notifyHost;
	public MetadataHost metadataHost;
	/**
	 * Set by createHandler; it stays null until then, or if no looper is found.
	 */
	public PlayerHandler handler;
	/**
	 * May stay null, in which case setWakeLock does nothing.
	 */
	public PowerManager.WakeLock wakeLock = null;

	/**
	 * True when the "playback_library" setting is "vlc" or absent, since "vlc" is the default.
	 */
	public static boolean isVlcLibrary()
	{
		return AppSettings.instance.getString("playback_library", "vlc").equals("vlc");
	}

	/**
	 * Subclasses must implement all three preparation paths: a file path, a Uri, or a stream with
	 * a known size and a frame cache.
	 */
	public abstract boolean prepareFile(String path) throws IOException;

	public abstract boolean prepareUri(String path, Uri uri) throws IOException;

	public abstract boolean prepareAt(
		String path, Uri uri, long size, StreamFrameCache framesCache) throws IOException;

	/**
	 * Capability queries default to false and setters to no-ops, so a subclass only overrides the
	 * effects it supports.
	 */
	public boolean supportsAmplifier()
	{
		return false;
	}

	public boolean supportsBassBoost()
	{
		return false;
	}

	public void setBassBoostEnabled(boolean enabled)
	{
	}

	public void startPlayback()
	{
	}

	public void setEqualizerEnabled(boolean enabled)
	{
	}

	public void stopPlayback()
	{
	}

	public void seekTo(long positionMillis)
	{
	}

	public boolean isPlaying()
	{
		return false;
	}

	public void pausePlayback()
	{
	}

	public boolean supportsPresetReverb()
	{
		return false;
	}

	public void setReverbEnabled(boolean enabled)
	{
	}

	public void setReverbPreset(int preset)
	{
	}

	public void setEqualizerPreset(int preset)
	{
	}

	public void applyEqualizerLevels()
	{
	}

	public void applyVirtualizerLevel()
	{
	}

	public void applyBassBoostLevel()
	{
	}

	/** Publishes the effect lists (presets, bands, range, levels) to the settings. */
	public void saveEffectSettings()
	{
	}

	public boolean supportsVirtualizer()
	{
		return false;
	}

	public void setVirtualizerEnabled(boolean enabled)
	{
	}

	/** Stops playback (which saves the position) and drops the wake lock. */
	public void release()
	{
		stopPlayback();
		setWakeLock(false);
	}

	/**
	 * Time and length default to 0; subclasses that track playback override these.
	 */
	public int getTime()
	{
		return 0;
	}

	public int getLength()
	{
		return 0;
	}

	public boolean hasVideo()
	{
		return false;
	}

	public boolean supportsEnvironmentalReverb()
	{
		return false;
	}

	public void refreshVideoView()
	{
	}

	/**
	 * Drops the wake lock and detaches four hosts; seekHost and skipHost stay set, so messages 300
	 * and 301 still reach their host.
	 */
	public void clearCallbacks()
	{
		setWakeLock(false);
		metadataHost = null;
		completionHost = null;
		stateHost = null;
		notifyHost = null;
	}

	public void suspendWakeLock()
	{
		setWakeLock(false);
	}

	public void acquireWakeLock()
	{
		setWakeLock(true);
	}

	/**
	 * Clears any queued 300 tick, then posts message 1 with no delay, so metadata and position are
	 * refreshed at once.
	 */
	public void reset()
	{
		cancelPendingMessages();
		postCommand(1, 0);
	}

	/**
	 * Uses the calling thread's looper, so messages run on that thread; a thread without one falls
	 * back to the main looper, and handler ends up null only if neither exists.
	 */
	public void createHandler()
	{
		Looper looper = Looper.myLooper();
		if (looper != null)
		{
			handler = new PlayerHandler(this, looper);
		}
		else
		{
			looper = Looper.getMainLooper();
			if (looper == null)
			{
				handler = null;
				return;
			}
			handler = new PlayerHandler(this, looper);
		}
	}

	/**
	 * Each send first removes any queued 300 message, so at most the newest tick stays pending;
	 * arg1 and arg2 carry the position and the duration, and for 301 an arg2 of 1 means auto-skip.
	 */
	public void scheduleMessage(int what, int position, int duration, long delayMillis)
	{
		handler.removeMessages(300);
		Message m = handler.obtainMessage(what, position, duration);
		handler.sendMessageDelayed(m, delayMillis);
	}

	/**
	 * Same as scheduleMessage but with both arguments 0, for messages such as 1 that carry no
	 * data.
	 */
	public void postCommand(int what, long delayMillis)
	{
		handler.removeMessages(300);
		Message m = handler.obtainMessage(what, 0, 0);
		handler.sendMessageDelayed(m, delayMillis);
	}

	public void cancelPendingMessages()
	{
		handler.removeMessages(300);
	}

	public void onPaused()
	{
		setWakeLock(false);
	}

	public void skip(int seconds)
	{
	}

	public void onPrepared()
	{
		reset();
	}

	public void pauseForSeek()
	{
	}

	public void stopAutoSkip()
	{
	}

	public void startAutoSkip()
	{
	}

	public void setVolume(float leftGain, float rightGain)
	{
	}

	public void setSpeed(float rate)
	{
	}

	/**
	 * Acquires or releases only when the held state differs, so repeated calls with the same value
	 * do nothing.
	 */
	public void setWakeLock(boolean enable)
	{
		if (wakeLock != null)
		{
			if (enable && wakeLock.isHeld() == false)
				wakeLock.acquire();
			else if (!enable && wakeLock.isHeld() == true)
				wakeLock.release();
		}
	}

	/**
	 * PlayerHandler casts every stored host to RadioPlayerService, so a host of another class
	 * would throw ClassCastException when its message arrives.
	 */
	public interface CompletionHost
	{
		void onPlaybackCompleted(PlayerBase player);
	}

	public interface MetadataHost
	{
		void broadcastPosition(int position);

		void broadcastReload();

		void updateNotification();

		void onPlaybackStarted();
	}

	public interface SeekHost
	{
		void broadcastTick(int position);

		void handleCuePoint(int position);
	}

	public interface SkipHost
	{
		void broadcastTick(int position);

		void updateNotification();

		void broadcastState();
	}

	public interface StateHost
	{
		boolean onPlayerError(PlayerBase player, int what, int extra);
	}

	public interface NotifyHost
	{
		void updateNotification();

		void broadcastState();
	}

	/**
	 * As a non-static inner class it reads the enclosing player's host fields, and passes owner to
	 * the callbacks that take the player.
	 */
	public class PlayerHandler extends Handler
	{
		public PlayerBase owner;

		public PlayerHandler(final PlayerBase owner, final Looper looper)
		{
			super(looper);
			this.owner = owner;
		}

		@Override
		public void handleMessage(Message msg)
		{
			// The state used by messages 1 and 301 when the player is neither auto-starting nor
			// auto-skipping.
			RadioPlayerService.PlayerState st = RadioPlayerService.PlayerState.Playing;
			switch (msg.what)
			{
				// refresh the media session metadata
				case 1:
				{
					final MetadataHost h = metadataHost;
					if (h != null)
					{
						RadioPlayerService service = (RadioPlayerService) h;
						if (AppSettings.instance != null)
						{
							// With autoStart set, the state becomes Stopped and onPlaybackStarted
							// is skipped further down.
							RadioPlayerService.playerState =
								service.autoStart.booleanValue()
									? RadioPlayerService.PlayerState.Stopped
									: st;
							String path = PlayerBase.currentPath;
							// Microseconds truncated to milliseconds, e.g. 185999999 becomes 185999.
							long durationMs = PlayerBase.durationMicros / 1000L;
							// Session metadata is rebuilt only on API 21 and up, and only when the
							// path differs from the one last published, so repeated refreshes of
							// the same track skip the retriever.
							if (Build.VERSION.SDK_INT >= 21)
							{
								String lastPath = service.metadataPath;
								if (lastPath == null || !lastPath.equals(path))
								{
									// Recorded before extraction, so a path whose extraction
									// throws is not retried on later refreshes.
									service.metadataPath = path;
									MediaMetadataRetriever retriever = null;
									try
									{
										String title = "";
										String artist = "";
										String album = "";
										if (path != null)
										{
											// Content URIs need the application context to open;
											// cloud URIs are never read and only give a title from
											// the entry name, leaving artist and album empty.
											if (FileEntry.isContentUri(path))
											{
												Uri uri = Uri.parse(path);
												retriever = new MediaMetadataRetriever();
												retriever.setDataSource(service.getApplicationContext(), uri);
											}
											else if (FileEntry.isCloudUri(path))
											{
												title = new FileEntry(path).getName();
											}
											else
											{
												retriever = new MediaMetadataRetriever();
												retriever.setDataSource(path);
											}
										}
										if (retriever != null)
										{
											// extractMetadata returns null for a missing tag, and
											// those nulls go into the builder as they are.
											title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
											artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
											album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
										}
										MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
										builder.putString("android.media.metadata.DISPLAY_TITLE", title);
										builder.putString("android.media.metadata.DISPLAY_SUBTITLE", album);
										builder.putString("android.media.metadata.TITLE", title);
										builder.putString("android.media.metadata.ARTIST", artist);
										builder.putLong("android.media.metadata.DURATION", durationMs);
										Bitmap artwork = service.largeIcon;
										if (artwork != null)
											builder.putBitmap("android.media.metadata.ART", artwork);
										MediaSessionCompat session = service.mediaSession;
										MediaMetadataCompat metadata = builder.build();
										session.setMetadata(metadata);
									}
									catch (Exception e)
									{
										// Any failure while reading or publishing is only logged;
										// the position and notification updates below still run.
										e.printStackTrace();
									}
									finally
									{
										if (retriever != null)
											try { retriever.release(); } catch (java.io.IOException ignored) { }
									}
								}
							}
							// Microseconds are truncated to milliseconds and then narrowed to int.
							int positionMs = (int) (PlayerBase.positionMicros / 1000L);
							String savedPath = AppSettings.instance.getString("current_path", null);
							// The screens reload their lists only when the listed path differs
							// from the saved "current_path".
							if (listedPath == null || !listedPath.equals(savedPath))
							{
								// Stored before broadcasting, so the next refresh with the same
								// saved path skips the reload.
								listedPath = savedPath;
								service.broadcastReload();
							}
							service.broadcastPosition(positionMs);
							service.updateNotification();
							if (!service.autoStart)
								service.onPlaybackStarted();
						}
					}
				}
				break;
				// Message 2 signals completion: the host is told first, then the wake lock is
				// dropped.
				case 2:
				{
					final CompletionHost compl = completionHost;
					if (compl != null)
					{
						((RadioPlayerService) compl).onPlaybackCompleted(owner);
					}
					setWakeLock(false);
					return;
				}
				// Message 100 is an error with arg1 and arg2 as what and extra; the state host
				// takes it if one is set, otherwise it is treated as completion, and in both cases
				// the wake lock is released.
				case 100:
				{
					boolean stateProcessed = false;
					final StateHost h = stateHost;
					if (h != null)
					{
						stateProcessed = true;
						((RadioPlayerService) h).onPlayerError(owner, msg.arg1, msg.arg2);
					}
					final CompletionHost compl = completionHost;
					if (compl != null && !stateProcessed)
					{
						((RadioPlayerService) compl).onPlaybackCompleted(owner);
					}
					setWakeLock(false);
					return;
				}
				// Message 101 refreshes the notification and the state broadcast without touching
				// position or metadata.
				case 101:
				{
					final NotifyHost h = notifyHost;
					if (h != null)
					{
						RadioPlayerService service = (RadioPlayerService) h;
						service.updateNotification();
						service.broadcastState();
					}
				}
				break;
				// Message 300 is a periodic tick; arg1 is the position, passed to both the tick
				// broadcast and the cue-point handling.
				case 300:
				{
					final SeekHost h = seekHost;
					if (h != null)
					{
						int pos = msg.arg1;
						RadioPlayerService service = (RadioPlayerService) h;
						service.broadcastTick(pos);
						service.handleCuePoint(pos);
					}
				}
				break;
				// Message 301 sets the state to AutoSkip when arg2 is 1 and to Playing otherwise,
				// then refreshes the notification and the state.
				case 301:
				{
					final SkipHost h = skipHost;
					if (h != null)
					{
						int pos = msg.arg1;
						boolean autoSkip = msg.arg2 == 1;
						RadioPlayerService service = (RadioPlayerService) h;
						service.broadcastTick(pos);
						RadioPlayerService.playerState =
							autoSkip
								? RadioPlayerService.PlayerState.AutoSkip
								: st;
						service.updateNotification();
						service.broadcastState();
					}
				}
				break;
			}
		}
	}
}
/* vim: set ft=java ts=4 sw=4 sts=0 noet: */
