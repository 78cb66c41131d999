package app.player.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.nio.file.Files;

import jp.gr.java_conf.dbit.cndplayer.Device;
import jp.gr.java_conf.dbit.cndplayer.MainActivity;
import jp.gr.java_conf.dbit.cndplayer.R;
import jp.gr.java_conf.dbit.cndplayer.RadioPlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import android.media.MediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class EqualizerTest {

    @Test
    public void explore() throws Exception {
        Device device = new Device();
        File song = new File(device.storage, "Music/song.mp3");
        song.getParentFile().mkdirs();
        Files.write(song.toPath(), new byte[100]);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(song.getPath()), MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
        MainActivity activity = device.launch();
        AppSettings.instance.putString("current_path", song.getPath());
        activity.findViewById(R.id.button_play).performClick();
        for (int i = 0; i < 50 && RadioPlayerService.playerState != RadioPlayerService.PlayerState.Playing; i++) {
            Thread.sleep(50);
            device.idle();
        }
        RadioPlayerService rps = device.service(RadioPlayerService.class);
        System.out.println("svc " + rps + " player " + (rps == null ? null : rps.player) + " state " + RadioPlayerService.playerState);
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(3).select();
        device.idle();
        CheckBox eq = activity.findViewById(R.id.checkBox_effect_eq);
        System.out.println("eq " + eq + " shown " + (eq == null ? null : eq.isShown()));
        eq.performClick();
        device.idle();
        System.out.println("svc " + rps + " player " + (rps == null ? null : rps.player) + " state " + RadioPlayerService.playerState);
        System.out.println("EN " + AppSettings.instance.getBoolean("EFFECT_EQ_ENABLE", false));
        System.out.println("presets " + AppSettings.instance.getString("EFFECT_EQ_PRESET_LIST", "?"));
    }
}
