package jp.gr.java_conf.dbit.cndplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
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
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.player.ui.AppSettings;
import app.player.ui.PlaylistFragment;
import app.player.ui.VlcPlayer;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;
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
public class PlaybackDebugTest {
    static final RadioPlayerService.PlayerState PLAYING = RadioPlayerService.PlayerState.Playing;
    static final RadioPlayerService.PlayerState PAUSED = RadioPlayerService.PlayerState.Paused;
    static final RadioPlayerService.PlayerState STOPPED = RadioPlayerService.PlayerState.Stopped;

    final Device device = new Device();

    {
        Robolectric.setupContentProvider(MediaIndex.class, "media");
        DataSource.setFileDescriptorTransform((fd, offset) -> MediaIndex.opened.containsKey(fd) ? MediaIndex.opened.get(fd) : fd.toString() + offset);
    }

    /** The phone's media index, which also opens its files as MediaStore does. */
    public static class MediaIndex extends app.player.ui.BrowserTest.MediaIndex {
        static final Map<FileDescriptor, String> opened = new IdentityHashMap<>();

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            try (Cursor row = query(uri, new String[] {"_data"}, null, null, null)) {
                if (!row.moveToFirst()) throw new FileNotFoundException(uri.toString());
                ParcelFileDescriptor fd = ParcelFileDescriptor.open(new File(row.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
                opened.put(fd.getFileDescriptor(), row.getString(0));
                return fd;
            }
        }
    }
    MainActivity activity;

    /** A media file under Music/ whose length the retriever (and so the libVLC stand-in) reports. */
    File media(String name, long ms, String... meta) throws Exception {
        File file = new File(device.storage, "Music/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        Uri uri = app.player.ui.MediaStoreUtils.StorageVolumes.findMediaUri(device.app, file.getPath());
        for (DataSource source : new DataSource[] {DataSource.toDataSource(file.getPath()), DataSource.toDataSource(uri.toString())}) {
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
            for (int i = 0; i < meta.length; i += 2) {
                ShadowMediaMetadataRetriever.addMetadata(source, Integer.parseInt(meta[i]), meta[i + 1]);
            }
        }
        return file;
    }

    /** Settings as a previous run of the app saved them (the "common_setting" JSON). */
    void saved(String json) {
        device.app.getSharedPreferences("common_setting", Context.MODE_PRIVATE).edit().putString("json", json).commit();
    }

    /** Launches the app with the given file as the current one, and presses play. */
    void launchAndPlay(File file) {
        activity = device.launch();
        AppSettings.instance.putString("current_path", file.getPath());
        activity.findViewById(R.id.button_play).performClick();
        awaitPlay();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        device.idle();
    }

    /** FragmentController.playFile sends STOP then PLAY from its own thread; waits for the PLAY, then runs both. */
    void awaitPlay() {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; SystemClock.sleep(0)) {
            try {
                for (Intent i : shadowOf(device.app).getAllStartedServices()) {
                    if (RadioPlayerService.ACTION_PLAY.equals(i.getAction())) {
                        device.idle();
                        return;
                    }
                }
                Thread.sleep(20);
            } catch (java.util.ConcurrentModificationException | InterruptedException e) {
                // the controller's thread added an intent meanwhile
            }
        }
        throw new AssertionError("no ACTION_PLAY");
    }

    void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        device.idle();
    }

    RadioPlayerService service() {
        return device.service(RadioPlayerService.class);
    }

    /** Playback time of the engine in ms. */
    int time() {
        return service().player.getDuration();
    }

    String current() {
        return AppSettings.instance.getString("current_path", null);
    }

    static ListView listIn(View view) {
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            ListView list = listIn(((android.view.ViewGroup) view).getChildAt(i));
            if (list != null) return list;
        }
        return null;
    }

    /** Picks the item with this title in the popup menu on screen. */
    void clickMenuItem(int title) {
        ListView list = listIn(shadowOf(device.app).getLatestPopupWindow().getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(activity.getString(title))) {
                list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
            }
        }
        device.idle();
    }

    /** A remote/headset key as the system hands it to the app's active media session. */
    void mediaButton(int key) {
        MediaSession session = (MediaSession) service().mediaSession.getMediaSession();
        MediaSessionManager.RemoteUserInfo system = new MediaSessionManager.RemoteUserInfo("android", 1000, 1000);
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            ReflectionHelpers.callInstanceMethod(session, "dispatchMediaButton", ClassParameter.from(MediaSessionManager.RemoteUserInfo.class, system),
                    ClassParameter.from(Intent.class, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, key))));
        }
        device.idle();
    }

    Notification notification() {
        return shadowOf((NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    static app.player.ui.CueListFragment.Cue cue(int ms) {
        return new app.player.ui.CueListFragment.Cue(ms, "");
    }

    FragmentController controller() {
        return activity.getControllerFragment();
    }

    // Job 22 rules: with cue repeat on, the end of the file plays its last cue range again.
    @Test
    public void cueRepeatAtEnd() throws Exception {
        File a = media("a.mp3", 10000);
        saved("{\"version\":101,\"cue_repeat\":1}");
        activity = device.launch();
        AppSettings.instance.insertOrUpdateCuelist(a.getPath(), app.player.ui.CueListFragment.serializeCues(new ArrayList<>(Arrays.asList(cue(6000)))));
        AppSettings.instance.putString("current_path", a.getPath());
        activity.findViewById(R.id.button_play).performClick();
        awaitPlay();
        SeekBar bar = activity.findViewById(R.id.seekBar_position);
        shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
        bar.setProgress(7);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        device.idle();
System.out.println("DBG " + RadioPlayerService.playerState + " t=" + (service().player == null ? -1 : time()) + " rep=" + RadioPlayerService.cueRepeat + " " + RadioPlayerService.cueStart + "-" + RadioPlayerService.cueEnd + " cp=" + app.player.ui.CueListFragment.currentPath + " cues=" + app.player.ui.CueListFragment.cues + " pos=" + AppSettings.instance.getPosition(current()));
        advance(2000);
System.out.println("DBG " + RadioPlayerService.playerState + " t=" + (service().player == null ? -1 : time()) + " rep=" + RadioPlayerService.cueRepeat + " " + RadioPlayerService.cueStart + "-" + RadioPlayerService.cueEnd + " cp=" + app.player.ui.CueListFragment.currentPath + " cues=" + app.player.ui.CueListFragment.cues + " pos=" + AppSettings.instance.getPosition(current()));
        advance(2000);
System.out.println("DBG " + RadioPlayerService.playerState + " t=" + (service().player == null ? -1 : time()) + " rep=" + RadioPlayerService.cueRepeat + " " + RadioPlayerService.cueStart + "-" + RadioPlayerService.cueEnd + " cp=" + app.player.ui.CueListFragment.currentPath + " cues=" + app.player.ui.CueListFragment.cues + " pos=" + AppSettings.instance.getPosition(current()));
        advance(900);
System.out.println("DBG " + RadioPlayerService.playerState + " t=" + (service().player == null ? -1 : time()) + " rep=" + RadioPlayerService.cueRepeat + " " + RadioPlayerService.cueStart + "-" + RadioPlayerService.cueEnd + " cp=" + app.player.ui.CueListFragment.currentPath + " cues=" + app.player.ui.CueListFragment.cues + " pos=" + AppSettings.instance.getPosition(current()));
        advance(600);
System.out.println("DBG " + RadioPlayerService.playerState + " t=" + (service().player == null ? -1 : time()) + " rep=" + RadioPlayerService.cueRepeat + " " + RadioPlayerService.cueStart + "-" + RadioPlayerService.cueEnd + " cp=" + app.player.ui.CueListFragment.currentPath + " cues=" + app.player.ui.CueListFragment.cues + " pos=" + AppSettings.instance.getPosition(current()));
        assertEquals(PLAYING, RadioPlayerService.playerState);
        assertEquals(a.getPath(), service().player.path);
        assertTrue("time " + time(), time() >= 6000 && time() < 8000);
    }
}
