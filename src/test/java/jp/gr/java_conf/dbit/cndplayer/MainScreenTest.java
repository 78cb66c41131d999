/*
 * Robolectric tests that drive MainActivity the way a user or another app does, using a fresh
 * Device per test. Each test may first seed the "common_setting" preferences JSON before launch,
 * so that startup sees it. It then acts through menu picks, key events, touch strokes or view
 * intents. It checks the service intents the app started, the values in AppSettings, the views,
 * and the static RadioPlayerService.playerState. Tests that need the service to act on an intent
 * call device.idle() after the intent is seen, because starting a service and running it are
 * separate steps here.
 */
package jp.gr.java_conf.dbit.cndplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.player.ui.AppSettings;
import app.player.ui.VolumeDialogFragment;

import jp.gr.java_conf.dbit.admanager.AdManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Writes the whole settings JSON under key "json" with commit(), which is synchronous, so the
     * value is stored before the next launch reads it.
     */
    private static void store(Device device, String json) {
        device.app.getSharedPreferences("common_setting", Context.MODE_PRIVATE).edit().putString("json", json).commit();
    }

    /**
     * Returns "" when nothing is stored, so the contains() checks fail instead of throwing.
     */
    private static String stored(Device device) {
        return device.app.getSharedPreferences("common_setting", Context.MODE_PRIVATE).getString("json", "");
    }

    /**
     * Makes the parent folders first, then an empty file; createNewFile leaves an existing file as
     * it is, so calling this twice with one name is harmless.
     */
    private static File media(Device device, String name) throws Exception {
        File file = new File(device.storage, name);
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    /** The intents the app started and not yet delivered, once one with the action has come in (also from a background thread). */
    private static List<Intent> startedUntil(Device device, String action) throws InterruptedException {
        // Polls up to 500 times, 10 ms apart (about 5 s), and returns the full started list, not
        // just the match. On timeout it returns an empty list, so a caller's get(1) throws and an
        // isEmpty() check fails.
        for (int i = 0; i < 500; i++) {
            List<Intent> started = shadowOf(device.app).getAllStartedServices();
            for (Intent intent : started) if (action.equals(intent.getAction())) return started;
            Thread.sleep(10);
        }
        return new ArrayList<>();
    }

    /**
     * Gives the most recently started service intent, or null when none was started since the last
     * clearStartedServices().
     */
    private static Intent last(Device device) {
        List<Intent> started = shadowOf(device.app).getAllStartedServices();
        return started.isEmpty() ? null : started.get(started.size() - 1);
    }

    /** Opens the main menu by its button and picks the item, as the user does. */
    private static void pickMenu(MainActivity activity, int itemId) {
        // Idling after the click lets the popup show before its item is clicked; idling after the
        // pick runs the work the item's handler posted.
        activity.findViewById(R.id.imageButton_menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Device.clickPopupItem(itemId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays the file through the headset key and lets the service start it. */
    private static void play(Device device, MainActivity activity, File file) throws Exception {
        // The current path must be set before the key is sent, because the headset key plays
        // whatever current_path names.
        AppSettings.instance.putString("current_path", file.getPath());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        startedUntil(device, RadioPlayerService.ACTION_PLAY);
        device.idle();
    }

    /**
     * Gives a screen point at the view's horizontal centre, 2 px below its top edge; a view at (0,
     * 1000) that is 1080 wide gives (540, 1002).
     */
    private static float[] inside(MainActivity activity, int id) {
        View view = activity.findViewById(id);
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        return new float[]{loc[0] + view.getWidth() / 2f, loc[1] + 2};
    }

    /** A touch stroke from (x, y) by (dx, dy) in three moves, 10 ms apart. */
    private static void stroke(MainActivity activity, float x, float y, float dx, float dy) {
        // Moves land at a third, two thirds and all of (dx, dy): for dx 200 they are at x+66.7,
        // x+133.3 and x+200, at t+10, t+20 and t+30, with the up event at t+40.
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 3; i++)
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 3, y + dy * i / 3, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsTabsAndRestoresSavedTab() {
        Device device = new Device();
        // The saved tab index 2 must come back as the pager's current page after launch.
        store(device, "{\"version\":101,\"curent_tab\":2}");
        MainActivity activity = device.launch();
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        List<String> titles = new ArrayList<>();
        // Each tab uses a custom view, so its title is read from the tab_text view rather than
        // from the tab itself.
        for (int i = 0; i < tabs.getTabCount(); i++)
            titles.add(((TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.tab_text)).getText().toString());
        assertEquals(5, titles.size());
        assertEquals(activity.getString(R.string.tab_cuelist), titles.get(2));
        assertEquals(activity.getString(R.string.tab_video), titles.get(4));
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.tab_pager)).getCurrentItem());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // A channel named "controller" must exist as soon as the activity has started.
        assertNotNull(((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("controller"));
    }

    @Test // Stored theme, and the ad keys moved out of the settings
    public void startAppliesThemeAndMovesAdKeys() {
        Device device = new Device();
        // An expiry one hour ahead, so the value is still in the future when it is moved.
        long expire = System.currentTimeMillis() + 3600_000L;
        store(device, "{\"version\":101,\"theme\":1,\"GDPR\":2,\"REWARD_EXPIRE_TIME\":" + expire + "}");
        MainActivity activity = device.launch();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(2, AdManager.preferencesGetGDPR());
        assertEquals(expire, AdManager.preferencesGetExpire());
        // The default -1 comes back only because GDPR was removed from AppSettings after being
        // copied into AdManager.
        assertEquals(-1, AppSettings.instance.getInt("GDPR", -1));
        assertFalse(AppSettings.instance.json.has("REWARD_EXPIRE_TIME"));
    }
    @Test
    public void missingStoragePermissionIsRequestedAndTheReplyLetsPlayStart() throws Exception {
        Device device = new Device();
        // Both storage permissions are denied before launch, so startup must ask for them.
        shadowOf(device.app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = device.launch();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(30, request.requestCode);
        assertEquals(2, request.requestedPermissions.length);
        File song = media(device, "Music/a.mp3");
        AppSettings.instance.putString("current_path", song.getPath());
        activity.findViewById(R.id.button_play).performClick();
        // While the request is unanswered, play starts no service at all.
        assertNull(last(device));
        shadowOf(device.app).grantPermissions(request.requestedPermissions);
        // Robolectric does not deliver the reply itself, so the grant is passed to the activity by
        // hand, with the same code 30.
        activity.onRequestPermissionsResult(30, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        activity.findViewById(R.id.button_play).performClick();
        // Index 1 of the started list is taken as the play request; its "tag" extra carries the
        // file path.
        assertEquals(song.getPath(), startedUntil(device, RadioPlayerService.ACTION_PLAY).get(1).getStringExtra("tag"));
    }

    @Test
    public void viewIntentFromAnotherAppPlaysTheFile() throws Exception {
        Device device = new Device();
        File song = media(device, "Music/song.mp3");
        // setClass aims the view intent at MainActivity, as the system would after resolving it.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(song)).setClass(device.app, MainActivity.class);
        Robolectric.buildActivity(MainActivity.class, view).setup();
        List<Intent> started = startedUntil(device, RadioPlayerService.ACTION_PLAY);
        // The play request must come right after a stop request, and the path in "tag" is compared
        // in canonical form.
        assertEquals(RadioPlayerService.ACTION_STOP, started.get(started.size() - 2).getAction());
        assertEquals(song.getCanonicalPath(), started.get(started.size() - 1).getStringExtra("tag"));
        device.idle();
        assertEquals(RadioPlayerService.PlayerState.Playing, RadioPlayerService.playerState);
    }

    @Test // MediaStore and file-provider content URIs
    public void viewIntentResolvesProviderPaths() throws Exception {
        Device device = new Device();
        File song = media(device, "Music/b.mp3");
        MainActivity activity = device.launch();
        // A primary-volume provider path maps under device.storage, another volume id maps under
        // /storage/<id>, and any other path is returned unchanged.
        assertEquals(song.getPath(), activity.resolveExternalPath("/external_files/primary/Music/b.mp3"));
        assertEquals("/storage/XXXX-1234/b.mp3", activity.resolveExternalPath("/external_files/XXXX-1234/b.mp3"));
        assertEquals("/other/b.mp3", activity.resolveExternalPath("/other/b.mp3"));
        app.player.ui.BrowserTest.MediaIndex.install();
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("content://media/external/audio/media/8")));
        // Media id 8 leads to no service intent, while id 1 below resolves to b.mp3.
        assertNull(last(device));
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("content://media/external/audio/media/1")));
        assertEquals(song.getCanonicalPath(), startedUntil(device, RadioPlayerService.ACTION_PLAY).get(1).getStringExtra("tag"));
        // Clears the list so the next get(1) sees only intents from the file-provider URI.
        shadowOf(device.app).clearStartedServices();
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.example.files/external_files/primary/Music/b.mp3")));
        assertEquals(song.getCanonicalPath(), startedUntil(device, RadioPlayerService.ACTION_PLAY).get(1).getStringExtra("tag"));
    }

    @Test
    public void mainMenuOpensSettings() {
        Device device = new Device();
        MainActivity activity = device.launch();
        pickMenu(activity, R.id.action_settings);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Settings opens for a result with request code 32.
        assertEquals(32, started.requestCode);
        assertEquals(ActivitySetting.class.getName(), started.intent.getComponent().getClassName());
    }

    @Test // The checkable items show the settings, so each pick flips them
    public void mainMenuTogglesOnAirTimeAndController() {
        Device device = new Device();
        MainActivity activity = device.launch();
        // Starting from the defaults, on-air time goes off to on to off, and the controller goes
        // shown to hidden to shown.
        pickMenu(activity, R.id.menu_item_onair_time);
        assertTrue(AppSettings.instance.getBoolean("use_show_onair_time", false));
        pickMenu(activity, R.id.menu_item_onair_time);
        assertFalse(AppSettings.instance.getBoolean("use_show_onair_time", true));
        pickMenu(activity, R.id.menu_item_switch_controller);
        assertFalse(AppSettings.instance.getBoolean("use_show_controller", true));
        pickMenu(activity, R.id.menu_item_switch_controller);
        assertTrue(AppSettings.instance.getBoolean("use_show_controller", false));
    }

    @Test
    public void exitSavesAndFinishes() throws Exception {
        Device device = new Device();
        MainActivity activity = device.launch();
        ((ViewPager) activity.findViewById(R.id.tab_pager)).setCurrentItem(3);
        // Changing the page alone does not write the settings; only the exit path does.
        assertFalse(stored(device).contains("\"curent_tab\":3"));
        pickMenu(activity, R.id.action_exit);
        // The finish is waited for rather than assumed, because it may happen after posted work.
        device.until(activity::isFinishing);
        assertTrue(stored(device).contains("\"curent_tab\":3"));
    }

    @Test // While the service plays, exit stops it first and finishes once it stopped
    public void exitWhilePlayingStopsTheServiceFirst() throws Exception {
        Device device = new Device();
        MainActivity activity = device.launch();
        play(device, activity, media(device, "Music/c.mp3"));
        pickMenu(activity, R.id.action_exit);
        // While playing, exit first sends a stop with cancel=true instead of finishing at once.
        assertEquals(RadioPlayerService.ACTION_STOP, last(device).getAction());
        assertTrue(last(device).getBooleanExtra("cancel", false));
        device.idle();
        // The activity finishes only after the service has run the stop.
        device.until(activity::isFinishing);
        assertEquals(RadioPlayerService.PlayerState.Stopped, RadioPlayerService.playerState);
    }

    @Test
    public void storeItemOpensTheStorePage() {
        Device device = new Device();
        MainActivity activity = device.launch();
        pickMenu(activity, R.id.action_store);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=" + activity.getPackageName(), started.getDataString());
    }

    @Test
    public void backSendsTheAppToBackground() {
        Device device = new Device();
        store(device, "{\"version\":101,\"curent_tab\":1}");
        MainActivity activity = device.launch();
        // On tab 1, Back moves the task to the background instead of finishing the activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test // In a browser folder Back goes up first, unless use_ignore_browserback
    public void backInBrowserFolderGoesUpUnlessIgnored() throws Exception {
        Device device = new Device();
        File song = media(device, "Music/f.mp3");
        // dir_info is itself a JSON string holding an array of two folders, the storage root and
        // Music, so its quotes are escaped once for the inner JSON and again for Java.
        String folders = "\"dir_info\":\"[{\\\"path\\\":\\\"" + device.storage + "\\\",\\\"name\\\":\\\"internal\\\"},"
                + "{\\\"path\\\":\\\"" + song.getParent() + "\\\",\\\"name\\\":\\\"Music\\\"}]\"";
        store(device, "{\"version\":101," + folders + "}");
        MainActivity activity = device.launch();
        // With two folders on the stack, the first Back pops one and keeps the app in front.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        assertEquals(1, activity.findBrowserFragment().dirInfoStack.size());
        // With one folder left, Back falls through to moving the task back.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        Device device2 = new Device();
        // The same stack with use_ignore_browserback set: Back goes straight to the background and
        // leaves both folders on the stack.
        store(device2, "{\"version\":101,\"use_ignore_browserback\":true," + folders + "}");
        MainActivity activity2 = device2.launch();
        activity2.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(activity2).isTaskMovedToBack());
        assertEquals(2, activity2.findBrowserFragment().dirInfoStack.size());
    }

    @Test
    public void headsetKeyPlaysTheCurrentFile() throws Exception {
        Device device = new Device();
        MainActivity activity = device.launch();
        File song = media(device, "Music/d.mp3");
        play(device, activity, song);
        assertEquals(RadioPlayerService.PlayerState.Playing, RadioPlayerService.playerState);
        // Once playing, the play/pause media key pauses the service.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        device.idle();
        assertEquals(RadioPlayerService.PlayerState.Paused, RadioPlayerService.playerState);
    }

    @Test
    public void flingOnCollapsedControllerSkips() {
        Device device = new Device();
        // The controller is collapsed so that the mini controller is the target of the stroke.
        store(device, "{\"version\":101,\"use_show_controller\":false}");
        MainActivity activity = device.launch();
        float[] at = inside(activity, R.id.layout_controller_mini);
        // A 200 px stroke from left to right over the mini controller sends the skip action.
        stroke(activity, at[0] - 100, at[1], 200, 0);
        assertEquals("jp.gr.java_conf.dbit.cndplayer.ACTION_SKIP", last(device).getAction());
    }

    @Test // Fling thresholds and directions
    public void flingDirectionsAndThresholds() {
        Device device = new Device();
        store(device, "{\"version\":101,\"use_show_controller\":false}");
        MainActivity activity = device.launch();
        float[] at = inside(activity, R.id.layout_controller_mini);
        // Right to left gives rewind instead.
        stroke(activity, at[0] + 100, at[1], -200, 0);
        assertEquals(RadioPlayerService.ACTION_REWIND, last(device).getAction());
        shadowOf(device.app).clearStartedServices();
        // A 40 px stroke and a steep diagonal (300 by 260) both start nothing, so last() stays
        // null after the clear.
        stroke(activity, at[0] - 20, at[1], 40, 0);
        stroke(activity, at[0] - 100, at[1], 300, 260);
        assertNull(last(device));
        // An upward stroke from 100 px below the controller expands it and sets
        // use_show_controller.
        stroke(activity, at[0], at[1] + 100, 0, -200);
        assertTrue(AppSettings.instance.getBoolean("use_show_controller", false));
        // The point is taken again because expanding moved the mini controller.
        at = inside(activity, R.id.layout_controller_mini);
        stroke(activity, at[0] - 100, at[1], 200, 0);
        // Once the controller is expanded, a horizontal fling no longer skips.
        assertNull(last(device));
        // A downward stroke collapses the controller again.
        stroke(activity, at[0], at[1], 0, 200);
        assertFalse(AppSettings.instance.getBoolean("use_show_controller", true));
    }

    @Test // Long press then drag seeks by 1200 s per screen width
    public void longPressDragSeeks() {
        Device device = new Device();
        store(device, "{\"version\":101,\"use_show_controller\":false}");
        MainActivity activity = device.launch();
        float[] at = inside(activity, R.id.layout_controller_mini);
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        // Holding for 1000 ms with no move starts seek mode.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(activity.seeking);
        int width = activity.overlayWidth;
        // A quarter of the overlay width at 1200 s per width is 300 s, shown as "-5:00" for a move
        // to the left.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_MOVE, at[0] - width / 4f, at[1], 0));
        assertEquals("-5:00", ((TextView) activity.seekOverlay.findViewById(R.id.textView)).getText().toString());
        // Releasing removes the overlay and sends a "skip" command with the offset in seconds,
        // here -300.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_UP, at[0] - width / 4f, at[1], 0));
        assertNull(activity.seekOverlay);
        assertEquals("skip", last(device).getStringExtra("command"));
        assertEquals(-300, last(device).getIntExtra("offset", 0));
    }

    @Test // Vertical flings open and close the video panel, again opens the video screen; a tap shows metadata
    public void verticalFlingsDriveTheVideoPanel() {
        Device device = new Device();
        MainActivity activity = device.launch();
        View panel = activity.findViewById(R.id.layout_video);
        float[] at = inside(activity, R.id.layout_controller_mini);
        // An upward 150 px stroke just below the mini controller's top opens the video panel and
        // sets use_video_surface.
        stroke(activity, at[0], at[1] + 10, 0, -150);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(AppSettings.instance.getBoolean("use_video_surface", false));
        assertTrue(panel.getHeight() > 0);
        float[] video = inside(activity, R.id.layout_video);
        long t = SystemClock.uptimeMillis();
        // A plain tap on the video panel shows the metadata layout.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, video[0], video[1] + 10, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, video[0], video[1] + 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_metadata).getVisibility());
        // A downward stroke while the metadata shows leaves the panel open.
        stroke(activity, video[0], video[1] + 10, 0, 150);
        assertTrue(AppSettings.instance.getBoolean("use_video_surface", false));
        activity.findViewById(R.id.imageButton_close).performClick();
        // After closing the metadata, an upward stroke on the open panel starts VideoActivity with
        // is_play false.
        stroke(activity, video[0], video[1] + 160, 0, -150);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), started.getComponent().getClassName());
        assertFalse(started.getBooleanExtra("is_play", true));
        // A downward stroke now closes the panel, clears the setting and leaves the panel at
        // height 0.
        stroke(activity, video[0], video[1] + 10, 0, 150);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(AppSettings.instance.getBoolean("use_video_surface", true));
        assertEquals(0, panel.getHeight());
    }

    @Test // Double tap on the collapsed controller is the play button
    public void doubleTapPlays() throws Exception {
        Device device = new Device();
        store(device, "{\"version\":101,\"use_show_controller\":false}");
        MainActivity activity = device.launch();
        AppSettings.instance.putString("current_path", media(device, "Music/g.mp3").getPath());
        float[] at = inside(activity, R.id.layout_controller_mini);
        long t = SystemClock.uptimeMillis();
        // Two taps 150 ms apart count as a double tap; it shows a "Play" toast and starts playback
        // of current_path.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0], at[1], 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, at[0], at[1], 0));
        assertEquals("Play", ShadowToast.getTextOfLatestToast());
        assertFalse(startedUntil(device, RadioPlayerService.ACTION_PLAY).isEmpty());
    }

    @Test
    public void shortcutButtonsFollowSettings() {
        Device device = new Device();
        store(device, "{\"version\":101,\"shortcut_volume\":true}");
        MainActivity activity = device.launch();
        // Only shortcut_volume is set, so the sleep shortcut stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.imageButton_shortcut_sleep).getVisibility());
        View volume = activity.findViewById(R.id.imageButton_shortcut_volume);
        assertEquals(View.VISIBLE, volume.getVisibility());
        volume.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The volume shortcut shows its dialog under the tag "dialog volume".
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("dialog volume") instanceof VolumeDialogFragment);
    }

    @Test // Sleep shortcut resends the saved choice, cancels a running timer, else asks
    public void sleepShortcutBranches() throws Exception {
        Device device = new Device();
        store(device, "{\"version\":101,\"shortcut_sleep\":true}");
        MainActivity activity = device.launch();
        View sleep = activity.findViewById(R.id.imageButton_shortcut_sleep);
        // With nothing playing and no timer, the sleep shortcut asks with a dialog.
        sleep.performClick();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        play(device, activity, media(device, "Music/e.mp3"));
        // While playing, a saved choice of 1800 s is resent as sleep_time and gives the controller
        // a running timer.
        AppSettings.instance.putInt("sleep_timer_current", 1800);
        sleep.performClick();
        assertEquals(1800, last(device).getIntExtra("sleep_time", 0));
        device.idle();
        assertNotNull(activity.getControllerFragment().sleepTimer);
        // A second click sends -1 and the controller's timer is cleared.
        sleep.performClick();
        assertEquals(-1, last(device).getIntExtra("sleep_time", 0));
        device.idle();
        assertNull(activity.getControllerFragment().sleepTimer);
        // The dialog shadow is reset so that the next assert can only pass on a new dialog from
        // the long press.
        ShadowAlertDialog.reset();
        sleep.performLongClick();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
