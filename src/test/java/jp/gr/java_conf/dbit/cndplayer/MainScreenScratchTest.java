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
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.player.ui.AppSettings;
import app.player.ui.VolumeDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class MainScreenScratchTest {

    private static void store(Device device, String json) {
        device.app.getSharedPreferences("common_setting", Context.MODE_PRIVATE).edit().putString("json", json).commit();
    }

    private static String stored(Device device) {
        return device.app.getSharedPreferences("common_setting", Context.MODE_PRIVATE).getString("json", "");
    }

    private static File media(Device device, String name) throws Exception {
        File file = new File(device.storage, name);
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    /** The intents the app started and not yet delivered, once one with the action has come in (also from a background thread). */
    private static List<Intent> startedUntil(Device device, String action) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            List<Intent> started = shadowOf(device.app).getAllStartedServices();
            for (Intent intent : started) if (action.equals(intent.getAction())) return started;
            Thread.sleep(10);
        }
        return new ArrayList<>();
    }

    private static Intent last(Device device) {
        List<Intent> started = shadowOf(device.app).getAllStartedServices();
        return started.isEmpty() ? null : started.get(started.size() - 1);
    }

    /** Opens the main menu by its button and picks the item, as the user does. */
    private static void pickMenu(MainActivity activity, int itemId) {
        activity.findViewById(R.id.imageButton_menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        ListView list = findList(windows.get(windows.size() - 1));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + itemId);
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    private static void waitFinishing(MainActivity activity) throws InterruptedException {
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Plays the file through the headset key, as job 8 does, and lets the service start it. */
    private static void play(Device device, MainActivity activity, File file) throws Exception {
        AppSettings.instance.putString("current_path", file.getPath());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        startedUntil(device, RadioPlayerService.ACTION_PLAY);
        device.idle();
    }

    private static float[] inside(MainActivity activity, int id) {
        View view = activity.findViewById(id);
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        return new float[]{loc[0] + view.getWidth() / 2f, loc[1] + 2};
    }

    /** A touch stroke from (x, y) by (dx, dy) in three moves, 10 ms apart. */
    private static void stroke(MainActivity activity, float x, float y, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 3; i++)
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 3, y + dy * i / 3, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test // job 1: stored theme, and the ad keys moved out of the settings
    public void startAppliesThemeAndMovesAdKeys() {
        Device device = new Device();
        long expire = System.currentTimeMillis() + 3600_000L;
        store(device, "{\"version\":101,\"theme\":1,\"GDPR\":2,\"REWARD_EXPIRE_TIME\":" + expire + "}");
        MainActivity activity = device.launch();
        assertEquals(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES, androidx.appcompat.app.AppCompatDelegate.getDefaultNightMode());
        assertEquals(2, jp.gr.java_conf.dbit.admanager.AdManager.preferencesGetGDPR());
        assertEquals(expire, jp.gr.java_conf.dbit.admanager.AdManager.preferencesGetExpire());
        assertEquals(-1, AppSettings.instance.getInt("GDPR", -1));
        assertFalse(AppSettings.instance.json.has("REWARD_EXPIRE_TIME"));
    }
}
