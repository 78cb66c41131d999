/*
 * Robolectric tests of what the player sends to connected watches. media() writes a 64-byte file
 * under Music and registers its duration with the shadow metadata retriever, and received() reads
 * back the texts that Wearable.sentMessages holds for one node. Each test adds nodes to
 * Wearable.connectedNodes, launches the activity through Device, sets current_path, presses play
 * and polls with device.until before asserting. tearDown stops the controller fragment's ticking
 * once a launch has happened.
 */
package jp.gr.java_conf.dbit.cndplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;

import com.google.android.gms.wearable.Wearable;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import app.player.ui.AppSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class WearTest {
    Device device = new Device();
    MainActivity activity;

    @After
    public void tearDown() {
        // activity stays null when a test fails before launch, so the guard avoids a
        // NullPointerException that would hide the real failure.
        if (activity != null) activity.getControllerFragment().stopTicking();
    }

    File media(String name, long ms) throws Exception {
        File file = new File(device.storage, "Music/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        // The duration is keyed by the file path, so a 60000 value comes back as the 60000
        // duration field of the state text.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.getPath()), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
        return file;
    }

    static List<String> received(String node, String kind) {
        List<String> texts = new ArrayList<>();
        // A node that was never sent anything yields an empty list instead of null.
        for (Wearable.SentMessage m : Wearable.sentMessages.getOrDefault(node, new ArrayList<>())) {
            String text = new String(m.data, Charset.defaultCharset());
            // Matching the kind plus a tab keeps, for example, "state" from also matching a longer
            // kind that starts with it.
            if (m.path.equals("/reel") && text.startsWith(kind + "\t")) texts.add(text);
        }
        return texts;
    }



    // With use_wearos_app, the playing state and (after the on-air toggle) the settings reach every watch.
    @Test
    public void stateAndSettingsReachEachWatch() throws Exception {
        File a = media("a.mp3", 60000);
        device.app.getSharedPreferences("common_setting", Context.MODE_PRIVATE).edit()
                .putString("json", "{\"use_wearos_app\":true,\"speed\":1.25}").commit();
        Wearable.connectedNodes.add(() -> "watch1");
        Wearable.connectedNodes.add(() -> "watch2");
        activity = device.launch();
        AppSettings.instance.putString("current_path", a.getPath());
        activity.findViewById(R.id.button_play).performClick();
        // Polling is needed because the send happens asynchronously after the click.
        device.until(() -> received("watch2", "state").stream().anyMatch(s -> s.contains("\tPlaying\t")));
        AudioManager am = (AudioManager) device.app.getSystemService(Context.AUDIO_SERVICE);
        int volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        for (String node : new String[] {"watch1", "watch2"})
            assertTrue(received(node, "state").contains("state\ta.mp3\tPlaying\t0\t60000\t1.25\t" + volume));
        activity.findViewById(R.id.button_option).performClick();
        Device.clickPopupItem(R.id.menu_item_onair_time);
        // The last field joins the current and maximum music volume, both read at run time.
        String setting = "setting\t0,300,60,15,15,60,300,0\t0.75,1.00,1.25,1.50,0,0\t1\t" + volume + "," + am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        device.until(() -> received("watch1", "setting").size() == 1 && received("watch2", "setting").size() == 1);
        assertEquals(List.of(setting), received("watch1", "setting"));
        assertEquals(List.of(setting), received("watch2", "setting"));
    }

    // Rules: nothing is sent without use_wearos_app; with no current file the state is Stopped with no title.
    @Test
    public void stateRules() throws Exception {
        File a = media("a.mp3", 60000);
        Wearable.connectedNodes.add(() -> "watch1");
        activity = device.launch();
        AppSettings.instance.putString("current_path", a.getPath());
        activity.findViewById(R.id.button_play).performClick();
        device.until(() -> RadioPlayerService.playerState == RadioPlayerService.PlayerState.Playing);
        // The pause gives a late send time to appear, so the empty check below is meaningful.
        Thread.sleep(200);
        assertTrue(Wearable.sentMessages.isEmpty());
        AppSettings.instance.putString("current_path", null);
        // Called directly, sendState still reaches watch1 without use_wearos_app, as the next wait
        // shows.
        WatchService.sendState(device.app);
        device.until(() -> received("watch1", "state").size() == 1);
        int volume = ((AudioManager) device.app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
        // With no current path the title is empty, and position and duration are 0, with speed
        // 1.0.
        assertEquals("state\t\tStopped\t0\t0\t1.0\t" + volume, received("watch1", "state").get(0));
    }
}
