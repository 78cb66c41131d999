package app.player.ui;

import static jp.gr.java_conf.dbit.cndplayer.SettingsTest.dialog;
import static jp.gr.java_conf.dbit.cndplayer.SettingsTest.pickMenu;
import static jp.gr.java_conf.dbit.cndplayer.SettingsTest.positive;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import jp.gr.java_conf.dbit.cndplayer.Device;
import jp.gr.java_conf.dbit.cndplayer.MainActivity;
import jp.gr.java_conf.dbit.cndplayer.MyRecyclerView;
import jp.gr.java_conf.dbit.cndplayer.R;
import jp.gr.java_conf.dbit.cndplayer.RadioPlayerService;
import jp.gr.java_conf.dbit.cndplayer.SettingsTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SettingsTest.PendingResultActivity.class, SettingsTest.PendingResultSender.class})
public class DialogsTest {
    final Device device = new Device();
    MainActivity main;

    @After
    public void noDrive() {
        System.clearProperty("drive.root_url");
    }

    // A 30-minute sleep timer from the menu shows its end time and stops playback when it runs out.
    @Test
    public void sleepTimerStopsPlayback() throws Exception {
        play(media("a.mp3", 3 * 3600_000L), "vlc");
        pickMenu(device, main, R.id.action_sleeptimer);
        Calendar end = Calendar.getInstance();
        end.add(Calendar.SECOND, 1800);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        device.idle();
        assertEquals(1800, AppSettings.instance.getInt("sleep_timer_current", -1));
        assertEquals(String.format(Locale.US, "[Sleep>%d:%02d] ", end.get(Calendar.HOUR_OF_DAY), end.get(Calendar.MINUTE)), sleepText());
        advance(1800_000L);
        assertEquals(RadioPlayerService.PlayerState.Stopped, RadioPlayerService.playerState);
        assertEquals("", sleepText());
    }

    // Nothing is set while stopped; custom minutes become seconds; 0 waits for the end of the file; the shortcut cancels.
    @Test
    public void sleepTimerChoices() throws Exception {
        main = device.launch();
        pickMenu(device, main, R.id.action_sleeptimer);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        device.idle();
        assertEquals(-1, AppSettings.instance.getInt("sleep_timer_current", -1));
        play(media("a.mp3", 3 * 3600_000L), "vlc");
        pickMenu(device, main, R.id.action_sleeptimer);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(6);
        device.idle();
        DialogFragment custom = dialog(main, "sleep custom");
        assertEquals("60", ((TextView) custom.getDialog().findViewById(R.id.textView_num)).getText().toString());
        custom.getDialog().findViewById(R.id.button_4).performClick();
        custom.getDialog().findViewById(R.id.button_5).performClick();
        positive(custom);
        device.idle();
        assertEquals(45, AppSettings.instance.getInt("sleep_custom", 0));
        assertEquals(2700, AppSettings.instance.getInt("sleep_timer_current", -1));
        pickMenu(device, main, R.id.action_sleeptimer);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        device.idle();
        assertEquals("[Sleep>file] ", sleepText());
        main.findViewById(R.id.imageButton_shortcut_sleep).performClick();
        device.idle();
        assertEquals("", sleepText());
        assertNull(device.service(RadioPlayerService.class).sleepTimer);
    }

    // The volume dialog sets the media stream and the app volume, which the service applies to the engine.
    @Test
    public void volumeDialogSetsStreamAndAppVolume() throws Exception {
        play(media("a.mp3", 60_000L), "api");
        AudioManager audio = (AudioManager) device.app.getSystemService(Context.AUDIO_SERVICE);
        int stream = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        pickMenu(device, main, R.id.action_volume);
        DialogFragment volume = dialog(main, "dialog volume");
        volume.getDialog().findViewById(R.id.imageButton_volume_media_plus).performClick();
        for (int i = 0; i < 25; i++) volume.getDialog().findViewById(R.id.imageButton_volume_app_minus).performClick();
        device.idle();
        assertEquals(stream + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(75, AppSettings.instance.getInt("app_volume", 100));
        assertEquals(0.75f, engineVolume().getLeftVolume(), 0.001f);
        assertEquals("75 / 100", ((TextView) volume.getDialog().findViewById(R.id.textView_volume_app)).getText().toString());
    }

    // AudioPlayer plays only the mono output channel the original-engine settings chose.
    @Test
    public void audioPlayerAppliesMonoChannel() throws Exception {
        play(media("a.mp3", 60_000L), "api");
        AppSettings.instance.putBoolean("use_monauralization", true, false);
        AppSettings.instance.putInt("mono_output_channel", 2);
        AppSettings.instance.putInt("app_volume", 50);
        device.app.sendBroadcast(new Intent(RadioPlayerService.ACTION_APP_VOLUME).setPackage(device.app.getPackageName()));
        device.idle();
        assertEquals(0f, engineVolume().getLeftVolume(), 0.001f);
        assertEquals(0.5f, engineVolume().getRightVolume(), 0.001f);
        AppSettings.instance.putInt("mono_output_channel", 1);
        device.app.sendBroadcast(new Intent(RadioPlayerService.ACTION_APP_VOLUME).setPackage(device.app.getPackageName()));
        device.idle();
        assertEquals(0.5f, engineVolume().getLeftVolume(), 0.001f);
        assertEquals(0f, engineVolume().getRightVolume(), 0.001f);
    }

    // Silence search: the scan finds the silent stretches, a short one plays through, and a long one
    // is jumped over and reported as an auto skip.
    @Test
    public void audioPlayerSkipsLongSilence() throws Exception {
        File file = media("talk.mp3", 10_000L);
        ByteBuffer pcm = ByteBuffer.allocate(20_000).order(ByteOrder.nativeOrder());
        for (int ms = 0; ms < 10_000; ms++) {
            boolean silent = (ms >= 1500 && ms < 2000) || (ms >= 3000 && ms < 6000);
            pcm.putShort((short) (silent ? 100 : 8000));
        }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), MediaFormat.createAudioFormat("audio/mpeg", 1000, 1), pcm.array());
        play(file, "api");
        AudioPlayer.SilenceScan scan = ((AudioPlayer) device.service(RadioPlayerService.class).player).silenceScan;
        scan.join(10_000);
        assertEquals(Arrays.asList("3000-6000"), scan.ranges.stream().map(r -> r[0] + "-" + r[1]).collect(Collectors.toList()));
        advance(1500);
        assertEquals(2500, device.service(RadioPlayerService.class).player.getTime(), 100);
        shadowOf(device.app).clearBroadcastIntents();
        advance(1000);
        assertEquals(6400, device.service(RadioPlayerService.class).player.getTime(), 150);
        assertTrue(shadowOf(device.app).getBroadcastIntents().stream().anyMatch(i -> "AutoSkip".equals(i.getStringExtra("state"))));
        assertEquals(RadioPlayerService.PlayerState.Playing, RadioPlayerService.playerState);
    }

    // File details from the browser row menu: metadata, the file's date, the MP4 comment as HTML page, star and playlist toggles.
    @Test
    public void fileDetailsShowCommentAndToggle() throws Exception {
        Robolectric.setupContentProvider(BrowserTest.MediaIndex.class, "media");
        File file = new File(device.storage, "Music/a.m4a");
        file.getParentFile().mkdirs();
        Files.write(file, mp4WithComment("Live<br>take 2"));
        file.setLastModified(1_700_000_000_000L);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.getPath()), MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        main = device.launch();
        Uri media = MediaStoreUtils.findMediaUri(device.app, file.getPath());
        List<FileInputStream> streams = new java.util.ArrayList<>();
        if (media != null) {
            shadowOf(device.app.getContentResolver()).registerInputStreamSupplier(media, () -> { FileInputStream in = open(file); streams.add(in); return in; });
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(device.app, media), MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        }
        BrowserFragment browser = browser();
        row(browser, "Music").findViewById(R.id.layout_text).performClick();
        device.idle();
        row(browser, "a.m4a").findViewById(R.id.layout_text).performLongClick();
        device.idle();
        BrowserTest.popup().performIdentifierAction(300, 0);
        device.idle();
        MetadataDialog details = (MetadataDialog) main.getSupportFragmentManager().findFragmentByTag("metadata");
        View view = details.dialogView;
        assertEquals("Song", ((TextView) view.findViewById(R.id.textView_meta_title)).getText().toString());
        assertEquals(java.text.DateFormat.getDateTimeInstance().format(1_700_000_000_000L), ((TextView) view.findViewById(R.id.textView_date_value)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.tabRow_header_comment_html).getVisibility());
        String page = shadowOf((WebView) view.findViewById(R.id.webview)).getLastLoadData().data;
        assertTrue(page, page.contains("Live<br>take 2"));
        for (FileInputStream in : streams) assertTrue("file left open", !in.getFD().valid());
        ((CheckBox) view.findViewById(R.id.checkBox_star)).setChecked(true);
        ((CheckBox) view.findViewById(R.id.checkBox_playlist)).setChecked(true);
        positive(details);
        assertEquals(1, AppSettings.instance.getFlags(file.getPath(), 1));
        assertEquals(Arrays.asList(file.getPath()), PlaylistFragment.loadPlaylistData(AppSettings.instance));
        // playing it reads its chapters and closes the file again
        int opened = streams.size();
        row(browser, "a.m4a").findViewById(R.id.layout_text).performClick();
        device.awaitPlay();
        assertTrue(streams.size() > opened);
        for (FileInputStream in : streams) assertTrue("file left open", !in.getFD().valid());
    }

    // ---- helpers ----

    File media(String name, long ms) throws IOException {
        File file = new File(device.storage, "Music/" + name);
        file.getParentFile().mkdirs();
        Files.write(file, new byte[64]);
        DataSource source = DataSource.toDataSource(file.getPath());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo((int) ms, 0));
        return file;
    }

    void play(File file, String engine) {
        if (main == null) main = device.launch();
        AppSettings.instance.putString("playback_library", engine);
        AppSettings.instance.putString("current_path", file.getPath());
        main.findViewById(R.id.button_play).performClick();
        device.awaitPlay();
        advance(1000);
        assertEquals(RadioPlayerService.PlayerState.Playing, RadioPlayerService.playerState);
    }

    void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        device.idle();
    }

    String sleepText() {
        return ((TextView) main.getControllerFragment().rootView.findViewById(R.id.textView_sleep)).getText().toString();
    }

    ShadowMediaPlayer engineVolume() {
        MediaPlayer mp = ((AudioPlayer) device.service(RadioPlayerService.class).player).mediaPlayer;
        return (ShadowMediaPlayer) Shadow.extract(mp);
    }

    static FileInputStream open(File file) {
        try { return new FileInputStream(file); } catch (IOException e) { throw new IllegalStateException(e); }
    }

    BrowserFragment browser() {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof BrowserFragment) return (BrowserFragment) f;
        throw new AssertionError("no browser");
    }

    View row(BrowserFragment browser, String title) {
        MyRecyclerView rv = browser.rootView.findViewById(R.id.listView_browser);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 4000);
        List<ListItem> items = ((FileListAdapter) rv.getAdapter()).items;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).title.equals(title)) return rv.findViewHolderForAdapterPosition(i).itemView;
        }
        throw new AssertionError("no row " + title);
    }

    /** A minimal MP4: moov/udta/meta/ilst/©cmt/data holding the comment. */
    static byte[] mp4WithComment(String comment) throws IOException {
        byte[] text = comment.getBytes(StandardCharsets.UTF_8);
        byte[] data = box("data", concat(new byte[8], text));
        byte[] cmt = box("\u00a9cmt", data);
        byte[] ilst = box("ilst", cmt);
        byte[] meta = box("meta", concat(new byte[4], ilst));
        byte[] moov = box("moov", box("udta", meta));
        return concat(box("ftyp", "M4A ".getBytes(StandardCharsets.ISO_8859_1)), moov);
    }

    static byte[] box(String type, byte[] body) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(8 + body.length);
        d.write(type.getBytes(StandardCharsets.ISO_8859_1));
        d.write(body);
        return out.toByteArray();
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    static final class Files {
        static void write(File f, byte[] b) throws IOException {
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(b);
            }
        }
    }
}
