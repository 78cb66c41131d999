/*
 * Robolectric tests of playback through RadioPlayerService, the controller fragment, the media
 * session and the notification. JUnit makes a new instance for each test, so each one gets its own
 * Device, with the fake media index installed. media() writes small files and registers their
 * length and tags with the metadata retriever shadow, which gives the engine a length to play to.
 * Most tests call launchAndPlay, then press buttons, and move the main looper clock with
 * advance(). They check the static RadioPlayerService.playerState, the engine time from
 * service().player, and the positions AppSettings keeps per file.
 */
package jp.gr.java_conf.dbit.cndplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.SystemClock;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.player.ui.AppSettings;
import app.player.ui.PlaylistFragment;
import app.player.ui.VlcPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Short names for the three states the tests check most.
     */
    static final RadioPlayerService.PlayerState PLAYING = RadioPlayerService.PlayerState.Playing;
    static final RadioPlayerService.PlayerState PAUSED = RadioPlayerService.PlayerState.Paused;
    static final RadioPlayerService.PlayerState STOPPED = RadioPlayerService.PlayerState.Stopped;

    /**
     * Created per test instance, so no Device is shared between tests.
     */
    final Device device = new Device();

    {
        // Runs after the device field is set, because field and instance initializers run in the
        // order they are written.
        app.player.ui.BrowserTest.MediaIndex.install();
    }
    /**
     * Set by launchAndPlay, or by tests that launch on their own before changing settings.
     */
    MainActivity activity;

    /** A media file under Music/ whose length the retriever (and so the libVLC stand-in) reports. */
    File media(String name, long ms, String... meta) throws Exception {
        File file = new File(device.storage, "Music/" + name);
        file.getParentFile().mkdirs();
        // Writes 64 zero bytes, so the file exists with content.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        // The same data is registered under both the file path and its media-store URI, so a
        // lookup by either one finds the length and tags.
        Uri uri = app.player.ui.MediaStoreUtils.StorageVolumes.findMediaUri(device.app, file.getPath());
        for (DataSource source : new DataSource[] {DataSource.toDataSource(file.getPath()), DataSource.toDataSource(uri.toString())}) {
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
            // meta holds pairs of a key number written as a string and its value, so it must have
            // an even length.
            for (int i = 0; i < meta.length; i += 2) {
                ShadowMediaMetadataRetriever.addMetadata(source, Integer.parseInt(meta[i]), meta[i + 1]);
            }
        }
        return file;
    }

    /** Settings as a previous run of the app saved them (the "common_setting" JSON). */
    void saved(String json) {
        // commit() stores the JSON synchronously, so it is in place before the next launch.
        device.app.getSharedPreferences("common_setting", Context.MODE_PRIVATE).edit().putString("json", json).commit();
    }

    /** Launches the app with the given file as the current one, and presses play. */
    void launchAndPlay(File file) {
        activity = device.launch();
        // The current path is set after launch and before the click, because play starts whatever
        // current_path names.
        AppSettings.instance.putString("current_path", file.getPath());
        activity.findViewById(R.id.button_play).performClick();
        device.awaitPlay();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        // Idling after the click lets the service handle the command before the test looks at its
        // state.
        device.idle();
    }

    void advance(long ms) {
        // idleFor moves the main looper clock ahead and runs the tasks that become due, so the
        // engine time grows by about ms; device.idle() then runs what is left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        device.idle();
    }

    RadioPlayerService service() {
        return device.service(RadioPlayerService.class);
    }

    /** Playback time of the engine in ms. */
    int time() {
        // Throws once the service has dropped its player, as it does after a stop.
        return service().player.getTime();
    }

    String current() {
        return AppSettings.instance.getString("current_path", null);
    }

    /** A remote/headset key as the system hands it to the app's active media session. */
    void mediaButton(int key) {
        // The hidden dispatchMediaButton is called by reflection with a system caller (package
        // "android", pid and uid 1000), so the session's callback sees a key press from outside
        // the app.
        MediaSession session = (MediaSession) service().mediaSession.getMediaSession();
        MediaSessionManager.RemoteUserInfo system = new MediaSessionManager.RemoteUserInfo("android", 1000, 1000);
        // Sends a down and then an up event, as a real button press does.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            ReflectionHelpers.callInstanceMethod(session, "dispatchMediaButton", ClassParameter.from(MediaSessionManager.RemoteUserInfo.class, system),
                    ClassParameter.from(Intent.class, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, key))));
        }
        device.idle();
    }

    Notification notification() {
        // The service's notification is looked up by id 1.
        return shadowOf((NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    static app.player.ui.CueListFragment.Cue cue(int ms) {
        return new app.player.ui.CueListFragment.Cue(ms, "");
    }

    FragmentController controller() {
        return activity.getControllerFragment();
    }

    // Play button starts the current file, again pauses (rewound by autorewind_pause, position saved), again resumes.
    @Test
    public void playPause() throws Exception {
        File a = media("a.mp3", 60000);
        launchAndPlay(a);
        assertEquals(PLAYING, RadioPlayerService.playerState);
        assertTrue(service().player.isPlaying());
        advance(10000);
        AppSettings.instance.putInt("autorewind_pause", 3);
        click(R.id.button_play);
        assertEquals(PAUSED, RadioPlayerService.playerState);
        // After 10 s of play, a pause with autorewind_pause 3 stores 10000 - 3000 = 7000 ms,
        // within 300 ms.
        assertEquals(7000, AppSettings.instance.getPosition(a.getPath()), 300);
        click(R.id.button_play);
        assertEquals(PLAYING, RadioPlayerService.playerState);
        // Resuming starts from the rewound 7000 ms, not from 10000.
        assertEquals(7000, time(), 300);
    }

    // Stop releases the engine, leaves the foreground, saves the position less autorewind_stop.
    @Test
    public void stop() throws Exception {
        File a = media("a.mp3", 60000);
        launchAndPlay(a);
        advance(10000);
        AppSettings.instance.putInt("autorewind_stop", 4);
        click(R.id.button_stop);
        assertEquals(STOPPED, RadioPlayerService.playerState);
        assertNull(service().player);
        assertFalse(RadioPlayerService.playing);
        // Stopping at 10 s with autorewind_stop 4 stores 6000 ms.
        assertEquals(6000, AppSettings.instance.getPosition(a.getPath()), 300);
        assertTrue(shadowOf(service()).isForegroundStopped());
    }

    // Prev/next buttons run ctrl_rewind/ctrl_forward: next_next goes to the next file, prev_top under 2 s to the previous one.
    @Test
    public void prevNextButtons() throws Exception {
        File a = media("a.mp3", 60000);
        File b = media("b.mp3", 60000);
        launchAndPlay(a);
        click(R.id.button_next);
        assertEquals(b.getPath(), current());
        assertEquals(PLAYING, RadioPlayerService.playerState);
        // After 1 s the position is still under the 2 s limit, so prev goes to the previous file
        // rather than restarting this one.
        advance(1000);
        click(R.id.button_prev);
        assertEquals(a.getPath(), current());
        assertEquals(PLAYING, RadioPlayerService.playerState);
    }

    // Track buttons step through the folder's files in order.
    @Test
    public void trackButtons() throws Exception {
        File a = media("a.mp3", 60000);
        File b = media("b.mp3", 60000);
        File c = media("c.mp3", 60000);
        launchAndPlay(b);
        click(R.id.button_next_track);
        assertEquals(c.getPath(), current());
        assertEquals(PLAYING, RadioPlayerService.playerState);
        assertEquals(c.getPath(), service().player.path);
        // Starting from c, two presses go to b and then to a, and the engine follows current_path
        // each time.
        click(R.id.button_prev_track);
        click(R.id.button_prev_track);
        assertEquals(a.getPath(), current());
        assertEquals(a.getPath(), service().player.path);
    }

    // The skip buttons move by their configured seconds (+60 s, then -15 s by default).
    @Test
    public void skipButtons() throws Exception {
        launchAndPlay(media("a.mp3", 1200000));
        advance(1000);
        // From 1 s, default_6 moves to 61 s, and default_4 then moves to 46 s.
        click(R.id.button_default_6);
        assertEquals(61000, time(), 500);
        click(R.id.button_default_4);
        assertEquals(46000, time(), 500);
    }

    // Dragging the seek bar pauses for the seek, releasing it seeks and playback goes on.
    @Test
    public void seekBar() throws Exception {
        launchAndPlay(media("a.mp3", 600000));
        SeekBar bar = activity.findViewById(R.id.seekBar_position);
        // A 600000 ms file gives a maximum of 600, so one step is one second.
        assertEquals(600, bar.getMax());
        SeekBar.OnSeekBarChangeListener touch = shadowOf(bar).getOnSeekBarChangeListener();
        touch.onStartTrackingTouch(bar);
        device.idle();
        // Starting to drag pauses the engine so the thumb can move freely.
        assertFalse(service().player.isPlaying());
        // Progress 300 is 300 s, so the release seeks to 300000 ms.
        bar.setProgress(300);
        touch.onStopTrackingTouch(bar);
        device.idle();
        assertEquals(300000, time(), 300);
        assertTrue(service().player.isPlaying());
        // A press and release without a move seeks where the thumb is, and playback goes on.
        touch.onStartTrackingTouch(bar);
        device.idle();
        touch.onStopTrackingTouch(bar);
        device.idle();
        assertEquals(300000, time(), 300);
        assertTrue(service().player.isPlaying());
    }

    // A speed preset is saved and applied to the engine while playing.
    @Test
    public void speedPreset() throws Exception {
        launchAndPlay(media("a.mp3", 60000));
        // Preset 4 is 1.5x; it is stored as "speed" and set on the engine at once.
        click(R.id.radioButton_speed_4);
        assertEquals(1.5f, AppSettings.instance.getFloat("speed", 1f), 0f);
        assertEquals(1.5f, ((VlcPlayer) service().player).session.player.getRate(), 0f);
    }

    // The option menu's on-air item toggles use_show_onair_time.
    @Test
    public void controllerOptions() throws Exception {
        activity = device.launch();
        click(R.id.button_option);
        // The popup is opened by the option button and its item is clicked through the Device
        // helper.
        Device.clickPopupItem(R.id.menu_item_onair_time);
        device.idle();
        assertTrue(AppSettings.instance.getBoolean("use_show_onair_time", false));
    }

    // With on-air time on, the controller shows clock times from the time in the file name.
    @Test
    public void onAirTime() throws Exception {
        saved("{\"version\":101,\"use_show_onair_time\":true}");
        // The file name gives a start of 12:30:00, and the 60 s length gives an end of 12:31:00.
        launchAndPlay(media("20240101_123000.mp3", 60000));
        advance(5000);
        // Pausing after 5 s stops the clock, so the text reads 12:30:05.
        click(R.id.button_play);
        TextView time = activity.findViewById(R.id.textView_time);
        assertEquals("12:30:05/12:31:00", time.getText().toString());
    }

    // A tap on the video area opens the metadata panel with the file's tags.
    @Test
    public void metadataPanel() throws Exception {
        saved("{\"version\":101,\"use_video_surface\":true}");
        launchAndPlay(media("a.mp3", 60000, "" + MediaMetadataRetriever.METADATA_KEY_TITLE, "Song A",
                "" + MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band"));
        View video = activity.findViewById(R.id.layout_video);
        int[] at = new int[2];
        video.getLocationOnScreen(at);
        // The tap goes to the middle of the video layout, which use_video_surface has opened at
        // startup.
        float x = at[0] + video.getWidth() / 2f, y = at[1] + video.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // The tap is passed to onTouchEvent directly rather than dispatched through the view tree.
        activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        advance(1000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_metadata).getVisibility());
        assertEquals("Song A", ((TextView) activity.findViewById(R.id.textView_meta_title)).getText().toString());
        assertEquals("Band", ((TextView) activity.findViewById(R.id.textView_meta_artist)).getText().toString());
    }

    // The option "show video" slides in the video panel with the surface of the playing video; once the surface exists the engine draws on it; the screen stays on.
    @Test
    public void videoPanel() throws Exception {
        // The retriever reports video for this file, so the engine says hasVideo.
        launchAndPlay(media("v.mp4", 60000, "" + MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes"));
        assertTrue(service().player.hasVideo());
        click(R.id.button_option);
        Device.clickPopupItem(R.id.menu_item_show_video);
        device.idle();
        advance(500);
        assertTrue(AppSettings.instance.getBoolean("use_video_surface", false));
        SurfaceView surface = activity.findViewById(R.id.surfaceView);
        assertEquals(View.VISIBLE, surface.getVisibility());
        // The fake holder's callbacks are called by hand with created and changed events, so the
        // engine sees a sized surface it can draw on.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
            callback.surfaceChanged(surface.getHolder(), 0, surface.getWidth(), surface.getHeight());
        }
        device.idle();
        assertTrue(surface == ((VlcPlayer) service().player).session.videoView);
        // The window keeps the screen on while the video surface is in use.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    // At the end of the track playback stops, the position goes back to 0, the file stays current.
    @Test
    public void endOfTrack() throws Exception {
        File a = media("a.mp3", 3000);
        // b exists next to a, but without continuous play the end of a does not move on to it.
        media("b.mp3", 3000);
        launchAndPlay(a);
        // 5 s of clock covers the whole 3 s file.
        advance(5000);
        assertEquals(STOPPED, RadioPlayerService.playerState);
        assertEquals(a.getPath(), current());
        assertEquals(0, AppSettings.instance.getPosition(a.getPath()));
    }

    // Positions and lengths are kept per file in radioplayer.db and a file resumes where it was left.
    @Test
    public void resumePositions() throws Exception {
        File a = media("a.mp3", 60000);
        File b = media("b.mp3", 60000);
        launchAndPlay(a);
        advance(10000);
        click(R.id.button_next);
        assertEquals(b.getPath(), current());
        int[] pos = new int[2];
        // pos[0] is the saved position and pos[1] the saved length of the file.
        AppSettings.instance.getPositionAndDuration(a.getPath(), pos);
        assertEquals(10000, pos[0], 300);
        assertEquals(60000, pos[1]);
        // -1 lets the track start from its saved position, which is checked below as 10 s plus the
        // 1 s advanced.
        controller().playTrack(a.getPath(), -1);
        device.awaitPlay();
        assertEquals(a.getPath(), service().player.path);
        advance(1000);
        assertEquals(11000, time(), 300);
    }

    // Losing audio focus pauses, regaining it resumes (use_call_comeback); unplugging pauses with a toast.
    @Test
    public void audioFocusAndNoisy() throws Exception {
        launchAndPlay(media("a.mp3", 60000));
        AppSettings.instance.putBoolean("use_call_comeback", true, true);
        AudioManager am = (AudioManager) device.app.getSystemService(Context.AUDIO_SERVICE);
        // The listener the service gave with its last focus request is called directly to simulate
        // focus changes.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(am).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        device.idle();
        assertEquals(PAUSED, RadioPlayerService.playerState);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        device.idle();
        assertEquals(PLAYING, RadioPlayerService.playerState);
        device.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        device.idle();
        assertEquals(PAUSED, RadioPlayerService.playerState);
        assertEquals(device.app.getString(R.string.toast_headphone_disconnect), ShadowToast.getTextOfLatestToast());
    }

    // The notification's stop button reaches the service.
    @Test
    public void notificationButtons() throws Exception {
        launchAndPlay(media("a.mp3", 60000));
        Notification n = shadowOf((NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        // The collapsed layout is built with RemoteViews.apply, so its play/pause view can be
        // clicked like a normal view; this pauses playback.
        View views = n.contentView.apply(device.app, new FrameLayout(device.app));
        views.findViewById(R.id.notify_playpause).performClick();
        device.idle();
        assertEquals(PAUSED, RadioPlayerService.playerState);
    }

    // The media session's remote buttons: "next" runs button_next (default +5 min), the headset key pauses.
    @Test
    public void mediaSessionButtons() throws Exception {
        launchAndPlay(media("a.mp3", 1200000));
        mediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
        // The next key runs button_next, which by default jumps 300000 ms ahead in a 20 min file.
        assertEquals(300000, time(), 500);
        mediaButton(KeyEvent.KEYCODE_HEADSETHOOK);
        advance(1000);
        assertEquals(PAUSED, RadioPlayerService.playerState);
    }

    // The controller follows the service's broadcasts (title, play/pause icon, seek bar).
    @Test
    public void screensFollowService() throws Exception {
        launchAndPlay(media("a.mp3", 90000));
        TextView name = activity.findViewById(R.id.textView_filename);
        assertEquals("a.mp3", name.getText().toString());
        assertEquals(activity.getString(R.string.pause), activity.findViewById(R.id.button_play).getContentDescription().toString());
        // A 90 s file gives a seek bar maximum of 90.
        assertEquals(90, ((SeekBar) activity.findViewById(R.id.seekBar_position)).getMax());
        // A pause sent straight to the service must still turn the button's description back to
        // "play".
        RadioPlayerService.sendCommand(device.app, RadioPlayerService.ACTION_PAUSE);
        device.idle();
        assertEquals(activity.getString(R.string.play), activity.findViewById(R.id.button_play).getContentDescription().toString());
    }

    // Removing the task keeps a playing service, stops a stopped one.
    @Test
    public void serviceLifetime() throws Exception {
        launchAndPlay(media("a.mp3", 60000));
        // null stands for the removed task's intent; while playing, the service keeps running.
        service().onTaskRemoved(null);
        assertFalse(shadowOf(service()).isStoppedBySelf());
        click(R.id.button_stop);
        service().onTaskRemoved(null);
        assertTrue(shadowOf(service()).isStoppedBySelf());
    }

    // Rules: ctrl_forward/ctrl_rewind values: relative skips in s/min, a bad value does nothing, fast-forward toggles, prev_top past 2 s restarts.
    @Test
    public void prefActionValues() throws Exception {
        File a = media("a.mp3", 1200000);
        media("b.mp3", 60000);
        launchAndPlay(a);
        // Each step below starts from about 100 s into a 20 min file.
        advance(100000);
        AppSettings.instance.putString("ctrl_forward", "next_p10s");
        click(R.id.button_next);
        // next_p10s adds 10 s, so 100 s becomes 110 s.
        assertEquals(110000, time(), 500);
        AppSettings.instance.putString("ctrl_rewind", "prev_m1m");
        click(R.id.button_prev);
        // prev_m1m takes off a minute, so 110 s becomes 50 s.
        assertEquals(50000, time(), 500);
        AppSettings.instance.putString("ctrl_forward", "next_pXs");
        click(R.id.button_next);
        // next_pXs cannot be read as a number, so the position stays at 50 s.
        assertEquals(50000, time(), 500);
        AppSettings.instance.putString("ctrl_forward", "next_ffw");
        click(R.id.button_next);
        // next_ffw switches to AutoSkip at rate 4, and a second press goes back to Playing at rate
        // 1.
        assertEquals(RadioPlayerService.PlayerState.AutoSkip, RadioPlayerService.playerState);
        assertEquals(4f, ((VlcPlayer) service().player).session.player.getRate(), 0f);
        click(R.id.button_next);
        assertEquals(PLAYING, RadioPlayerService.playerState);
        assertEquals(1f, ((VlcPlayer) service().player).session.player.getRate(), 0f);
        AppSettings.instance.putString("ctrl_rewind", "prev_top");
        // prev_top at about 50 s, far past 2 s, restarts the same file; after 250 ms it is near
        // 250 ms.
        click(R.id.button_prev);
        advance(250);
        assertEquals(a.getPath(), current());
        assertEquals(250, time(), 300);
    }

    // Rules: playlist mode follows the playlist, not the folder; no next past the end; while stopped a track button only selects.
    @Test
    public void trackRules() throws Exception {
        File a = media("a.mp3", 60000);
        File b = media("b.mp3", 60000);
        File c = media("c.mp3", 60000);
        activity = device.launch();
        // The playlist is c then a, starting at index 0, so c plays first even though a comes
        // first in the folder.
        PlaylistFragment.savePlaylistData(AppSettings.instance, new ArrayList<>(Arrays.asList(c.getPath(), a.getPath())));
        AppSettings.instance.putBoolean("playlist_mode", true, true);
        AppSettings.instance.putInt("playlist_index", 0);
        AppSettings.instance.putString("current_path", c.getPath());
        activity.findViewById(R.id.button_play).performClick();
        device.awaitPlay();
        click(R.id.button_next_track);
        assertEquals(a.getPath(), service().player.path);
        // a is the last entry, so next keeps a and keeps playing.
        click(R.id.button_next_track);
        assertEquals(a.getPath(), service().player.path);
        assertEquals(PLAYING, RadioPlayerService.playerState);
        AppSettings.instance.putBoolean("playlist_mode", false, false);
        click(R.id.button_stop);
        // Back in folder mode and stopped, next moves from a to b but does not start playback.
        click(R.id.button_next_track);
        assertEquals(b.getPath(), current());
        assertEquals(STOPPED, RadioPlayerService.playerState);
    }

    // Rules: a configured button shows its own label and amount, a disabled one is hidden; stopped, a skip moves the saved position within the file.
    @Test
    public void skipRules() throws Exception {
        // P1 is set to 90 with type 1 and M2 is disabled.
        saved("{\"version\":101,\"SKIP_DEFAULT_P1_NUM\":90,\"SKIP_DEFAULT_P1_TYPE\":1,\"SKIP_DEFAULT_M2_ENABLE\":false}");
        File a = media("a.mp3", 600000);
        launchAndPlay(a);
        assertEquals("1 m", ((TextView) activity.findViewById(R.id.button_default_5)).getText().toString());
        assertEquals("15 s", ((TextView) activity.findViewById(R.id.button_default_4)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.button_default_3).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.button_default_1).getVisibility());
        // From near 0 the click lands at 90 s.
        click(R.id.button_default_5);
        assertEquals(90000, time(), 500);
        click(R.id.button_stop);
        // While stopped, -15 s changes only the saved position: 90 s becomes 75 s.
        click(R.id.button_default_4);
        assertEquals(75000, AppSettings.instance.getPosition(a.getPath()), 500);
        click(R.id.button_default_8);
        // A forward skip past the end stops 1 ms short of the 600000 ms length.
        assertEquals(599999, AppSettings.instance.getPosition(a.getPath()));
        // 50 steps of -15 s would go far below zero; the saved position stops at 0.
        for (int i = 0; i < 50; i++) activity.findViewById(R.id.button_default_4).performClick();
        device.idle();
        assertEquals(0, AppSettings.instance.getPosition(a.getPath()));
    }

    // Rules: without the service the seek bar only stores the position; the position shows as m:ss.
    @Test
    public void seekWithoutService() throws Exception {
        File a = media("a.mp3", 600000);
        activity = device.launch();
        AppSettings.instance.putString("current_path", a.getPath());
        // The row is made, and its length set, by hand because no service has played the file.
        AppSettings.instance.insertIfAbsent(a.getPath(), 0);
        AppSettings.instance.setPositionAndDuration(a.getPath(), 0, 600000);
        // Refreshes the controller from the stored row, so the seek bar gets its 600 s maximum.
        controller().updateFileInfo("");
        SeekBar bar = activity.findViewById(R.id.seekBar_position);
        SeekBar.OnSeekBarChangeListener touch = shadowOf(bar).getOnSeekBarChangeListener();
        touch.onStartTrackingTouch(bar);
        bar.setProgress(125);
        touch.onStopTrackingTouch(bar);
        device.idle();
        assertEquals(125000, AppSettings.instance.getPosition(a.getPath()));
        // 125 s and 600 s are shown as m:ss: "2:05 / 10:00".
        assertEquals("2:05 / 10:00", ((TextView) activity.findViewById(R.id.textView_time)).getText().toString());
    }

    // Rules: while paused a preset is only saved and the engine takes it on resume; the engine clamps to 4x; the notification's speed button sets and applies its preset.
    @Test
    public void speedRules() throws Exception {
        // Preset 6 is set to 8x, above what the engine takes, and the speed buttons are turned on
        // in the notification.
        saved("{\"version\":101,\"speed_preset_6\":\"8\",\"speed_enable_6\":true,\"use_notification_speed_button\":true}");
        launchAndPlay(media("a.mp3", 60000));
        // Pause first, so the next preset is saved but not applied.
        click(R.id.button_play);
        click(R.id.radioButton_speed_3);
        assertEquals(1.25f, AppSettings.instance.getFloat("speed", 1f), 0f);
        // While paused, the engine stays at 1x even though 1.25 is saved.
        assertEquals(1f, ((VlcPlayer) service().player).session.player.getRate(), 0f);
        click(R.id.button_play);
        assertEquals(1.25f, ((VlcPlayer) service().player).session.player.getRate(), 0f);
        click(R.id.radioButton_speed_6);
        // The 8x preset reaches the engine as 4x.
        assertEquals(4f, ((VlcPlayer) service().player).session.player.getRate(), 0f);
        // The expanded layout is built so that its preset 4 button, labelled "1.50", can be
        // clicked.
        View big = notification().bigContentView.apply(device.app, new FrameLayout(device.app));
        assertEquals("1.50", ((TextView) big.findViewById(R.id.noti_speed_4)).getText().toString());
        big.findViewById(R.id.noti_speed_4).performClick();
        device.idle();
        assertEquals(1.5f, AppSettings.instance.getFloat("speed", 1f), 0f);
        assertEquals(1.5f, ((VlcPlayer) service().player).session.player.getRate(), 0f);
    }

    // Rules: the on-air time read from file names (date+time in one token, separate tokens, bad hours, only the part before the first dot).
    @Test
    public void onAirParsing() {
        // Results are milliseconds of the day: 12:30:00 is 45000 s, 09:30 is 34200 s and 12:30:30
        // is 45030 s.
        assertEquals(45000000L, app.player.ui.FileEntry.parseDateAndTime("20240101123000.mp3", false));
        assertEquals(34200000L, app.player.ui.FileEntry.parseDateAndTime("rec_240101-0930.mp3", false));
        assertEquals(45030000L, app.player.ui.FileEntry.parseDateAndTime("Show 20240101 123030.m4a", false));
        // Hour 25 is out of range, so the result is -1.
        assertEquals(-1L, app.player.ui.FileEntry.parseDateAndTime("20240101_2530.mp3", false));
        // Only "show", the text before the first dot, is read, so no time is found.
        assertEquals(-1L, app.player.ui.FileEntry.parseDateAndTime("show.20240101_1230.mp3", false));
        assertEquals(-1L, app.player.ui.FileEntry.parseDateAndTime("track 12.mp3", false));
    }

    // Rules: continuous play starts the next file, after the last one selects the first without playing; sleep "end of file" stops anyway.
    @Test
    public void endOfTrackRules() throws Exception {
        File a = media("a.mp3", 3000);
        File b = media("b.mp3", 3000);
        saved("{\"version\":101,\"use_continuous_play\":true}");
        launchAndPlay(a);
        // The 3 s file ends within 4 s and b starts on its own.
        advance(4000);
        assertEquals(b.getPath(), current());
        assertEquals(PLAYING, RadioPlayerService.playerState);
        assertEquals(b.getPath(), service().player.path);
        // After b, the last file, a is selected again but left stopped.
        advance(4000);
        assertEquals(a.getPath(), current());
        assertEquals(STOPPED, RadioPlayerService.playerState);
        activity.findViewById(R.id.button_play).performClick();
        device.awaitPlay();
        // A sleep command with sleep_time 0 makes the end of this file stop playback, even with
        // continuous play on.
        RadioPlayerService.startServiceCompat(activity, new Intent(RadioPlayerService.ACTION_COMMAND).putExtra("command", "sleep").putExtra("sleep_time", 0));
        device.idle();
        advance(4000);
        // The next file is still selected when the stop happens.
        assertEquals(b.getPath(), current());
        assertEquals(STOPPED, RadioPlayerService.playerState);
    }

    // Rules: with cue repeat on, the end of the file plays its last cue range again.
    @Test
    public void cueRepeatAtEnd() throws Exception {
        File a = media("a.mp3", 10000);
        saved("{\"version\":101,\"cue_repeat\":1}");
        activity = device.launch();
        // A single cue at 6 s in a 10 s file makes the last cue range run from 6 s to the end.
        AppSettings.instance.insertOrUpdateCuelist(a.getPath(), app.player.ui.CueListFragment.serializeCues(new ArrayList<>(Arrays.asList(cue(6000)))));
        AppSettings.instance.putString("current_path", a.getPath());
        activity.findViewById(R.id.button_play).performClick();
        device.awaitPlay();
        SeekBar bar = activity.findViewById(R.id.seekBar_position);
        shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
        // Progress 7 seeks to 7 s, one step per second.
        bar.setProgress(7);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        device.idle();
        advance(4000);
        advance(1500);
        assertEquals(PLAYING, RadioPlayerService.playerState);
        assertEquals(a.getPath(), service().player.path);
        // After running past the 10 s end, playback has jumped back into the last range, so the
        // time is between 6 s and 8 s.
        assertTrue("time " + time(), time() >= 6000 && time() < 8000);
    }

    // Rules: past 1100 rows the history keeps the 1000 newest files (plus ties) at the next start.
    @Test
    public void historyTrim() throws Exception {
        activity = device.launch();
        android.database.sqlite.SQLiteDatabase db = AppSettings.instance.db;
        for (int i = 0; i < 1150; i++) {
            // 1150 rows are written straight to postable, /f0 to /f1149, with modified_date 1000
            // to 2149, which puts the table over the 1100 limit.
            db.execSQL("insert into postable (path, position, modified_date, duration) values (?, 0, ?, 0)", new Object[] {"/f" + i, 1000 + i});
        }
        activity.finish();
        // Releasing AppSettings and launching again on a new Device runs the start-up trim.
        AppSettings.release();
        new Device().launch();
        // 1001 rows remain: /f149 and newer keep their position 0, and /f148 is gone, so its
        // lookup returns -1.
        assertEquals(1001, android.database.DatabaseUtils.queryNumEntries(AppSettings.instance.db, "postable"));
        assertEquals(-1, AppSettings.instance.getPosition("/f148"));
        assertEquals(0, AppSettings.instance.getPosition("/f149"));
    }

    // Rules: use_ignore_focuslost keeps playing on focus loss; without use_call_comeback a regained focus does not resume; ducking keeps playing.
    @Test
    public void focusRules() throws Exception {
        launchAndPlay(media("a.mp3", 60000));
        AudioManager am = (AudioManager) device.app.getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(am).getLastAudioFocusRequest().listener;
        AppSettings.instance.putBoolean("use_ignore_focuslost", true, true);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // With use_ignore_focuslost set, a full loss and a duckable loss both leave playback
        // running.
        assertEquals(PLAYING, RadioPlayerService.playerState);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(PLAYING, RadioPlayerService.playerState);
        assertTrue(service().player.isPlaying());
        // A transient loss still pauses even with use_ignore_focuslost.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        device.idle();
        assertEquals(PAUSED, RadioPlayerService.playerState);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        device.idle();
        // use_call_comeback is off, so regaining focus leaves playback paused.
        assertEquals(PAUSED, RadioPlayerService.playerState);
        device.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        device.idle();
        // Becoming noisy while paused leaves the state as it is.
        assertEquals(PAUSED, RadioPlayerService.playerState);
    }

    // Rules: quick-control actions name the app's service and are immutable; a skip button of the big layout; swiping the notification away ends the service.
    @Test
    public void notificationRules() throws Exception {
        saved("{\"version\":101,\"use_quick_control\":true}");
        launchAndPlay(media("a.mp3", 1200000));
        Notification n = notification();
        // Quick control gives five actions; each PendingIntent must be immutable and name this
        // package.
        assertEquals(5, n.actions.length);
        for (Notification.Action action : n.actions) {
            assertTrue(shadowOf(action.actionIntent).isImmutable());
            assertEquals(device.app.getPackageName(), shadowOf(action.actionIntent).getSavedIntent().getPackage());
        }
        // Action index 2 stops playback.
        n.actions[2].actionIntent.send();
        device.idle();
        assertEquals(STOPPED, RadioPlayerService.playerState);
        // The delete intent, sent when the notification is swiped away, makes the service stop
        // itself.
        notification().deleteIntent.send();
        device.idle();
        assertTrue(shadowOf(service()).isStoppedBySelf());
    }

    // Rules: the big layout's skip buttons skip by their configured amount.
    @Test
    public void notificationSkipButtons() throws Exception {
        launchAndPlay(media("a.mp3", 1200000));
        View big = notification().bigContentView.apply(device.app, new FrameLayout(device.app));
        // noti_skip7 is labelled "5 m" and jumps to 300 s; noti_skip3 then takes 60 s off, to 240
        // s.
        assertEquals("5 m", ((TextView) big.findViewById(R.id.noti_skip7)).getText().toString());
        big.findViewById(R.id.noti_skip7).performClick();
        device.idle();
        assertEquals(300000, time(), 500);
        big.findViewById(R.id.noti_skip3).performClick();
        device.idle();
        assertEquals(240000, time(), 500);
    }

    // Rules: session seek, previous (button_prev, -1 min) and stop.
    @Test
    public void sessionRules() throws Exception {
        launchAndPlay(media("a.mp3", 1200000));
        MediaSession session = (MediaSession) service().mediaSession.getMediaSession();
        MediaSessionManager.RemoteUserInfo system = new MediaSessionManager.RemoteUserInfo("android", 1000, 1000);
        // Session commands are called by reflection with a system caller, like the media buttons
        // above; this one seeks to 200 s.
        ReflectionHelpers.callInstanceMethod(session, "dispatchSeekTo", ClassParameter.from(MediaSessionManager.RemoteUserInfo.class, system), ClassParameter.from(long.class, 200000L));
        advance(250);
        assertEquals(200000, time(), 500);
        ReflectionHelpers.callInstanceMethod(session, "dispatchPrevious", ClassParameter.from(MediaSessionManager.RemoteUserInfo.class, system));
        device.idle();
        // After 250 ms of play from 200 s, previous takes off one minute: 200250 - 60000 = 140250.
        assertEquals(140250, time(), 500);
        ReflectionHelpers.callInstanceMethod(session, "dispatchStop", ClassParameter.from(MediaSessionManager.RemoteUserInfo.class, system));
        device.idle();
        assertEquals(STOPPED, RadioPlayerService.playerState);
    }

    // Rules: a controller shown again asks the running service for its state and shows it.
    @Test
    public void controllerAsksStateOnResume() throws Exception {
        launchAndPlay(media("a.mp3", 90000));
        // Pause first, so the new screen has a non-playing state to show.
        click(R.id.button_play);
        // Clears the started list, so only intents from the new activity are checked.
        shadowOf(device.app).clearStartedServices();
        // A second activity is set up while the service keeps running, as when the controller is
        // shown again.
        org.robolectric.android.controller.ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup();
        activity = again.get();
        boolean asked = false;
        for (Intent i : shadowOf(device.app).getAllStartedServices()) asked |= RadioPlayerService.ACTION_REQUEST_STATE.equals(i.getAction());
        assertTrue(asked);
        device.idle();
        // After the reply, the new screen shows the file name and the "play" description of a
        // paused player.
        assertEquals("a.mp3", ((TextView) activity.findViewById(R.id.textView_filename)).getText().toString());
        assertEquals(activity.getString(R.string.play), activity.findViewById(R.id.button_play).getContentDescription().toString());
    }
}
