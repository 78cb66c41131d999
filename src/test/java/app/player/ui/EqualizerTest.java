package app.player.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import jp.gr.java_conf.dbit.cndplayer.Device;
import jp.gr.java_conf.dbit.cndplayer.MainActivity;
import jp.gr.java_conf.dbit.cndplayer.R;
import jp.gr.java_conf.dbit.cndplayer.RadioPlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EqualizerTest {
    static final float[] ROCK = {6, 4, -4, -6, -2, 3, 7, 8, 8, 8};
    static final float[] POP = {-1, 3, 5, 5, 3, 0, -1, -1, -1, -1};

    final Device device = new Device();
    MainActivity activity;
    File song;

    // The EQ switch is saved and switches the equalizer of the playing engine on and off.
    @Test
    public void eqSwitchReachesPlayingEngine() throws Exception {
        play("vlc");
        openTab();
        click(R.id.checkBox_effect_eq);
        assertTrue(AppSettings.instance.getBoolean("EFFECT_EQ_ENABLE", false));
        assertNotNull(engineEqualizer());
        click(R.id.checkBox_effect_eq);
        assertFalse(AppSettings.instance.getBoolean("EFFECT_EQ_ENABLE", true));
        assertNull(engineEqualizer());
    }

    // A preset picked while playing is applied by the engine and shown on the bands.
    @Test
    public void presetWhilePlayingReachesEngine() throws Exception {
        play("vlc");
        openTab();
        click(R.id.checkBox_effect_eq);
        pickPreset("Rock");
        assertEquals("Rock", AppSettings.instance.getString("EFFECT_EQ_PRESET", ""));
        assertAmps(ROCK, engineEqualizer());
        assertEquals(6 + 20, band(0).getProgress());
        assertEquals(8 + 20, band(9).getProgress());
    }

    // A preset picked while stopped is saved and is the one the engine starts with.
    @Test
    public void presetWhileStoppedIsSavedForNextStart() throws Exception {
        launch();
        openTab();
        click(R.id.checkBox_effect_eq);
        pickPreset("Pop");
        assertEquals("-1,3,5,5,3,0,-1,-1,-1,-1", AppSettings.instance.getString("EFFECT_EQ_VALUE_LIST", ""));
        assertEquals(-1 + 20, band(0).getProgress());
        startPlaying();
        assertAmps(POP, engineEqualizer());
    }

    // Moving a band clears the preset (the spinner shows custom) and the playing engine takes the new level.
    @Test
    public void bandMoveClearsPresetAndReachesEngine() throws Exception {
        play("vlc");
        openTab();
        click(R.id.checkBox_effect_eq);
        pickPreset("Rock");
        drag(band(0), 1f);
        Spinner spinner = activity.findViewById(R.id.spinner_eq_preset);
        assertEquals("", AppSettings.instance.getString("EFFECT_EQ_PRESET", null));
        assertEquals(spinner.getCount() - 1, spinner.getSelectedItemPosition());
        assertEquals("20,4,-4,-6,-2,3,7,8,8,8", AppSettings.instance.getString("EFFECT_EQ_VALUE_LIST", ""));
        assertEquals(20f, engineEqualizer().getAmp(0), 0f);
    }

    // With the "api" engine the virtualizer, bass boost and reverb are shown and applied to the playing engine.
    @Test
    public void otherEffectsReachTheApiEngine() throws Exception {
        play("api");
        openTab();
        AudioPlayer engine = (AudioPlayer) device.service(RadioPlayerService.class).player;
        supportsStrength(engine.virtualizer);
        supportsStrength(engine.bassBoost);
        click(R.id.checkBox_effect_vt);
        assertTrue(engine.virtualizer.getEnabled());
        drag(activity.findViewById(R.id.seekBar_vt), 1f);
        assertEquals(10, AppSettings.instance.getInt("EFFECT_VT_VALUE", 0));
        assertEquals(1000, engine.virtualizer.getRoundedStrength());
        click(R.id.checkBox_effect_bb);
        assertTrue(engine.bassBoost.getEnabled());
        drag(activity.findViewById(R.id.seekBar_bb), 1f);
        assertEquals(1000, engine.bassBoost.getRoundedStrength());
        click(R.id.checkBox_effect_pr);
        assertTrue(engine.presetReverb.getEnabled());
        ((Spinner) activity.findViewById(R.id.spinner_pr_preset)).setSelection(4);
        device.idle();
        assertEquals("Medium hall", AppSettings.instance.getString("EFFECT_PR_PRESET", ""));
        assertEquals(4, engine.presetReverb.getPreset());
    }

    // VlcPlayer publishes its presets, band labels and range, and the level list follows the stored preset.
    @Test
    public void vlcPublishesPresetsBandsAndLevels() throws Exception {
        launch();
        AppSettings settings = AppSettings.instance;
        settings.putString("EFFECT_EQ_VALUE_LIST", "1,2,3,4,5,6,7,8,9,10");
        new VlcPlayer().saveEffectSettings();
        assertEquals("Flat,Classical,Club,Dance,Full bass,Full treble,Live,Pop,Rock,Soft", settings.getString("EFFECT_EQ_PRESET_LIST", ""));
        assertEquals("60.0Hz,170.0Hz,310.0Hz,600.0Hz,1.0kHz,3.0kHz,6.0kHz,12.0kHz,14.0kHz,16.0kHz", settings.getString("EFFECT_EQ_FREQ_LIST", ""));
        assertEquals(20, settings.getInt("EFFECT_EQ_RANGE", 0));
        assertEquals("0,0,0,0,0,0,0,0,0,0", settings.getString("EFFECT_EQ_VALUE_LIST", ""));
        settings.putString("EFFECT_EQ_PRESET", "Rock");
        new VlcPlayer().saveEffectSettings();
        assertEquals("6,4,-4,-6,-2,3,7,8,8,8", settings.getString("EFFECT_EQ_VALUE_LIST", ""));
        settings.putString("EFFECT_EQ_PRESET", "");
        settings.putString("EFFECT_EQ_VALUE_LIST", "1,2,3,4,5,6,7,8,9,10");
        new VlcPlayer().saveEffectSettings();
        assertEquals("1,2,3,4,5,6,7,8,9,10", settings.getString("EFFECT_EQ_VALUE_LIST", ""));
        settings.putString("EFFECT_EQ_VALUE_LIST", "1,2");
        new VlcPlayer().saveEffectSettings();
        assertEquals("0,0,0,0,0,0,0,0,0,0", settings.getString("EFFECT_EQ_VALUE_LIST", ""));
    }

    // The engine starts with the custom levels when no preset is named, flat for an unknown name, and none while EQ is off.
    @Test
    public void engineStartsWithTheStoredEqualizer() throws Exception {
        launch();
        AppSettings.instance.putBoolean("EFFECT_EQ_ENABLE", true, true);
        AppSettings.instance.putString("EFFECT_EQ_PRESET", "");
        AppSettings.instance.putString("EFFECT_EQ_VALUE_LIST", "1,2,3,4,5,6,7,8,9,10");
        startPlaying();
        assertAmps(new float[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, engineEqualizer());
        click(R.id.button_stop);
        AppSettings.instance.putString("EFFECT_EQ_PRESET", "Unknown");
        startPlaying();
        assertAmps(new float[10], engineEqualizer());
        click(R.id.button_stop);
        AppSettings.instance.putBoolean("EFFECT_EQ_ENABLE", false, false);
        startPlaying();
        assertNull(engineEqualizer());
    }

    // The last entry is "custom": picking it clears the preset and keeps the levels.
    @Test
    public void customEntryClearsPresetKeepsLevels() throws Exception {
        launch();
        openTab();
        pickPreset("Pop");
        Spinner spinner = activity.findViewById(R.id.spinner_eq_preset);
        assertEquals(activity.getString(R.string.effect_eq_custom), spinner.getItemAtPosition(spinner.getCount() - 1));
        pickPreset(activity.getString(R.string.effect_eq_custom));
        assertEquals("", AppSettings.instance.getString("EFFECT_EQ_PRESET", null));
        assertEquals("-1,3,5,5,3,0,-1,-1,-1,-1", AppSettings.instance.getString("EFFECT_EQ_VALUE_LIST", ""));
    }

    // There is one band row per band of the engine (the platform equalizer here has five).
    @Test
    public void bandRowsFollowTheEnginesBands() throws Exception {
        launch();
        AppSettings.instance.putString("playback_library", "api");
        openTab();
        assertTrue(activity.findViewById(R.id.layout_freq_4).isShown());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_freq_5).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_freq_9).getVisibility());
    }

    // On a phone without the platform equalizer no bands are stored, and the effect screen still opens.
    @Test
    @Config(shadows = NoEqualizer.class)
    public void effectScreenOpensWithoutStoredBands() throws Exception {
        launch();
        AppSettings.instance.putString("playback_library", "api");
        openTab();
        assertEquals("", AppSettings.instance.getString("EFFECT_EQ_FREQ_LIST", ""));
        assertTrue(activity.findViewById(R.id.checkBox_effect_eq).isShown());
    }

    @Implements(android.media.audiofx.Equalizer.class)
    public static class NoEqualizer {
        @Implementation
        protected void __constructor__(int priority, int audioSession) {
            throw new UnsupportedOperationException("no equalizer on this phone");
        }
    }

    void launch() throws Exception {
        song = new File(device.storage, "Music/song.mp3");
        song.getParentFile().mkdirs();
        Files.write(song.toPath(), new byte[100]);
        DataSource source = DataSource.toDataSource(song.getPath());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "600000");
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(600000, 0));
        activity = device.launch();
    }

    void play(String engine) throws Exception {
        launch();
        AppSettings.instance.putString("playback_library", engine);
        startPlaying();
    }

    void startPlaying() throws Exception {
        AppSettings.instance.putString("current_path", song.getPath());
        activity.findViewById(R.id.button_play).performClick();
        for (int i = 0; i < 100 && RadioPlayerService.playerState != RadioPlayerService.PlayerState.Playing; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            device.idle();
        }
        assertEquals(RadioPlayerService.PlayerState.Playing, RadioPlayerService.playerState);
    }

    void openTab() {
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(3).select();
        device.idle();
    }

    void click(int id) {
        View view = activity.findViewById(id);
        assertTrue(view.isShown());
        view.performClick();
        device.idle();
    }

    void pickPreset(String name) {
        Spinner spinner = activity.findViewById(R.id.spinner_eq_preset);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(name)) spinner.setSelection(i);
        }
        device.idle();
    }

    SeekBar band(int index) {
        return activity.findViewById(new int[] {R.id.seekBar_eq_0, R.id.seekBar_eq_1, R.id.seekBar_eq_2, R.id.seekBar_eq_3,
                R.id.seekBar_eq_4, R.id.seekBar_eq_5, R.id.seekBar_eq_6, R.id.seekBar_eq_7, R.id.seekBar_eq_8, R.id.seekBar_eq_9}[index]);
    }

    /** The phone's effect can set its strength (read once when the effect is made). */
    static void supportsStrength(android.media.audiofx.AudioEffect effect) {
        ReflectionHelpers.setField(effect, "mStrengthSupported", true);
    }

    /** The equalizer the playing libVLC player was given (null: none). */
    org.videolan.libvlc.MediaPlayer.Equalizer engineEqualizer() {
        VlcPlayer engine = (VlcPlayer) device.service(RadioPlayerService.class).player;
        return ReflectionHelpers.getField(engine.session.player, "equalizer");
    }

    static void assertAmps(float[] expected, org.videolan.libvlc.MediaPlayer.Equalizer equalizer) {
        float[] amps = new float[expected.length];
        for (int i = 0; i < amps.length; i++) amps[i] = equalizer.getAmp(i);
        assertEquals(Arrays.toString(expected), Arrays.toString(amps));
    }

    /** The user drags the bar's thumb from its start to the given fraction of its track. */
    void drag(SeekBar bar, float fraction) {
        assertTrue(bar.isShown());
        float y = bar.getHeight() / 2f, left = bar.getPaddingLeft();
        float x = left + fraction * (bar.getWidth() - left - bar.getPaddingRight());
        if (bar instanceof jp.gr.java_conf.dbit.cndplayer.VerticalSeekBar) {
            x = bar.getWidth() / 2f;
            left = x;
            y = (1 - fraction) * bar.getHeight();
        }
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, left, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y, 0));
        device.idle();
    }
}
