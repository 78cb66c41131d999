/*
 * Runs the playback controller screen: it sends play, pause, stop, seek, skip and track commands
 * to RadioPlayerService as intents, and redraws the play icon, seek and progress bars, time text,
 * speed buttons, sleep text and the video, artwork or metadata area from the service's broadcasts.
 * Broadcasts arrive in stateReceiver, are reposted to the main handler, and are stored in fields
 * such as playerState, currentPositionSec and durationSec. Between broadcasts the position is
 * estimated from basePosition, baseTime and speed. A ProgressTicker thread is started by
 * startTicking, and tickHandler turns messages into onPositionUpdate calls. Call order matters:
 * onStart builds the intent filter and binds the views, onResume registers the receiver and asks a
 * running service for its state, and onPause unregisters it, hides video and stops the ticker.
 */
package jp.gr.java_conf.dbit.cndplayer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;

import app.player.ui.AppSettings;
import app.player.ui.ArtworkLoader;
import app.player.ui.DocumentPickerFragment;
import app.player.ui.CommandClickListener;
import app.player.ui.ControllerLayoutListener;
import app.player.ui.CueListFragment;
import app.player.ui.FileEntry;
import app.player.ui.HeightAnimation;
import app.player.ui.MediaStoreUtils;
import app.player.ui.MediaTypes;
import app.player.ui.MetadataDialog;
import app.player.ui.OptionsMenuListener;
import app.player.ui.ProgressTicker;
import app.player.ui.RemoteLoadTask;
import app.player.ui.SeekBarListener;
import app.player.ui.SkipButtonListener;
import app.player.ui.SpeedChangeListener;
import app.player.ui.VideoLayoutListener;

import java.util.Locale;

/**
 * Serves as the click listener for the transport buttons and the speed radio buttons, and as the
 * SurfaceHolder.Callback of the video SurfaceView that onStart registers.
 */
public class FragmentController extends DocumentPickerFragment implements View.OnClickListener, SurfaceHolder.Callback {
    /**
     * Created with no explicit looper, so it posts to the looper of the thread that constructs the
     * fragment; stateReceiver routes all of its UI work through it.
     */
    public Handler mainHandler = new Handler();
    public SeekBar positionSeekBar = null;
    public ProgressBar fileProgressBar;
    public TextView fileNameText;
    public ImageButton playButton;
    public IntentFilter receiverFilter;
    public View slideView;
    public View controllerPanel;
    /**
     * While true, onPositionUpdate leaves both bars alone, so ticks do not move the thumb while it
     * is being dragged.
     */
    public boolean seekBarTracking = false;
    /**
     * One-shot flag: the next onPositionUpdate clears it and skips the bar update for that single
     * position.
     */
    public boolean suppressProgressUpdate = false;
    /**
     * Both are whole seconds; callers convert from milliseconds with /1000 before storing.
     */
    public int currentPositionSec, durationSec;
    public int seekPositionSec;
    /**
     * Playback speed multiplier used by currentPlaybackPosition, e.g. 1.0 for normal play or 20.0
     * during AutoSkip.
     */
    public float speed;
    /**
     * basePosition is a media position in ms and baseTime is the monotonic clock in ms (nanoTime /
     * 1000000) at which that position was true.
     */
    public long basePosition, baseTime;
    public int controllerHeight;
    /**
     * Last state string from an ACTION_STATE_CHANGED broadcast; it stays empty until the first
     * one, and isPlaying falls back to a service check while it is empty.
     */
    public String playerState = "";
    /**
     * Each startTicking replaces this thread, and stopTicking interrupts it and sets it to null.
     */
    public Thread tickThread;
    public HeightAnimation collapseAnimation;
    public HeightAnimation expandAnimation;
    public HeightAnimation slideOutAnimation;
    public HeightAnimation slideInAnimation;
    /**
     * Static: the path whose onAirOffset was last loaded, shared by every instance so the offset
     * is only reparsed when the path changes.
     */
    public static String cachedPath = "";
    /**
     * Index-aligned with the ActivitySettingButton preset arrays read in updateSpeedButtons, so
     * slot i of each array describes the button with id speedButtonIds[i].
     */
    public final int[] speedButtonIds = new int[] {
            R.id.radioButton_speed_1,
            R.id.radioButton_speed_2,
            R.id.radioButton_speed_3,
            R.id.radioButton_speed_4,
            R.id.radioButton_speed_5,
            R.id.radioButton_speed_6
    };
    public ViewTreeObserver.OnGlobalLayoutListener controllerLayoutListener;
    public ViewTreeObserver.OnGlobalLayoutListener videoLayoutListener;
    /**
     * Seconds taken from the date and time parsed out of cachedPath, or -1 when there is none;
     * updateTimeText switches to the offset format only when this is 0 or more.
     */
    public static int onAirOffset = -1;
    /**
     * Text shown after "[Sleep>" in the sleep label; null leaves the label empty.
     */
    public String sleepTimer = null;
    /**
     * Every action is handled inside a Runnable posted to mainHandler, so views and fields are
     * only touched on that handler's thread.
     */
    public BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (intent == null) {
                        return;
                    }
                    String action = intent.getAction();
                    if (action == null) {
                        return;
                    }
                    switch (action) {
                        case "jp.gr.java_conf.dbit.cndplayer.ACTION_STATE_CHANGED":
                            // A missing path means the service has no current file: the labels
                            // reset to the app name, the controls go to the stopped state and only
                            // the notifications without a path are sent.
                            final String path = intent.getStringExtra("path");
                            playerState = intent.getStringExtra("state");
                            if (path == null) {
                                updateFileInfo(null);
                                showStoppedState();
                                notifyCallback(100);
                                notifyCallback(300);
                                notifyCallback(23);
                                break;
                            }
                            fileNameText.setText(intent.getStringExtra("title"));

                            // Both extras are read as milliseconds. A zero duration keeps the
                            // previous seconds values, e.g. 65400 and 120000 give
                            // currentPositionSec 65 and durationSec 120.
                            final int positionMs = intent.getIntExtra("currentPosition", 0);
                            final int duration = intent.getIntExtra("durationSec", 0);
                            if (duration > 0) {
                                currentPositionSec = positionMs / 1000;
                                durationSec = duration / 1000;
                            }
                            // The raw millisecond position goes to the callback as a string, not
                            // the rounded seconds.
                            notifyCallbackWithPath(400, String.valueOf(positionMs));
                            // Keeps onAirOffset in step with the file the service reports before
                            // the bars and time text use it.
                            updateCachedPath(path);

                            positionSeekBar.setMax(durationSec);
                            positionSeekBar.setProgress(currentPositionSec);
                            fileProgressBar.setMax(durationSec);
                            fileProgressBar.setProgress(currentPositionSec);
                            // Playing restarts the ticker from the broadcast position at the saved
                            // speed. AutoSkip restarts it at a fixed 20x with no icon change.
                            // Paused and Stopped halt the ticker.
                            if (playerState.equals(RadioPlayerService.PlayerState.Playing.toString())) {
                                float speed = AppSettings.instance.getFloat("speed", 1.0f);
                                startTicking(FragmentController.this, positionMs, speed);
                                showPauseIcon();
                            } else if (playerState.equals(RadioPlayerService.PlayerState.Paused.toString())) {
                                stopTicking();
                                showPlayIcon();
                            } else if (playerState.equals(RadioPlayerService.PlayerState.Stopped.toString())) {
                                stopTicking();
                                showStoppedState();
                            } else if (playerState.equals(RadioPlayerService.PlayerState.AutoSkip.toString())) {
                                startTicking(FragmentController.this, positionMs, 20.0f);
                            }
                            // An absent extra yields null, which clears the sleep label.
                            sleepTimer = intent.getStringExtra("sleeptimer");
                            updateSleepText();
                            notifyCallback(100);
                            notifyCallback(300);
                            notifyCallback(500);
                            notifyCallback(600);
                            notifyCallback(23);
                            updateMediaView();
                            break;
                        // Re-bases the estimate on the position the service reports, which
                        // corrects any drift of the local clock-based estimate.
                        case "jp.gr.java_conf.dbit.cndplayer.ACTION_TICK":
                            final int tickPosition = intent.getIntExtra("currentPosition", 0);
                            final float tickSpeed = AppSettings.instance.getFloat("speed", 1.0f);
                            startTicking(FragmentController.this, tickPosition, tickSpeed);
                            break;
                        case "jp.gr.java_conf.dbit.cndplayer.ACTION_TOAST":
                            String text = intent.getStringExtra("text");
                            notifyCallbackWithPath(22, text);
                            break;
                        case "jp.gr.java_conf.dbit.cndplayer.ACTION_RELOAD":
                            notifyCallback(100);
                            notifyCallback(300);
                            break;
                        case "jp.gr.java_conf.dbit.cndplayer.ACTION_CONTROLLER_UPDATE":
                            AppSettings settings = AppSettings.instance;
                            if (settings != null) {
                                // Re-base the estimated position on the new speed
                                float speed = settings.getFloat("speed", 1.0f);
                                // The time elapsed since the previous base ran at the old speed,
                                // so the base is taken before the new speed is assigned.
                                basePosition = currentPlaybackPosition();
                                FragmentController.this.speed = speed;
                                baseTime = System.nanoTime() / 1000000;
                            }
                            updateSpeedButtons();
                            // The -1 default marks a broadcast without a position; only a position
                            // of 0 or more updates the bars and is sent as a repeat point.
                            final int newPosition = intent.getIntExtra("currentPosition", -1);
                            if (newPosition >= 0) {
                                currentPositionSec = newPosition / 1000;
                                positionSeekBar.setMax(durationSec);
                                positionSeekBar.setProgress(currentPositionSec);
                                fileProgressBar.setMax(durationSec);
                                fileProgressBar.setProgress(currentPositionSec);
                            }
                            if (newPosition >= 0) {
                                CueListFragment.sendRepeatPoint(activity, newPosition);
                            }
                            break;
                    }
                }
            });
        }
    };
    /**
     * Handles messages on the looper of the constructing thread; arg1 is taken as a position in
     * milliseconds.
     */
    public final Handler tickHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            onPositionUpdate(message.arg1);
            return true;
        }
    });
    /**
     * Holds at most one remote artwork load; updateArtwork cancels the previous task before it
     * starts a new one.
     */
    public RemoteLoadTask artworkTask = null;

    /**
     * Returns null when settings are not loaded, which makes the loop in onStart stop. Inside
     * ActivitySettingButton a disabled button stays visible with the disabled label and hide
     * background so it can still be configured; elsewhere a disabled button is GONE. Each slot
     * reads prefKey plus _ENABLE, _NUM and _TYPE.
     */
    public static Button setupSkipButton(Activity activity, int index) {
        AppSettings settings = AppSettings.instance;
        if (settings == null) {
            return null;
        }
        Button button = activity.findViewById(MediaTypes.skipButtonIds[index]);
        String prefKey = MediaTypes.skipPrefKeys[index];
        boolean enable = settings.getBoolean(prefKey + "_ENABLE", MediaTypes.skipDefaultEnabled[index]);
        if (!enable && activity instanceof ActivitySettingButton) {
            button.setText(activity.getResources().getText(R.string.skip_button_disable));
            button.setBackgroundResource(R.drawable.button_skip_hide);
            return button;
        }
        button.setVisibility(enable ? View.VISIBLE : View.GONE);
        button.setBackgroundResource(R.drawable.button_skip);
        if (enable) {
            int num = settings.getInt(prefKey + "_NUM", MediaTypes.skipSeconds[index]);
            int type = settings.getInt(prefKey + "_TYPE", MediaTypes.skipUnits[index]);
            String text;
            // Type 2 shows the count in seconds. Any other type shows whole minutes with the
            // remainder dropped, e.g. num 90 gives "1 m".
            if (type == 2) {
                text = num + " s";
            }else {
                int minute = num / 60;
                text = minute + " m";
            }
            button.setText(text);
        }
        return button;
    }

    /**
     * Static helper that stops any running ticker first, so only one ticker thread runs per
     * fragment. It then re-bases the estimate on pos and speed and applies pos at once so the bars
     * jump before the new thread starts.
     */
    public static void startTicking(FragmentController fc, long pos, float speed) {
        fc.stopTicking();
        fc.speed = speed;
        fc.basePosition = pos;
        fc.baseTime = System.nanoTime() / 1000000;
        // Relies on AppSettings.instance being loaded, and refreshes onAirOffset from the saved
        // current path.
        updateCachedPath(AppSettings.instance.getString("current_path", null));
        fc.onPositionUpdate((int) pos);
        fc.tickThread = new Thread(new ProgressTicker(fc));
        fc.tickThread.start();
    }

    /**
     * Draws one of two formats into textView_time; a null view is a no-op.
     */
    public static void updateTimeText(View view, int currentPositionSec, int durationSec) {
        if (view == null) {
            return;
        }

        // 再生時間を設定する
        TextView timeText = view.findViewById(R.id.textView_time);

        AppSettings settings = AppSettings.instance;
        boolean onAirTime = settings.getBoolean("use_show_onair_time", false);
        // The offset format is used only when the setting is on and a date and time was parsed
        // from the path. Example: offset 3600, position 125, duration 1800 gives
        // "01:02:05/01:30:00". Hours are not wrapped, so totals of 86400 or more show 24 or
        // higher.
        if (onAirTime && onAirOffset >= 0) {
            int startTime, endTime;
            // A negative position or duration shows 00:00:00 for both sides rather than offset
            // times.
            if (currentPositionSec < 0 || durationSec < 0) {
                startTime = 0;
                endTime = 0;
            }else {
                startTime = currentPositionSec + onAirOffset;
                endTime = durationSec + onAirOffset;
            }
            int startHour = startTime / 3600;
            int startMinute = (startTime / 60) % 60;
            int startSecond = startTime % 60;
            int endHour = endTime / 3600;
            int endMinute = (endTime / 60) % 60;
            int endSecond = endTime % 60;
            //  00:00:00/00:00:00
            String timeStr;
            // True when durationSec is 0 with a non-negative position, so the end shows as dashes.
            if (endTime == onAirOffset) {
                timeStr = String.format(Locale.US, "%02d:%02d:%02d/--:--:--", startHour, startMinute, startSecond);
            }else {
                timeStr = String.format(Locale.US, "%02d:%02d:%02d/%02d:%02d:%02d", startHour, startMinute, startSecond, endHour, endMinute, endSecond);
            }
            timeText.setText(timeStr);
            return;
        }

        // Plain format: the position is clamped to the range 0 to durationSec, and minutes are not
        // split into hours, e.g. 3725 of 4000 shows "62:05 / 66:40".
        int prefix, suffix;
        if (currentPositionSec < 0) {
            prefix = 0;
        }else {
            prefix = currentPositionSec;
        }
        if (prefix > durationSec) {
            prefix = durationSec;
        }
        int prefix_minute = prefix / 60;
        int prefix_second = prefix % 60;
        suffix = durationSec;
        int suffix_minute = suffix / 60;
        int suffix_second = suffix % 60;
        String timeStr = String.format(Locale.US, "%d:%02d / %d:%02d", prefix_minute, prefix_second,suffix_minute, suffix_second);
        timeText.setText(timeStr);
    }

    /**
     * Chooses what the media area shows from the type of the saved current file. Video shows the
     * surface with no artwork. Any other type hides the surface and hands the artwork and metadata
     * panel to updateArtwork. Without an activity, a view or the video option, the surface is
     * simply hidden.
     */
    public final void updateMediaView() {
        if (activity == null || rootView == null || !useVideoSurface) {
            setVideoVisible(false);
            return;
        }

        AppSettings settings = AppSettings.instance;
        String path = settings.getString("current_path", null);
        if (path == null) {
            setVideoVisible(false);
            updateArtwork(null);
            // With no file, a visible metadata panel is refilled for a null path instead of being
            // hidden.
            if (metadataVisible) {
                showMetadata(null);
            }else {
                hideMetadata();
            }
            return;
        }
        FileEntry entry = new FileEntry(path);
        MediaTypes.MediaType mediaType = entry.getType();
        if (mediaType == MediaTypes.MediaType.VIDEO) {
            setVideoVisible(true);
            updateArtwork(null);
            if (metadataVisible) {
                showMetadata(path);
            }else {
                hideMetadata();
            }
        } else {
            setVideoVisible(false);
            updateArtwork(path);
        }
    }

    /**
     * Swaps between the surface and the artwork view and mirrors the state in the static
     * AppSettings.surfaceReady flag.
     */
    public final void setVideoVisible(boolean on) {
        if (rootView == null) {
            return;
        }
        SurfaceView surfaceView = rootView.findViewById(R.id.surfaceView);
        ImageView artworkView = rootView.findViewById(R.id.imageView_artwork);
        View metaView = rootView.findViewById(R.id.layout_metadata);
        if (on) {
            surfaceView.setVisibility(View.VISIBLE);
            artworkView.setVisibility(View.GONE);
            metaView.setVisibility(View.GONE);
            AppSettings.surfaceReady = true;
            // The window is kept awake only while video is shown and playing. keepScreenOn records
            // whether this fragment set the flag, so it only clears a flag it added.
            boolean isPlaying = isPlaying();
            if (isPlaying) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                keepScreenOn = true;
            } else if (keepScreenOn) {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                keepScreenOn = false;
            }

            // When the surface this fragment holds differs from the shared one and the service is
            // running, the service is told to pick up the new surface.
            if (surface != null) {
                if (AppSettings.surface != surface && isRadioRunning()) {
                    Intent intent = new Intent("jp.gr.java_conf.dbit.cndplayer.ACTION_COMMAND");
                    intent.putExtra("command", "surface_update");
                    RadioPlayerService.startServiceCompat(activity, intent);
                }
            }
        }else {
            surfaceView.setVisibility(View.GONE);
            artworkView.setVisibility(View.VISIBLE);
            metaView.setVisibility(View.GONE);

            AppSettings.surfaceReady = false;
            if (keepScreenOn) {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                keepScreenOn = false;
            }
        }
    }

    /**
     * Saves the choice, then slides the video area in or out. A height above 0 counts as already
     * shown, so repeated calls do not replay the animation.
     */
    public void animateVideoSurface(boolean on) {
        if (slideView == null) {
            return;
        }
        useVideoSurface = on;
        AppSettings settings = AppSettings.instance;
        settings.putBoolean("use_video_surface", on, on);

        // Cancels any slide still running before the new one starts.
        slideView.clearAnimation();
        if (on) {
            if (slideView.getHeight() > 0) {
                return;
            }
            slideView.startAnimation(slideInAnimation);
        }else {
            if (slideView.getHeight() <= 0) {
                return;
            }
            slideView.startAnimation(slideOutAnimation);
        }
    }

    public Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * Returns no view when the fragment is not attached to an activity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (!isAdded()) {
            return null;
        }
        return inflateView(inflater, container, R.layout.fragment_controller);
    }

    /**
     * Hides the video and drops the surface and metadataPath, so a later updateArtwork reloads
     * artwork for the same path.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        setVideoVisible(false);
        surface = null;
        metadataPath = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Uses receiverFilter, which onStart builds, so onStart must run first.
        activity.registerReceiver(stateReceiver, receiverFilter);
        // Ask the running service for its current state
        if (isRadioRunning()) {
            RadioPlayerService.sendCommand(activity, "jp.gr.java_conf.dbit.cndplayer.ACTION_REQUEST_STATE");
        } else {
            // An empty string tells updateFileInfo to show the saved current_path.
            updateFileInfo("");
            sleepTimer = null;
            updateSleepText();
        }
        AppSettings.playing = true;

        AppSettings settings = AppSettings.instance;
        if (settings == null) {
            return;
        }
        updateSpeedButtons();

        // When the video option is on, the slide-in starts after 200 ms. onPause left slideView at
        // height 0, so it always needs to slide back in.
        if (useVideoSurface && slideView != null) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    slideView.startAnimation(slideInAnimation);
                }
            }, 200);
        }
        notifyCallback(300);
    }

    /**
     * Undoes onResume and stops local updates while the screen is not visible.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Must pair with the registerReceiver in onResume. Unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        activity.unregisterReceiver(stateReceiver);
        setVideoVisible(false);
        stopTicking();
        // Forcing the height to 0 makes animateVideoSurface and onResume treat the video area as
        // hidden on the next resume.
        if (slideView != null) {
            slideView.getLayoutParams().height = 0;
            slideView.requestLayout();
        }
    }

    /**
     * Reparses the offset only when the path changes. A null path clears both the offset and the
     * cached path, so the next non-null path is always reparsed.
     */
    public static void updateCachedPath(String path) {
        if (path == null) {
            onAirOffset = -1;
            cachedPath = null;
            return;
        }
        if (!path.equals(cachedPath)) {
            loadOnAirOffset(path);
            cachedPath = path;
        }
    }

    /**
     * The offset resets to -1 first, so a path without a date and time never keeps an older file's
     * offset. A parse result in milliseconds becomes seconds, e.g. 45000000 gives 45000.
     */
    public static void loadOnAirOffset(String path) {
        onAirOffset = -1;
        long msec = FileEntry.parseDateAndTime(path, false);
        if (msec >= 0) {
            onAirOffset = (int) (msec / 1000);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // onResume registers the receiver with this filter, so the filter must be built before that.
        receiverFilter = new IntentFilter();
        receiverFilter.addAction("jp.gr.java_conf.dbit.cndplayer.ACTION_STATE_CHANGED");
        receiverFilter.addAction("jp.gr.java_conf.dbit.cndplayer.ACTION_TICK");
        receiverFilter.addAction("jp.gr.java_conf.dbit.cndplayer.ACTION_RELOAD");
        receiverFilter.addAction("jp.gr.java_conf.dbit.cndplayer.ACTION_CONTROLLER_UPDATE");
        receiverFilter.addAction("jp.gr.java_conf.dbit.cndplayer.ACTION_TOAST");

        SurfaceView surfaceView = rootView.findViewById(R.id.surfaceView);
        // Registers this fragment for surfaceChanged and surfaceDestroyed on the video surface.
        surfaceView.getHolder().addCallback(this);
        AppSettings settings = AppSettings.instance;

        fileNameText = rootView.findViewById(R.id.textView_filename);
        fileProgressBar = rootView.findViewById(R.id.file_progress);
        fileProgressBar.setMax(10000);
        playButton = rootView.findViewById(R.id.button_play);
        playButton.setOnClickListener(this);
        rootView.findViewById(R.id.button_stop).setOnClickListener(this);
        rootView.findViewById(R.id.button_prev).setOnClickListener(this);
        rootView.findViewById(R.id.button_next).setOnClickListener(this);
        rootView.findViewById(R.id.button_prev_track).setOnClickListener(this);
        rootView.findViewById(R.id.button_next_track).setOnClickListener(this);
        rootView.findViewById(R.id.button_option).setOnClickListener(this);

        ImageButton cueButton = rootView.findViewById(R.id.button_cue);
        cueButton.setOnClickListener(new CommandClickListener(this));
        // The track skip buttons appear only when use_track_skip_button is on, which defaults to
        // off.
        boolean track = AppSettings.instance.getBoolean("use_track_skip_button", false);
        rootView.findViewById(R.id.button_prev_track).setVisibility(track ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.button_next_track).setVisibility(track ? View.VISIBLE : View.GONE);

        showPlayIcon();
        updateCueButton();
        // The skip-button row defaults to shown.
        boolean skipMode = settings.getBoolean("SKIP_IMPLEMENT_ENABLE", true);
        rootView.findViewById(R.id.linearLayout_skip_implement).setVisibility(skipMode ? View.VISIBLE : View.GONE);
        if (skipMode) {
            // Stops at the first null button, which only happens when settings are missing. Each
            // button's tag holds its index into the MediaTypes skip arrays.
            for (int i = 0; i < MediaTypes.skipPrefKeys.length; i++) {
                Button skipButton = setupSkipButton(activity, i);
                if (skipButton == null) {
                    break;
                }
                skipButton.setTag(i);
                skipButton.setOnClickListener(new SkipButtonListener(this));
            }
        }

        positionSeekBar = rootView.findViewById(R.id.seekBar_position);
        positionSeekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
        // Both bars start empty until a state broadcast or updateFileInfo gives real values.
        positionSeekBar.setMax(0);
        positionSeekBar.setProgress(0);
        fileProgressBar.setMax(0);
        fileProgressBar.setProgress(0);

        RadioGroup group = rootView.findViewById(R.id.radioGroup_speed);
        group.setOnCheckedChangeListener(new SpeedChangeListener(this));

        // Synchronize UI with saved position
        final String path = settings.getString("current_path", null);
        if (path != null) {
            // With the service running, it is asked to prepare. Otherwise the saved position and
            // duration for the file are loaded, and a path whose file no longer exists is cleared
            // from settings.
            if (isRadioRunning()) {
                Intent intent = new Intent("jp.gr.java_conf.dbit.cndplayer.ACTION_COMMAND");
                intent.putExtra("command", "prepare");
                RadioPlayerService.startServiceCompat(activity, intent);
            }else {
                showStoppedState();
                FileEntry entry = new FileEntry(path);
                boolean exists = entry.exists();
                if (!exists) {
                    settings.putString("current_path", null);
                } else {
                    updateCachedPath(path);
                    int[] positions = new int[2];
                    // positions[0] receives the saved position and positions[1] the saved
                    // duration.
                    settings.getPositionAndDuration(path, positions);
                    currentPositionSec = positions[0];
                    durationSec = positions[1];
                }
            }
        }

        // The fields keep the listeners across onStart calls, so each listener is added to the
        // view tree only once.
        if (controllerLayoutListener == null) {
            controllerLayoutListener = new ControllerLayoutListener(this);
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(controllerLayoutListener);
        }
        if (videoLayoutListener == null) {
            videoLayoutListener = new VideoLayoutListener(this);
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(videoLayoutListener);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * A cue_button mode of 0 hides the cue button; any other mode shows it.
     */
    public void updateCueButton() {
        AppSettings settings = AppSettings.instance;
        int mode = settings.getInt("cue_button", 0);
        boolean display = mode != 0;
        View view = rootView.findViewById(R.id.button_cue);
        view.setVisibility(display ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Ignores clicks until onStart has bound the views and given the play button a content
        // description.
        if (fileNameText == null) {
            return;
        }
        if (playButton.getContentDescription() == null) {
            return;
        }
        Intent intent;

        switch (id) {
            case R.id.button_stop:
                // Stop playing
                intent = new Intent("jp.gr.java_conf.dbit.cndplayer.ACTION_STOP");
                intent.putExtra("cancel", true);
                RadioPlayerService.startServiceCompat(activity, intent);
                showStoppedState();
                break;
            case R.id.button_play:
                // With no service running, notifyCallback(700) must return 1 before the saved
                // current_path is played; -1 keeps its saved position.
                if (!isRadioRunning()) {
                    // Play file here
                    int result = notifyCallback(700);
                    if (result != 1) {
                        return;
                    }
                    AppSettings settings = AppSettings.instance;
                    String path = settings.getString("current_path", null);
                    playFile(path, -1);
                    return;
                }else if (playButton.getContentDescription().equals(getResources().getText(R.string.play))) {
                    RadioPlayerService.sendCommand(activity, "jp.gr.java_conf.dbit.cndplayer.ACTION_PLAY");
                    showPauseIcon();
                } else {
                    RadioPlayerService.sendCommand(activity, "jp.gr.java_conf.dbit.cndplayer.ACTION_PAUSE");
                    showPlayIcon();
                }
                break;
            case R.id.button_prev:
                RadioPlayerService.sendCommand(activity, "jp.gr.java_conf.dbit.cndplayer.ACTION_REWIND");
                break;
            case R.id.button_next:
                RadioPlayerService.sendCommand(activity, "jp.gr.java_conf.dbit.cndplayer.ACTION_SKIP");
                break;
            case R.id.button_prev_track:
                intent = new Intent("jp.gr.java_conf.dbit.cndplayer.ACTION_COMMAND");
                intent.putExtra("command", "prev_track");
                RadioPlayerService.startServiceCompat(activity, intent);
                break;
            case R.id.button_next_track:
                intent = new Intent("jp.gr.java_conf.dbit.cndplayer.ACTION_COMMAND");
                intent.putExtra("command", "next_track");
                RadioPlayerService.startServiceCompat(activity, intent);
                break;
            case R.id.button_option:
                showPopup(v);
                break;
        }
    }

    /**
     * Builds the option menu with its three check marks taken from settings; OptionsMenuListener
     * handles the selection.
     */
    private void showPopup(View v) {
        PopupMenu popup = new PopupMenu(activity, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_controller_option, popup.getMenu());

        android.view.Menu menu = popup.getMenu();

        AppSettings settings = AppSettings.instance;
        boolean onAir = settings.getBoolean("use_show_onair_time", false);
        MenuItem item = menu.findItem(R.id.menu_item_onair_time);
        item.setChecked(onAir);

        boolean showController = AppSettings.instance.getBoolean("use_show_controller", true);
        item = menu.findItem(R.id.menu_item_switch_controller);
        item.setChecked(showController);

        boolean manualVideo = AppSettings.instance.getBoolean("use_video_surface", false);
        item = menu.findItem(R.id.menu_item_show_video);
        item.setChecked(manualVideo);
        popup.setOnMenuItemClickListener(new OptionsMenuListener(this));
        popup.show();
    }

    /**
     * Saves the path first, then works on a background thread so the caller never blocks, and it
     * always returns true.
     */
    public final boolean playFile(final String path, final int startPos) {
        AppSettings.instance.putString("current_path", path);
        notifyCallback(401);
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Stop the current playback and wait up to 3 seconds for it to end
                Intent intent = new Intent("jp.gr.java_conf.dbit.cndplayer.ACTION_STOP");
                intent.putExtra("cancel", true);
                RadioPlayerService.startServiceCompat(activity, intent);
                long start = System.currentTimeMillis();
                // Polls playerState every 100 ms while it still reads Playing. The wait ends after
                // 3 seconds, on a backwards clock jump (d < 0) or on interrupt.
                while (playerState.equals(RadioPlayerService.PlayerState.Playing.toString())) {
                    long d = System.currentTimeMillis() - start;
                    if (d < 0 || d > 3000) {
                        break;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        break;
                    }
                }

                // The path is read back from settings rather than taken from the parameter.
                final String currentPath = AppSettings.instance.getString("current_path", null);
                // A start position of 0 or more overwrites the saved position before play; -1
                // keeps the saved one.
                if (startPos >= 0) {
                    AppSettings.instance.setPosition(currentPath, startPos);
                }
                Intent playIntent = new Intent("jp.gr.java_conf.dbit.cndplayer.ACTION_PLAY");
                playIntent.putExtra("tag", currentPath);
                RadioPlayerService.startServiceCompat(activity, playIntent);
            }
        });
        thread.start();
        return true;
    }

    /**
     * Clears playlist_mode before playing a single track.
     */
    public void playTrack(String path, int start) {
        AppSettings.instance.putBoolean("playlist_mode", false, false);
        playFile(path, start);
    }

    /**
     * A null path shows no file with zeroed bars. An empty string means the saved current_path.
     * Any other path loads its saved values, which are treated as milliseconds, e.g. 90500 and
     * 600000 give 90 and 600 seconds.
     */
    public final void updateFileInfo(String selectedPath) {
        AppSettings settings = AppSettings.instance;
        if (settings == null) {
            return;
        }
        if (selectedPath != null && selectedPath.isEmpty()) {
            selectedPath = settings.getString("current_path", null);
        }

        if (selectedPath != null) {
            int[] positions = new int[2];
            settings.getPositionAndDuration(selectedPath, positions);
            updateCachedPath(selectedPath);
            FileEntry entry = new FileEntry(selectedPath);
            fileNameText.setText(entry.getName());
            notifyCallbackWithPath(20, entry.getName());
            currentPositionSec = positions[0] / 1000;
            durationSec = positions[1] / 1000;
        } else {
            notifyCallbackWithPath(20, getResources().getString(R.string.app_name));
            fileNameText.setText("");
            currentPositionSec = 0;
            durationSec = 0;
        }

        positionSeekBar.setMax(durationSec);
        positionSeekBar.setProgress(currentPositionSec);

        fileProgressBar.setMax(durationSec);
        fileProgressBar.setProgress(currentPositionSec);
        updateTimeText(rootView, currentPositionSec, durationSec);
    }

    /**
     * Shows the enabled preset buttons with their labels and checks the one whose value equals the
     * saved speed exactly.
     */
    public final void updateSpeedButtons() {
        AppSettings settings = AppSettings.instance;
        if (settings == null) {
            return;
        }
        float speed = settings.getFloat("speed", 1.0f);
        boolean match = false;
        RadioGroup group = rootView.findViewById(R.id.radioGroup_speed);
        int i;
        int checkedId = group.getCheckedRadioButtonId();
        for (i = 0; i < speedButtonIds.length; i++) {
            // When a slot has no saved value, its resource label is used, and that label must
            // parse as a float.
            String label = getResources().getText(ActivitySettingButton.speedPresetLabels[i]).toString();
            String buttonSpeed = settings.getString(ActivitySettingButton.speedPresetKeys[i], label);
            boolean enabled = settings.getBoolean(ActivitySettingButton.speedEnableKeys[i], ActivitySettingButton.speedEnableDefaults[i]);
            RadioButton button = rootView.findViewById(speedButtonIds[i]);
            if (enabled) {
                button.setVisibility(View.VISIBLE);
                button.setText(buttonSpeed);
                button.setOnClickListener(this);
                // A preset text that is not a number makes Float.parseFloat throw
                // NumberFormatException. Values compare as floats, so "1.5" matches a saved 1.5.
                float enabledSpeed = Float.parseFloat(buttonSpeed);
                if (speed == enabledSpeed) {
                    match = true;
                    // When two enabled presets hold the same speed, each match calls check, so the
                    // later slot ends up checked.
                    if (checkedId != speedButtonIds[i]) {
                        group.check(speedButtonIds[i]);
                    }
                }
            }else {
                button.setVisibility(View.GONE);
            }
        }
        // With no matching preset, any checked button is cleared, so no preset appears selected
        // for a custom speed.
        if (!match && checkedId != -1) {
            group.clearCheck();
        }
    }

    /**
     * The callback always gets the requested position. A running service receives a seek command;
     * otherwise the position is saved for the current file, unless there is no file or the
     * position is negative.
     */
    public void seekTo(int position) {
        notifyCallbackWithPath(402, String.valueOf(position));
        if (isRadioRunning()) {
            Intent intent = new Intent("jp.gr.java_conf.dbit.cndplayer.ACTION_COMMAND");
            intent.putExtra("command", "seek");
            intent.putExtra("seekPosition", position);
            RadioPlayerService.startServiceCompat(activity, intent);
        }else {
            AppSettings settings = AppSettings.instance;
            String path = settings.getString("current_path", null);
            if (path == null || position < 0) {
                return;
            }
            settings.setPosition(path, position);
        }
    }

    /**
     * Path whose artwork was last requested; null makes the next updateArtwork load again.
     */
    public String metadataPath = null;
    /**
     * A null path hides the artwork. A path equal to metadataPath skips the reload but still
     * refreshes the metadata panel.
     */
    public final void updateArtwork(String path) {
        View rootView = this.rootView;
        if (path == null) {
            ImageView view = rootView.findViewById(R.id.imageView_artwork);
            view.setVisibility(View.GONE);
            metadataPath = path;
            return;
        }

        View metaView = rootView.findViewById(R.id.layout_metadata);
        metaView.setVisibility(View.GONE);
        View scrollView = rootView.findViewById(R.id.scrollView_metadata);
        scrollView.setOnTouchListener(null);
        ImageView view = rootView.findViewById(R.id.imageView_artwork);

        if (!path.equals(metadataPath)) {
            view.setImageDrawable(null);
            boolean isUri = FileEntry.isCloudUri(path);
            metadataPath = path;
            // Cloud paths load remotely: a toast is shown, the drive service for the entry's root
            // is set up if needed, any earlier task is cancelled, and a RemoteLoadTask on the
            // thread pool fetches the cloud id for ArtworkLoader.
            if (isUri) {
                final FileEntry entry = new FileEntry(path);
                Context context = getContext();
                Toast toast = Toast.makeText(context, context.getResources().getString(R.string.toast_connect), Toast.LENGTH_SHORT);
                toast.show();
                if (!isDriveReady(entry.cloudRoot)) {
                    initDriveService(entry.cloudRoot);
                }
                if (artworkTask != null) {
                    artworkTask.cancel(true);
                    artworkTask = null;
                }
                ArtworkLoader loader = new ArtworkLoader(this);
                artworkTask = new RemoteLoadTask(gService, loader);
                artworkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, entry.getCloudId());
            }else {
                String resolvedPath = path;
                // From Android Q on, a path with a MediaStore entry is turned into its content Uri
                // before the retriever opens it; a path without one is used as it is.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Uri uri = MediaStoreUtils.findMediaUri(AppSettings.appContext, path);
                    if (uri != null) {
                        resolvedPath = uri.toString();
                    }
                }
                Bitmap artwork = loadEmbeddedArtwork(AppSettings.appContext, resolvedPath);
                if (artwork != null) {
                    view.setImageBitmap(artwork);
                }else {
                    view.setImageDrawable(null);
                }
            }
        }
        if (metadataVisible) {
            showMetadata(path);
        }else {
            hideMetadata();
        }
    }

    /**
     * One-entry static cache: the last path tried and its bitmap, which may be null.
     */
    public static String artworkPath;
    public static Bitmap artworkBitmap;
    /**
     * A repeat call for the same path returns the cached result without opening the file,
     * including a cached null. artworkPath is set before any load is attempted, so a failed path
     * is not retried until another path replaces it. Cloud URIs give null.
     */
    public static Bitmap loadEmbeddedArtwork(Context context, String mediaPath) {
        try {
            if (mediaPath.equals(artworkPath)) {
                return artworkBitmap;
            }
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                artworkPath = mediaPath;
                artworkBitmap = null;
                if (FileEntry.isCloudUri(mediaPath)) {
                    return null;
                }
                // Content Uris need the Context overload of setDataSource; plain paths use the
                // String overload.
                if (FileEntry.isContentUri(mediaPath)) {
                    retriever.setDataSource(context, Uri.parse(mediaPath));
                }else {
                    retriever.setDataSource(mediaPath);
                }
                byte[] art = retriever.getEmbeddedPicture();
                if (art == null) {
                    return null;
                }
                Bitmap bitmap = BitmapFactory.decodeByteArray(art, 0, art.length);
                artworkBitmap = bitmap;
                return bitmap;
            } catch (Exception e) {
                return null;
            } finally {
                retriever.release();
            }
        } catch (Throwable thrown) {
            // release() may declare a checked exception; pass it on unchanged
            throw rethrow(thrown);
        }
    }

    /**
     * The unchecked cast to T means the compiler requires no throws clause for the checked
     * Throwable, while the same object is thrown at runtime. Returning RuntimeException lets
     * callers write throw rethrow(...) so the compiler sees the method end there.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Sends the skip command with sec in the offset extra.
     */
    public void sendSkip(int sec) {
        Intent intent = new Intent("jp.gr.java_conf.dbit.cndplayer.ACTION_COMMAND");
        intent.putExtra("command", "skip");
        intent.putExtra("offset", sec);
        RadioPlayerService.startServiceCompat(activity, intent);
    }

    /**
     * Extrapolates from the last base: base position plus elapsed clock time times speed. For
     * example, basePosition 10000 with 2000 ms elapsed at speed 1.5 gives 13000.
     */
    public final long currentPlaybackPosition() {
        long currentTime = System.nanoTime() / 1000000;
        float diff = (currentTime - baseTime) * speed;
        return (long) (basePosition + diff);
    }

    /**
     * Interrupts the ticker thread and drops the reference, so a later startTicking creates a new
     * one.
     */
    public final void stopTicking() {
        if (tickThread != null) {
            tickThread.interrupt();
            tickThread = null;
        }
    }

    /**
     * Same icon and description as showPlayIcon, and it also stops the ticker.
     */
    public final void showStoppedState() {
        playButton.setImageResource(R.drawable.baseline_play_arrow_white_48);
        playButton.setContentDescription(getResources().getText(R.string.play));
        stopTicking();
    }

    public final void showPlayIcon() {
        playButton.setImageResource(R.drawable.baseline_play_arrow_white_48);
        playButton.setContentDescription(getResources().getText(R.string.play));
    }

    public final void showPauseIcon() {
        playButton.setImageResource(R.drawable.baseline_pause_white_48);
        playButton.setContentDescription(getResources().getText(R.string.pause));
    }

    /**
     * Expanding hides the thin file progress bar before the panel animates open. Collapsing leaves
     * that bar's visibility unchanged here.
     */
    public void setControllerPanelVisible(boolean on) {
        if (controllerPanel == null) {
            return;
        }
        if (on) {
            rootView.findViewById(R.id.file_progress).setVisibility(View.GONE);
            controllerPanel.startAnimation(expandAnimation);
        }else {
            controllerPanel.startAnimation(collapseAnimation);

        }
    }

    /**
     * Before any state broadcast, playerState is empty, so the answer comes from whether the
     * service is running.
     */
    public boolean isPlaying() {
        return playerState.isEmpty() ?
                isRadioServiceRunning() :
                playerState.equals(RadioPlayerService.PlayerState.Playing.toString());
    }

    /**
     * currentPositionSec and the callback always get the new position, even when the bars are not
     * moved.
     */
    public final void onPositionUpdate(int positionMs) {
        currentPositionSec = positionMs / 1000;
        notifyCallbackWithPath(406, String.valueOf(positionMs));
        if (suppressProgressUpdate) {
            suppressProgressUpdate = false;
            return;  // Ignore current position
        }

        if (!seekBarTracking) {
            positionSeekBar.setProgress(currentPositionSec);
            fileProgressBar.setProgress(currentPositionSec);
        }
    }

    public Surface surface = null;
    public boolean keepScreenOn = false;
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    /**
     * The surface is taken only once the view's layout height equals a 16:9 height for its width,
     * e.g. 1080 wide needs 607 (1080*9/16 with integer division). Until then, and while slideView
     * is null, the change is ignored.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Surface newSurface = holder.getSurface();
        SurfaceView surfaceView = rootView.findViewById(R.id.surfaceView);
        ViewGroup.LayoutParams linearParams = surfaceView.getLayoutParams();

        int videoWidth = surfaceView.getWidth();
        int videoHeight = videoWidth * 9 / 16;
        if (videoHeight != linearParams.height) {
            return;
        }
        if (slideView == null) {
            return;
        }
        // Publishes the surface in the static AppSettings fields, where the player side can read
        // it.
        AppSettings.surfaceView = surfaceView;
        AppSettings.surface = newSurface;
        surface = newSurface;

        // A nonzero callback result sends surface_update to the service.
        int result = notifyCallback(1000);
        if (result != 0) {
            Intent intent = new Intent("jp.gr.java_conf.dbit.cndplayer.ACTION_COMMAND");
            intent.putExtra("command", "surface_update");
            RadioPlayerService.startServiceCompat(activity, intent);
        }
    }

    /**
     * Only the local reference is cleared; AppSettings.surface keeps the old surface.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        AppSettings.playing = true;
        surface = null;
    }

    /**
     * Set by animateVideoSurface; updateMediaView hides the surface whenever this is false.
     */
    public boolean useVideoSurface = false;

    /**
     * For example, a sleepTimer of "10:00" shows "[Sleep>10:00] ".
     */
    public final void updateSleepText() {
        TextView textView = rootView.findViewById(R.id.textView_sleep);
        String prefix = sleepTimer != null ? "[Sleep>" + sleepTimer + "] " : "";
        textView.setText(prefix);
    }

    /**
     * updateMediaView and updateArtwork read this to choose between showMetadata and hideMetadata;
     * hideMetadata sets it to false.
     */
    public boolean metadataVisible = false;
    /**
     * Fills and shows the metadata panel for path and hides its dialog buttons; it does not change
     * metadataVisible.
     */
    public final void showMetadata(String path) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        View metaView = rootView.findViewById(R.id.layout_metadata);
        metaView.setVisibility(View.VISIBLE);
        MetadataDialog.fillMetadata(activity, metaView, path);

        View buttonLayout = metaView.findViewById(R.id.layout_button);
        buttonLayout.setVisibility(View.GONE);

        View scrollView = rootView.findViewById(R.id.scrollView_metadata);
        // The close button is hidden while a touch is in progress and shown again on release.
        // Returning false lets the scroll view still handle the touch and scroll.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                View closeButton = rootView.findViewById(R.id.imageButton_close);
                int action = motionEvent.getAction();
                if(action == MotionEvent.ACTION_UP) {
                    closeButton.setVisibility(View.VISIBLE);
                }else {
                    closeButton.setVisibility(View.GONE);
                }
                return false;
            }
        });
        View closeButton = rootView.findViewById(R.id.imageButton_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               hideMetadata();
            }
        });
    }

    /**
     * Also removes the scroll view's touch listener so the close button stops reacting to touches.
     */
    public final void hideMetadata() {
        metadataVisible = false;
        rootView.findViewById(R.id.layout_metadata).setVisibility(View.GONE);
        rootView.findViewById(R.id.scrollView_metadata).setOnTouchListener(null);
    }
}
