/*
 * Exercises the full-screen VideoActivity and the video tab under Robolectric with the VLC engine.
 * Each test writes a small media file into device storage, gives the shadow metadata retriever its
 * duration and whether it has video, plays it from MainActivity and waits for the service to
 * report Playing. openFullScreen then follows the host's order of pause, build and stop to show
 * VideoActivity, and giveSurface hands a usable Surface to the surface callbacks so the engine can
 * draw on it. Results are read from RadioPlayerService's static playerState, AppSettings.instance
 * and the engine's session, and the activity field set by play must exist before the other helpers
 * run.
 */
package jp.gr.java_conf.dbit.cndplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.SeekBar;


import app.player.ui.AppSettings;
import app.player.ui.VlcPlayer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    private final Device device = new Device();
    /**
     * Set by play; openFullScreen and the tab test act on it.
     */
    private MainActivity activity;

    {
        // Runs in each new test instance before its test method, since JUnit creates one instance
        // per test.
        app.player.ui.BrowserTest.MediaIndex.install();
    }

    // The controller's menu opens the full-screen player, whose surface the engine then draws on.
    @Test
    public void fullScreenPlayerShowsTheEnginesVideo() throws Exception {
        playVideo("a.mp4");
        VideoActivity video = openFullScreen();
        SurfaceView surfaceView = video.findViewById(R.id.surfaceView2);
        // The first size is 640 by 360, the 16:9 case the aspect test starts from.
        giveSurface(surfaceView, 640, 360);
        assertEquals(View.VISIBLE, surfaceView.getVisibility());
        assertEquals("a.mp4", video.textView_title.getText().toString());
        // The engine's session holds this very SurfaceView of the full-screen player.
        assertSame(surfaceView, engine().session.videoView);
    }

    // Tap, play/pause, skip buttons, seek bar, prev/next and track buttons, stop reach the service.
    @Test
    public void controlsReachTheService() throws Exception {
        playVideo("a.mp4");
        // b and c give the next and previous buttons files to move between.
        video("b.mp4");
        video("c.mp4");
        // Shows the track buttons so button_next_track and button_prev_track are visible, which
        // click asserts.
        AppSettings.instance.putBoolean("use_track_skip_button", true, true);
        VideoActivity video = openFullScreen();
        giveSurface(video.findViewById(R.id.surfaceView2), 640, 360);
        // Controls start GONE; taps cycle them to VISIBLE, then INVISIBLE, and the third tap shows
        // them again so the buttons below can be clicked.
        assertEquals(View.GONE, video.ctlView.getVisibility());
        tap(video.findViewById(R.id.surfaceView2));
        assertEquals(View.VISIBLE, video.ctlView.getVisibility());
        tap(video.findViewById(R.id.surfaceView2));
        assertEquals(View.INVISIBLE, video.ctlView.getVisibility());
        tap(video.findViewById(R.id.surfaceView2));

        click(video, R.id.playpause);
        assertEquals(RadioPlayerService.PlayerState.Paused, RadioPlayerService.playerState);
        click(video, R.id.playpause);
        assertEquals(RadioPlayerService.PlayerState.Playing, RadioPlayerService.playerState);

        long before = engine().session.player.getTime();
        // button_default_6 jumps 60000 ms ahead; button_default_2 then lands at 0 within a second.
        click(video, R.id.button_default_6);
        assertEquals(before + 60000, engine().session.player.getTime(), 1000);
        click(video, R.id.button_default_2);
        assertEquals(0, engine().session.player.getTime(), 1000);

        SeekBar seekBar = video.findViewById(R.id.seekBar_position);
        // A half-way drag; progress counts seconds, so progress times 1000 matches the engine time
        // in milliseconds.
        drag(seekBar, 0.5f);
        assertTrue(seekBar.getProgress() > 0);
        assertEquals(seekBar.getProgress() * 1000L, engine().session.player.getTime(), 1000);

        // The next and track buttons walk current_path through a, b, c, b and back to a.
        click(video, R.id.button_next);
        assertEquals(path("b.mp4"), AppSettings.instance.getString("current_path", null));
        click(video, R.id.button_next_track);
        assertEquals(path("c.mp4"), AppSettings.instance.getString("current_path", null));
        click(video, R.id.button_prev_track);
        assertEquals(path("b.mp4"), AppSettings.instance.getString("current_path", null));
        click(video, R.id.button_prev);
        assertEquals(path("a.mp4"), AppSettings.instance.getString("current_path", null));

        // Stop also shows the controls again.
        click(video, R.id.imageButton_stop);
        assertEquals(RadioPlayerService.PlayerState.Stopped, RadioPlayerService.playerState);
        assertEquals(View.VISIBLE, video.ctlView.getVisibility());
    }

    // An audio file shows its artwork instead of the surface, and its playback still pauses, stops and restarts.
    @Test
    public void audioFileShowsArtworkAndStillPlays() throws Exception {
        // Audio only: the retriever reports no video.
        play(media("Music/song.mp3", false));
        VideoActivity video = openFullScreen();
        assertEquals(View.GONE, video.findViewById(R.id.surfaceView2).getVisibility());
        assertEquals(View.VISIBLE, video.findViewById(R.id.imageView_artwork).getVisibility());
        // The tap on the artwork shows the controls so that click finds playpause visible.
        tap(video.findViewById(R.id.imageView_artwork));
        click(video, R.id.playpause);
        assertEquals(RadioPlayerService.PlayerState.Paused, RadioPlayerService.playerState);
        click(video, R.id.playpause);
        assertEquals(RadioPlayerService.PlayerState.Playing, RadioPlayerService.playerState);
        // After stop, playpause starts playback again instead of staying stopped.
        click(video, R.id.imageButton_stop);
        click(video, R.id.playpause);
        assertEquals(RadioPlayerService.PlayerState.Playing, RadioPlayerService.playerState);
    }

    // With the VLC option use_video_decorder off (as a restored backup sets it), a video file plays as sound only.
    @Test
    public void videoDecodingOffPlaysSoundOnly() throws Exception {
        // Written before launch, so AppSettings reads use_video_decorder false from the start.
        device.app.getSharedPreferences("common_setting", android.content.Context.MODE_PRIVATE).edit()
                .putString("json", "{\"version\":101,\"use_video_decorder\":false}").commit();
        playVideo("a.mp4");
        // The file plays as sound only: the engine reports no video.
        assertFalse(engine().hasVideo());
    }

    // The aspect button switches the surface between 16:9 and 4:3; close and Back end the screen.
    @Test
    public void aspectCloseAndBack() throws Exception {
        playVideo("a.mp4");
        VideoActivity video = openFullScreen();
        SurfaceView surfaceView = video.findViewById(R.id.surfaceView2);
        giveSurface(surfaceView, 640, 360);
        // 640 wide at 360 high is 16:9; the aspect button gives 360 * 4 / 3 = 480, and a second
        // press restores 640.
        assertEquals(640, surfaceView.getLayoutParams().width);
        click(video, R.id.imageButton_aspect);
        assertEquals(480, surfaceView.getLayoutParams().width);
        assertEquals(360, surfaceView.getLayoutParams().height);
        click(video, R.id.imageButton_aspect);
        assertEquals(640, surfaceView.getLayoutParams().width);
        assertEquals(360, surfaceView.getLayoutParams().height);

        // Close finishes the screen; a second full-screen player is then ended with a Back key
        // down event.
        click(video, R.id.imageButton_close);
        assertTrue(video.isFinishing());
        VideoActivity again = openFullScreen();
        again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(again.isFinishing());
    }

    // The video tab, after the equalizer, follows the playing file (artwork, then video) and a tap opens the full-screen player.
    @Test
    public void videoTabTapOpensFullScreen() throws Exception {
        play(media("Music/song.mp3", false));
        // Tab index 4 is asserted to hold VideoFragment.
        device.tab(activity, 4, app.player.ui.VideoFragment.class);
        // The tab's own surface, looked up inside the pager.
        View surfaceView = activity.findViewById(R.id.tab_pager).findViewById(R.id.surfaceView);
        assertEquals(View.GONE, surfaceView.getVisibility());
        // A video opened by ACTION_VIEW while audio plays switches the tab from artwork to the
        // surface.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.fromFile(video("a.mp4"))));
        device.awaitPlay();
        assertEquals(View.VISIBLE, surfaceView.getVisibility());
        surfaceView.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("is_play", false));
        // A file the retriever cannot read shows no artwork, and the tab goes on.
        File bad = media("Music/bad.mp3", false);
        // The retriever throws for this file; the tab must carry on and hide the surface.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad.getPath()), new IllegalArgumentException("unreadable"));
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.fromFile(bad)));
        device.until(() -> surfaceView.getVisibility() == View.GONE);
    }

    private void playVideo(String name) throws Exception {
        play(video(name));
    }

    /**
     * Launches MainActivity, points current_path at the file, presses play and waits for the
     * service to reach Playing.
     */
    private void play(File file) throws Exception {
        activity = device.launch();
        AppSettings.instance.putString("current_path", file.getPath());
        activity.findViewById(R.id.button_play).performClick();
        device.until(() -> RadioPlayerService.playerState == RadioPlayerService.PlayerState.Playing);
    }

    private File video(String name) throws Exception {
        return media("Movies/" + name, true);
    }

    /**
     * Writes 100 zero bytes so the file exists; the duration, 600000 ms or 10 minutes, and the
     * has-video flag come from the shadow retriever, keyed by the file path.
     */
    private File media(String name, boolean video) throws Exception {
        File file = new File(device.storage, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[100]);
        DataSource source = DataSource.toDataSource(file.getPath());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "600000");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, video ? "yes" : "no");
        return file;
    }

    private String path(String name) {
        // Path of a file made by video(), as play stores it in current_path.
        return new File(device.storage, "Movies/" + name).getPath();
    }

    private VideoActivity openFullScreen() {
        // The option button's popup offers the full-screen item; the started intent must carry
        // is_play true.
        activity.findViewById(R.id.button_option).performClick();
        device.idle();
        Device.clickPopupItem(R.id.menu_item_fullscreen);
        device.idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("is_play", false));
        // MainActivity is paused before VideoActivity is set up and stopped after it, the host's
        // order for a new screen on top.
        new Instrumentation().callActivityOnPause(activity);
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, started).setup().get();
        new Instrumentation().callActivityOnStop(activity);
        device.idle();
        return video;
    }

    private VlcPlayer engine() {
        // The service's engine cast to VlcPlayer; a ClassCastException here means another engine
        // is playing.
        return (VlcPlayer) device.service(RadioPlayerService.class).player;
    }

    private void click(VideoActivity video, int id) {
        // Fails if the button is not visible, since a user could not click it.
        assertEquals(View.VISIBLE, video.findViewById(id).getVisibility());
        video.findViewById(id).performClick();
        device.idle();
    }

    private void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // Down and up at one point 50 ms apart: a tap, not a long press.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        device.idle();
    }

    /** The user drags the bar's thumb from its start to the given fraction of its track. */
    private void drag(SeekBar bar, float fraction) {
        device.idle();
        // Example: width 200 with 10 padding on each side and fraction 0.5 gives x = 10 + 0.5 *
        // 180 = 100.
        float y = bar.getHeight() / 2f, left = bar.getPaddingLeft();
        float x = left + fraction * (bar.getWidth() - left - bar.getPaddingRight());
        long now = SystemClock.uptimeMillis();
        // Down at the track start, then move and up at x, 50 ms apart each.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, left, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y, 0));
        device.idle();
    }

    /** The system creates the view's surface: each holder callback gets it with the given size. */
    private void giveSurface(SurfaceView view, int width, int height) {
        // A real Surface backed by a SurfaceTexture.
        Surface surface = new Surface(new SurfaceTexture(0));
        org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder fake = shadowOf(view).getFakeSurfaceHolder();
        // The proxy answers getSurface with that surface and passes every other call to the fake
        // holder.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("getSurface") ? surface : method.invoke(fake, args));
        for (SurfaceHolder.Callback callback : fake.getCallbacks()) {
            callback.surfaceCreated(holder);
            // Each callback first sees the given size and then, after idle, the layout size the
            // activity set, so the engine ends with the size after any aspect change.
            callback.surfaceChanged(holder, 0, width, height);
            device.idle();
            callback.surfaceChanged(holder, 0, view.getLayoutParams().width, view.getLayoutParams().height);
        }
        device.idle();
    }
}
