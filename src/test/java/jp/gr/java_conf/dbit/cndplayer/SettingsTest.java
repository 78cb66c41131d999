/*
 * Drives the player's settings screens end to end under Robolectric: each test opens
 * ActivitySetting or ActivitySettingButton from MainActivity's popup menu, changes options or
 * answers dialogs, leaves the screen, and checks what AppSettings.instance holds afterwards. The
 * helpers below play the host's part. openSettings records the for-result request in started, and
 * returnAndRestart later hands the finished screen's result back through that same request, so
 * openSettings must come first. Backup export and import go through answer, which plays the
 * document picker by routing a content Uri to a file under device.storage. The two nested shadows,
 * registered by @Config, carry results of Activity.createPendingResult back to the activity.
 */
package jp.gr.java_conf.dbit.cndplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.player.ui.AppSettings;
import app.player.ui.BrowserFragment;
import app.player.ui.OriginalSettingFragment;
import app.player.ui.PlaylistFragment;
import app.player.ui.VlcSettingFragment;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;

import jp.gr.java_conf.dbit.admanager.AdManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SettingsTest.PendingResultActivity.class, SettingsTest.PendingResultSender.class})
public class SettingsTest {
    final Device device = new Device();
    // Null until the first openSettings or an explicit launch; openSettings reuses it, so several
    // screens can be opened from one MainActivity in a single test, as needsRestart does four
    // times.
    MainActivity main;
    // Request of the latest openSettings; returnAndRestart replays its intent as the request the
    // result answers, so it must belong to the screen being returned.
    ShadowActivity.IntentForResult started;

    // Options saved on Back; the track buttons ask for a restart and the restarted MainActivity shows them.
    @Test
    public void generalSettingsSavedOnBackAndRestart() {
        // The cloud warning box is saved under use_cloud_mobile_warn, read below with a default of
        // true so that only a saved false passes.
        ActivitySetting setting = openSettings(R.id.action_settings, ActivitySetting.class);
        ((CheckBox) setting.findViewById(R.id.checkBox_use_track_button)).setChecked(true);
        ((CheckBox) setting.findViewById(R.id.checkBox_cloud_warning)).setChecked(false);
        back(setting);
        // Built from the intent MainActivity starts; if no restart happened this is null and the
        // visibility check below throws.
        MainActivity restarted = returnAndRestart(setting);
        assertFalse(AppSettings.instance.getBoolean("use_cloud_mobile_warn", true));
        assertEquals(View.VISIBLE, restarted.findViewById(R.id.button_prev_track).getVisibility());
    }

    // Theme, engine and shortcuts ask for a restart; other options do not.
    @Test
    public void restartOnlyWhereNeeded() {
        // Each call opens a new screen from the same MainActivity and clicks one option once, so
        // the store values checked after the four calls hold the effect of all four clicks.
        assertFalse(needsRestart(R.id.checkBox_use_quick_setting_control));
        assertTrue(needsRestart(R.id.checkBox_shortcut_volume));
        assertTrue(needsRestart(R.id.radioButton_dark_on));
        assertTrue(needsRestart(R.id.radioButton_lib_api));
        // The engine and theme picks from the radio clicks persist even though each screen was
        // left only with Back.
        assertEquals("api", AppSettings.instance.getString("playback_library", "vlc"));
        assertEquals(1, AppSettings.instance.getInt("theme", 0));
    }

    // Returns the NEED_RESTART extra of the result the screen set on Back; a missing extra counts
    // as no restart.
    boolean needsRestart(int option) {
        ActivitySetting setting = openSettings(R.id.action_settings, ActivitySetting.class);
        setting.findViewById(option).performClick();
        back(setting);
        return shadowOf(setting).getResultIntent().getBooleanExtra("NEED_RESTART", false);
    }

    // Auto-rewind on pause set through SkipTimeDialog, saved by the Home arrow, no restart.
    @Test
    public void autoRewindEditedAndSavedOnHome() {
        ActivitySetting setting = openSettings(R.id.action_settings, ActivitySetting.class);
        setting.findViewById(R.id.button_autorewind_pause_edit).performClick();
        idle();
        // SkipTimeDialog is shown under the tag edit skip; keys 1 then 5 type 15, displayed as 15
        // s and saved as the int 15.
        DialogFragment skip = dialog(setting, "edit skip");
        skip.getDialog().findViewById(R.id.button_1).performClick();
        skip.getDialog().findViewById(R.id.button_5).performClick();
        positive(skip);
        assertEquals("15 s", ((TextView) setting.findViewById(R.id.textView_autorewind_pause)).getText().toString());
        // The Home arrow saves just as Back does; reading NEED_RESTART with a default of true
        // makes the check fail unless the screen sets false explicitly.
        shadowOf(setting).clickMenuItem(android.R.id.home);
        assertEquals(15, AppSettings.instance.getInt("autorewind_pause", 0));
        assertFalse(shadowOf(setting).getResultIntent().getBooleanExtra("NEED_RESTART", true));
    }

    // Original-engine options, silence search through SilentSearchDialog, saved on leaving the page.
    @Test
    public void originalEngineOptionsSaved() {
        ActivitySetting setting = openSettings(R.id.action_settings, ActivitySetting.class);
        // The Original page is a fragment in R.id.container of the same activity, its views
        // reached through its field v.
        setting.findViewById(R.id.button_setting_original).performClick();
        idle();
        OriginalSettingFragment page = (OriginalSettingFragment) setting.getSupportFragmentManager().findFragmentById(R.id.container);
        page.v.findViewById(R.id.checkBox_use_monauralization).performClick();
        page.v.findViewById(R.id.radioButton_monoout_r).performClick();
        page.v.findViewById(R.id.checkBox_use_timestretchapi).performClick();
        page.v.findViewById(R.id.button_dialog_silent_search).performClick();
        idle();
        // The silence-search dialog is registered under the tag edit speed; after its threshold
        // and length buttons the page shows 2.0, and the store later holds threshold 2.0 and
        // duration 1.1.
        DialogFragment silent = dialog(setting, "edit speed");
        silent.getDialog().findViewById(R.id.button_threshold_p10).performClick();
        silent.getDialog().findViewById(R.id.button_length_m01).performClick();
        positive(silent);
        assertEquals("2.0", ((TextView) page.v.findViewById(R.id.textView_ss_treshold)).getText().toString());
        // Back on a sub-page saves and pops the page instead of finishing the activity, which
        // isFinishing false confirms.
        back(setting);
        idle();
        assertFalse(setting.isFinishing());
        AppSettings store = AppSettings.instance;
        assertTrue(store.getBoolean("use_monauralization", false));
        // The right-channel radio button is stored as channel 2.
        assertEquals(2, store.getInt("mono_output_channel", 0));
        assertTrue(store.getBoolean("use_timestretchapi", false));
        assertEquals(2.0f, store.getFloat("silent_threshold", 0f), 0.001f);
        assertEquals(1.1f, store.getFloat("silent_duration", 0f), 0.001f);
    }

    // The VLC options page opens over the settings, its two options are saved, and Back returns to the settings.
    @Test
    public void vlcOptionsPageOpensAndReturns() {
        ActivitySetting setting = openSettings(R.id.action_settings, ActivitySetting.class);
        setting.findViewById(R.id.button_setting_vlc).performClick();
        idle();
        // The VLC page takes over the action bar title; both of its boxes start checked.
        assertTrue(setting.getSupportFragmentManager().findFragmentById(R.id.container) instanceof VlcSettingFragment);
        assertEquals(setting.getString(R.string.title_activity_setting_vlc), setting.getSupportActionBar().getTitle().toString());
        CheckBox decoding = setting.findViewById(R.id.checkBox_use_video_decorder);
        CheckBox hardware = setting.findViewById(R.id.checkBox_vlc_hardware);
        assertTrue(decoding.isChecked() && hardware.isChecked());
        decoding.performClick();
        hardware.performClick();
        back(setting);
        idle();
        // Unchecked hardware decoding is stored as the int 0 under vlc_hardware, while
        // use_video_decorder is a boolean.
        assertFalse(AppSettings.instance.getBoolean("use_video_decorder", true));
        assertEquals(0, AppSettings.instance.getInt("vlc_hardware", 1));
        // After Back the container is empty and the action bar shows the settings title again.
        assertNull(setting.getSupportFragmentManager().findFragmentById(R.id.container));
        assertEquals(setting.getString(R.string.action_settings), setting.getSupportActionBar().getTitle().toString());
        assertFalse(setting.isFinishing());
    }

    // Button settings: a skip button, a speed preset and a button action, saved on Back with a restart.
    @Test
    public void buttonSettingsSavedOnBack() {
        ActivitySettingButton buttons = openSettings(R.id.action_settings_button, ActivitySettingButton.class);
        // button_default_4 is saved under SKIP_DEFAULT_M1_NUM: keys 2 and 0 give 20.
        buttons.findViewById(R.id.button_default_4).performClick();
        idle();
        DialogFragment skip = dialog(buttons, "edit skip");
        skip.getDialog().findViewById(R.id.button_2).performClick();
        skip.getDialog().findViewById(R.id.button_0).performClick();
        positive(skip);
        buttons.findViewById(R.id.button_speed_preset_1).performClick();
        idle();
        DialogFragment speed = dialog(buttons, "edit speed");
        // Keys 2, comma, 5 give 2.5, which the button shows and the store saves as the string 2.50
        // with two decimals.
        speed.getDialog().findViewById(R.id.button_2).performClick();
        speed.getDialog().findViewById(R.id.button_comma).performClick();
        speed.getDialog().findViewById(R.id.button_5).performClick();
        positive(speed);
        assertEquals("2.50", ((TextView) buttons.findViewById(R.id.button_speed_preset_1)).getText().toString());
        buttons.findViewById(R.id.button_ctrl_next).performClick();
        idle();
        DialogFragment action = dialog(buttons, "edit button");
        ((RadioButton) ((ViewGroup) action.getDialog().findViewById(R.id.radioGroup_command_list)).getChildAt(3)).performClick();
        // Child 3 of the command list, then key 2, give the stored command next_p2m for the
        // forward control; buttonSettingsReadByServiceAndController shows it moving playback 2
        // minutes ahead.
        action.getDialog().findViewById(R.id.button_2).performClick();
        positive(action);
        // The Enter key confirms with the enable box as the user left it.
        buttons.findViewById(R.id.button_default_5).performClick();
        idle();
        DialogFragment off = dialog(buttons, "edit skip");
        // button_default_5's enable flag lives under SKIP_DEFAULT_P1_ENABLE; this click turns it
        // from on to off before Enter.
        off.getDialog().findViewById(R.id.checkBox_enable).performClick();
        // A full key press, down then up, is dispatched to the dialog.
        for (int a : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) off.getDialog().dispatchKeyEvent(new KeyEvent(a, KeyEvent.KEYCODE_ENTER));
        idle();
        assertFalse(AppSettings.instance.getBoolean("SKIP_DEFAULT_P1_ENABLE", true));
        // A stored command the list lacks opens with no entry chosen; cancel keeps it.
        AppSettings.instance.putString("ctrl_rewind", "");
        buttons.findViewById(R.id.button_ctrl_prev).performClick();
        idle();
        ((AlertDialog) dialog(buttons, "edit button").getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // Cancel leaves the stored empty command unchanged rather than writing a list entry.
        assertEquals("", AppSettings.instance.getString("ctrl_rewind", null));
        // Back saves every button edit at once and finishes with a restart request.
        back(buttons);
        AppSettings store = AppSettings.instance;
        assertEquals(20, store.getInt("SKIP_DEFAULT_M1_NUM", 0));
        assertEquals("2.50", store.getString("speed_preset_1", null));
        assertEquals("next_p2m", store.getString("ctrl_forward", null));
        assertTrue(returnAndRestart(buttons) != null);
    }

    // The service reads the saved button action (ActivitySettingButton.defaultCommands keys), the controller the speed preset.
    @Test
    public void buttonSettingsReadByServiceAndController() throws Exception {
        // Launched here, before openSettings, so the service is already playing when the settings
        // screen opens from this same MainActivity.
        main = device.launch();
        File a = new File(device.storage, "Music/a.mp3");
        a.getParentFile().mkdirs();
        // 64 zero bytes; the player learns the length from the shadow retriever, 600000 ms or 10
        // minutes, so a 2-minute jump stays inside the file.
        Files.write(a.toPath(), new byte[64]);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(a.getPath()), MediaMetadataRetriever.METADATA_KEY_DURATION, "600000");
        AppSettings.instance.putString("current_path", a.getPath());
        main.findViewById(R.id.button_play).performClick();
        device.until(() -> RadioPlayerService.playerState == RadioPlayerService.PlayerState.Playing);
        ActivitySettingButton buttons = openSettings(R.id.action_settings_button, ActivitySettingButton.class);
        buttons.findViewById(R.id.button_speed_preset_1).performClick();
        idle();
        DialogFragment speed = dialog(buttons, "edit speed");
        // Preset 1 set to 3, later chosen through radioButton_speed_1.
        speed.getDialog().findViewById(R.id.button_3).performClick();
        positive(speed);
        buttons.findViewById(R.id.button_ctrl_next).performClick();
        idle();
        DialogFragment action = dialog(buttons, "edit button");
        ((RadioButton) ((ViewGroup) action.getDialog().findViewById(R.id.radioGroup_command_list)).getChildAt(3)).performClick();
        action.getDialog().findViewById(R.id.button_2).performClick();
        positive(action);
        back(buttons);
        // The running service's engine; getTime is in milliseconds, as the 120000 step below
        // shows.
        RadioPlayerService service = device.service(RadioPlayerService.class);
        int before = service.player.getTime();
        main.findViewById(R.id.button_next).performClick();
        idle();
        // next_p2m jumps 120000 ms, which is 2 minutes; the 1000 ms tolerance absorbs playback
        // time passing during idle().
        assertEquals(before + 120000, service.player.getTime(), 1000);
        main.findViewById(R.id.radioButton_speed_1).performClick();
        idle();
        // Choosing preset 1 in the controller writes its value, 3.0, into speed.
        assertEquals(3.0f, AppSettings.instance.getFloat("speed", 1f), 0.001f);
    }

    // Export writes the dated backup document as ExportStruct JSON.
    @Test
    public void exportWritesBackup() throws Exception {
        ActivitySetting setting = openSettings(R.id.action_settings, ActivitySetting.class);
        AppSettings store = AppSettings.instance;
        // One history entry, so the backup's history list has exactly one element.
        store.insertIfAbsent("/music/a.mp3", 90500);
        // A STORAGE: key and current_path are set so the check below can prove the export leaves
        // them out of the settings text.
        store.putString("STORAGE:x", "tree");
        store.putString("current_path", "/music/a.mp3");
        PlaylistFragment.savePlaylistData(store, Arrays.asList("/music/a.mp3"));
        BrowserFragment.saveFavorites(store, Arrays.asList("/music"));
        setting.findViewById(R.id.button_database_export).performClick();
        ShadowActivity.IntentForResult create = shadowOf(setting).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        // Today's date as yyyyMMdd with Locale.US, the pattern the proposed file name must carry.
        String date = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        assertEquals("Reel_backup_" + date + ".txt", create.intent.getStringExtra(Intent.EXTRA_TITLE));
        // The user picks Download/backup.txt; the export writes through the registered output
        // stream into that file.
        File file = answer(setting, create, "backup.txt");
        ExportStruct backup = new Gson().fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), ExportStruct.class);
        assertEquals("reel the mediaplayer", backup.name);
        assertEquals(2, backup.version);
        assertEquals(Arrays.asList("/music/a.mp3"), backup.playlist);
        assertEquals(Arrays.asList("/music"), backup.favorites);
        assertEquals(1, backup.history.list.size());
        // setting holds the settings as JSON text nested inside the JSON document.
        JSONObject settings = new JSONObject(backup.setting);
        assertFalse(settings.has("current_path") || settings.has("STORAGE:x"));
        assertTrue(settings.has("autorewind_pause"));
    }

    // Import of a v2 backup: parts picked in ImportDialogFragment are restored, then the app restarts.
    @Test
    public void importRestoresPickedParts() throws Exception {
        ActivitySetting setting = openSettings(R.id.action_settings, ActivitySetting.class);
        // Settings hold an ordinary key, the GDPR choice and a token: key; for version 2 the cues
        // are already in milliseconds and are restored unchanged.
        ExportStruct backup = backup("reel the mediaplayer", 2, "{\"filename_max_lines\":5,\"GDPR\":2,\"token:a\":\"t\"}", "3000,75000");
        // Device-bound values set before the import, which it must leave untouched.
        AppSettings.instance.putString("STORAGE:/storage/1234-5678", "content://tree");
        AppSettings.instance.putString("current_path", "/music/now.mp3");
        importFile(setting, backup);
        DialogFragment parts = dialog(setting, "import confirm");
        ((CheckBox) parts.getDialog().findViewById(R.id.checkBox_bookmark)).setChecked(false);
        // With the bookmark box unchecked, favorites are not restored and stay empty.
        positive(parts);
        AppSettings store = AppSettings.instance;
        assertEquals(5, store.getInt("filename_max_lines", 2));
        // GDPR and token: keys in a backup are dropped on import; the ordinary key is taken.
        assertFalse(store.json.has("GDPR") || store.json.has("token:a"));
        assertEquals("content://tree", store.getString("STORAGE:/storage/1234-5678", null));
        assertEquals("/music/now.mp3", store.getString("current_path", null));
        // Position 12.5 in the backup, in seconds, becomes 12500 ms in the store.
        assertEquals(12500, store.getPosition("/music/a.mp3"));
        assertEquals("3000,75000", store.getCuelist("/music/a.mp3"));
        // The stored playlist is replaced by the backup's single /music/b.mp3.
        assertEquals(Arrays.asList("/music/b.mp3"), PlaylistFragment.loadPlaylistData(store));
        assertEquals(Arrays.asList(), BrowserFragment.loadFavorites(store));
        assertTrue(returnAndRestart(setting) != null);
    }

    // Reset of the ad consent clears the stored GDPR choice and restarts.
    @Test
    public void resetAdConsentRestarts() {
        ActivitySetting setting = openSettings(R.id.action_settings, ActivitySetting.class);
        // A GDPR choice of 2 and personalized consent give the reset something to clear.
        AdManager.preferencesSetGDPR(2);
        ConsentInformation.getInstance(setting).setConsentStatus(ConsentStatus.PERSONALIZED);
        setting.findViewById(R.id.button_GDPR_Reset).performClick();
        assertEquals(ConsentStatus.UNKNOWN, ConsentInformation.getInstance(setting).getConsentStatus());
        assertEquals(0, AdManager.preferencesGetGDPR());
        assertTrue(returnAndRestart(setting) != null);
    }

    // Exported backup imports back to the same history, settings and lists.
    @Test
    public void exportImportRoundTrip() throws Exception {
        ActivitySetting setting = openSettings(R.id.action_settings, ActivitySetting.class);
        AppSettings store = AppSettings.instance;
        store.insertIfAbsent("/music/a.mp3", 90500);
        store.setPosition("/music/a.mp3", 12500);
        // Position 12500 and cues 1000,2000 are what the import must bring back after the entry is
        // deleted below.
        store.insertOrUpdateCuelist("/music/a.mp3", "1000,2000");
        ((Spinner) setting.findViewById(R.id.spinner_maxlines)).setSelection(2);
        PlaylistFragment.savePlaylistData(store, Arrays.asList("/music/a.mp3"));
        setting.findViewById(R.id.button_database_export).performClick();
        File file = answer(setting, shadowOf(setting).getNextStartedActivityForResult(), "backup.txt");
        // Deleting the entry, resetting max lines and emptying the playlist changes every part the
        // import has to restore.
        store.deletePost("/music/a.mp3");
        store.putInt("filename_max_lines", 2);
        PlaylistFragment.savePlaylistData(store, Arrays.asList());
        setting.findViewById(R.id.button_database_import).performClick();
        ShadowActivity.IntentForResult open = shadowOf(setting).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.intent.getAction());
        // Same name, so answer registers the same Uri and the import reads exactly what the export
        // wrote.
        answer(setting, open, file.getName());
        positive(dialog(setting, "import confirm"));
        assertEquals(12500, store.getPosition("/music/a.mp3"));
        assertEquals("1000,2000", store.getCuelist("/music/a.mp3"));
        // Spinner position 2 was saved as 4 lines and comes back as 4.
        assertEquals(4, store.getInt("filename_max_lines", 2));
        assertEquals(Arrays.asList("/music/a.mp3"), PlaylistFragment.loadPlaylistData(store));
    }

    // Legacy backups convert cue seconds and offer no settings; unknown names and versions are refused.
    @Test
    public void legacyAndUnsupportedBackups() throws Exception {
        ActivitySetting setting = openSettings(R.id.action_settings, ActivitySetting.class);
        // Version 3, version 0 and a foreign name each end in the Restore failed toast without the
        // confirm dialog.
        importFile(setting, backup("reel the mediaplayer", 3, "{}", ""));
        assertEquals("Restore failed", ShadowToast.getTextOfLatestToast());
        importFile(setting, backup("reel the mediaplayer", 0, "{}", ""));
        assertEquals("Restore failed", ShadowToast.getTextOfLatestToast());
        importFile(setting, backup("other", 2, "{}", ""));
        assertEquals("Restore failed", ShadowToast.getTextOfLatestToast());
        // Name RadioPlayer with version 1 is the legacy format: cues in seconds and the playlist
        // inside the setting text instead of the playlist field, which is cleared to match.
        ExportStruct legacy = backup("RadioPlayer", 1, "{\"playlist\":[\"/music/c.mp3\"]}", "3,75");
        legacy.playlist = null;
        importFile(setting, legacy);
        DialogFragment parts = dialog(setting, "import confirm");
        // Settings cannot be picked from a legacy backup, so their box is disabled.
        assertFalse(parts.getDialog().findViewById(R.id.checkBox_setting).isEnabled());
        positive(parts);
        AppSettings store = AppSettings.instance;
        // Cue seconds 3,75 become milliseconds 3000,75000.
        assertEquals("3000,75000", store.getCuelist("/music/a.mp3"));
        assertEquals(Arrays.asList("/music/c.mp3"), PlaylistFragment.loadPlaylistData(store));
        // After a legacy import a file named radioplayer_.db exists next to the database file.
        assertTrue(new File(store.db.getPath().replace("radioplayer.db", "radioplayer_.db")).exists());
    }

    // ---- the host's part: menu, activities for result, document picker ----

    <T extends Activity> T openSettings(int menuItem, Class<T> type) {
        // MainActivity is launched once per test; later calls reuse it.
        if (main == null) main = device.launch();
        pickMenu(device, main, menuItem);
        started = shadowOf(main).getNextStartedActivityForResult();
        // Fails if the menu item started some other screen.
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        // setup drives create, start, resume and visible with the recorded intent, as the host
        // would.
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    /** Gives the finished settings screen's result to MainActivity; returns the MainActivity it restarts, or null. */
    MainActivity returnAndRestart(Activity sub) {
        // The screen must already have finished before its result is handed back.
        assertTrue(sub.isFinishing());
        // Replaying the original request intent pairs the result with the request code
        // MainActivity used.
        shadowOf(main).receiveResult(started.intent, shadowOf(sub).getResultCode(), shadowOf(sub).getResultIntent());
        idle();
        Intent last = shadowOf(main).getNextStartedActivity();
        // A restart counts only if MainActivity is finishing and the last activity it started is
        // MainActivity again; anything else yields null.
        if (!main.isFinishing() || last == null || !MainActivity.class.getName().equals(last.getComponent().getClassName())) return null;
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, last).setup().get();
        idle();
        return restarted;
    }

    // Opens the popup from the menu image button and picks the item; the idle after each step lets
    // the popup show and then lets the click's work run.
    public static void pickMenu(Device device, FragmentActivity activity, int itemId) {
        activity.findViewById(R.id.imageButton_menu).performClick();
        device.idle();
        Device.clickPopupItem(itemId);
        device.idle();
    }

    public static DialogFragment dialog(FragmentActivity activity, String tag) {
        // DialogFragments are found by the tag they were shown with.
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Fails, with the tag as message, if the dialog is absent or not showing.
        assertTrue(tag, f != null && f.getDialog().isShowing());
        return f;
    }

    // Clicks OK and drains the main looper so the dialog's result is stored before any assertion.
    public static void positive(DialogFragment f) {
        ((AlertDialog) f.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void back(Activity activity) {
        // Sends only a Back key down event; the tests expect the screens to save and respond on
        // it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    void idle() {
        device.idle();
    }

    // Favorites, playlist and one history entry for /music/a.mp3 at 12.5 s of 90.5 s are fixed;
    // only name, version, setting text and cues vary per call.
    ExportStruct backup(String name, int version, String setting, String cues) {
        ExportStruct s = new ExportStruct();
        s.name = name;
        s.version = version;
        s.setting = setting;
        s.favorites = Arrays.asList("/music");
        s.playlist = Arrays.asList("/music/b.mp3");
        s.history = new ExportHistory();
        HistoryObject h = new HistoryObject();
        h.path = "/music/a.mp3";
        h.position = 12.5f;
        h.duration = 90.5f;
        h.cuelist = cues;
        s.history.list = Arrays.asList(h);
        return s;
    }

    // Writes the backup as Gson JSON to Download/import.txt, starts the import and answers the
    // picker with that file; the confirm dialog or a failure toast follows.
    void importFile(ActivitySetting setting, ExportStruct backup) throws Exception {
        File file = new File(device.storage, "Download/import.txt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new Gson().toJson(backup).getBytes(StandardCharsets.UTF_8));
        setting.findViewById(R.id.button_database_import).performClick();
        answer(setting, shadowOf(setting).getNextStartedActivityForResult(), file.getName());
    }

    /** The document picker: the user picks Download/<name>; the app gets a content Uri whose streams reach that file. */
    File answer(Activity activity, ShadowActivity.IntentForResult request, String name) {
        // File and Uri are derived from name alone, so two requests answered with the same name
        // read and write one file.
        File file = new File(device.storage, "Download/" + name);
        file.getParentFile().mkdirs();
        Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2F" + name);
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // Each stream open makes a new file stream; the checked IOException is wrapped because the
        // supplier cannot throw it.
        resolver.registerInputStreamSupplier(uri, () -> {
            try { return new FileInputStream(file); } catch (IOException e) { throw new IllegalStateException(e); }
        });
        resolver.registerOutputStreamSupplier(uri, () -> {
            try { return new FileOutputStream(file); } catch (IOException e) { throw new IllegalStateException(e); }
        });
        // Answers the activity's recorded request with RESULT_OK and the Uri as data.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
        return file;
    }

    /** The host's part of Activity.createPendingResult: the PendingIntent, once sent, gives the activity onActivityResult. */
    @Implements(Activity.class)
    public static class PendingResultActivity extends ShadowActivity {
        /**
         * Each PendingIntent gets an action made unique by map size and nano time, so getBroadcast
         * does not hand back an earlier equal PendingIntent and each instance can key the map.
         */
        @Implementation
        protected PendingIntent createPendingResult(int requestCode, Intent data, int flags) {
            PendingIntent pi = PendingIntent.getBroadcast(realActivity, requestCode,
                    new Intent("pending-result-" + PendingResultSender.results.size() + "-" + System.nanoTime()), PendingIntent.FLAG_IMMUTABLE);
            // Activity, request code and data are remembered for send.
            PendingResultSender.results.put(pi, new Object[] {realActivity, requestCode, data});
            return pi;
        }
    }

    @Implements(PendingIntent.class)
    public static class PendingResultSender extends ShadowPendingIntent {
        /**
         * Keyed by instance identity rather than equals, so only the exact PendingIntent returned
         * by createPendingResult finds its result.
         */
        static final Map<PendingIntent, Object[]> results = new IdentityHashMap<>();
        @RealObject PendingIntent real;

        @Implementation
        protected void send(int code) throws PendingIntent.CanceledException {
            // remove makes each pending result one-shot: a second send finds nothing and falls to
            // the stock behaviour.
            Object[] r = results.remove(real);
            if (r == null) {
                super.send(code);
                return;
            }
            // Delivered later on the main looper, with the send code passed as the result code.
            new Handler(Looper.getMainLooper()).post(() -> ((ShadowActivity) Shadow.extract(r[0]))
                    .internalCallDispatchActivityResult(null, (Integer) r[1], code, (Intent) r[2]));
        }
    }

    // Stored settings text that is not JSON (a write cut short) starts on defaults and keeps the stored playlist.
    @Test
    public void unreadableStoredSettingsStartOnDefaults() throws Exception {
        // Settings text cut off mid-value, written under the json entry of common_setting before
        // launch.
        device.app.getSharedPreferences("common_setting", 0).edit().putString("json", "{\"theme\":1,\"speed\"").commit();
        // A playlist file in the app's files directory that loading must still return.
        Files.write(new File(device.app.getFilesDir(), "playlist.txt").toPath(), "101\n/music/a.mp3\n".getBytes());
        main = device.launch();
        // The theme from the broken text is not applied; 0 is the default.
        assertEquals(0, AppSettings.instance.getInt("theme", 0));
        assertEquals(Arrays.asList("/music/a.mp3"), PlaylistFragment.loadPlaylistData(AppSettings.instance));
    }

    // Rules: a backup its document cannot take is reported unsaved; a backup its provider streams
    // (available() 0) is read whole.
    @Test
    public void backupRules() throws Exception {
        ActivitySetting setting = openSettings(R.id.action_settings, ActivitySetting.class);
        // A content Uri of an arbitrary provider; only the shadow resolver serves streams for it.
        Uri uri = Uri.parse("content://com.example.cloud/document/backup.txt");
        ShadowContentResolver resolver = shadowOf(setting.getContentResolver());
        // Every write fails with IOException, as a full or refusing document would.
        resolver.registerOutputStreamSupplier(uri, () -> new OutputStream() {
            @Override public void write(int b) throws IOException { throw new IOException("no space"); }
        });
        setting.findViewById(R.id.button_database_export).performClick();
        device.answer(setting, uri);
        // The failed write is reported with the save-failed toast.
        assertEquals(setting.getString(R.string.toast_backup_save_failed), ShadowToast.getTextOfLatestToast());
        byte[] data = new Gson().toJson(backup("reel the mediaplayer", 2, "{\"filename_max_lines\":5}", "")).getBytes(StandardCharsets.UTF_8);
        // available() answers 0 although the data is there, as streaming providers may; the import
        // must read until end of stream instead of trusting available().
        resolver.registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(data) {
            @Override public synchronized int available() { return 0; }
        });
        setting.findViewById(R.id.button_database_import).performClick();
        device.answer(setting, uri);
        positive(dialog(setting, "import confirm"));
        // The backup's 5 replaces the default 2.
        assertEquals(5, AppSettings.instance.getInt("filename_max_lines", 2));
    }
}
