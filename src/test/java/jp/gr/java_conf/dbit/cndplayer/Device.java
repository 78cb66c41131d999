package jp.gr.java_conf.dbit.cndplayer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import app.player.ui.AacFrameBuffer;
import app.player.ui.AppSettings;
import app.player.ui.BrowserFragment;
import app.player.ui.CueListFragment;
import app.player.ui.DocumentPickerFragment;
import app.player.ui.MediaEntry;
import app.player.ui.MediaStoreUtils;
import app.player.ui.PlayerBase;
import app.player.ui.PlaylistFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part for tests and the start: a phone with one mounted primary storage volume and the
 * permissions granted, which launches activities and runs the services the app starts.
 */
public final class Device {
    public final Application app = RuntimeEnvironment.getApplication();
    /** Root of the primary volume, where test media files go. */
    public final File storage;
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();

    public Device() {
        freshProcess();
        File files = app.getExternalFilesDirs(null)[0];
        File root = files;
        while (!root.getName().equals("Android")) root = root.getParentFile();
        storage = root.getParentFile();
        files.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((StorageManager) app.getSystemService(Context.STORAGE_SERVICE)).addStorageVolume(new StorageVolume(
                "primary", storage, storage, "Internal storage", true, false, true, false, false, 0L,
                Process.myUserHandle(), null, null, Environment.MEDIA_MOUNTED));
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS);
    }

    /** Android starts each test in a new process: the app's process-wide statics start over. */
    private static void freshProcess() {
        AppSettings.instance = null;
        AppSettings.refCount = 0;
        AppSettings.surface = null; AppSettings.surfaceView = null; AppSettings.surfaceReady = AppSettings.playing = false;
        MediaStoreUtils.volumeCache = new ArrayList<>();
        MediaEntry.volumeNames.clear();
        DocumentPickerFragment.volumes = new ArrayList<>();
        PlaylistFragment.playlistCache = null;
        BrowserFragment.favoriteCache = null;
        BrowserFragment.cachedLists.clear();
        CueListFragment.cues = null;
        CueListFragment.needsReload = true;
        PlayerBase.currentPath = "";
        PlayerBase.positionMicros = PlayerBase.durationMicros = 0;
        RadioPlayerService.playing = RadioPlayerService.playingOrPaused = false;
        RadioPlayerService.playerState = RadioPlayerService.PlayerState.Stopped;
        RadioPlayerService.cueRepeat = RadioPlayerService.cueAutoSkip = false; RadioPlayerService.cueStart = RadioPlayerService.cueEnd = RadioPlayerService.cueCount = 0; CueListFragment.currentPath = null;
        FragmentController.cachedPath = "";
        RadioPlayerService.mobileConfirmed = false;
        AacFrameBuffer.headerConfirmed = false;
        jp.gr.java_conf.dbit.admanager.AdManager.sharedPreferences = null;
        jp.gr.java_conf.dbit.admanager.AdAdMob.initialize_complete = false;
        jp.gr.java_conf.dbit.admanager.AdAmazon.useAmazonInterstitial = true;
        org.robolectric.util.ReflectionHelpers.setStaticField(jp.gr.java_conf.dbit.admanager.AdAmazon.class, "initializeDone", false);
        com.google.android.gms.wearable.Wearable.connectedNodes.clear();
        com.google.android.gms.wearable.Wearable.sentMessages.clear();
        ((java.util.Set<?>) org.robolectric.util.ReflectionHelpers.getStaticField(androidx.appcompat.app.AppCompatDelegate.class, "sActiveDelegates")).clear();
        org.robolectric.util.ReflectionHelpers.setStaticField(androidx.appcompat.app.AppCompatDelegate.class, "sDefaultNightMode", androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
    }

    /** Launches MainActivity as the launcher does and lets the started services come up. */
    public MainActivity launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        idle();
        return activity;
    }

    /** Runs the main looper and delivers every intent the app started to its service, as Android does. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            deliver(started);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void deliver(Intent intent) {
        try {
            // An intent naming only an action and the package is resolved through the manifest's intent filters.
            Class<?> type = Class.forName(intent.getComponent() != null ? intent.getComponent().getClassName()
                    : app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
            ServiceController<?> controller = services.get(type);
            if (controller == null) {
                controller = Robolectric.buildService(type.asSubclass(Service.class), intent).create();
                services.put(type, controller);
                listRunning(new ComponentName(app, type));
            }
            controller.withIntent(intent).startCommand(0, services.size());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * FragmentController.playFile sends STOP then PLAY from its own thread: waits for the PLAY, then delivers both and
     * returns the PLAY. Nothing is delivered meanwhile, as that could take the PLAY unseen.
     */
    public Intent awaitPlay() {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            try {
                for (Intent i : shadowOf(app).getAllStartedServices()) {
                    if (RadioPlayerService.ACTION_PLAY.equals(i.getAction())) {
                        idle();
                        return i;
                    }
                }
                Thread.sleep(20);
            } catch (java.util.ConcurrentModificationException e) {
                // the controller's thread added an intent meanwhile
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no ACTION_PLAY");
    }

    /** Android lists a started service among the running ones (ActivityManager.getRunningServices). */
    private void listRunning(ComponentName component) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = component;
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>(
                ((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE));
        running.add(info);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }

    /** The running instance of a service the app started, or null. */
    public <T extends Service> T service(Class<T> type) {
        ServiceController<?> controller = services.get(type);
        return controller == null ? null : type.cast(controller.get());
    }

    /** Selects the tab at index and returns its page of the given type. */
    public <T extends androidx.fragment.app.Fragment> T tab(MainActivity activity, int index, Class<T> type) {
        ((com.google.android.material.tabs.TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(index).select();
        idle();
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no tab " + type.getSimpleName());
    }

    /** Lays a list out on a phone-sized area so its rows exist. */
    public static <T extends android.view.View> T laidOut(T list) {
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(2000, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    /** The first view of the given type in a view tree. */
    public static <T> T find(android.view.View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                T t = find(((android.view.ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        return null;
    }

    /** Clicks the item with the given id in the popup menu shown last, as the user does. */
    public static void clickPopupItem(int id) {
        android.widget.ListView list = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), android.widget.ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) list.getAdapter().getItem(i)).getItemId() == id) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, id);
                return;
            }
        }
        throw new AssertionError("no menu item");
    }

    /** Runs the main looper until done holds, for at most 20 s of real time (background threads post to it). */
    public void until(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(20)) {
            org.junit.Assert.assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
    }

    /** Answers the document pick the activity started last with the given Uri, as the system picker does. */
    public Intent answer(android.app.Activity activity, android.net.Uri uri) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, android.app.Activity.RESULT_OK, new Intent().setData(uri));
        idle();
        return request;
    }
}
