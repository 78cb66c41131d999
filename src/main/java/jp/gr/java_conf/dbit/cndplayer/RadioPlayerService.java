/*
 * Runs background audio playback as a media browser service. It owns one PlayerBase engine, a
 * media session, the foreground notification and audio focus, and turns intents, session callbacks
 * and system broadcasts into play, pause, seek, skip and track changes. Commands come in through
 * onStartCommand (notification buttons and other app components), SessionCallback (media buttons
 * and transport controls) and ControlReceiver (noisy audio, connectivity, app volume). The current
 * path and saved positions live in AppSettings, and engine state lives in the static playerState
 * and playing fields, which static helpers such as getCurrentPosition read. Most state changes end
 * in broadcastState, updateNotification and setPlaybackState so that listeners, the notification
 * and the session agree.
 */
package jp.gr.java_conf.dbit.cndplayer;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.bluetooth.BluetoothA2dp;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.media.MediaBrowserServiceCompat;

import app.player.ui.AudioFocusHandler;
import app.player.ui.AudioPlayer;
import app.player.ui.BrowserFragment;
import app.player.ui.CueListFragment;
import app.player.ui.FileEntry;
import app.player.ui.AudioFocusHost;
import app.player.ui.MediaStoreUtils;
import app.player.ui.MediaTypes;
import app.player.ui.MetadataDialog;
import app.player.ui.PlaybackCallback;
import app.player.ui.PlayerBase;
import app.player.ui.AppSettings;
import app.player.ui.PlaylistFragment;
import app.player.ui.RemoteLoadTask;
import app.player.ui.SeekRunnable;
import app.player.ui.CellularNetworkCallback;
import app.player.ui.WifiNetworkCallback;
import app.player.ui.StopServiceRunnable;
import app.player.ui.StreamDownloadTask;
import app.player.ui.StreamFrameCache;
import app.player.ui.VlcPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.surina.soundtouch.SoundTouch;

import org.videolan.libvlc.util.Extensions;

/**
 * The host interfaces let the engine call back into this service for completion, metadata, state,
 * seek, skip and notify events. prepareEngine assigns this instance as every one of those hosts
 * before any media is prepared.
 */
public class RadioPlayerService extends MediaBrowserServiceCompat implements AudioFocusHost, PlayerBase.CompletionHost, PlayerBase.MetadataHost, PlayerBase.StateHost, PlayerBase.SeekHost, PlayerBase.SkipHost, PlayerBase.NotifyHost {
    /**
     * onStartCommand handles these actions. ACTION_STATE_CHANGED, ACTION_RELOAD, ACTION_TICK and
     * ACTION_CONTROLLER_UPDATE are only sent out by this class, and ACTION_APP_VOLUME is received
     * by ControlReceiver instead.
     */
    public static final String ACTION_PLAYPAUSE = "jp.gr.java_conf.dbit.cndplayer.ACTION_PLAYPAUSE";
    public static final String ACTION_PLAY = "jp.gr.java_conf.dbit.cndplayer.ACTION_PLAY";
    public static final String ACTION_PAUSE = "jp.gr.java_conf.dbit.cndplayer.ACTION_PAUSE";
    public static final String ACTION_REWIND = "jp.gr.java_conf.dbit.cndplayer.ACTION_REWIND";
    public static final String ACTION_STOP = "jp.gr.java_conf.dbit.cndplayer.ACTION_STOP";
    /**
     * Only the notification's skip button sends this action, and onStartCommand maps it to the
     * user-configurable "ctrl_forward" command.
     */
    private static final String ACTION_SKIP = "jp.gr.java_conf.dbit.cndplayer.ACTION_SKIP";
    public static final String ACTION_REQUEST_STATE = "jp.gr.java_conf.dbit.cndplayer.ACTION_REQUEST_STATE";
    public static final String ACTION_STATE_CHANGED = "jp.gr.java_conf.dbit.cndplayer.ACTION_STATE_CHANGED";
    public static final String ACTION_RELOAD = "jp.gr.java_conf.dbit.cndplayer.ACTION_RELOAD";
    public static final String ACTION_TICK = "jp.gr.java_conf.dbit.cndplayer.ACTION_TICK";
    public static final String ACTION_COMMAND = "jp.gr.java_conf.dbit.cndplayer.ACTION_COMMAND";
    public static final String ACTION_CONTROLLER_UPDATE = "jp.gr.java_conf.dbit.cndplayer.ACTION_CONTROLLER_UPDATE";
    public static final String ACTION_APP_VOLUME = "jp.gr.java_conf.dbit.cndplayer.ACTION_APP_VOLUME";

    /**
     * Index i of this array pairs with MediaTypes.skipPrefKeys[i], skipSeconds[i], skipSigns[i]
     * and skipUnits[i]. updateSkipButtons loops over exactly eight entries, so the arrays must
     * stay at least that long.
     */
    public int[] skipButtonIds = {R.id.noti_skip1, R.id.noti_skip2, R.id.noti_skip3, R.id.noti_skip4, R.id.noti_skip5, R.id.noti_skip6, R.id.noti_skip7, R.id.noti_skip8};
    /**
     * Index i pairs with ActivitySettingButton.speedPresetKeys[i], speedPresetLabels[i],
     * speedEnableKeys[i] and speedEnableDefaults[i], both when the buttons are drawn and when a
     * "notify_speed" command is handled.
     */
    public final int[] speedButtonIds = {R.id.noti_speed_1, R.id.noti_speed_2, R.id.noti_speed_3, R.id.noti_speed_4, R.id.noti_speed_5, R.id.noti_speed_6};

    /**
     * The play and pause notifications share one ID, so posting either one replaces the other
     * rather than stacking.
     */
    private final int ID_NOTIFICATION = 1;

    /**
     * The engine is null while nothing is prepared. Many commands check for null and then work on
     * the saved position in AppSettings instead of on live playback.
     */
    public PlayerBase player = null;
    public MediaSessionCompat mediaSession = null;
    public AudioFocusHandler audioFocusHelper = null;
    /**
     * requestAudioFocus moves this to Focused when the request is granted. onAudioFocusChange
     * moves it to one of the two loss states, and abandonAudioFocus moves it back to
     * NoFocusNoDuck.
     */
    public AudioFocusState audioFocus = AudioFocusState.NoFocusNoDuck;

    public ControlReceiver headsetReceiver;
    public NetworkCallbackHolder networkMonitor;
    /**
     * prepareAndPlay copies its argument here. When it is false, a successful preparation reports
     * STATE_PLAYING to the session right away in prepareAndPlay and prepareSource.
     */
    public Boolean autoStart;
    /**
     * This is the base state that carries the allowed transport actions. setPlaybackState copies
     * it into a new builder on every update, so the action set built in onCreate is kept.
     */
    public PlaybackStateCompat playbackState;
    public String currentMediaId;
    public String title;
    public boolean destroyed = false;
    public String metadataPath = null;

    public NotificationManagerCompat notificationManager;
    /**
     * Both notifications are built by buildNotification. The play notification is ongoing, and the
     * pause notification can be swiped away and then sends the "delete" command.
     */
    public Notification pauseNotification = null;
    public Notification playNotification = null;
    public NotificationCompat.Builder pauseBuilder = null;
    public NotificationCompat.Builder playBuilder = null;

    public StreamFrameCache dataSource;
    /**
     * When true, the notification uses MediaStyle actions tied to the session. When false, it uses
     * the custom RemoteViews layouts with skip and speed buttons.
     */
    public boolean quickControl = false;
    public Bitmap largeIcon = null;
    /**
     * The Drive client is cached per account name in driveAccount and rebuilt in prepareAndPlay
     * when a cloud path names a different account.
     */
    public com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential credential = null;
    public com.google.api.services.drive.Drive driveService;
    public String driveAccount = null;
    public RemoteLoadTask driveTask = null;
    public StreamDownloadTask prepareTask = null;
    /**
     * This is the last position broadcastTick received. It starts at -1 and is updated on every
     * call made while the engine is playing.
     */
    public int lastPosition = -1;
    /**
     * The current cue range in ms, plus the count from CueListFragment.findCueRange. loadCuePoints
     * refreshes these, and handleCuePoint and onPlaybackCompleted read them.
     */
    public static int cueStart, cueEnd, cueCount;
    public static boolean cueRepeat, cueAutoSkip;
    /**
     * prepareSource reads the stream URI, length and headers from these statics, so they must be
     * set before it is called.
     */
    public static String currentUri;
    public static long contentLength;
    public static Map<String, String> requestHeaders;
    /**
     * updateNotification is the only shown code that assigns these. playing is true in the Playing
     * and AutoSkip states, and playingOrPaused is also true in Paused.
     */
    public static boolean playing, playingOrPaused;
    /**
     * Holds the codes that getNetworkType returns: 0 for none, 1 for mobile, 2 for Wi-Fi.
     */
    public static int networkType;
    /**
     * Cleared on every network change, so a confirmation to use mobile data for cloud playback
     * lasts only until the connection type changes again.
     */
    public static boolean mobileConfirmed;
    public static PlayerState playerState = PlayerState.Stopped;
    /**
     * Holds the label sent to controllers: "file" when playback stops at the end of the current
     * file, "H:mm" for a timed stop, and null when no timer is set.
     */
    public String sleepTimer = null;
    public Handler sleepHandler = new Handler();
    public boolean sleepAtFileEnd = false;

    /**
     * The self argument is not used. The method records the new type and drops any earlier
     * mobile-data confirmation.
     */
    public static void onNetworkChanged(RadioPlayerService self, int type) {
        networkType = type;
        mobileConfirmed = false;
    }

    /**
     * Prepares the engine on a remote stream described by currentUri, contentLength and entry. It
     * follows the same steps as the local branch of prepareAndPlay: state goes to Preparing, falls
     * back to Stopped if preparation fails, and the title is set only on success.
     */
    public static void prepareSource(RadioPlayerService self, FileEntry entry) {
        try {
            self.prepareEngine();
            playerState = PlayerState.Preparing;
            final String path = entry.getPath();
            boolean prepared;
            // ADTS streams go through prepareAt with the known length and the frame cache in
            // dataSource. Every other MIME type is opened directly through prepareUri.
            if (entry.getCloudMimeType().equals("audio/vnd.dlna.adts")) {
                prepared = self.player.prepareAt(path, Uri.parse(currentUri), contentLength, self.dataSource);
            } else {
                prepared = self.player.prepareUri(path, Uri.parse(currentUri));
            }
            if (!prepared) {
                playerState = PlayerState.Stopped;
                return;
            }
            self.title = entry.getName();
            FragmentController.loadOnAirOffset(self.title);
            if (!self.autoStart) {
                self.setPlaybackState(PlaybackStateCompat.STATE_PLAYING);
            }
        } catch (Exception e) {
            // An exception is printed and swallowed, so playerState keeps whatever value it had
            // reached, possibly Preparing.
            e.printStackTrace();
        }
    }

    public RadioPlayerService() {
    }

    /**
     * Delegates to the base class, which serves the media browser binding that onGetRoot and
     * onLoadChildren answer.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        new MediaTypes();
        // The settings singleton is created here, before AppSettings.instance is read a few lines
        // below and by every later command.
        AppSettings.getInstance(this.getApplicationContext());
        CueListFragment.initSoundPool(this);
        if (PlayerBase.isVlcLibrary()) {
            // With the VLC engine, the browsable audio and video extensions come from the VLC
            // extension sets. Otherwise a short fixed list is used.
            MediaTypes.audioExtensions = Extensions.AUDIO.toArray(new String[1]);
            MediaTypes.videoExtensions = Extensions.VIDEO.toArray(new String[1]);
        } else {
            MediaTypes.audioExtensions = new String[]{".mp3", ".m4a", ".wav", ".aac", ".ogg", ".flac"};
            MediaTypes.videoExtensions = new String[] {".mp4"};
        }
        // These flags are reset because static fields can outlive a destroyed service instance
        // within the same process.
        playing = false;
        destroyed = false;
        // The title is restored from the last saved path so the notification and the browser item
        // show a name before anything is prepared.
        String path = AppSettings.instance.getString("current_path", null);
        if (path != null) {
            this.title = new FileEntry(path).getName();
        }
        IntentFilter intentFilter;
        // One receiver handles every broadcast this service registers. From M on, network changes
        // come from NetworkCallbackHolder instead of CONNECTIVITY_ACTION, and onDestroy
        // unregisters along the same split.
        headsetReceiver = new ControlReceiver();
        intentFilter = new IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        registerReceiver(headsetReceiver, intentFilter);
        registerReceiver(headsetReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        registerReceiver(headsetReceiver, new IntentFilter(ACTION_APP_VOLUME));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            networkMonitor = new NetworkCallbackHolder();
            networkMonitor.register(this);
        } else {
            registerReceiver(headsetReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        Context context = this.getApplicationContext();
        notificationManager = NotificationManagerCompat.from(context);
        audioFocusHelper = new AudioFocusHandler(getApplicationContext(), this);
        mediaSession = new MediaSessionCompat(this, "RadioPlayerMediaSession");
        mediaSession.setCallback(new SessionCallback());
        // These flags let the session receive hardware media buttons and transport controls, which
        // reach SessionCallback.
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // This action set is fixed for the life of the service, because setPlaybackState always
        // builds from this base state.
        long actions = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_REWIND
                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                | PlaybackStateCompat.ACTION_FAST_FORWARD | PlaybackStateCompat.ACTION_SEEK_TO | PlaybackStateCompat.ACTION_PLAY_PAUSE;
        // The session starts stopped with an unknown position. The setPlaybackState call just
        // below then replaces it with the saved position for the current path, if there is one.
        playbackState = new PlaybackStateCompat.Builder().setActions(actions).setState(PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0.0f, SystemClock.elapsedRealtime()).build();
        mediaSession.setPlaybackState(playbackState);
        mediaSession.setActive(true);

        setPlaybackState(PlaybackStateCompat.STATE_STOPPED);
        MediaSessionCompat.Token token = mediaSession.getSessionToken();
        // Publishing the token lets browser clients connect to this session.
        setSessionToken(token);
        // The notifications must exist before any updateNotification call, because that method
        // dereferences them without a null check.
        buildNotification();
    }

    @Override
    public void onDestroy() {
        // Teardown runs in this order: stop and release the engine, give up focus, persist
        // settings, release the session, unregister listeners, then remove the notification.
        super.onDestroy();
        playerState = PlayerState.Stopped;
        releasePlayer(true);
        abandonAudioFocus();

        // The settings are saved before AppSettings.release, so positions and paths written during
        // playback persist.
        AppSettings.instance.save();
        AppSettings.release();

        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.setCallback(null);
            mediaSession.release();
        }

        unregisterReceiver(headsetReceiver);
        // The network callbacks were registered only on M and later, matching the check in
        // onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            networkMonitor.unregister();
        }

        notificationManager.cancel(ID_NOTIFICATION);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Once the service is marked destroyed, later start requests are ignored, so a delayed
        // notification click cannot revive playback.
        if (destroyed) {
            return START_NOT_STICKY;
        }
        // Every path returns START_NOT_STICKY, so the system does not restart the service after
        // killing it.
        final String action = intent.getAction();
        Notification notification;
        // This "delete" check comes from the pause notification's delete intent or its close
        // action. It runs before the other actions so the service tears itself down no matter what
        // else the intent carries.
        if (action != null && action.equals(ACTION_COMMAND) && intent.getStringExtra("command").equals("delete")) {
            notificationManager.cancel(ID_NOTIFICATION);
            destroyed = true;

            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }

        // From O on, a service started through startForegroundService must call startForeground
        // soon. When nothing is playing, the pause notification is promoted here. When playing,
        // updateNotification has already made the service foreground.
        if (!playing && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This branch runs only when playing is false, so the pause notification is the one
            // chosen.
            notification = playing ? playNotification : pauseNotification;
            startForeground(ID_NOTIFICATION, notification);
            updateNotification();
        }

        // A null action still gets the foreground call above before returning.
        if (action == null) {
            return START_NOT_STICKY;
        }

        if (action.equals(ACTION_PLAYPAUSE)) {
            togglePlayPause();
        } else if (action.equals(ACTION_PLAY)) {
            play();
        } else if (action.equals(ACTION_PAUSE)) {
            pause();
        } else if (action.equals(ACTION_SKIP)) {
            handlePrefAction("ctrl_forward");
        } else if (action.equals(ACTION_STOP)) {
            // stop(false) acts only from Playing, AutoSkip or Paused. The "cancel" extra also
            // takes the notification out of the foreground.
            stop(false);
            if (intent.getBooleanExtra("cancel", false)) {
                updateNotification();
                stopForeground(true);
            }
        } else if (action.equals(ACTION_REWIND)) {
            // Auto-skip is ended first so the rewind command works on normal playback. In the
            // Preparing and Retrieving states the rewind is ignored.
            if (playerState == PlayerState.AutoSkip) {
                player.stopAutoSkip();
                playerState = PlayerState.Playing;
            }
            if (playerState == PlayerState.Playing || playerState == PlayerState.Paused || playerState == PlayerState.Stopped) {
                handlePrefAction("ctrl_rewind");
            }
        } else if (action.equals(ACTION_REQUEST_STATE)) {
            broadcastState();
        } else if (action.equals(ACTION_COMMAND)) {
            final String command = intent.getStringExtra("command");
            AppSettings store = AppSettings.instance;
            if (command.equals("seek")) {
                seekTo(intent.getIntExtra("seekPosition", 0));
            } else if (command.equals("skip")) {
                int offset = intent.getIntExtra("offset", 0);
                skipSeconds(offset);
            } else if (command.equals("skip_implement")) {
                if (store == null) {
                    return START_NOT_STICKY;
                }

                int index = intent.getIntExtra("index", 0);
                // The amount comes from the "<key>_NUM" setting, or from the default table, and
                // the sign comes from skipSigns. For example, a stored 30 with sign -1 calls
                // skipSeconds(-30).
                int offset = store.getInt(MediaTypes.skipPrefKeys[index] + "_NUM", MediaTypes.skipSeconds[index]);
                offset *= MediaTypes.skipSigns[index];
                skipSeconds(offset);
            } else if (command.equals("prev_track")) {
                playPreviousTrack();
            } else if (command.equals("next_track")) {
                skipNext();
            } else if (command.equals("speed")) {
                // Only the engine's speed changes here. The stored "speed" setting is not written,
                // so setPlaybackState and the speed buttons keep showing the stored value.
                float speed = intent.getFloatExtra("speed", 1.0f);
                PlayerBase engine = player;
                if (engine != null) {
                    engine.setSpeed(speed);
                }
                updateNotification();
                broadcastControllerUpdate();
            } else if (command.equals("notify_speed")) {
                if (store == null) {
                    return START_NOT_STICKY;
                }

                int index = intent.getIntExtra("index", 0);
                // The preset's label is parsed as the speed and saved as "speed". Later resumes,
                // session updates and the speed-button highlight therefore use it; for example, a
                // label "1.5" stores 1.5f.
                String defaultLabel = getResources().getText(ActivitySettingButton.speedPresetLabels[index]).toString();
                String value = store.getString(ActivitySettingButton.speedPresetKeys[index], defaultLabel);
                float speed = Float.valueOf(value);
                store.putFloat("speed", speed);
                PlayerBase engine = player;
                if (engine != null) {
                    engine.setSpeed(speed);
                }
                updateNotification();
                broadcastControllerUpdate();
            } else if (command.equals("delete")) {
                stopForeground(true);
            } else if (command.equals("seek_pause")) {
                // Pauses the engine for a seek without moving playerState to Paused, except that
                // it leaves AutoSkip.
                pausePlayback();
            } else if (command.equals("next")) {
                skipNext();
            } else if (command.equals("surface_update")) {
                if (player != null) {
                    player.refreshVideoView();
                }
            } else if (command.equals("repeat_point")) {
                // Recomputes the cue repeat and auto-skip range around the given millisecond
                // position.
                int progress = intent.getIntExtra("millisec", 0);
                loadCuePoints(progress);
            } else if (command.equals("effect_eq_enable"))  {
                boolean value = intent.getBooleanExtra("enable", false);
                if (player != null)
                    player.setEqualizerEnabled(value);
            } else if (command.equals("effect_eq_preset_set")) {
                int value = intent.getIntExtra("preset", 0);
                if (player != null)
                    player.setEqualizerPreset(value);
                else if (PlayerBase.isVlcLibrary()) {
                    // With no engine, the preset is saved through the class for the active
                    // library, and the state is broadcast so controllers refresh.
                    VlcPlayer.saveEqualizerPreset(value);
                    broadcastState();
                } else {
                    AudioPlayer.applyEqualizerPreset(value);
                    broadcastState();
                }
            } else if (command.equals("effect_eq_level_set")) {
                if (player != null)
                    player.applyEqualizerLevels();
            } else if (command.equals("effect_vt_enable"))  {
                boolean value = intent.getBooleanExtra("enable", false);
                if (player != null)
                    player.setVirtualizerEnabled(value);
            } else if (command.equals("effect_vt_level_set")) {
                if (player != null)
                    player.applyVirtualizerLevel();
            } else if (command.equals("effect_bb_enable"))  {
                boolean value = intent.getBooleanExtra("enable", false);
                if (player != null)
                    player.setBassBoostEnabled(value);
            } else if (command.equals("effect_bb_level_set")) {
                if (player != null)
                    player.applyBassBoostLevel();
            } else if (command.equals("effect_pr_enable"))  {
                boolean value = intent.getBooleanExtra("enable", false);
                if (player != null)
                    player.setReverbEnabled(value);
            } else if (command.equals("effect_pr_preset_set")) {
                int value = intent.getIntExtra("preset", 0);
                if (player != null)
                    player.setReverbPreset(value);
            } else if (command.equals("sleep")) {
                // A negative value cancels the timer. Zero stops at the end of the current file,
                // which onPlaybackCompleted checks. A positive value schedules a
                // StopServiceRunnable after that many seconds.
                int seconds = intent.getIntExtra("sleep_time", 0);
                if (seconds < 0)
                    cancelSleepTimer();
                else {
                    // All pending callbacks on sleepHandler are removed, so at most one timed stop
                    // stays scheduled.
                    if (sleepTimer != null)
                        sleepHandler.removeCallbacksAndMessages(null);
                    sleepAtFileEnd = false;
                    if (seconds == 0) {
                        sleepAtFileEnd = true;
                        sleepTimer = "file";
                    } else {
                        Calendar cal = Calendar.getInstance();
                        cal.add(Calendar.SECOND, seconds);
                        // The label holds the wall-clock stop time, with the hour unpadded and the
                        // minute padded to two digits. For example, 5400 seconds from 22:50 gives
                        // "0:20".
                        sleepTimer = cal.get(Calendar.HOUR_OF_DAY) + ":" + String.format(Locale.US, "%02d", cal.get(Calendar.MINUTE));
                        sleepHandler.postDelayed(new StopServiceRunnable(this), seconds * 1000);
                    }
                    broadcastState();
                }
            } else if (command.equals("notify_update")) {
                // Rebuilding first lets changed settings, such as the layout choice or quick
                // control, take effect before the refresh.
                buildNotification();
                updateNotification();
            } else if (command.equals("prepare")) {
                // A newly shown controller asks for the current state.
                broadcastState();
            }
        } else {
            action.equals(Intent.ACTION_MEDIA_BUTTON);
        }

        // After any handled action, the service leaves the foreground unless it is Playing or
        // Paused.
        updateForegroundState();
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        AppSettings.instance.save();
        // The service stays alive while Playing or AutoSkip after the task is swiped away.
        // Otherwise it tears down the same way the "delete" command does.
        if (playerState != PlayerState.Playing && playerState != PlayerState.AutoSkip) {
            notificationManager.cancel(ID_NOTIFICATION);
            destroyed = true;
            stopForeground(true);
            stopSelf();
        }
    }

    public final void updateForegroundState() {
        // stopForeground(false) keeps the notification on screen but lets the system stop the
        // service. This also applies during Preparing and Retrieving.
        if (playerState != PlayerState.Playing && playerState != PlayerState.Paused) {
            stopForeground(false);
        }
    }

    public boolean onPlayerError(PlayerBase player, int what, int extra) {
        // An error with what equal to 2 only refreshes controllers and keeps playback. Any other
        // value shows a toast and fully stops. Both cases return true.
        if (what == 2) {
            broadcastControllerUpdate();
            return true;
        }

        Context context = getApplicationContext();
        String message = context.getResources().getString(R.string.toast_err_play);
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        playerState = PlayerState.Stopped;
        releasePlayer(true);
        abandonAudioFocus();
        return true;
    }

    /**
     * Used only from M on. It registers two independent callbacks, one for cellular and one for
     * Wi-Fi, each requiring internet capability. The callbacks receive the holder so they can
     * reach owner.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public class NetworkCallbackHolder {
        public final NetworkRequest wifiRequest, cellularRequest;
        public ConnectivityManager connectivityManager;
        public ConnectivityManager.NetworkCallback wifiCallback, cellularCallback;

        public NetworkCallbackHolder() {
            // Both requests are built once in the constructor and reused for registering.
            cellularRequest = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).build();
            wifiRequest = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();
        }

        public RadioPlayerService owner;

        public void register(RadioPlayerService service) {
            // owner is set before the callbacks are created, so they can reach the service as soon
            // as they are registered.
            owner = service;
            connectivityManager = (ConnectivityManager) service.getSystemService(CONNECTIVITY_SERVICE);
            cellularCallback = new CellularNetworkCallback(this);
            connectivityManager.registerNetworkCallback(cellularRequest, cellularCallback);
            wifiCallback = new WifiNetworkCallback(this);
            connectivityManager.registerNetworkCallback(wifiRequest, wifiCallback);
        }

        /**
         * Both callbacks must have been registered by register first.
         */
        public void unregister() {
            // The references are cleared after unregistering, so a second call would pass null to
            // the connectivity manager.
            connectivityManager.unregisterNetworkCallback(cellularCallback);
            connectivityManager.unregisterNetworkCallback(wifiCallback);
            cellularCallback = null;
            wifiCallback = null;
        }
    }

    /**
     * Receives every broadcast registered in onCreate. Headset plug and Bluetooth A2DP changes are
     * received but ignored.
     */
    public class ControlReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_HEADSET_PLUG) || action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
                return;
            }

            // Audio becoming noisy pauses only while the playing flag is set. The pause is sent as
            // an ACTION_PAUSE start command rather than by calling pause directly.
            if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                if (!playing)
                    return;

                String message = context.getResources().getString(R.string.toast_headphone_disconnect);
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                sendCommand(context, ACTION_PAUSE);
            } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // This path runs only below M, where CONNECTIVITY_ACTION is registered. Wi-Fi maps
                // to 2, any other active network to 1, and no network to 0.
                ConnectivityManager manager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo info = manager.getActiveNetworkInfo();
                if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI)
                    onNetworkChanged(RadioPlayerService.this, 2);
                else if (info != null)
                    onNetworkChanged(RadioPlayerService.this, 1);
                else
                    onNetworkChanged(RadioPlayerService.this, 0);
            } else if (action.equals(ACTION_APP_VOLUME)) {
                int volume;
                // Both loss states return here, so the app volume is applied only while Focused.
                // This keeps the 0.2 ducking cap in updateVolume from being overridden.
                if (player == null || (playerState != PlayerState.Playing && playerState != PlayerState.AutoSkip) || audioFocus == AudioFocusState.NoFocusNoDuck || audioFocus == AudioFocusState.NoFocusCanDuck)
                    return;

                // The setting is a percentage. For example, 80 becomes 0.8f on both channels.
                volume = AppSettings.instance.getInt("app_volume", 100);
                float targetVolume = volume / 100f;
                player.setVolume(targetVolume, targetVolume);
            }
        }
    }

    /**
     * Every caller gets the same "root" id with no extras.
     */
    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        return new BrowserRoot("root", null);
    }

    /**
     * parentId is ignored. The result is always one playable item built from the current media id
     * and title.
     */
    @Override
    public void onLoadChildren(final String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder().setMediaId(currentMediaId).setTitle(title).build();
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        items.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        result.sendResult(items);
    }

    /**
     * Maps session transport controls onto this service. Fast forward, previous, next and rewind
     * run the user-configurable "button_*" commands through handlePrefAction.
     */
    public final class SessionCallback extends MediaSessionCompat.Callback {
        /**
         * onPause and onPlay both toggle, so the result depends on playerState rather than on
         * which control was pressed.
         */
        @Override
        public void onPause() {
            togglePlayPause();
        }

        @Override
        public void onPlay() {
            togglePlayPause();
        }

        @Override
        public void onFastForward() {
            handlePrefAction("button_forward");
        }

        @Override
        public void onStop() {
            stop(false);
        }

        @Override
        public void onSkipToPrevious() {
            handlePrefAction("button_prev");
        }

        @Override
        public void onSkipToNext() {
            handlePrefAction("button_next");
        }

        @Override
        public void onRewind() {
            handlePrefAction("button_rewind");
        }

        /**
         * The long position is narrowed to int milliseconds for seekTo.
         */
        @Override
        public void onSeekTo(long position) {
            seekTo((int) position);
        }
    }

    /**
     * The position is -1 and the speed is 0 unless the state is Playing or Stopped. Playing
     * reports the engine time and the stored speed. Stopped reports the saved position for the
     * current path when it is zero or more.
     */
    public void setPlaybackState(int state) {
        long position = -1;
        float playbackSpeed = 0;
        if (state == PlaybackStateCompat.STATE_PLAYING) {
            playbackSpeed = AppSettings.instance.getFloat("speed", 1.0f);
            if (player != null)
                position = player.time;
        } else if (state == PlaybackStateCompat.STATE_STOPPED) {
            // A negative saved position means none is stored, so the position stays unknown.
            AppSettings store = AppSettings.instance;
            String path = store.getString("current_path", null);
            if (path != null) {
                int pos = store.getPosition(path);
                if (pos >= 0)
                    position = pos;
            }
        }

        PlaybackStateCompat existing = playbackState;
        long updateTime = SystemClock.elapsedRealtime();
        // Each new state is built from the base playbackState, keeping its actions. The
        // elapsedRealtime stamp lets controllers project the position forward at the given speed.
        PlaybackStateCompat newState = new PlaybackStateCompat.Builder(existing).setState(state, position, playbackSpeed, updateTime).build();
        mediaSession.setPlaybackState(newState);
        mediaSession.setActive(true);
    }

    /**
     * Chooses a path by playerState: Retrieving and Stopped or Preparing re-prepare from scratch,
     * Paused resumes the engine, and AutoSkip returns to normal playback. In the Playing state it
     * only rebuilds the notification.
     */
    public final void play() {
        // The notification is rebuilt on every play, so settings changed since the last build
        // appear.
        buildNotification();
        // Retrieving re-prepares without requesting focus first.
        if (playerState == PlayerState.Retrieving) {
            prepareAndPlay(false);
            return;
        }
        requestAudioFocus();
        if (playerState == PlayerState.Stopped || playerState == PlayerState.Preparing) {
            prepareAndPlay(false);
            return;
        }

        // Paused: resume playback at the speed chosen meanwhile
        if (playerState == PlayerState.Paused) {
            // updateVolume, not this method, starts the engine, and it does so only when focus is
            // not NoFocusNoDuck.
            playerState = PlayerState.Playing;
            player.setSpeed(AppSettings.instance.getFloat("speed", 1.0f));
            updateVolume();

            setPlaybackState(PlaybackStateCompat.STATE_PLAYING);
            return;
        }

        // Leaving auto-skip keeps the same engine and only restores the volume and refreshes
        // listeners.
        if (playerState == PlayerState.AutoSkip) {
            player.stopAutoSkip();
            playerState = PlayerState.Playing;
            updateVolume();
            updateNotification();
            broadcastState();
        }
    }

    /**
     * Retrieving is ignored. AutoSkip first drops back to Playing so the pause that follows
     * applies. The session is told PAUSED in every other case.
     */
    public final void pause() {
        if (playerState == PlayerState.Retrieving)
            return;

        if (playerState == PlayerState.AutoSkip) {
            player.stopAutoSkip();
            playerState = PlayerState.Playing;
        }

        if (playerState == PlayerState.Playing) {
            playerState = PlayerState.Paused;
            // releasePlayer(false) leaves an existing engine in place, so a later play resumes the
            // same engine.
            player.pausePlayback();
            releasePlayer(false);

            AppSettings store = AppSettings.instance;
            if (store != null) {
                String path = store.getString("current_path", null);
                if (path != null) {
                    // "autorewind_pause" is in seconds and goes to skip negated. After that, the
                    // engine time is saved as the resume point for the current path.
                    int rewind = store.getInt("autorewind_pause", 0);
                    if (rewind != 0) {
                        player.skip(-rewind);
                    }

                    store.setPosition(path, player.getTime());
                    store.save();
                }
            }

            updateNotification();
            broadcastState();
        }

        // This runs even when the state was not Playing, so the session reports PAUSED after a
        // pause request made while Stopped or Preparing.
        setPlaybackState(PlaybackStateCompat.STATE_PAUSED);
    }

    /**
     * Used before delayed cue seeks. It stops the engine momentarily without changing playerState,
     * except for leaving AutoSkip.
     */
    public final void pausePlayback() {
        if (player == null)
            return;
        if (playerState == PlayerState.AutoSkip) {
            player.stopAutoSkip();
            playerState = PlayerState.Playing;
        }
        player.pauseForSeek();
    }

    @Override
    public void onPlaybackCompleted(PlayerBase player) {
        // A cue repeat loops back unless the sleep timer is set to stop at the end of the file.
        // The VLC engine re-prepares after 1000 ms from cueStart. The other engine goes through
        // handleCuePoint, which seeks back to cueStart.
        if (cueRepeat && !sleepAtFileEnd) {
            if (PlayerBase.isVlcLibrary()) {
                final Handler handle = new Handler();
                handle.postDelayed(new Runnable() {
                    public void run() {
                        RadioPlayerService.this.player.time = cueStart;
                        requestAudioFocus();
                        prepareAndPlay(false);
                    }
                }, 1000);
            } else
                handleCuePoint(cueEnd + 1);
            // For example, with cueEnd at 60000, handleCuePoint(60001) clears cueRepeat and seeks
            // to cueStart. That seek runs loadCuePoints, which reads "cue_repeat" from settings
            // again and turns repeat back on.
            return;
        }

        AppSettings store = AppSettings.instance;
        boolean autoPlay = true;
        String nextPath = null;
        // Playlist mode takes the next playlist entry. A null result is saved as well, which
        // clears the current path.
        if (store.getBoolean("playlist_mode", false)) {
            nextPath = PlaylistFragment.getNextTrack();
        } else if (store.getBoolean("use_continuous_play", false)) {
            // Continuous play moves to the next file in the same folder. At the end of the folder,
            // getAdjacentPath has already made the first file current, and playback stops there
            // instead of auto-playing.
            nextPath = getAdjacentPath(true, false);
            if (nextPath == null) {
                nextPath = store.getString("current_path", null);
                autoPlay = false;
            }
        } else {
            // Without playlist or continuous play, the same file stays current and playback stops.
            nextPath = store.getString("current_path", null);
            autoPlay = false;
        }
        store.putString("current_path", nextPath);
        store.save();

        // Auto-play is skipped when a stop-at-end sleep timer is pending, so playback stops after
        // the current file as requested.
        if (autoPlay && nextPath != null && !sleepAtFileEnd) {
            prepareAndPlay(false);
            broadcastReload();
            return;
        }

        // Stop playback
        if (nextPath != null) {
            cancelSleepTimer();
            title = new FileEntry(nextPath).getName();
            FragmentController.loadOnAirOffset(title);
        }

        autoStart = false;
        playerState = PlayerState.Stopped;
        releasePlayer(false);
        updateNotification();
        broadcastState();
    }

    /**
     * Called once the engine has prepared the media without autoStart: playback starts at the
     * volume the audio focus allows.
     */
    public void onPlaybackStarted() {
        updateVolume();
        broadcastState();
    }

    /**
     * Creates the engine on first use and reuses it afterwards. In both cases it attaches this
     * service as every callback host and clears the stored duration.
     */
    public final void prepareEngine() {
        // The VLC library decides which engine class is created.
        if (player == null) {
            if (PlayerBase.isVlcLibrary()) {
                player = new VlcPlayer();
            } else {
                SoundTouch.getVersionString();
                player = new AudioPlayer();
            }
            player.createHandler();
            PlayerBase engine = player;
            Context context = getApplicationContext();
            // Recreate the wake lock, keeping it held if it was held before
            PowerManager.WakeLock oldLock = engine.wakeLock;
            // Any existing lock is released and replaced, and the new one is acquired only if the
            // old one was held. The new lock is partial with ON_AFTER_RELEASE and not
            // reference-counted, so one release frees it however many acquires came before.
            boolean wasHeld;
            if (oldLock != null) {
                if (oldLock.isHeld()) {
                    wasHeld = true;
                    engine.wakeLock.release();
                } else {
                    wasHeld = false;
                }
                engine.wakeLock = null;
            } else {
                wasHeld = false;
            }
            (engine.wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, PlayerBase.class.getName())).setReferenceCounted(false);
            if (wasHeld) {
                engine.wakeLock.acquire();
            }
        } else {
            // A reused engine has its callbacks cleared first; the hosts are wired again below.
            player.clearCallbacks();
        }
        // The hosts are assigned after creation or after clearing, so callbacks always reach this
        // instance.
        player.metadataHost = this;
        player.completionHost = this;
        player.stateHost = this;
        player.notifyHost = this;
        player.seekHost = this;
        player.skipHost = this;
        // While "current_duration" stays 0, the engine-less branch of skipSeconds ignores skips
        // until a duration is stored again.
        AppSettings.instance.putInt("current_duration", 0);
    }

    /**
     * Reads the command bound to a button key, falling back to
     * ActivitySettingButton.defaultCommands. Named commands are dispatched in the branches below,
     * and relative skips are parsed at the end.
     */
    public final void handlePrefAction(String key) {
        String value = AppSettings.instance.getString(key, ActivitySettingButton.defaultCommands.get(key));
        // Values such as "prev_m10s" or "next_p1m" encode a relative skip: direction, amount and unit
        if (value.indexOf("prev_m") != 0 && value.indexOf("next_p") != 0) {
            // "prev_top" returns to the start of the track. If playback was already within the
            // first 2000 ms, it goes to the previous track instead. For example, 1500 ms moves to
            // the previous track, while 45000 ms just restarts.
            if (value.equals("prev_top")) {
                AppSettings store = AppSettings.instance;
                PlayerBase engine = player;
                // With no engine, the saved position is reset to 0. A negative saved position
                // (none stored) also counts as under 2000, so it moves to the previous track. The
                // path changes without starting playback.
                if (engine == null) {
                    String path = store.getString("current_path", null);
                    if (path == null)
                        return;

                    int position = store.getPosition(path);
                    store.setPosition(path, 0);
                    broadcastTick(0);
                    if (position < 2000) {
                        String nextPath;
                        if (store.getBoolean("playlist_mode", false))
                            nextPath = PlaylistFragment.getPreviousTrack();
                        else
                            nextPath = getAdjacentPath(false, true);

                        if (nextPath != null) {
                            store.putString("current_path", nextPath);
                            store.save();
                            title = new FileEntry(nextPath).getName();
                            FragmentController.loadOnAirOffset(title);
                        }
                    }
                } else {
                    // In AutoSkip, the first press only returns to normal playback.
                    if (playerState == PlayerState.AutoSkip) {
                        engine.stopAutoSkip();
                        playerState = PlayerState.Playing;
                        return;
                    }
                    // The value is read before seekTo(0), so the 2000 threshold applies to
                    // where playback was, not to the new start.
                    int position = engine.getTime();
                    player.seekTo(0L);
                    if (position >= 2000)
                        return;

                    String nextPath;
                    if (store.getBoolean("playlist_mode", false))
                        nextPath = PlaylistFragment.getPreviousTrack();
                    else
                        nextPath = getAdjacentPath(false, true);

                    if (nextPath == null)
                        return;

                    // The earlier state is captured before stop, because stop sets Stopped. Only a
                    // track that was playing is restarted on the new path.
                    PlayerState previous = playerState;
                    if (previous == PlayerState.Playing)
                        stop(false);

                    store.putString("current_path", nextPath);
                    store.save();
                    if (previous == PlayerState.Playing) {
                        play();
                        return;
                    }
                }
                // This is reached by the engine-less branch and when the engine was not playing,
                // so controllers still learn about the new position or path.
                broadcastState();
            } else if (value.equals("prev_track")) {
                playPreviousTrack();
            } else if (value.equals("next_next")) {
                skipNext();
            } else if (value.equals("next_ffw")) {
                // "next_ffw" toggles auto-skip: Playing starts it, AutoSkip ends it and restores
                // the volume, and every other state ignores the press.
                if (playerState == PlayerState.Playing) {
                    player.startAutoSkip();
                    playerState = PlayerState.AutoSkip;
                } else {
                    if (playerState != PlayerState.AutoSkip)
                        return;

                    player.stopAutoSkip();
                    playerState = PlayerState.Playing;
                    updateVolume();
                }
                updateNotification();
                broadcastState();
            } else if (value.equals("prev_cue")) {
                AppSettings store = AppSettings.instance;
                if (store.getString("current_path", null) != null) {
                    // The margin is 3000 ms scaled by the stored speed. For example, at speed 2.0
                    // the margin is 6000 ms.
                    int margin = (int) (store.getFloat("speed", 1.0f) * 3000.0f);
                    int current = getCurrentPosition();
                    List<CueListFragment.Cue> cues = CueListFragment.loadCues();
                    int index = -1;
                    // Finds the last cue at or before the current position. The loop stops at the
                    // first later cue, so it relies on the cues being in ascending msec order.
                    for (int k = 0; k < cues.size() && cues.get(k).msec <= current; k++) {
                        index = k;
                    }
                    int cueTime;
                    if (index >= 0)
                        cueTime = cues.get(index).msec;
                    else
                        cueTime = 0;
                    // A cue at 0 is treated as no cue, so the start of the file does not count as
                    // a chapter mark.
                    if (cueTime == 0)
                        index = -1;

                    // Well past the cue, this seeks back to the cue; with no cue it goes to the
                    // previous track; otherwise it seeks to the cue before. For example, with cues
                    // 10000 and 40000 at speed 1.0, position 50000 seeks to 40000, and 42000 seeks
                    // to 10000.
                    if (margin + cueTime < current) {
                        seekTo(cueTime);
                        broadcastPosition(cueTime);
                    } else if (index < 0) {
                        playPreviousTrack();
                    } else {
                        int previousCue = 0;
                        int previousIndex = index - 1;
                        if (previousIndex >= 0)
                            previousCue = cues.get(previousIndex).msec;
                        seekTo(previousCue);
                        broadcastPosition(previousCue);
                    }
                }
            } else if (value.equals("next_cue")) {
                // Finds the first cue strictly after the current position, using 0 as the result
                // when none exists. An empty cue list moves to the next track instead.
                AppSettings store = AppSettings.instance;
                if (store.getString("current_path", null) != null) {
                    int current = getCurrentPosition();
                    List<CueListFragment.Cue> cues = CueListFragment.loadCues();
                    if (cues.size() != 0) {
                        Iterator<CueListFragment.Cue> iterator = cues.iterator();
                        int nextCue;
                        do {
                            if (!iterator.hasNext()) {
                                nextCue = 0;
                                break;
                            }
                            nextCue = iterator.next().msec;
                        } while (nextCue <= current);

                        // Past the last cue, this jumps to the end of the current file.
                        if (nextCue == 0) {
                            int end = getCurrentLength();
                            seekTo(end);
                            broadcastPosition(end);
                            return;
                        }
                        // With cue auto-skip on, a cue that findAutoSkipTarget maps to a target is
                        // skipped. Any target other than 0 pauses and seeks after 200 ms, and a
                        // negative result seeks to the cue normally.
                        if (cueAutoSkip) {
                            int target = CueListFragment.findAutoSkipTarget(nextCue);
                            if (target >= 0) {
                                if (store.getBoolean("cue_auto_skip_se", false))
                                    CueListFragment.playSe();
                                // A target of 0 sends playback to the end of the file with no
                                // pause.
                                if (target == 0) {
                                    seekTo(getCurrentLength());
                                    return;
                                }
                                pausePlayback();
                                new Handler().postDelayed(new SeekRunnable(this, target), 200);
                                return;
                            }
                        }
                        seekTo(nextCue);
                        broadcastPosition(nextCue);
                        return;
                    }
                    skipNext();
                }
            }
            return;
        }

        // This parses relative skips. For example, "prev_m10s" yields direction "m", amount "10"
        // and unit "s", which is -10 seconds. "next_p1m" yields "p", "1" and "m", which is +60
        // seconds. Any parse failure is swallowed and nothing happens.
        try {
            String direction = value.substring(5, 6);
            String amount = value.substring(6, value.length() - 1);
            String unit = value.substring(value.length() - 1);
            int seconds = Integer.valueOf(amount);
            if (unit.equals("m"))
                seconds *= 60;
            skipSeconds(direction.equals("m") ? seconds * -1 : seconds);
        } catch (Exception e) {
        }
    }

    /**
     * Prepares the file at "current_path" from scratch, or starts a Drive load for cloud paths.
     * playAfterStop becomes autoStart. Every failure path ends in the Stopped state.
     */
    public final void prepareAndPlay(boolean playAfterStop) {
        autoStart = playAfterStop;
        // A non-forced release keeps an existing engine, so prepareEngine reuses it after clearing
        // its callbacks.
        playerState = PlayerState.Stopped;
        releasePlayer(false);

        AppSettings store = AppSettings.instance;
        String path = store.getString("current_path", null);
        if (path == null) {
            // With no saved path, playlist mode supplies its current track. If there is still
            // nothing, the stopped state is broadcast so controllers clear.
            if (store.getBoolean("playlist_mode", false)) {
                path = PlaylistFragment.getCurrentTrack();
                store.putString("current_path", path);
                store.save();
            }
            if (path == null) {
                playerState = PlayerState.Stopped;
                releasePlayer(false);
                updateNotification();
                broadcastState();
                return;
            }
        }
        int sdkInt = Build.VERSION.SDK_INT;
        // Embedded artwork is loaded only for the quick-control notification, which is the only
        // one that shows a large icon.
        if (AppSettings.instance.getBoolean("use_quick_control", false)) {
            largeIcon = FragmentController.loadEmbeddedArtwork(this, path);
        } else {
            largeIcon = null;
        }

        networkType = getNetworkType(this);
        // Cloud paths cannot play on the VLC engine and show an error toast. Otherwise they are
        // fetched in the background through RemoteLoadTask, whose PlaybackCallback continues
        // preparation.
        if (FileEntry.isCloudUri(path)) {
            if (PlayerBase.isVlcLibrary()) {
                Context context = getApplicationContext();
                Toast.makeText(context, context.getResources().getString(R.string.toast_err_play), Toast.LENGTH_SHORT).show();
                return;
            }
            // When the mobile-data warning is on and the connection is not Wi-Fi, the main
            // activity opens with a confirmation action and nothing is prepared until
            // mobileConfirmed is set.
            if (AppSettings.instance.getBoolean("use_cloud_mobile_warn", true)) {
                networkType = getNetworkType(this);
                if (!mobileConfirmed && networkType != 2) {
                    playerState = PlayerState.Stopped;
                    final Intent mainIntent = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    mainIntent.setAction("jp.gr.java_conf.dbit.cndplayer.ACTION_MOBILE_CONFIRM_DIALOG");
                    startActivity(mainIntent);
                    return;
                }
            }
            FileEntry entry = new FileEntry(path);
            Context context = getApplicationContext();
            Toast.makeText(context, context.getResources().getString(R.string.toast_connect), Toast.LENGTH_SHORT).show();
            String accountName = entry.cloudRoot;
            // The Drive client is rebuilt only when the account changes. If building fails,
            // driveAccount is cleared so the next call tries again, and this one stops with a toast.
            boolean same = driveService != null && driveAccount != null && driveAccount.equals(accountName);
            if (!same) {
                String account = entry.cloudRoot;
                try {
                    if (credential == null) {
                        credential = com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(new String[]{"https://www.googleapis.com/auth/drive"}));
                    }
                    credential.setSelectedAccountName(account);
                    com.google.api.services.drive.Drive.Builder builder = new com.google.api.services.drive.Drive.Builder(new com.google.api.client.http.javanet.NetHttpTransport(), new com.google.api.client.json.gson.GsonFactory(), credential);
                    builder.setApplicationName(getString(R.string.app_name_long));
                    builder.setRootUrl(System.getProperty("drive.root_url", com.google.api.services.drive.Drive.DEFAULT_ROOT_URL));
                    driveService = builder.build();
                    driveAccount = account;
                } catch (Exception e) {
                    driveAccount = null;
                    Toast.makeText(context, context.getResources().getString(R.string.toast_err_play), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // Any earlier load is cancelled, so only the most recently requested cloud file
            // continues.
            if (driveTask != null) {
                driveTask.cancel(true);
                driveTask = null;
            }
            driveTask = new RemoteLoadTask(driveService, new PlaybackCallback(this, entry));
            driveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{entry.getCloudId()});
            return;
        }

        // A file with no saved position (a negative value) is being opened for the first time. Its
        // embedded chapters, if any, are stored once as its cue list.
        if (store.getPosition(path) < 0) {
            List<CueListFragment.Cue> list = MetadataDialog.readChapters(getApplicationContext(), path);
            if (list.size() > 0){
                store.insertOrUpdateCuelist(path, CueListFragment.serializeCues(list));
            }
        }

        try {
            prepareEngine();

            playerState = PlayerState.Preparing;
            Uri uri = null;
            // From Q on, a MediaStore URI is preferred when one exists. Otherwise the file path is
            // opened directly.
            if (sdkInt >= Build.VERSION_CODES.Q)
                uri = MediaStoreUtils.findMediaUri(this.getApplicationContext(), path);
            boolean prepared;
            if (uri != null) {
                prepared = player.prepareUri(path, uri);
            } else {
                prepared = player.prepareFile(path);
            }

            // A failed preparation returns without broadcasting, leaving controllers with the
            // previous state.
            if (!prepared) {
                playerState = PlayerState.Stopped;
                return;
            }
            title = new FileEntry(path).getName();
            FragmentController.loadOnAirOffset(title);
            if (!autoStart) {
                setPlaybackState(PlaybackStateCompat.STATE_PLAYING);
            }
            broadcastState();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The length of the current file in ms. */
    public static int getCurrentLength() {
        AppSettings store = AppSettings.instance;
        String path = store.getString("current_path", null);
        if (path == null)
            return 0;

        if (playing && path.equals(PlayerBase.currentPath)) {
            // Live values are in microseconds and are returned in milliseconds; for example,
            // 125400000 gives 125400. They are used only while playing the same path.
            long length = PlayerBase.durationMicros;
            if (length >= 0)
                return (int) (length / 1000);
        }
        // When the file is not playing, the duration comes from the second slot of
        // getPositionAndDuration.
        int[] pos = new int[2];
        store.getPositionAndDuration(path, pos);
        return pos[1];
    }

    /**
     * While playing, the live position is used whatever the path is, converted from microseconds.
     * For example, 42500000 gives 42500. Otherwise the saved position for the current path is
     * returned, or 0 with no path.
     */
    public static int getCurrentPosition() {
        if (playing) {
            long position = PlayerBase.positionMicros;
            if (position >= 0)
                return (int) (position / 1000);
        }
        AppSettings store = AppSettings.instance;
        String path = store.getString("current_path", null);
        if (path == null)
            return 0;

        return store.getPosition(path);
    }

    public final void seekTo(int position) {
        // An engine that exists but is not playing, such as a paused one, is fully released. The
        // seek then only updates the saved position.
        if (player != null && !playing) {
            playerState = PlayerState.Stopped;
            releasePlayer(true);
            abandonAudioFocus();
        }

        // With no engine, the seek clamps negatives to 0, saves the position, notifies listeners
        // and recomputes the cue range.
        if (player == null) {
            AppSettings store = AppSettings.instance;
            String path = store.getString("current_path", null);
            if (path == null)
                return;

            if (position < 0)
                position = 0;
            store.setPosition(path, position);

            broadcastTick(position);
            loadCuePoints(position);
            return;
        }

        // Auto-skip ends before the seek so the engine resumes normal playback at the target.
        if (playerState == PlayerState.AutoSkip) {
            player.stopAutoSkip();
            playerState = PlayerState.Playing;
        }

        // The cue range is recomputed before the engine seeks, so handleCuePoint compares against
        // the range around the new position.
        loadCuePoints(position);
        player.seekTo(position);
    }

    /**
     * The offset is in seconds. A live engine receives it through skip. With no engine, the saved
     * position moves instead.
     */
    public final void skipSeconds(int offset) {
        if (playerState == PlayerState.AutoSkip) {
            player.stopAutoSkip();
            playerState = PlayerState.Playing;
        }
        // Outside Playing and with the playing flag clear, any engine is released, so skipping
        // while paused edits only the saved position.
        if (playerState != PlayerState.Playing && player != null && !playing) {
            playerState = PlayerState.Stopped;
            releasePlayer(true);
            abandonAudioFocus();
        }

        if (player == null) {
            AppSettings store = AppSettings.instance;
            String path = store.getString("current_path", null);
            if (path == null)
                return;

            // A zero stored duration means the bounds are unknown, so the skip is ignored.
            int dur = store.getInt("current_duration", 0);
            if (dur == 0)
                return;

            offset *= 1000;
            int position = store.getPosition(path);
            position += offset;

            // The result is clamped to [0, duration - 1]. For example, with a duration of 60000, a
            // saved 55000 plus 10 seconds gives 59999, and a saved 5000 minus 10 seconds gives 0.
            if (position < 0)
                position = 0;
            if (position > dur - 1)
                position = dur - 1;
            store.setPosition(path, position);

            broadcastState();
            return;
        }
        player.skip(offset);
    }

    /**
     * Called with a playback position. A repeat that has passed cueEnd jumps back to cueStart
     * once. Without auto-skip, or while still inside the range, the range is only refreshed after
     * it has been passed.
     */
    public final void handleCuePoint(int position) {
        // Clearing cueRepeat here stops the same crossing from repeating twice. The seekTo that
        // follows reloads it from settings.
        if (cueRepeat && cueEnd < position) {
            cueRepeat = false;
            seekTo(cueStart);
            return;
        }

        if (!cueAutoSkip || cueEnd >= position) {
            if (cueEnd < position) {
                loadCuePoints(position);
            }
            return;
        }

        // A negative target means there is nothing to skip to. A target of 0 means jump to the
        // end of the file. Any other value is a seek target.
        final int target = CueListFragment.findAutoSkipTarget(position);

        if (target < 0) {
            loadCuePoints(position);
            return;
        }

        AppSettings store = AppSettings.instance;
        if (store.getBoolean("cue_auto_skip_se", false))
            CueListFragment.playSe();

        if (target != 0) {
            // The engine is paused, and the seek runs 200 ms later on a new Handler. The
            // end-of-file case below seeks at once.
            pausePlayback();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    seekTo(target);
                }
            }, 200);
            return;
        }
        int end = getCurrentLength();
        seekTo(end);
    }

    /**
     * Both flags are read from settings on every call. If neither feature is on, or no range
     * covers the position, the previous cueStart, cueEnd and cueCount stay as they were.
     */
    public final void loadCuePoints(int position) {
        AppSettings store = AppSettings.instance;
        cueAutoSkip = store.getBoolean("cue_auto_skip_enable", false);
        cueRepeat = store.getInt("cue_repeat", 0) != 0;
        if (!cueRepeat && !cueAutoSkip)
            return;

        int[] range = CueListFragment.findCueRange(position);
        if (range == null)
            return;

        cueStart = range[0];
        cueEnd = range[1];
        cueCount = range[2];
    }

    /**
     * Returns the file before or after the current one in its folder listing, or null. When going
     * forward with loop set and there is no next file, the first file becomes current and its
     * title is loaded, but null is still returned.
     */
    public final String getAdjacentPath(boolean loop, boolean back) {
        AppSettings store = AppSettings.instance;
        String path = store.getString("current_path", null);
        if (path == null)
            return null;

        List<FileEntry> list = BrowserFragment.listFiles(new FileEntry(path).getParentPath(), true, true);
        String nextPath = null;
        // If the current path is not in the listing, nextPath stays null.
        for (int i = 0; i < list.size(); i++) {
            if (!path.equals(list.get(i).getPath()))
                continue;
            if (back) {
                if (i > 0)
                    nextPath = list.get(i - 1).getPath();
            } else if (i < list.size() - 1)
                nextPath = list.get(i + 1).getPath();
            break;
        }
        if (list.isEmpty())
            return null;

        // onPlaybackCompleted passes loop as true. At the last file this makes the first file
        // current, and it then reads that path back without auto-playing.
        if (!back && loop && nextPath == null) {
            store.putString("current_path", list.get(0).getPath());
            store.save();
            title = list.get(0).getName();
            FragmentController.loadOnAirOffset(title);
        }
        return nextPath;
    }

    /**
     * Moves to the previous playlist entry or folder file. With no engine it only changes the
     * path. In AutoSkip, a press only ends auto-skip. A track that was playing is stopped and
     * restarted on the new path.
     */
    public final void playPreviousTrack() {
        AppSettings store = AppSettings.instance;
        if (player == null) {
            String path = store.getString("current_path", null);
            if (path == null)
                return;

            String nextPath;
            if (store.getBoolean("playlist_mode", false))
                nextPath = PlaylistFragment.getPreviousTrack();
            else
                nextPath = getAdjacentPath(false, true);

            if (nextPath != null) {
                store.putString("current_path", nextPath);
                store.save();
                title = new FileEntry(nextPath).getName();
                FragmentController.loadOnAirOffset(title);
            }
            broadcastState();
            return;
        }

        if (playerState == PlayerState.AutoSkip) {
            player.stopAutoSkip();
            playerState = PlayerState.Playing;
            return;
        }

        String nextPath;
        if (store.getBoolean("playlist_mode", false))
            nextPath = PlaylistFragment.getPreviousTrack();
        else
            nextPath = getAdjacentPath(false, true);

        if (nextPath != null) {
            // Only Playing is stopped and restarted. From Paused, the path changes and the state
            // is broadcast.
            PlayerState previous = playerState;
            if (previous == PlayerState.Playing)
                stop(false);

            store.putString("current_path", nextPath);
            store.save();

            if (previous == PlayerState.Playing)
                play();
            else
                broadcastState();
        }
    }

    /**
     * Checks first that a next track exists, without side effects: the folder lookup passes loop
     * as false. If none exists, nothing changes.
     */
    public final void skipNext() {
        boolean canSkip = true;
        if (AppSettings.instance.getBoolean("playlist_mode", false)) {
            AppSettings playlistStore = AppSettings.instance;
            List<String> list = PlaylistFragment.loadPlaylistData(playlistStore);
            // In playlist mode a skip needs "playlist_index" + 1 to be below the list size. For
            // example, size 5 with index 4 cannot skip, and index -1 with a non-empty list can.
            canSkip = (list.size() != 0 && list.size() > playlistStore.getInt("playlist_index", -1) + 1);
        } else {
            canSkip = getAdjacentPath(false, false) != null;
        }
        if (!canSkip)
            return;

        if (playerState == PlayerState.AutoSkip) {
            player.stopAutoSkip();
            playerState = PlayerState.Playing;
        }

        // Focus is requested only when playback was Playing or Paused.
        if (playerState == PlayerState.Playing || playerState == PlayerState.Paused)
            requestAudioFocus();

        AppSettings store = AppSettings.instance;
        final String nextPath;
        if (store.getBoolean("playlist_mode", false))
            nextPath = PlaylistFragment.getNextTrack();
        else
            nextPath = getAdjacentPath(false, false);

        if (nextPath != null) {
            store.putString("current_path", nextPath);
            store.save();
            // From Stopped the file is prepared with autoStart true, and from any other state with
            // false.
            if (playerState == PlayerState.Stopped) {
                prepareAndPlay(true);
            } else {
                prepareAndPlay(false);
            }
            broadcastReload();
        } else {
            // This is reached if the next-track lookup returns null even though the earlier check
            // passed.
            stop(false);
        }
    }

    /**
     * Sends the path, title and state to listeners. With an engine, the position, length, video
     * flag and sleep timer are live. Without one, the position and duration come from the saved
     * pair and no sleep timer is sent.
     */
    public final void broadcastState() {
        AppSettings store = AppSettings.instance;
        String path = store.getString("current_path", null);
        Intent intent = new Intent(ACTION_STATE_CHANGED);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("path", path);
        intent.putExtra("title", title);
        intent.putExtra("state", playerState.toString());
        if (path != null) {
            if (player != null) {
                intent.putExtra("currentPosition", player.getTime());
                intent.putExtra("durationSec", player.getLength());
                intent.putExtra("has_video", player.hasVideo());
                intent.putExtra("sleeptimer", sleepTimer);
            } else {
                int[] pos = new int[2];
                store.getPositionAndDuration(path, pos);
                intent.putExtra("currentPosition", pos[0]);
                intent.putExtra("durationSec", pos[1]);
            }
        }
        sendBroadcast(intent);
        // The session is refreshed only while Playing, so its position timestamp stays current.
        if (playerState.equals(RadioPlayerService.PlayerState.Playing))
            setPlaybackState(PlaybackStateCompat.STATE_PLAYING);
        if (store.getBoolean("use_wearos_app", false))
            WatchService.sendState(this);
    }

    /**
     * Tells listeners that the current track changed, and forwards the state to the watch app when
     * that setting is on.
     */
    public final void broadcastReload() {
        Intent intent = new Intent(ACTION_RELOAD);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sendBroadcast(intent);
        if (AppSettings.instance.getBoolean("use_wearos_app", false))
            WatchService.sendState(this);
    }

    /**
     * Asks controllers to refresh, and re-stamps the session state while Playing.
     */
    public final void broadcastControllerUpdate() {
        Intent intent = new Intent(ACTION_CONTROLLER_UPDATE);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sendBroadcast(intent);
        if (playerState.equals(RadioPlayerService.PlayerState.Playing))
            setPlaybackState(PlaybackStateCompat.STATE_PLAYING);
    }

    /**
     * Uses the same action as broadcastControllerUpdate but carries an explicit position. Cue
     * jumps use it so controllers move before the engine reports.
     */
    public final void broadcastPosition(int position) {
        Intent intent = new Intent(ACTION_CONTROLLER_UPDATE);
        intent.putExtra("currentPosition", position);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sendBroadcast(intent);
    }

    /**
     * Sends a tick only while the engine plays and the position jumped, either backwards or more
     * than 5000 ms forward since the last call. For example, from 10000, a call with 12000 is
     * silent, 16000 is sent, and 3000 is sent.
     */
    public final void broadcastTick(int position) {
        if (player != null && player.isPlaying()) {
            int diff = position - lastPosition;
            lastPosition = position;
            if (diff < 0 || diff > 5000) {
                Intent intent = new Intent(ACTION_TICK);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("currentPosition", position);
                sendBroadcast(intent);
            }
        }
    }

    /**
     * Always clears the end-of-file flag. A broadcast happens only if a timer label was set.
     */
    public void cancelSleepTimer() {
        sleepAtFileEnd = false;
        if (sleepTimer != null) {
            sleepTimer = null;
            sleepHandler.removeCallbacksAndMessages(null);
            broadcastState();
        }
    }

    /**
     * Without force, an existing engine is kept and nothing happens. With force, the pending
     * download is cancelled, the callbacks are cleared before release, and the reference is
     * dropped so prepareEngine builds a new engine.
     */
    public final void releasePlayer(boolean force) {
        if (player == null) {
            updateForegroundState();
            return;
        }

        if (force) {
            if (prepareTask != null) {
                prepareTask.cancel(true);
                prepareTask = null;
            }
            // The callbacks are cleared before release, so the engine does not report back into
            // this service while it is being torn down.
            player.clearCallbacks();
            player.release();
            player = null;
            updateForegroundState();
        }
    }

    public final void updateNotification() {
        if (destroyed)
            return;

        // This local shadows the static playing field. The static field is written at the end of
        // the method from this value.
        boolean playing = false;
        String content;
        // Titles longer than 60 characters are cut to their first 60.
        if (title != null)
            content = title.length() > 60 ? title.substring(0, 60) : title;
        else
            content = "";

        Notification notification;
        if (playerState == PlayerState.Playing || playerState == PlayerState.AutoSkip)
            playing = true;
        // The custom layout is updated in place and posted. Quick control instead rebuilds both
        // notifications from their builders with the new artwork and title, and the
        // startForeground call below posts them.
        if (!quickControl) {
            int resId = playing ? R.drawable.baseline_pause_white_36 : R.drawable.baseline_play_arrow_white_36;
            pauseNotification.contentView.setImageViewResource(R.id.notify_playpause, resId);
            playNotification.contentView.setTextViewText(R.id.title, content);
            playNotification.bigContentView.setTextViewText(R.id.title, content);
            pauseNotification.contentView.setTextViewText(R.id.title, content);
            notification = playing ? playNotification : pauseNotification;
            notificationManager.notify(ID_NOTIFICATION, notification);
        } else {
            NotificationCompat.Builder builder = playBuilder;
            builder.setLargeIcon(largeIcon);
            builder.setContentTitle(content);

            builder = pauseBuilder;
            builder.setLargeIcon(largeIcon);
            builder.setContentTitle(content);
            playNotification = playBuilder.build();
            pauseNotification = pauseBuilder.build();
        }
        // startForeground runs on every update, so playing keeps the service in the foreground,
        // and this is where the static playing flags are kept in step.
        if (playing) {
            updateSkipButtons();
            updateSpeedButtons();
            startForeground(ID_NOTIFICATION, playNotification);
            RadioPlayerService.playing = true;
            playingOrPaused = true;
        } else {
            startForeground(ID_NOTIFICATION, pauseNotification);
            RadioPlayerService.playing = false;
            playingOrPaused = playerState == PlayerState.Paused;
        }
    }

    public final void updateSkipButtons() {
        if (quickControl)
            return;

        AppSettings prefs = AppSettings.instance;
        if (prefs == null)
            return;

        // Skip buttons exist only in the big play layout, so the small and pause views are
        // untouched.
        RemoteViews view = playNotification.bigContentView;
        boolean enableSkip = prefs.getBoolean("SKIP_IMPLEMENT_ENABLE", true);
        view.setViewVisibility(R.id.linearLayout_notify_skip_implement, enableSkip ? View.VISIBLE : View.GONE);
        if (!enableSkip)
            return;

        for (int i = 0; i < 8; i++) {
            int id = skipButtonIds[i];
            String key = MediaTypes.skipPrefKeys[i];
            boolean enabled = prefs.getBoolean(key + "_ENABLE", MediaTypes.skipDefaultEnabled[i]);
            view.setViewVisibility(id, enabled ? View.VISIBLE : View.GONE);
            if (!enabled)
                continue;

            int time = prefs.getInt(key + "_NUM", MediaTypes.skipSeconds[i]);
            int type = prefs.getInt(key + "_TYPE", MediaTypes.skipUnits[i]);
            // Type 2 shows seconds, and any other type shows whole minutes by integer division.
            // For example, 90 with type 2 gives "90 s", 120 otherwise gives "2 m", and 90
            // otherwise gives "1 m".
            String label = type == 2 ? time + " s" : (time / 60) + " m";
            view.setTextViewText(id, label);
        }
    }

    public final void updateSpeedButtons() {
        if (quickControl)
            return;

        AppSettings prefs = AppSettings.instance;
        if (prefs == null)
            return;

        RemoteViews view = playNotification.bigContentView;
        // The speed row's visibility follows the setting, but labels and colours are updated
        // either way.
        view.setViewVisibility(R.id.linearLayout_notify_speed, prefs.getBoolean("use_notification_speed_button", false) ? View.VISIBLE : View.GONE);

        float speed = prefs.getFloat("speed", 1.0f);
        for (int i = 0; i < speedButtonIds.length; i++) {
            String defaultLabel = getResources().getText(ActivitySettingButton.speedPresetLabels[i]).toString();
            String label = prefs.getString(ActivitySettingButton.speedPresetKeys[i], defaultLabel);
            boolean enabled = prefs.getBoolean(ActivitySettingButton.speedEnableKeys[i], ActivitySettingButton.speedEnableDefaults[i]);
            view.setViewVisibility(speedButtonIds[i], enabled ? View.VISIBLE : View.GONE);
            view.setTextViewText(speedButtonIds[i], label);

            // A preset is highlighted only when its parsed label equals the stored speed exactly.
            // For example, "1.25" matches 1.25f.
            float speedLabel = Float.parseFloat(label);
            int color = getResources().getColor(speedLabel == speed ? R.color.notify_button_text_select : R.color.notify_button_text);
            view.setTextColor(speedButtonIds[i], color);
        }
    }

    /**
     * The intent is limited to this app's package. From O on it uses startForegroundService, which
     * is why onStartCommand promotes the service at once when nothing is playing.
     */
    public static void sendCommand(Context context, String action) {
        Intent intent = new Intent(action);
        intent.setPackage("jp.gr.java_conf.dbit.cndplayer");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(intent);
        else
            context.startService(intent);
    }

    /**
     * Does the same as sendCommand for a caller-built intent, such as one carrying a "command"
     * extra.
     */
    public static void startServiceCompat(Context context, Intent intent) {
        intent.setPackage("jp.gr.java_conf.dbit.cndplayer");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(intent);
        else
            context.startService(intent);
    }

    // 0: no connection, 1: mobile, 2: wifi
    public static int getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
        // From M on the active network's capabilities decide, and Wi-Fi is checked first, so a
        // network with both transports counts as 2. Any other transport, such as ethernet, returns
        // 0. prepareAndPlay treats that as not Wi-Fi.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (manager == null)
                return 0;
            Network network = manager.getActiveNetwork();
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            if (capabilities == null)
                return 0;
            else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                return 2;
            else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                return 1;
            else
                return 0;
        }
        if (manager == null)
            return 0;
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null)
            return 0;
        if (info.getType() == ConnectivityManager.TYPE_WIFI)
            return 2;
        else if (info.getType() == ConnectivityManager.TYPE_MOBILE)
            return 1;
        else
            return 0;
    }

    /**
     * Builds fresh play and pause notifications and their button intents from the current
     * settings. updateNotification only edits or reposts what this method creates, so it must run
     * first.
     */
    public final void buildNotification() {
        Intent deleteIntent;
        PendingIntent pendingIntent;
        quickControl = false;
        int sdkInt = Build.VERSION.SDK_INT;
        // From M the button intents are marked immutable; from S a mutability flag is required.
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | (sdkInt >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        quickControl = AppSettings.instance.getBoolean("use_quick_control", false);
        Intent showIntent = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // Tapping either notification opens the main activity.
        PendingIntent showPending = PendingIntent.getActivity(this, 0, showIntent, piFlags);

        Intent intent = new Intent(ACTION_REWIND).setPackage(getPackageName()).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Each service PendingIntent uses its view id as the request code. PendingIntent identity
        // ignores extras, so the distinct codes keep the ACTION_COMMAND buttons, and each skip and
        // speed index, from overwriting one another.
        PendingIntent rewindPending = PendingIntent.getService(this, R.id.notify_rewind, intent, piFlags);

        intent = new Intent(ACTION_PLAYPAUSE).setPackage(getPackageName()).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent playpausePending = PendingIntent.getService(this, R.id.notify_playpause, intent, piFlags);

        intent = new Intent(ACTION_STOP).setPackage(getPackageName()).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent stopPending = PendingIntent.getService(this, R.id.notify_stop, intent, piFlags);

        intent = new Intent(ACTION_SKIP).setPackage(getPackageName()).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent skipPending = PendingIntent.getService(this, R.id.notify_skip, intent, piFlags);

        intent = new Intent(ACTION_COMMAND).setPackage(getPackageName()).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("command", "prev_track");
        PendingIntent prevTrackPending = PendingIntent.getService(this, R.id.notify_prev_track, intent, piFlags);

        intent = new Intent(ACTION_COMMAND).setPackage(getPackageName()).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("command", "next_track");
        PendingIntent nextTrackPending = PendingIntent.getService(this, R.id.notify_next_track, intent, piFlags);
        boolean trackSkipEnabled = AppSettings.instance.getBoolean("use_track_skip_button", false);

        // The delete intent sends the "delete" command, which onStartCommand handles by tearing
        // down the service.
        deleteIntent = new Intent(ACTION_COMMAND).setPackage(getPackageName());
        deleteIntent.putExtra("command", "delete");
        pendingIntent = PendingIntent.getService(this, 0, deleteIntent, piFlags);

        // The track-skip setting chooses layouts that include the previous and next track buttons.
        RemoteViews notifyViewBig = new RemoteViews(getPackageName(), trackSkipEnabled ? R.layout.remote_control_big_track : R.layout.remote_control_big);
        RemoteViews notifyViewSmall = new RemoteViews(getPackageName(), trackSkipEnabled ? R.layout.remote_control_track : R.layout.remote_control);
        // Both builders use the "controller" channel. Only the pause notification can be swiped
        // away, and its delete intent ends the service.
        playBuilder = new NotificationCompat.Builder(this, "controller");
        playBuilder.setContentIntent(showPending);
        playBuilder.setSmallIcon(R.drawable.ic_stat_play_1);
        playBuilder.setOngoing(true);

        pauseBuilder = new NotificationCompat.Builder(this, "controller");
        pauseBuilder.setContentIntent(showPending);
        pauseBuilder.setSmallIcon(R.drawable.ic_stat_play_1);
        pauseBuilder.setOngoing(false);
        pauseBuilder.setDeleteIntent(pendingIntent);

        if (quickControl) {
            MediaSessionCompat.Token token = mediaSession.getSessionToken();
            androidx.media.app.NotificationCompat.MediaStyle style = new androidx.media.app.NotificationCompat.MediaStyle();
            style.setMediaSession(token);
            // Actions 1, 2 and 3 show in the compact view. For the play notification these are
            // rewind, stop and forward. For the pause notification they are rewind, play and
            // forward.
            style.setShowActionsInCompactView(1, 2, 3);
            NotificationCompat.Builder bb = playBuilder;
            bb.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            bb.setStyle(style);
            bb.addAction(R.drawable.ic_baseline_skip_previous_24, "previous track", prevTrackPending);
            bb.addAction(R.drawable.ic_baseline_fast_rewind_24, "previous", rewindPending);
            bb.addAction(R.drawable.ic_baseline_stop_24, "stop", stopPending);
            bb.addAction(R.drawable.ic_baseline_fast_forward_24, "next", skipPending);
            bb.addAction(R.drawable.ic_baseline_skip_next_24, "next track", nextTrackPending);
            bb.setShowWhen(false);

            bb = pauseBuilder;
            bb.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            bb.setStyle(style);
            bb.addAction(R.drawable.ic_baseline_skip_previous_24, "previous track", prevTrackPending);
            bb.addAction(R.drawable.ic_baseline_fast_rewind_24, "prev", rewindPending);
            bb.addAction(R.drawable.ic_baseline_play_arrow_24, "play", playpausePending);
            bb.addAction(R.drawable.ic_baseline_fast_forward_24, "next", skipPending);
            bb.addAction(R.drawable.ic_baseline_skip_next_24, "next track", nextTrackPending);
            bb.addAction(R.drawable.ic_baseline_close_24, "close", pendingIntent);
            bb.setShowWhen(false);
        } else {
            NotificationCompat.Builder bb = playBuilder;
            // Before O the play notification's content view is the small layout. The big layout is
            // attached after build either way.
            RemoteViews rview = (sdkInt >= Build.VERSION_CODES.O) ? notifyViewBig : notifyViewSmall;
            bb.setContent(rview);
            pauseBuilder.setContent(notifyViewSmall);
        }

        playNotification = playBuilder.build();
        pauseNotification = pauseBuilder.build();

        // The custom views are wired after build, and the click intents go on both the big and
        // small layouts. The skip and speed buttons exist only on the big one.
        if (!quickControl) {
            playNotification.bigContentView = notifyViewBig;
            playNotification.contentView = notifyViewSmall;

            notifyViewBig.setOnClickPendingIntent(R.id.notify_rewind, rewindPending);
            notifyViewSmall.setOnClickPendingIntent(R.id.notify_rewind, rewindPending);

            notifyViewBig.setOnClickPendingIntent(R.id.notify_playpause, playpausePending);
            notifyViewSmall.setOnClickPendingIntent(R.id.notify_playpause, playpausePending);

            notifyViewBig.setOnClickPendingIntent(R.id.notify_skip, skipPending);
            notifyViewSmall.setOnClickPendingIntent(R.id.notify_skip, skipPending);

            notifyViewBig.setOnClickPendingIntent(R.id.notify_stop, stopPending);
            notifyViewSmall.setOnClickPendingIntent(R.id.notify_stop, stopPending);

            notifyViewBig.setOnClickPendingIntent(R.id.notify_prev_track, prevTrackPending);
            notifyViewSmall.setOnClickPendingIntent(R.id.notify_prev_track, prevTrackPending);
            notifyViewBig.setOnClickPendingIntent(R.id.notify_next_track, nextTrackPending);
            notifyViewSmall.setOnClickPendingIntent(R.id.notify_next_track, nextTrackPending);

            for (int i = 0; i < skipButtonIds.length; i++) {
                int id = skipButtonIds[i];
                Intent skipImpleIntent = new Intent(ACTION_COMMAND).setPackage(getPackageName()).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                skipImpleIntent.putExtra("command", "skip_implement");
                skipImpleIntent.putExtra("index", i);
                pendingIntent = PendingIntent.getService(this, id, skipImpleIntent, piFlags);
                notifyViewBig.setOnClickPendingIntent(id, pendingIntent);
            }

            for (int i = 0; i < speedButtonIds.length; i++) {
                int id = speedButtonIds[i];
                Intent speedImpleIntent = new Intent(ACTION_COMMAND).setPackage(getPackageName()).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                speedImpleIntent.putExtra("command", "notify_speed");
                speedImpleIntent.putExtra("index", i);
                pendingIntent = PendingIntent.getService(this, id, speedImpleIntent, piFlags);
                notifyViewBig.setOnClickPendingIntent(id, pendingIntent);
            }

            // The labels and visibility are filled in right away, so a fresh notification shows
            // the current settings.
            updateSkipButtons();
            updateSpeedButtons();
        }
    }

    /**
     * Paused, Stopped and AutoSkip go to play, and AutoSkip there ends the skipping. Playing,
     * Preparing and Retrieving go to pause, which ignores Retrieving and, for Preparing, only
     * marks the session paused.
     */
    public final void togglePlayPause() {
        if (playerState == PlayerState.Paused || playerState == PlayerState.Stopped || playerState == PlayerState.AutoSkip) {
            play();
        } else {
            pause();
        }
    }

    /**
     * Stops and releases playback when Playing, AutoSkip or Paused, or whenever notifyListeners is
     * true. In every case it then refreshes the notification, the foreground state and listeners.
     */
    public final void stop(boolean notifyListeners) {
        if (playerState == PlayerState.Playing || playerState == PlayerState.AutoSkip || playerState == PlayerState.Paused
                || notifyListeners) {
            cancelSleepTimer();
            // The earlier state decides the auto-rewind below, and only Playing and Paused apply
            // it.
            PlayerState previous = playerState;
            playerState = PlayerState.Stopped;

            releasePlayer(true);
            abandonAudioFocus();
            setPlaybackState(PlaybackStateCompat.STATE_STOPPED);

            if (previous == PlayerState.Playing || previous == PlayerState.Paused) {
                AppSettings store = AppSettings.instance;
                if (store != null) {
                    String path = store.getString("current_path", null);
                    if (path != null) {
                        // Apply rewind settings if available
                        int rewind = store.getInt("autorewind_stop", 0);
                        // "autorewind_stop" seconds come off the saved position. From Paused, the
                        // "autorewind_pause" already applied is subtracted first. For example,
                        // stop 10 and pause 3 with a saved 60000 rewinds 7 seconds to 53000. The
                        // result is clamped at 0.
                        if (rewind != 0) {
                            if (previous == PlayerState.Paused)
                                rewind -= store.getInt("autorewind_pause", 0);
                            int pos = store.getPosition(path);
                            if (pos >= 0) {
                                pos -= (rewind * 1000);
                                if (pos < 0)
                                    pos = 0;
                                store.setPosition(path, pos);
                            }
                        }
                    }
                }
            }
        }
        updateNotification();
        updateForegroundState();
        broadcastState();
    }

    @Override
    public boolean onAudioFocusChange(boolean canDuck) {
        // This records only a loss, with or without ducking; Focused is set elsewhere.
        audioFocus = canDuck ? AudioFocusState.NoFocusCanDuck : AudioFocusState.NoFocusNoDuck;
        // Only an engine that is playing is adjusted. The return value tells the caller whether it
        // was.
        if (player != null && player.isPlaying()) {
            updateVolume();
            return true;
        }
        return false;
    }

    public final void updateVolume() {
        // Losing focus without permission to duck pauses playback, but only when isPlaying()
        // reports true.
        if (audioFocus == AudioFocusState.NoFocusNoDuck) {
            if (player.isPlaying()) {
                player.pausePlayback();
                playerState = PlayerState.Paused;

                updateNotification();
                broadcastState();
            }
        } else {
            float volume;
            // Ducking caps the volume at 0.2 of full. For example, app_volume 50 gives 0.2 and
            // app_volume 10 gives 0.1. With focus, the full setting is used.
            if (audioFocus == AudioFocusState.NoFocusCanDuck) {
                volume = Math.min(0.2f, AppSettings.instance.getInt("app_volume", 100) / 100f);
            } else {
                volume = AppSettings.instance.getInt("app_volume", 100) / 100f;
            }
            player.setVolume(volume, volume);
            // The engine is started here, so play on resume and onPlaybackStarted depend on this
            // method to begin playback. It requires a non-null player.
            if (!player.isPlaying()) {
                player.startPlayback();
                playerState = PlayerState.Playing;
                updateNotification();
            }
        }
    }

    /**
     * Does nothing when already Focused. The helper's resumeOnFocus flag is reset before every
     * request.
     */
    public final void requestAudioFocus() {
        if (audioFocus != AudioFocusState.Focused) {
            AudioFocusHandler helper = audioFocusHelper;
            if (helper != null) {
                boolean granted = false;
                helper.resumeOnFocus = false;
                // From O on, the request is kept in helper.focusRequest so abandonAudioFocus can
                // pass the same request. Earlier versions use the STREAM_MUSIC call with the
                // helper as listener.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    AudioFocusRequest.Builder builder = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN);
                    builder.setOnAudioFocusChangeListener(helper);
                    AudioFocusRequest request = helper.focusRequest = builder.build();
                    if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == helper.audioManager.requestAudioFocus(request))
                        granted = true;
                } else if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == helper.audioManager.requestAudioFocus(helper, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)) {
                    granted = true;
                }
                // A refused request leaves audioFocus unchanged.
                if (granted)
                    audioFocus = AudioFocusState.Focused;
            }
        }
    }

    /**
     * Acts only when Focused. A failed abandon, or a missing stored request on O and later, leaves
     * the state at Focused.
     */
    public final void abandonAudioFocus() {
        if (audioFocus == AudioFocusState.Focused) {
            AudioFocusHandler helper = audioFocusHelper;
            if (helper != null) {
                boolean abandoned = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    AudioFocusRequest request = helper.focusRequest;
                    if (request != null && AudioManager.AUDIOFOCUS_REQUEST_GRANTED == helper.audioManager.abandonAudioFocusRequest(request))
                        abandoned = true;
                } else if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == helper.audioManager.abandonAudioFocus(helper)) {
                    abandoned = true;
                }
                if (abandoned)
                    audioFocus = AudioFocusState.NoFocusNoDuck;
            }
        }
    }

    /**
     * Retrieving is only compared against in this class: play re-prepares from it, and pause
     * ignores it.
     */
    public enum PlayerState {
        Retrieving,
        Stopped, // Stopped.
        Preparing, // While the player is preparing.
        Playing, // While the player is playing.
        AutoSkip, // While the player is skipping automatically.
        Paused // While playback is paused.
    }

    /**
     * Only updateVolume and ControlReceiver read the difference between the two loss states:
     * NoFocusNoDuck pauses, and NoFocusCanDuck lowers the volume.
     */
    public enum AudioFocusState {
        NoFocusNoDuck, // We don't have audio focus right now.
        NoFocusCanDuck, // We don't have focus, but can play at low volume.
        Focused // We have full audio focus.
    }
}
