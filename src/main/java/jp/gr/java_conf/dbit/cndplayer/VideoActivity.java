/*
 * Full-screen player screen that mirrors the state of RadioPlayerService, showing either a video
 * SurfaceView or the embedded artwork of the current file, plus a seek bar and buttons that send
 * command intents to the service. Broadcasts from the service arrive in m_receiver, which is
 * registered in onResume and removed in onPause. It updates the title, duration and position, then
 * starts or stops the local position estimate (startPlayback, estimatePosition) according to the
 * reported player state. surfaceChanged and onResume publish the drawing surface through static
 * AppSettings fields and, when the service is running, follow it with a surface_update command.
 * Each state change also sets the play/pause icon, and onClick later reads that icon's content
 * description back to decide whether to send play or pause.
 */
package jp.gr.java_conf.dbit.cndplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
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
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.player.ui.AppSettings;
import app.player.ui.DocumentPickerFragment;
import app.player.ui.FileEntry;
import app.player.ui.MediaTypes;
import app.player.ui.PositionTicker;

/**
 * ビデオプレイヤー画面。
 *
 * サービスとの協調を行う。サービスが再生中の動画のカバー写真の表示やテキスト表示の同期を自力で行う。
 * また、画面起動時にサービスに対して再生状況を確認し、再生中はそのフレイバーを、停止時は停止時のフェイバーを表示。
 *
 */
public class VideoActivity extends AppCompatActivity implements SurfaceHolder.Callback, View.OnTouchListener, View.OnClickListener {
    public static final int INITIAL_PROGRESS = 0;

    /**
     * Width/height ratios cycled by the aspect button: 32/18 is 16:9 and 32/24 is 4:3. aspectIndex
     * must stay a valid index into this array, which onClick keeps by stepping it modulo the
     * length.
     */
    public float[] aspectRatios = {32 / 18f, 32 / 24f};
    public int aspectIndex = 0;

    /**
     * Pixel size of the whole display, filled by surfaceChanged on its first call and by
     * onWindowFocusChanged. It is zero until then, and surfaceChanged uses that zero as its
     * first-call test.
     */
    public int displayWidth, displayHeight;

    /**
     * Fixed at eight slots. onCreate stores one button per entry of MediaTypes.skipPrefKeys, so
     * more than eight keys would throw ArrayIndexOutOfBoundsException there.
     */
    public Button skipButtons[] = new Button[8];

    public IntentFilter m_intentFilter;
    public ImageButton playpausebutton;

    /**
     * Last surface this activity published. A non-null value tells onResume that there is a
     * surface to re-send to the service.
     */
    public Surface playingSurface = null;

    public View ctlView;
    public SeekBar progressSeekBar = null;
    public TextView textView_title;
    /**
     * Both values are whole seconds, the same unit as the seek bar's progress and max.
     */
    public int currentPlayPositionSec;
    public int durationSeconds;

    // シーク操作中はtrue。この間は再生位置の表示を更新しない
    public boolean seekTracking = false;
    public boolean hasVideo = false;

    /**
     * Position estimate: basePosition in milliseconds at baseTimeMs (monotonic milliseconds from
     * System.nanoTime), advancing at playbackSpeed. It is re-based whenever the speed or the
     * position changes.
     */
    public Thread playbackThread;
    public float playbackSpeed;
    public long basePosition;
    public long baseTimeMs;
    public String playingPath = null;

    /**
     * Extrapolates from the last base. With basePosition 10000, 2000 ms elapsed and speed 1.5, it
     * returns 10000 + 3000 = 13000. Using nanoTime keeps the estimate independent of wall-clock
     * changes.
     */
    public final long estimatePosition() {
        float elapsedMs = (float) (System.nanoTime() / 1000000 - baseTimeMs);
        float displayMs = elapsedMs * playbackSpeed;
        return (long) (basePosition + displayMs);
    }

    /**
     * Interrupting is the only stop signal given to the ticker thread. The reference is dropped,
     * so a second call does nothing.
     */
    public final void stopPlaybackThread() {
        if (playbackThread != null) {
            playbackThread.interrupt();
            playbackThread = null;
        }
    }

    /**
     * Restarts the estimate from position (ms) at speed. Any old ticker is stopped first so at
     * most one runs from here, and the base is reset to now. The seek bar jumps to the new second
     * unless the user is dragging it, and a fresh PositionTicker thread is started.
     */
    public void startPlayback(final long position, final float speed) {
        stopPlaybackThread();
        playbackSpeed = speed;
        basePosition = position;
        baseTimeMs = System.nanoTime() / 1000000;

        final String path = AppSettings.instance.getString("current_path", null);
        FragmentController.updateCachedPath(path);

        // The cast binds before the division, so the long is narrowed to int and then divided:
        // 65432 ms gives 65 s.
        currentPlayPositionSec = (int) position / 1000;
        if (!seekTracking) {
            progressSeekBar.setProgress(currentPlayPositionSec);
        }

        playbackThread = new Thread(new PositionTicker(this));
        playbackThread.start();
    }

    /**
     * Shows the embedded picture of path in the artwork view. playingPath remembers the last path
     * handled, so a repeat call for the same path returns early and keeps the image, and null
     * clears both. Cloud URIs get an empty image without any metadata being read.
     */
    public void loadArtwork(String path) {
        ImageView imageView = findViewById(R.id.imageView_artwork);
        if (path == null) {
            playingPath = null;
            imageView.setImageDrawable(null);
            return;
        }
        if (path.equals(playingPath)) {
            return;
        }

        // Cleared before loading, so a file that has no picture, or that fails to load, does not
        // keep showing the previous file's artwork.
        imageView.setImageDrawable(null);

        // クラウドデータの場合
        if (FileEntry.isCloudUri(path)) {
            playingPath = path;
            return;
        }

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Set before reading, so a path that fails is still recorded and the next call for it
            // returns early instead of retrying.
            playingPath = path;
            // URI文字列の場合
            if (FileEntry.isContentUri(path)) {
                Uri uri = Uri.parse(path);
                // Content URIs are opened through a Context and a Uri; plain file paths go to the
                // String overload.
                retriever.setDataSource(AppSettings.appContext, uri);
            } else {
                retriever.setDataSource(path);
            }
            byte[] art = retriever.getEmbeddedPicture();
            if (art != null) {
                imageView.setImageBitmap(BitmapFactory.decodeByteArray(art, 0, art.length));
            }
        } catch (Exception e) {
            imageView.setImageDrawable(null);
        } finally {
            // Runs on every path, including after an exception. The inner catch covers the
            // IOException that release can declare.
            try { retriever.release(); } catch (java.io.IOException ignored) { }
        }
    }

    /**
     * Created without a Looper argument during field initialisation, so it handles messages on the
     * thread that constructs the activity, the main thread. arg1 carries a position in
     * milliseconds, which is converted to seconds for the seek bar.
     */
    public Handler tickHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            int msec = msg.arg1;        // ミリ秒
            currentPlayPositionSec = msec / 1000;

            // UIスレッドである必要有り
            if (!seekTracking) {
                VideoActivity.this.progressSeekBar.setProgress(currentPlayPositionSec);
            }
            return true;
        }
    });

    /**
     * Chooses video or artwork from the stored current_path. No path shows the empty artwork view,
     * a VIDEO entry shows the surface and clears the artwork, and any other type shows that file's
     * artwork.
     */
    public void refreshMedia() {
        // 再生履歴が存在しないケースに対応するケース
        String path = AppSettings.instance.getString("current_path", null);
        if (path == null) {
            showVideoView(false);
            loadArtwork(null);
            return;
        }
        FileEntry entry = new FileEntry(path);
        if (entry.getType() == MediaTypes.MediaType.VIDEO) {
            showVideoView(true);
            loadArtwork(null);
        } else {
            showVideoView(false);
            loadArtwork(path);
        }
    }

    /**
     * Each broadcast is handled inside uiHandler.post, so view updates run on the main thread in
     * arrival order. accepted marks a handled action, playerState then selects what happens to the
     * ticker, and settingModified triggers refreshMedia after a state change has been applied.
     */
    public BroadcastReceiver m_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    String action = intent.getAction();
                    // Starts empty, so an action without a state (controller update or tick)
                    // matches no branch below and leaves the ticker as it is.
                    String playerState = "";
                    boolean accepted = false;
                    boolean settingModified = false;
                    int internalTime = 0;

                    switch (action) {
                        case "jp.gr.java_conf.dbit.cndplayer.ACTION_CONTROLLER_UPDATE":
                            if (AppSettings.instance != null) {
                                // 速度変更前の速度で現在位置を求め、新たな基準とする
                                float newSpeed = AppSettings.instance.getFloat(
                                        "speed", 1.0f);
                                // Order matters: the position is estimated with the old speed and
                                // base before the new speed is stored. With base 0, 4000 ms
                                // elapsed at 1.0 and a change to 2.0, the new base is 4000 and
                                // elapsed time counts double from then on.
                                basePosition = estimatePosition();
                                playbackSpeed = newSpeed;
                                baseTimeMs = System.nanoTime() / 1000000;
                            }
                            accepted = true;
                            break;
                        case "jp.gr.java_conf.dbit.cndplayer.ACTION_TICK":
                            accepted = true;
                            if (!seekTracking) {
                                currentPlayPositionSec = intent.getIntExtra("currentPosition", 0) / 1000;
                                progressSeekBar.setProgress(currentPlayPositionSec);
                            }
                            break;
                        case "jp.gr.java_conf.dbit.cndplayer.ACTION_STATE_CHANGED":
                            accepted = true;
                            textView_title.setText(intent.getStringExtra("title"));
                            playerState = intent.getStringExtra("state");

                            // 状態の同期
                            internalTime = intent.getIntExtra("currentPosition", 0);
                            // Despite the extra's name, the value is treated as milliseconds and
                            // divided by 1000. Position and duration are taken only when it is
                            // positive; otherwise the previous durationSeconds is reapplied to the
                            // seek bar below.
                            int durationMsec = intent.getIntExtra("durationSec", 0);
                            if (durationMsec > 0) {
                                currentPlayPositionSec = internalTime / 1000;
                                durationSeconds = durationMsec / 1000;
                            }
                            // Read before the state branch because showPauseIcon uses it to decide
                            // whether to keep the screen on.
                            hasVideo = intent.getBooleanExtra("has_video", false);
                            progressSeekBar.setMax(durationSeconds);
                            progressSeekBar.setProgress(currentPlayPositionSec);

                            settingModified = true;
                            break;
                    }

                    if (accepted) {
                        // スレッドをスタートあるいは停止すべきかどうかは、playerStateの内容に依存して決まる
                        if (playerState.equals(RadioPlayerService.PlayerState.Playing.toString())) {
                            float newSpeed = AppSettings.instance.getFloat(
                                    "speed", 1.0f);
                            // internalTime is the reported position in milliseconds, or 0 when the
                            // action carried none.
                            startPlayback(internalTime, newSpeed);
                            showPauseIcon();
                        } else if (playerState.equals(RadioPlayerService.PlayerState.Paused.toString())) {
                            stopPlaybackThread();
                            showPlayIcon();
                        } else if (playerState.equals(RadioPlayerService.PlayerState.Stopped.toString())) {
                            stopPlaybackThread();
                            showStoppedState();
                        } else if (playerState.equals(RadioPlayerService.PlayerState.AutoSkip.toString())) {
                            // 自動スキップ再生の場合
                            startPlayback(internalTime, 20f);
                        }
                        if (settingModified) {
                            // Runs after the state branch so the surface or artwork matches the
                            // path now stored in settings.
                            refreshMedia();
                        }
                    }
                }
            });
        }
    };

    /**
     * Declared after m_receiver, but it is only read when a broadcast arrives, by which time field
     * initialisation has finished.
     */
    public Handler uiHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        // ステータスバーを消す
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        // Hides the status and navigation bars. IMMERSIVE_STICKY lets a swipe reveal them briefly
        // without leaving full screen.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        // アクティビティ起動時に一回だけロードする
        m_intentFilter = new IntentFilter();
        // Only these two actions are added, so the receiver is delivered state changes and
        // controller updates.
        m_intentFilter.addAction("jp.gr.java_conf.dbit.cndplayer.ACTION_STATE_CHANGED");
        m_intentFilter.addAction("jp.gr.java_conf.dbit.cndplayer.ACTION_CONTROLLER_UPDATE");

        SurfaceView surfaceView = findViewById(R.id.surfaceView2);
        surfaceView.getHolder().addCallback(this);

        // 以下二つは操作用コントロールバーを表示するためのもの
        findViewById(R.id.surfaceView2).setOnTouchListener(this);
        AppSettings.surfaceReady = true;
        findViewById(R.id.imageView_artwork).setOnTouchListener(this);

        AppSettings setting = AppSettings.instance;
        // スキップボタン
        for (int i = 0; i < MediaTypes.skipPrefKeys.length; i++) {
            // Stops at the first index for which setupSkipButton returns null, leaving the later
            // slots null. onClick copes with null slots because it only compares references.
            Button button = FragmentController.setupSkipButton(this, i);
            if (button == null)
                break;
            button.setOnClickListener(this);
            skipButtons[i] = button;
        }

        playpausebutton = findViewById(R.id.playpause);
        playpausebutton.setOnClickListener(this);
        findViewById(R.id.imageButton_close).setOnClickListener(this);

        findViewById(R.id.imageButton_aspect).setOnClickListener(this);

        findViewById(R.id.imageButton_stop).setOnClickListener(this);

        findViewById(R.id.button_prev).setOnClickListener(this);
        findViewById(R.id.button_next).setOnClickListener(this);
        findViewById(R.id.button_prev_track).setOnClickListener(this);
        findViewById(R.id.button_next_track).setOnClickListener(this);

        // The track buttons are GONE, taking no space in the bar, unless the use_track_skip_button
        // setting is on.
        boolean showTrackButtons = setting.getBoolean("use_track_skip_button", false);
        findViewById(R.id.button_prev_track).setVisibility(showTrackButtons ? View.VISIBLE : View.GONE);
        findViewById(R.id.button_next_track).setVisibility(showTrackButtons ? View.VISIBLE : View.GONE);

        ctlView = findViewById(R.id.video_ctlabar);
        // Starts hidden. The first tap in onTouch shows it, because GONE is not VISIBLE.
        ctlView.setVisibility(View.GONE);

        progressSeekBar = findViewById(R.id.seekBar_position);
        progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                // Called for user drags and for programmatic setProgress alike, so the time text
                // follows ticks as well as seeks. progress and durationSeconds are both in
                // seconds.
                FragmentController.updateTimeText(getWindow().getDecorView(), progress, durationSeconds);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // シークしている間は再生位置の表示を更新しない。
                seekTracking = true;

                // seek_pause is sent when the drag starts; the target position is sent only when
                // the finger lifts.
                Intent intent = new Intent("jp.gr.java_conf.dbit.cndplayer.ACTION_COMMAND");
                intent.putExtra("command", "seek_pause");
                RadioPlayerService.startServiceCompat(VideoActivity.this, intent);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                seekBar.setProgress(progress);
                // Cleared before the seek command is sent, so ticks arriving after the seek move
                // the bar again.
                seekTracking = false;

                // ミリ秒にして送信
                int positionMillis = progress * 1000;
                Intent intent = new Intent("jp.gr.java_conf.dbit.cndplayer.ACTION_COMMAND");
                intent.putExtra("command", "seek");
                intent.putExtra("seekPosition", positionMillis);
                RadioPlayerService.startServiceCompat(VideoActivity.this, intent);
            }
        });

        // Max stays 0 until the first state broadcast supplies a duration.
        progressSeekBar.setMax(0);
        progressSeekBar.setProgress(INITIAL_PROGRESS);
        textView_title = findViewById(R.id.textView_browse_title);

        // Sets the initial video-or-artwork choice from the stored path, before any broadcast
        // arrives.
        refreshMedia();

        // コントロールバーの幅を、画面の高さに対して16：9となる幅までに抑える
        View v = findViewById(R.id.layout_video_root);
        // Runs on the first layout pass and then removes itself, so the width cap is computed
        // once. A 2400 x 1080 root gives a cap of 1080 * 16 / 9 = 1920, and the bar is narrowed to
        // 1920 px. A root no wider than the cap leaves the bar unchanged.
        rootLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                View v = VideoActivity.this.findViewById(R.id.layout_video_root);
                v.getViewTreeObserver().removeOnGlobalLayoutListener(rootLayoutListener);
                final float rootWidth = v.getWidth();
                final float rootHeight = v.getHeight();
                float maxWidth = rootHeight * 16 / 9;
                if (rootWidth > maxWidth) {
                    ctlView.getLayoutParams().width = (int) maxWidth;
                }
            }
        };
        v.getViewTreeObserver().addOnGlobalLayoutListener(rootLayoutListener);
    }
    /**
     * Kept in a field so the listener can pass itself to removeOnGlobalLayoutListener.
     */
    public ViewTreeObserver.OnGlobalLayoutListener rootLayoutListener;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with registerReceiver in onResume. The ticker is stopped as well, so no position
        // updates run while the screen is in the background.
        unregisterReceiver(m_receiver);
        stopPlaybackThread();
    }

    @Override
    public void onResume() {
        super.onResume();
        // 再生中であれば、最新の再生状態を送るように依頼する必要がある。
        if (DocumentPickerFragment.isServiceRunning(this)) {
            RadioPlayerService.sendCommand(this, "jp.gr.java_conf.dbit.cndplayer.ACTION_REQUEST_STATE");
        }

        // Re-applied on every resume because the system can clear these flags while the activity
        // is away.
        int uiFlags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        getWindow().getDecorView().setSystemUiVisibility(uiFlags);

        // Registered before the state request so the reply broadcast can be delivered.
        registerReceiver(m_receiver, m_intentFilter);
        RadioPlayerService.sendCommand(this, "jp.gr.java_conf.dbit.cndplayer.ACTION_REQUEST_STATE");

        // A surface published earlier is re-read from the holder and, when the service is running,
        // announced again with surface_update.
        if (playingSurface != null) {
            AppSettings.surface = ((SurfaceView) findViewById(R.id.surfaceView2)).getHolder().getSurface();
            if (DocumentPickerFragment.isServiceRunning(this)) {
                Intent intent = new Intent("jp.gr.java_conf.dbit.cndplayer.ACTION_COMMAND");
                intent.putExtra("command", "surface_update");
                RadioPlayerService.startServiceCompat(this, intent);
            }
        }
    }

    /**
     * The two views are mutually exclusive: one is VISIBLE and the other GONE.
     */
    public void showVideoView(boolean visible) {
        SurfaceView surfaceView = findViewById(R.id.surfaceView2);
        ImageView artworkView = findViewById(R.id.imageView_artwork);

        if (visible) {
            surfaceView.setVisibility(View.VISIBLE);
            artworkView.setVisibility(View.GONE);
        } else {
            surfaceView.setVisibility(View.GONE);
            artworkView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // ACTION_DOWN on the video or the artwork toggles the control bar between VISIBLE and
        // INVISIBLE. Both views consume every event by returning true; any other view returns
        // false.
        switch (v.getId()) {
            case R.id.surfaceView2:
            case R.id.imageView_artwork:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (ctlView.getVisibility() != View.VISIBLE) {
                        ctlView.setVisibility(View.VISIBLE);
                    } else {
                        ctlView.setVisibility(View.INVISIBLE);
                    }
                }
                return true;
        }
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back clears keep-screen-on before finishing, and the event is still passed on to super.
        if (event.getAction() == KeyEvent.ACTION_DOWN &&
                event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            finish();
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // getRealSize reports the full display, including areas that system bars would cover,
        // which matches the immersive full-screen layout.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        android.graphics.Point p = new android.graphics.Point();
        display.getRealSize(p);
        displayWidth = p.x;
        displayHeight = p.y;
        updateSurfaceSize();
    }

    /**
     * Fits the current aspect ratio inside the display, sizing by width first and falling back to
     * height when that overflows. On a 2400 x 1080 display at 16:9, the height 2400 / 1.778 = 1350
     * exceeds 1080, so the result is 1080 high and 1080 * 1.778 = 1920 wide. At 4:3 the result is
     * 1440 x 1080. Returns true only when the layout params actually changed.
     */
    public boolean updateSurfaceSize() {
        int targetWidth = displayWidth,
                targetHeight = displayHeight;

        targetHeight = (int) (targetWidth / aspectRatios[aspectIndex]);
        if (targetHeight > displayHeight) {
            targetHeight = displayHeight;
            targetWidth = (int) (targetHeight * aspectRatios[aspectIndex]);
        }

        SurfaceView surfaceView = findViewById(R.id.surfaceView2);
        ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
        if (lp.width != targetWidth || lp.height != targetHeight) {
            lp.width = targetWidth;
            lp.height = targetHeight;
            surfaceView.setLayoutParams(lp);
            return true;
        }
        return false;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    /**
     * Publishes the holder's surface only once its view has settled at the computed size and the
     * surface differs from the one already published.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        SurfaceView surfaceView = findViewById(R.id.surfaceView2);
        Surface newSurface = holder.getSurface();

        // First call only: the display size is still unknown, so the surface's own size is used.
        // MATCH_PARENT params are replaced with those pixel sizes so that updateSurfaceSize
        // compares concrete numbers.
        if (displayWidth == 0) {
            displayWidth = width;
            displayHeight = height;
            ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
            if (lp.width == ViewGroup.LayoutParams.MATCH_PARENT) {
                lp.width = displayWidth;        // pixel
            }
            if (lp.height == ViewGroup.LayoutParams.MATCH_PARENT) {
                lp.height = displayHeight;
            }
            surfaceView.setLayoutParams(lp);
        }
        boolean reset = updateSurfaceSize();
        if (reset) {
            // SurfaceViewのサイズが変更されたので、再度surfaceChangedが呼ばれるのを待つ。
            return;
        }
        // 新しいSurfaceを設定する前に旧表面が同一か否かチェックする。
        if (AppSettings.surface == newSurface) {
            return;
        }
        // Static fields hand the surface to code outside this activity. playingSurface records,
        // for onResume, that a surface has been published.
        AppSettings.surfaceView = surfaceView;
        AppSettings.surface = newSurface;
        playingSurface = newSurface;

        // サービスが既に起動している場合はサービス側のSurface更新をリクエスト。
        if (DocumentPickerFragment.isServiceRunning(VideoActivity.this)) {
            Intent intent = new Intent("jp.gr.java_conf.dbit.cndplayer.ACTION_COMMAND");
            intent.putExtra("command", "surface_update");
            RadioPlayerService.startServiceCompat(VideoActivity.this, intent);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Three switches run in turn: rewind/skip and track changes return at once, while stop,
     * play/pause, close and aspect break out. Clicks that do not return then reach the skip-button
     * loop, which matches only the skip buttons.
     */
    public void onClick(View v) {
        String command = null;
        switch (v.getId()) {
            case R.id.button_prev:
                command = "jp.gr.java_conf.dbit.cndplayer.ACTION_REWIND";
                RadioPlayerService.sendCommand(this, command);
                return;
            case R.id.button_next:
                command = "jp.gr.java_conf.dbit.cndplayer.ACTION_SKIP";
                RadioPlayerService.sendCommand(this, command);
                return;
        }

        switch (v.getId()) {
            case R.id.button_prev_track:
            case R.id.button_next_track:
            Intent intent = new Intent("jp.gr.java_conf.dbit.cndplayer.ACTION_COMMAND");
            intent.putExtra("command", v.getId() == R.id.button_prev_track ? "prev_track" : "next_track");
            RadioPlayerService.startServiceCompat(this, intent);
            return;
        }

        switch (v.getId()) {
            case R.id.imageButton_stop: {
                // cancel is sent with the stop action, and the screen shows the stopped state at
                // once instead of waiting for the service's broadcast.
                Intent intent = new Intent("jp.gr.java_conf.dbit.cndplayer.ACTION_STOP");
                intent.putExtra("cancel", true);
                RadioPlayerService.startServiceCompat(this, intent);
                showStoppedState();
                break;
            }

            case R.id.playpause: {
                // The content description doubles as state. When it reads the play string, the
                // click sends play and switches to the pause icon; otherwise it sends pause. The
                // next state broadcast sets the icon again.
                if (playpausebutton.getContentDescription().equals(getResources().getText(R.string.play))) {
                    RadioPlayerService.sendCommand(this, "jp.gr.java_conf.dbit.cndplayer.ACTION_PLAY");
                    showPauseIcon();
                } else {
                    RadioPlayerService.sendCommand(this, "jp.gr.java_conf.dbit.cndplayer.ACTION_PAUSE");
                    showPlayIcon();
                }
                break;
            }

            case R.id.imageButton_close:
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                finish();
                break;

            case R.id.imageButton_aspect:
                // Cycles 0, 1, 0 over the two ratios.
                aspectIndex = (aspectIndex + 1) % aspectRatios.length;
                updateSurfaceSize();
                break;
        }

        for (int i = 0; i < skipButtons.length; i++) {
            if (v == skipButtons[i]) {
                String prefKey = MediaTypes.skipPrefKeys[i];
                // The amount comes from the setting prefKey_NUM, falling back to
                // MediaTypes.skipSeconds, and the sign array gives the direction. An amount of 30
                // with sign -1 sends offset -30.
                int num = AppSettings.instance.getInt(prefKey + "_NUM", MediaTypes.skipSeconds[i]);
                int diff = num * MediaTypes.skipSigns[i];
                Intent intent = new Intent("jp.gr.java_conf.dbit.cndplayer.ACTION_COMMAND");
                intent.putExtra("command", "skip");
                intent.putExtra("offset", diff);
                RadioPlayerService.startServiceCompat(this, intent);
                break;
            }
        }
    }

    /**
     * The play icon marks paused playback, so keep-screen-on is dropped.
     */
    public final void showPlayIcon() {
        playpausebutton.setImageResource(R.drawable.baseline_play_arrow_white_36);
        playpausebutton.setContentDescription(getResources().getText(R.string.play));

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * The screen is kept on only while playing media that has video; for audio the flag is
     * cleared.
     */
    public final void showPauseIcon() {
        playpausebutton.setImageResource(R.drawable.baseline_pause_white_36);
        playpausebutton.setContentDescription(getResources().getText(R.string.pause));

        if (hasVideo) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Shows the same icon as paused, and the control bar is made VISIBLE whatever its previous
     * state.
     */
    public final void showStoppedState() {
        playpausebutton.setImageResource(R.drawable.baseline_play_arrow_white_36);
        playpausebutton.setContentDescription(getResources().getText(R.string.play));

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ctlView.setVisibility(View.VISIBLE);
    }
}
