/*
 * Runs the player's main screen: a tab pager of browser, playlist, cue list, equalizer and video
 * fragments, a controller fragment, an ad area and shortcut buttons. Requests are answered in
 * onResult, a switch on numeric ids that plays files, parses playlists and cue sheets, refreshes
 * fragments or reports state. onCreate loads settings, theme and orientation and builds the tab id
 * list and pager. It then waits for the consent lookup (when needed) before continueStartup
 * requests storage access, starts ads and handles the launching intent. Playback commands go to
 * RadioPlayerService as intents, while shared state lives in AppSettings.instance and static
 * fields of CueListFragment and RadioPlayerService.
 */
package jp.gr.java_conf.dbit.cndplayer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.material.tabs.TabLayout;

import app.player.ui.CueComparator;
import app.player.ui.MediaStoreUtils;
import app.player.ui.VolumeDialogFragment;
import app.player.ui.PlayerBase;
import app.player.ui.DocumentPickerFragment;
import app.player.ui.FileEntry;
import app.player.ui.SleepCustomDialog;
import app.player.ui.BrowserFragment;
import app.player.ui.EqualizerFragment;
import app.player.ui.PlaylistFragment;
import app.player.ui.ContainerHolder;
import app.player.ui.MediaScanListener;
import app.player.ui.VideoFragment;
import app.player.ui.MediaTypes;
import app.player.ui.MainPagerAdapter;
import app.player.ui.AdCompletionListener;
import app.player.ui.GdprConsentListener;
import app.player.ui.PlayConfirmListener;
import app.player.ui.MainMenuListener;
import app.player.ui.AppSettings;
import app.player.ui.CueListFragment;


import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.gr.java_conf.dbit.admanager.AdManager;

import org.json.JSONException;
import org.videolan.libvlc.util.Extensions;

/**
 * Besides the fragment result callback, the activity listens for pager page changes, clicks on the
 * menu button, and global layout, which it uses once to restore the saved tab.
 */
public class MainActivity extends AppCompatActivity implements
        DocumentPickerFragment.ResultHandler,
        ViewPager.OnPageChangeListener,
        View.OnClickListener,
        ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Request code that onActivityResult checks for the custom sleep minutes; the same code is set
     * as the target request code on the SleepCustomDialog.
     */
    private static final int REQUEST_CUSTOM_SLEEP = 1002;

    /**
     * Gate read by request 700: while permissionRequesting is true the answer is 0, and once
     * permissionGranted is true the answer is 1. Both flags are set by requestStoragePermissions
     * and onRequestPermissionsResult.
     */
    public boolean permissionGranted = false;
    public boolean permissionRequesting = false;
    /**
     * True between onResume and onPause; showMessage drops any message that arrives while it is
     * false.
     */
    public boolean resumed = false;

    /**
     * Static so that isLandscape works without an activity reference. On phones onCreate locks the
     * screen to portrait and records portrait; tablets record the configuration's orientation at
     * creation.
     */
    public static int orientation = -1;
    public boolean isTablet = false;

    /**
     * Cleared in onDestroy so that consent callbacks arriving later return without continuing
     * startup.
     */
    public boolean active = false;

    /**
     * statusToast belongs to showMessage and toast to showToast; each holds the last toast shown
     * so that the next one can cancel it instead of queueing behind it.
     */
    public Toast statusToast = null;
    public Toast toast;

    /**
     * Checked one by one in requestStoragePermissions; if any single entry is missing, the whole
     * array is requested together.
     */
    public String[] storagePermissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Indexed by tab id (BROWSER_ID..VIDEO_ID), not by pager position. The order must follow those
     * constants.
     */
    public final int[] tabTitles = {
            R.string.tab_recent,
            R.string.tab_playlist,
            R.string.tab_cuelist,
            R.string.tab_equalizer,
            R.string.tab_video,
    };

    /**
     * Maps pager position to tab id. Landscape puts the browser in a side pane, so the list starts
     * at PLAYLIST_ID: position 0 is the playlist and position 1 is CUELIST_ID. In portrait each
     * position equals its id.
     */
    public List<Integer> tabIds = new ArrayList<>();

    /**
     * Starts at -1 so the first updateModeTitle call always redraws; afterwards it holds 0 for
     * browser mode or 1 for playlist mode.
     */
    public int currentMode = -1;

    public static boolean isLandscape() {
        return orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Cancels the previous gesture toast before showing the new centered one, so quick repeated
     * gestures show only the latest label.
     */
    public static void showToast(MainActivity activity, String text) {
        if (activity.toast != null)
            activity.toast.cancel();
        activity.toast = Toast.makeText(activity, text, Toast.LENGTH_SHORT);
        activity.toast.setGravity(Gravity.CENTER, 0, 0);
        activity.toast.show();
    }

    /**
     * Reflects the playlist_mode setting. In landscape a mode suffix is added to the title text;
     * in portrait the badge is shown on the tab at the mode's position. Returns early when the
     * mode is unchanged since the last call.
     */
    public void updateModeTitle() {
        int mode = AppSettings.instance.getBoolean("playlist_mode", false) ? 1 : 0;
        if (currentMode == mode)
            return;
        currentMode = mode;
        if (isLandscape()) {
            StringBuilder sb = new StringBuilder(getString(R.string.toolbar_app_title));
            sb.append(mode == 0 ? "(Browser Mode)" : "(Playlist Mode)");
            ((TextView) findViewById(R.id.textView_browse_title)).setText(sb.toString());
        } else {
            TabLayout tabLayout = findViewById(R.id.tab_layout);
            // Only positions 0 and 1 are checked, matching mode values 0 and 1. Each tab's badge
            // is shown only when its position equals the mode, so the other badge is hidden.
            for (int i = 0; i < 2; i++) {
                // NOTE: 現在のモードのタブにバッジを表示
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                // Tabs without a custom view are skipped; onCreate installs the custom views, so
                // calls made before that change nothing.
                if (tab == null) continue;
                View tabView = tab.getCustomView();
                if (tabView == null) continue;
                ImageView imageView = tabView.findViewById(R.id.tab_badge);
                imageView.setVisibility(i == mode ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * When the stored use_video_surface flag differs from the request, the new value is saved and
     * the controller animates the surface in or out. When the flag already matches and enabling is
     * asked again, VideoActivity is started full screen and is told whether playback is running.
     */
    public static void toggleVideoSurface(MainActivity activity, boolean enabled) {
        AppSettings settings = AppSettings.instance;

        if (settings.getBoolean("use_video_surface", false) != enabled) {
            settings.putBoolean("use_video_surface", enabled, enabled);
            settings.save();
            FragmentController controller = activity.getControllerFragment();
            controller.animateVideoSurface(enabled);
        } else if (enabled) {
            Intent intent = new Intent(activity, VideoActivity.class);
            FragmentController controller = activity.getControllerFragment();
            intent.putExtra("is_play", controller.isPlaying());

            activity.startActivity(intent);
        }
    }

    /**
     * Selects a tab by id without animation. The position comes from tabIds, so the same id lands
     * on different positions in portrait and landscape.
     */
    public final void selectTab(int tabId) {
        ViewPager viewPager = findViewById(R.id.tab_pager);
        TabLayout tabLayout = findViewById(R.id.tab_layout);

        int index = tabIds.indexOf(tabId);
        // An id that is not in tabIds, such as BROWSER_ID in the landscape layout, resets the
        // saved curent_tab to the first id in the list.
        if (index < 0)
            AppSettings.instance.putInt("curent_tab", tabIds.get(0));

        viewPager.setCurrentItem(index, false);
        tabLayout.setScrollPosition(index, 0, true, true);
    }

    /**
     * Back never finishes the activity; it only moves the task to the background. Unless
     * "use_ignore_browserback" is set, Back is swallowed when the current tab handles it (the
     * browser goes up one folder). Key-up events go to super.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (action == KeyEvent.ACTION_DOWN) {
                    AppSettings settings = AppSettings.instance;
                    if (!settings.getBoolean("use_ignore_browserback", false)) {
                        boolean deleteFragment = false;
                        DocumentPickerFragment fragment = getCurrentFragment();
                        if (fragment != null && fragment.onBackPressed())
                            deleteFragment = true;
                        if (deleteFragment)
                            return true;
                    }
                    moveTaskToBack(true);
                    return true;
                }
                break;
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Called from onResume and works once per pause: onPause sets adPending and this method clears
     * it, so repeated calls do nothing until the next pause. It also waits until AdManager has
     * finished initializing.
     */
    public final void updateAdLayout() {
        if (!AdManager.initializeCompleted())
            return;

        if (!adPending)
            return;
        adPending = false;

        long expire = AdManager.preferencesGetExpire();
        Date epoch = new Date();
        // A stored expire time that is still in the future hides the ad area and releases any
        // banner. For example, an expiry ten minutes ahead gives a positive difference. The expire
        // value is the one migrated from REWARD_EXPIRE_TIME in onCreate.
        if (expire - epoch.getTime() > 0) {
            View view = findViewById(R.id.adLayout);
            view.setVisibility(View.GONE);
            if (adManager != null) {
                adManager.uninit();
                adManager = null;
            }
        } else {
            // Otherwise the area gets the ad height as its minimum height and is shown. The
            // AdManager is created on the first such call and only resumed on later ones.
            View view = findViewById(R.id.adLayout);
            int minHeight = AdManager.getAdHeight(this);
            view.setMinimumHeight(minHeight);
            view.setVisibility(View.VISIBLE);
            if (adManager == null) {
                adManager = new AdManager();
                adManager.init(this, view);
            } else {
                adManager.resume();
            }
        }
    }

    /**
     * Saves the selected tab's id, not its position, under curent_tab. The save is skipped while
     * tabRestorePending is set, so page changes before the restore in onGlobalLayout cannot
     * overwrite the saved tab.
     */
    @Override
    public void onPageSelected(int position) {
        if (tabRestorePending)
            return;
        int tabId = tabIds.get(position);
        AppSettings.instance.putInt("curent_tab", tabId);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Set in onCreate and cleared by the first onGlobalLayout, so the tab restore runs once even
     * though the listener stays registered until onDestroy.
     */
    public boolean tabRestorePending;

    /**
     * Restores the saved tab after the first layout pass, converting the saved id to a position
     * through tabIds. For example, a saved id of 2 with landscape tabIds [1,2,3,4] selects
     * position 1.
     */
    @Override
    public void onGlobalLayout() {
        if (tabRestorePending) {
            tabRestorePending = false;
            ViewPager viewPager = findViewById(R.id.tab_pager);
            TabLayout tabLayout = findViewById(R.id.tab_layout);

            AppSettings settings = AppSettings.instance;

            int tabId = settings.getInt("curent_tab", 0);
            int index = tabIds.indexOf(tabId);
            // A saved id that is not in the list, such as the browser id while the landscape
            // layout is active, is replaced in settings by the first listed id.
            if (index < 0) {
                tabId = tabIds.get(0);
                settings.putInt("curent_tab", tabId);
            }
            viewPager.setCurrentItem(index, false);
            tabLayout.setScrollPosition(index, 0, true, true);
        }
    }

    /**
     * Maps a MediaStore content URI to a file path. The numeric id is looked up in the external
     * audio table and the DATA column is read. Returns null for other authorities, for a missing
     * resolver or cursor, or when no row matches; the cursor is closed before returning.
     */
    public static String queryMediaPath(Context context, Uri uri) {
        ContentResolver resolver = context.getContentResolver();
        if (null == resolver) return null;

        String authority = uri.getAuthority();
        if (!MediaStore.AUTHORITY.equals(authority)) return null;

        long id = ContentUris.parseId(uri);
        String path = null;
        String sel = "_id=?";
        String[] selArgs = new String[]{String.valueOf(id)};
        Cursor cur = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, sel, selArgs, null);
        if (null == cur) return null;

        if (0 < cur.getCount()) {
            cur.moveToFirst();
            path = cur.getString(cur.getColumnIndex(MediaStore.MediaColumns.DATA));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // FOR Android 10
                if (path == null || path.isEmpty()) {
                    String volume = cur.getString(cur.getColumnIndex(MediaStore.MediaColumns.VOLUME_NAME));
                    String rel = cur.getString(cur.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH));
                    String name = cur.getString(cur.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
                }
            }
        }
        cur.close();
        return path;
    }

    /**
     * Also called directly by continueStartup with the launch intent. The mobile-data confirmation
     * action opens a yes/no dialog whose Yes goes to PlayConfirmListener. VIEW and MAIN intents
     * that carry data are resolved to a file path and played through onResult id 1.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the intent so getIntent returns it; continueStartup later replaces it with a
        // plain class intent, so the restart in onActivityResult does not replay the same data.
        setIntent(intent);

        if (intent == null)
            return;

        String action = intent.getAction();
        if (action == null)
            return;

        if (action.equals("jp.gr.java_conf.dbit.cndplayer.ACTION_MOBILE_CONFIRM_DIALOG")) {
            Resources resources = getResources();
            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setTitle(resources.getString(R.string.dialog_mobile_confirm_title))
                    .setMessage(resources.getString(R.string.dialog_mobile_confirm))
                    .setPositiveButton(resources.getString(R.string.text_yes), new PlayConfirmListener(this))
                    .setNegativeButton(resources.getString(R.string.text_no), null)
                    .show();
        } else if (action.equals(Intent.ACTION_VIEW) || action.equals(Intent.ACTION_MAIN)) {
            try {
                Uri uri = intent.getData();
                if (uri == null)
                    return;
                String path;
                path = uri.getPath();
                String scheme = uri.getScheme();
                // Only content URIs are rewritten: MediaStore URIs through queryMediaPath, and
                // other providers' paths through resolveExternalPath on Lollipop and later. Other
                // schemes keep uri.getPath().
                if (scheme != null && scheme.equals("content")) {
                    String authority = uri.getAuthority();
                    if (MediaStore.AUTHORITY.equals(authority)) {
                        // NOTE: MediaStoreのURIから実パスを取得
                        path = queryMediaPath(this, uri);
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            path = resolveExternalPath(path);
                        }
                    }
                }

                // The canonical path resolves symlinks and dot segments. When the file does not
                // exist, the whole URI string is given to FileEntry to obtain a path instead.
                File f = new File(path);
                path = f.getCanonicalPath();
                if (!f.exists()) {
                    FileEntry entry = new FileEntry(uri.toString());
                    path = entry.getPath();
                }
                onResult(null, 1, path, null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Works like toggleVideoSurface but for the use_show_controller flag: a change is saved and
     * the controller panel is shown or hidden. Asking to show when the panel is already shown
     * animates the video surface in instead.
     */
    public final void setShowController(boolean enabled) {
        AppSettings settings = AppSettings.instance;

        if (settings.getBoolean("use_show_controller", true) != enabled) {
            settings.putBoolean("use_show_controller", enabled, enabled);
            settings.save();
            FragmentController controller = getControllerFragment();
            controller.setControllerPanelVisible(enabled);
        } else if (enabled) {
            FragmentController controller = getControllerFragment();
            controller.animateVideoSurface(true);
        }
    }

    /**
     * Region hit by the latest ACTION_DOWN: 0 for the mini or openable controller, 1 for the video
     * layout, -1 for neither. Gesture callbacks read it because they only receive event
     * coordinates.
     */
    public int touchTarget = -1;

    /**
     * Hit test in screen coordinates against the view's bounds, with edge points counted as
     * inside. Views that are not VISIBLE never match.
     */
    public final boolean isPointInView(View view, float x, float y) {
        if (view.getVisibility() != View.VISIBLE)
            return false;

        int[] viewLoc = new int[2];
        view.getLocationOnScreen(viewLoc);
        float viewLocX = viewLoc[0];
        float viewLocY = viewLoc[1];
        float viewSizeWidth = view.getWidth();
        float viewSizeHeight = view.getHeight();

        boolean point = true;
        if (x < viewLocX) point = false;
        if (y < viewLocY) point = false;
        if (viewLocX + viewSizeWidth < x) point = false;
        if (viewLocY + viewSizeHeight < y) point = false;

        return point;
    }

    public GestureDetector gestureDetector;

    /**
     * Receives touches that no child view consumed. On DOWN the target is classified, and later
     * checks win, so the video layout overrides the controller where both contain the point. While
     * a long-press seek is running, MOVE updates the offset and UP commits it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            touchTarget = -1;
            float x = motionEvent.getX();
            float y = motionEvent.getY();

            if (isPointInView(findViewById(R.id.layout_controller_mini), x, y)) {
                touchTarget = 0;
            }
            if (isPointInView(findViewById(R.id.layout_controller_openable), x, y)) {
                touchTarget = 0;
            }
            if (isPointInView(findViewById(R.id.layout_video), x, y)) {
                touchTarget = 1;
            }
        }

        if (seeking) {
            if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                // Scales the horizontal drag so that a drag across the full overlay width equals
                // 1200 seconds. For example, with overlayWidth 1080 a 270 px drag to the right
                // gives 270*1200/1080 = 300 s, shown as +5:00.
                seekOffset = (int) ((motionEvent.getX() - pressX) * 1200.0F / overlayWidth);
                showSeekOverlay();
                FragmentController controller = getControllerFragment();
                // The preview adds the offset to the seek bar progress, in seconds, so the time
                // label shows where the seek would land.
                int position = controller.positionSeekBar.getProgress() + seekOffset;
                FragmentController.updateTimeText(controller.rootView, position, controller.durationSec);
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                // The overlay is removed from the same content frame that showSeekOverlay added it
                // to, and the accumulated offset is then sent to the controller as a relative
                // skip.
                seeking = false;
                if (seekOverlay != null) {
                    ViewGroup contentView = findViewById(android.R.id.content);
                    ViewGroup frameView = (ViewGroup) contentView.getChildAt(0);
                    frameView.removeView(seekOverlay);
                }
                seekOverlay = null;

                FragmentController controller = getControllerFragment();
                controller.sendSkip(seekOffset);
            }
        }

        // Every event, including those used for seeking, is also passed to the detector, so taps,
        // flings and long presses are still recognized.
        return gestureDetector.onTouchEvent(motionEvent);
    }

    /**
     * Drag-seek state: onLongPress starts it and onTouchEvent reads it. overlayWidth is measured
     * when the overlay is first added.
     */
    public boolean seeking = false;
    public float pressX;
    public int seekOffset = 0;
    public View seekOverlay = null;
    public int overlayWidth;

    /**
     * Gestures act only on the region stored in touchTarget; most controller gestures work only
     * while the full controller panel is hidden, that is while use_show_controller is false.
     */
    public final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        // A double tap on the controller with the panel hidden goes through the play button's own
        // click handler. The label is chosen before the click, so it names the action that was
        // taken.
        @Override
        public boolean onDoubleTap(MotionEvent motionEvent) {
            AppSettings settings = AppSettings.instance;
            if (touchTarget == 0 && !settings.getBoolean("use_show_controller", true)) {
                FragmentController controller = getControllerFragment();
                String text = controller.isPlaying() ? "Pause" : "Play";
                controller.onClick(controller.playButton);
                showToast(MainActivity.this, text);
            }
            return super.onDoubleTap(motionEvent);
        }

        // Classifies a fling by its dominant axis. A vertical fling needs less than 250 px of
        // sideways drift, more than 50 px of travel and more than 200 px/s. An upward fling shows
        // the controller panel or the video surface; a downward fling hides them. For example, 120
        // px up at 800 px/s over the controller calls setShowController(true).
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (e1 == null || e2 == null)
                return false;
            float x = Math.abs(e1.getX() - e2.getX());
            float y = Math.abs(e1.getY() - e2.getY());
            float vx = Math.abs(velocityX);
            float vy = Math.abs(velocityY);
            if (y > x) {
                if (x > 250) return false;
                if (e1.getY() - e2.getY() > 50 && vy > 200) {
                    if (touchTarget == 0) {
                        setShowController(true);
                    } else if (touchTarget == 1) {
                        FragmentController controller = getControllerFragment();
                        // While metadata is shown over the video, the fling is consumed without
                        // changing the surface.
                        if (controller.metadataVisible)
                            return true;
                        toggleVideoSurface(MainActivity.this, true);
                    }
                } else if (e2.getY() - e1.getY() > 50 && vy > 200) {
                    if (touchTarget == 0) {
                        setShowController(false);
                    } else if (touchTarget == 1) {
                        FragmentController controller = getControllerFragment();
                        if (controller.metadataVisible)
                            return true;
                        toggleVideoSurface(MainActivity.this, false);
                    }
                }
            } else {
                // A horizontal fling on the controller with the panel hidden needs less than 250
                // px of vertical drift. Right to left sends the rewind action to the service, and
                // left to right sends the skip action.
                AppSettings settings = AppSettings.instance;
                if (touchTarget == 0 && !settings.getBoolean("use_show_controller", true)) {
                    if (y > 250) return false;
                    if (e1.getX() - e2.getX() > 50 && vx > 200) {
                        // Rewind
                        showToast(MainActivity.this, "Rewind");
                        RadioPlayerService.sendCommand(getControllerFragment().context, "jp.gr.java_conf.dbit.cndplayer.ACTION_REWIND");
                    } else if (e2.getX() - e1.getX() > 50 && vx > 200) {
                        // FastForward
                        showToast(MainActivity.this, "FastForward");
                        RadioPlayerService.sendCommand(getControllerFragment().context, "jp.gr.java_conf.dbit.cndplayer.ACTION_SKIP");
                    }
                }
                if (touchTarget == 1) {
                    if (y > 250) return false;
                    if (e1.getX() - e2.getX() > 50 && vx > 200) {
                    } else if (e2.getX() - e1.getX() > 50 && vx > 200) {
                    }
                }
            }
            return true;
        }

        // Starts a drag-seek over the controller with the panel hidden: the press x is recorded,
        // the offset reset, playback paused with the seek_pause command if it was playing, and the
        // overlay shown at +0:00.
        @Override
        public void onLongPress(MotionEvent e) {
            AppSettings settings = AppSettings.instance;
            if (touchTarget == 0 && !settings.getBoolean("use_show_controller", true)) {
                seeking = true;
                pressX = e.getX();
                seekOffset = 0;
                FragmentController controller = getControllerFragment();
                if (controller.isPlaying()) {
                    Intent intent = new Intent("jp.gr.java_conf.dbit.cndplayer.ACTION_COMMAND");
                    intent.putExtra("command", "seek_pause");
                    RadioPlayerService.startServiceCompat(controller.context, intent);
                }
                showSeekOverlay();
            }
        }

        // A confirmed single tap, one that is not part of a double tap, over the video shows
        // metadata for current_path. It also sets metadataVisible, which then blocks vertical
        // flings on the video.
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (touchTarget == 1) {
                FragmentController controller = getControllerFragment();
                controller.metadataVisible = true;
                controller.showMetadata(AppSettings.instance.getString("current_path", null));
                return true;
            }
            return super.onSingleTapConfirmed(e);
        }
    };

    /**
     * Duration in seconds for each entry of the sleep dialog, by index: 0, 1800, 3600, 5400, 7200
     * and 10800, then -1 for the custom entry. The dialog items come from splitting
     * sleeptimer_table on commas, so the count and order of that string must match this array.
     */
    public final int[] sleepDurations = new int[]{
            0,
            1 * 60 * 30,
            1 * 60 * 60,
            1 * 60 * 90,
            2 * 60 * 60,
            3 * 60 * 60,
            -1,
    };

    public DialogInterface.OnClickListener sleepTimerListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Indexes outside the table are ignored.
            if (which < 0 || sleepDurations.length <= which)
                return;

            AppSettings settings = AppSettings.instance;

            int seconds = sleepDurations[which];
            // The custom entry opens SleepCustomDialog preset to the last custom minutes, 60 by
            // default. onActivityResult handles a result under the same request code.
            if (seconds == -1) {
                SleepCustomDialog fragment = new SleepCustomDialog();
                Bundle bundle = new Bundle();
                int min = settings.getInt("sleep_custom", 60);
                bundle.putInt("num", min);
                fragment.setArguments(bundle);
                FragmentManager manager = getSupportFragmentManager();
                fragment.show(manager, "sleep custom");
                fragment.setTargetFragment(null, REQUEST_CUSTOM_SLEEP);
                return;
            }

            // A preset is ignored when nothing is playing. An accepted preset is saved as
            // sleep_timer_current, so the shortcut button can reuse it with one tap.
            if (!getControllerFragment().isPlaying())
                return;

            settings.putInt("sleep_timer_current", sleepDurations[which]);
            settings.save();

            sendSleepCommand(MainActivity.this, sleepDurations[which]);
        }
    };

    /**
     * Sends the sleep command to the service with the duration in seconds; the shortcut button
     * sends -1 while a timer is running.
     */
    public static void sendSleepCommand(MainActivity activity, int duration) {
        Intent intent = new Intent("jp.gr.java_conf.dbit.cndplayer.ACTION_COMMAND");
        intent.putExtra("command", "sleep");
        intent.putExtra("sleep_time", duration);
        RadioPlayerService.startServiceCompat(activity, intent);
    }

    /**
     * Builds the list from the comma-separated resource string, so item positions line up with
     * sleepDurations.
     */
    public void showSleepDialog() {
        final CharSequence title = getResources().getText(R.string.action_sleeptimer).toString();
        final CharSequence[] items = getResources().getText(R.string.sleeptimer_table).toString().split(",");
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle(title);
        ad.setItems(items, sleepTimerListener);
        ad.create().show();
    }

    /**
     * Dispatcher keyed by id. The path argument carries the data for the request: a file path, a
     * number as text, or a flag. Command ids return -1, while query ids return a value: 700 the
     * permission state, 1000 the playing flag, 1004 the position in ms.
     */
    @Override /* DocumentPickerFragment.ResultHandler */
    public int onResult(DocumentPickerFragment fragment, int id, String path, String info) {
        switch (id) {
            // Ids 1 and 3 both call playTrack with the path and differ only in the second
            // argument, -1 or 0.
            case 1: {
                FragmentController controller = getControllerFragment();
                controller.playTrack(path, -1);
                return -1;
            }
            case 2: {
                // Stop request. A path of "cancel" sets the cancel extra on ACTION_STOP, and the
                // controller switches to its stopped display at once.
                FragmentController controller = getControllerFragment();
                boolean cancel = "cancel".equals(path);
                Intent intent = new Intent("jp.gr.java_conf.dbit.cndplayer.ACTION_STOP");
                intent.putExtra("cancel", cancel);
                RadioPlayerService.startServiceCompat(controller.context, intent);
                controller.showStoppedState();
                return -1;
            }
            case 3: {
                FragmentController controller = getControllerFragment();
                controller.playTrack(path, 0);
                return -1;
            }
            // Blocks the calling thread, polling every 100 ms while playerState reads Playing. An
            // interrupt returns at once.
            case 4: {
                // NOTE: 再生中の間は待機
                FragmentController controller = getControllerFragment();
                while (controller.playerState.equals(RadioPlayerService.PlayerState.Playing.toString()))
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ignored) {
                        return -1;
                    }
                return -1;
            }
            // Switches to playlist mode and plays the playlist's current track; nothing is played
            // when there is none.
            case 5: {
                FragmentController controller = getControllerFragment();
                AppSettings.instance.putBoolean("playlist_mode", true, true);
                String current = PlaylistFragment.getCurrentTrack();
                if (current == null)
                    return -1;
                controller.playFile(current, -1);
                return -1;
            }
            // 22 shows the path text as a toast, and 23 redraws the mode title.
            case 22:
                showMessage(path);
                return -1;
            case 23:
                updateModeTitle();
                return -1;
            // Rescans the folder at the top of the browser's dirInfoStack. When the folder is on a
            // known storage volume, the media scanner scans it for audio and video and reports to
            // MediaScanListener. Otherwise the browser saves and refreshes directly.
            case 100: {
                BrowserFragment browseFragment = findBrowserFragment();
                if (browseFragment == null)
                    return -1;
                FragmentActivity activity = browseFragment.getActivity();
                if (activity == null)
                    return -1;
                int idx = browseFragment.dirInfoStack.size() - 1;
                String selected = browseFragment.dirInfoStack.get(idx).path;
                ContainerHolder holder = new ContainerHolder(browseFragment);
                if (MediaStoreUtils.StorageVolumes.findVolume(activity, selected) != null) {
                    MediaScannerConnection.scanFile(activity, new String[]{selected}, new String[]{"audio/*", "video/*"}, new MediaScanListener(holder, activity));
                    return -1;
                }
                holder.fragment.saveAndRefresh();
                return -1;
            }
            // Clears the browser's playback cache before saving and refreshing.
            case 102: {
                BrowserFragment browseFragment = findBrowserFragment();
                if (browseFragment == null)
                    return -1;
                browseFragment.resetPlaybackCache();
                browseFragment.saveAndRefresh();
                return -1;
            }
            case 300: {
                PlaylistFragment playlistFragment = findPlaylistFragment();
                if (playlistFragment == null)
                    return -1;
                playlistFragment.refreshList();
                return -1;
            }
            // Adds the path to the playlist, then reuses request 300 to refresh the playlist view.
            case 302:
                PlaylistFragment.addToPlaylist(path);
                onResult(null, 300, null, null);
                return -1;
            // Loads a playlist chosen by extension. For .m3u the charset is detected and falls
            // back to MS932; .m3u8 is always read as UTF-8; .pls is parsed here; any other
            // extension reports a failure.
            case 304: {
                PlaylistFragment playlistFragment = findPlaylistFragment();
                if (playlistFragment == null)
                    return -1;
                if (path.endsWith(".m3u")) {
                    String encoding = DocumentPickerFragment.detectCharset(playlistFragment.getContext(), path);
                    if (encoding == null)
                        encoding = "MS932";
                    playlistFragment.loadPlaylist(path, encoding, true);
                    return -1;
                } else if (path.endsWith(".m3u8")) {
                    playlistFragment.loadPlaylist(path, "UTF8", true);
                    return -1;
                } else if (path.endsWith(".pls")) {
                    String encoding = DocumentPickerFragment.detectCharset(playlistFragment.getContext(), path);
                    if (encoding == null)
                        encoding = "UTF8";
                    // Entries are resolved against the playlist's own folder. The stored playlist
                    // is emptied and its index reset before parsing; the same list object, now
                    // filled, is saved again after the loop.
                    FileEntry entryWithPath = new FileEntry(path);
                    String parent = entryWithPath.getParentPath();
                    AppSettings settings = AppSettings.instance;
                    ArrayList<String> playlistList = new ArrayList<>();
                    PlaylistFragment.savePlaylistData(settings, playlistList);
                    settings.putInt("playlist_index", -1);
                    settings.putString("playlist_path", path);

                    try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(path), encoding))) {
                        // Only File lines inside the [playlist] section are read; any other
                        // [section] header stops reading until [playlist] appears again.
                        boolean active = false;
                        while (true) {
                            String readStr = br.readLine();
                            if (readStr == null)
                                break;
                            String trimmed = readStr.trim();
                            if (trimmed.indexOf('#') == 0)
                                continue;
                            if (trimmed.isEmpty())
                                continue;
                            if (trimmed.equals("[playlist]")) {
                                active = true;
                                continue;
                            }
                            // NOTE: 別のセクションに入ったら読み飛ばす
                            if (trimmed.indexOf('[') == 0) {
                                active = false;
                                continue;
                            }
                            // Takes the value after the first '=' and turns backslashes into
                            // slashes. For example, File1=music\a.mp3 with parent /sdcard becomes
                            // /sdcard/music/a.mp3, while a value starting with '/' is kept as
                            // absolute. Entries whose file does not exist are dropped.
                            if (active && trimmed.indexOf("File") == 0) {
                                String[] splitArray = trimmed.split("=", 2);
                                if (splitArray.length != 2)
                                    continue;
                                String rel = splitArray[1];
                                rel = rel.trim();
                                rel = rel.replace('\\', '/');
                                if (rel.indexOf('/') == 0) {
                                    entryWithPath = new FileEntry(rel);
                                } else {
                                    String target = parent + "/" + rel;
                                    entryWithPath = new FileEntry(target);
                                }
                                if (entryWithPath.exists())
                                    playlistList.add(entryWithPath.getPath());
                            }
                        }
                        PlaylistFragment.savePlaylistData(settings, playlistList);
                        playlistFragment.notifyCallback(5);
                        // A non-empty getCuelist result for the playlist path replaces
                        // playlist_path.
                        String tmp = settings.getCuelist(path);
                        if (!tmp.isEmpty())
                            settings.putString("playlist_path", tmp);
                    } catch (Exception exception) {
                        // On any read error, a message is sent through callback 22 and the
                        // playlist is cleared.
                        playlistFragment.notifyCallbackWithPath(22, "playlistの読み込みに失敗しました");
                        playlistFragment.clearPlaylist();
                    }
                    // On both success and failure, the change flag is set, settings are saved and
                    // the title is updated.
                    PlaylistFragment.playlistChanged = true;
                    settings.save();
                    playlistFragment.updateTitle();
                    return -1;
                } else {
                    playlistFragment.notifyCallbackWithPath(22, "playlistの読み込みに失敗しました");
                    return -1;
                }
            }
            case 305:
                selectTab(PLAYLIST_ID);
                return -1;
            // The path holds a position in ms. The cue list fragment is refreshed if it exists,
            // matched by exact class. When needsReload is set, it is cleared and the repeat point
            // for that position is sent, so the point is sent once per reload.
            case 400: {
                int positionMs = Integer.valueOf(path);
                AppSettings settings = AppSettings.instance;
                String currentPath = settings.getString("current_path", null);
                if (currentPath == null)
                    return -1;
                DocumentPickerFragment found = null;

                for (Fragment entry : getSupportFragmentManager().getFragments()) {
                    if (entry.getClass().equals(CueListFragment.class)) {
                        found = (DocumentPickerFragment) entry;
                        break;
                    }
                }
                CueListFragment cueFragment = (CueListFragment) found;
                if (cueFragment != null) {
                    cueFragment.refreshList();
                }

                if (CueListFragment.needsReload) {
                    CueListFragment.needsReload = false;
                    CueListFragment.sendRepeatPoint(this, positionMs);
                }
                return -1;
            }
            // 401 resets cue playback; 402 sends a repeat point at the position in ms given as
            // text.
            case 401:
                CueListFragment.resetPlayback(this);
                return -1;
            case 402:
                CueListFragment.sendRepeatPoint(this, Integer.valueOf(path));
                return -1;
            // Adds a cue at the position in ms. A visible cue list adds the cue itself. Otherwise
            // the cues are loaded, a cue at the same ms means nothing is added, and the new
            // untitled cue is inserted, sorted with CueComparator and saved. The repeat point is
            // then sent for the controller's current position, obtained through query 1004.
            case 403: {
                CueListFragment cueFragment = findCueListFragment();
                if (cueFragment != null && cueFragment.visible) {
                    cueFragment.addCue(Integer.valueOf(path));
                    return -1;
                }
                int positionMs = Integer.valueOf(path);
                List<CueListFragment.Cue> cueList = CueListFragment.loadCues();
                for (CueListFragment.Cue entry : cueList) {
                    if (entry.msec == positionMs)
                        return -1;
                }
                cueList.add(new CueListFragment.Cue(positionMs, ""));
                Collections.sort(cueList, new CueComparator());
                CueListFragment.saveCues(cueList);
                CueListFragment.viewActive = true;
                CueListFragment.sendRepeatPoint(this, onResult(null, 1004, null, null));
                return -1;
            }
            // Loads a cue sheet. FILE names the media file relative to the sheet's folder, TRACK
            // clears the title, TITLE sets the title for the INDEX lines that follow, and every
            // INDEX except 00 becomes a cue. On success the cues are stored under the media path,
            // that file is played and the cue tab selected; otherwise a failure toast is shown.
            case 404: {
                Context context = getApplicationContext();
                CueListFragment.viewActive = true;
                MediaTypes.MediaType filetype = MediaTypes.getMediaType(path);
                boolean success = false;
                if (filetype == MediaTypes.MediaType.CUEFILE) {
                    String encoding = DocumentPickerFragment.detectCharset(context, path);
                    if (encoding == null)
                        encoding = "UTF8";
                    FileEntry entryWithPath = new FileEntry(path);
                    String parent = entryWithPath.getParentPath();

                    List<CueListFragment.Cue> cueList = new ArrayList<>();
                    String source = null;
                    String currentTitle = "";

                    try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(path), encoding))) {
                        while (true) {
                            String readStr = br.readLine();
                            if (readStr == null)
                                break;
                            String trimmed = readStr.trim();

                            if (trimmed.isEmpty())
                                continue;
                            if (trimmed.indexOf("REM") == 0)
                                continue;

                            if (trimmed.indexOf("FILE") == 0) {
                                // The first group is greedy, so it keeps spaces inside the name:
                                // FILE "my song.wav" WAVE gives "my song.wav" (quotes then
                                // stripped) and WAVE. Audio, video, or raw audio of type BINARY is
                                // accepted; a non-matching FILE line or any other file type throws
                                // and fails the whole load.
                                Pattern pattern = Pattern.compile("FILE\\s+(.+)\\s+(.+)");
                                Matcher m = pattern.matcher(trimmed);
                                if (m.find()) {
                                    String matched = m.group(1);
                                    if (matched.indexOf('\'') == 0 || matched.indexOf('\"') == 0)
                                        matched = matched.substring(1, matched.length() - 1);
                                    source = parent + "/" + matched;
                                    entryWithPath = new FileEntry(source);
                                    filetype = entryWithPath.getType();
                                    if (filetype == MediaTypes.MediaType.AUDIO || filetype == MediaTypes.MediaType.VIDEO
                                            || m.group(2).equals("BINARY") && filetype == MediaTypes.MediaType.RAWAUDIO) {
                                        continue;
                                    }
                                }
                                throw new Exception();
                            }
                            // Resetting on TRACK gives a track without its own TITLE an empty
                            // title rather than the previous track's title.
                            if (trimmed.indexOf("TRACK") == 0)
                                currentTitle = "";
                            if (trimmed.indexOf("INDEX") == 0) {
                                // Times are mm:ss:ff with 75 frames per second. For example, INDEX
                                // 01 03:15:30 gives 180000 + 15000 + 30*1000/75 = 195400 ms. Index
                                // number 0, the pregap, is skipped.
                                Pattern pattern = Pattern.compile("INDEX\\s+(\\d+)\\s+(\\d+):(\\d+):(\\d+)");
                                Matcher m = pattern.matcher(trimmed);
                                if (m.find()) {
                                    if (Integer.valueOf(m.group(1)) == 0)
                                        continue;
                                    int min = Integer.valueOf(m.group(2));
                                    int sec = Integer.valueOf(m.group(3));
                                    int cent = Integer.valueOf(m.group(4));
                                    // NOTE: 1秒 = 75フレーム
                                    int msec = min * 60 * 1000 + sec * 1000 + (cent * 1000 / 75);
                                    if (msec >= 0)
                                        cueList.add(new CueListFragment.Cue(msec, currentTitle));
                                }
                            }
                            // Quotes are stripped only when the title starts with a quote, by
                            // dropping the first and last characters.
                            if (trimmed.indexOf("TITLE") == 0) {
                                Pattern pattern = Pattern.compile("TITLE\\s+(.+)");
                                Matcher m = pattern.matcher(trimmed);
                                if (m.find()) {
                                    currentTitle = m.group(1);
                                    if (currentTitle.indexOf('\'') == 0 || currentTitle.indexOf('\"') == 0)
                                        currentTitle = currentTitle.substring(1, currentTitle.length() - 1);
                                }
                            }
                        }
                        // A sheet without an accepted FILE line fails. The cues are then
                        // serialized and joined with commas in file order.
                        if (source == null)
                            throw new Exception();
                        StringBuilder sb = new StringBuilder();
                        if (cueList.size() > 0) {
                            String serialized = cueList.get(0).serialize();
                            sb.append(serialized);
                        }
                        for (int i = 1; i < cueList.size(); i++) {
                            String serialized = cueList.get(i).serialize();
                            sb.append(",");
                            sb.append(serialized);
                        }
                        AppSettings settings = AppSettings.instance;
                        settings.insertOrUpdateCuelist(source, sb.toString());
                        // current_path is set to the media file, so the success branch below plays
                        // that file.
                        settings.putString("current_path", source);
                        success = true;
                    } catch (Exception ignored) {
                    }
                }
                if (success) {
                    String currentPath = AppSettings.instance.getString("current_path", null);
                    if (currentPath == null)
                        return -1;
                    FragmentController controller = getControllerFragment();
                    controller.playFile(currentPath, -1);
                    selectTab(CUELIST_ID);
                } else {
                    showMessage(getString(R.string.cuesheet_failed));
                }

                return -1;
            }
            case 405:
                selectTab(CUELIST_ID);
                return -1;
            // Updates the highlighted cue row. The index is looked up again only when nothing is
            // playing or paused, or when neither repeat nor auto-skip is on; the service's cue
            // start, end and count follow the lookup.
            case 406: {
                CueListFragment cuelistFragment = findCueListFragment();
                if (cuelistFragment == null)
                    return -1;
                int positionMs = Integer.valueOf(path);
                int idx;

                idx = -1;
                if (!cuelistFragment.visible || cuelistFragment.rootView == null)
                    return -1;
                if (!RadioPlayerService.playingOrPaused) {
                    AppSettings settings = AppSettings.instance;
                    String current = settings.getString("current_path", null);
                    if (current != null && !current.isEmpty()) {
                        // findCueRange returns {start, end, index}, or null when no cue covers the
                        // position. While nothing is playing or paused, the index comes from the
                        // saved position of current_path. Otherwise, with repeat or auto-skip on,
                        // the service's cueCount is kept.
                        int[] result = CueListFragment.findCueRange(settings.getPosition(current));
                        if (result != null) {
                            RadioPlayerService.cueStart = result[0];
                            RadioPlayerService.cueEnd = result[1];
                            idx = result[2];
                            RadioPlayerService.cueCount = idx;
                        }
                    }
                } else if (RadioPlayerService.cueRepeat || RadioPlayerService.cueAutoSkip) {
                    idx = RadioPlayerService.cueCount;
                } else {
                    int[] result = CueListFragment.findCueRange(RadioPlayerService.getCurrentPosition());
                    if (result != null) {
                        RadioPlayerService.cueStart = result[0];
                        RadioPlayerService.cueEnd = result[1];
                        idx = result[2];
                        RadioPlayerService.cueCount = idx;
                    }
                }

                // Runs only when the index has changed. playingIndex keeps -1 when no cue matches,
                // but the redraw then targets row 0, provided the adapter has rows.
                if (CueListFragment.playingIndex != idx) {
                    ListView listView = cuelistFragment.rootView.findViewById(R.id.listView);
                    if (listView == null)
                        return -1;
                    CueListFragment.CueAdapter arrayAdapter = (CueListFragment.CueAdapter) listView.getAdapter();
                    if (arrayAdapter == null)
                        return -1;

                    CueListFragment.playingIndex = idx;

                    // refresh list
                    if (idx < 0)
                        idx = 0;
                    if (idx < arrayAdapter.getCount()) {
                        CueListFragment.CueItem item = (CueListFragment.CueItem) arrayAdapter.getItem(idx);
                        item.toggleChecked();
                        item.toggleChecked();
                        arrayAdapter.notifyDataSetChanged();
                    }
                }

                return -1;
            }
            // Rereads the on-air time option into CueListFragment; the list is redrawn only when
            // startOffsetSec is zero or more.
            case 407: {
                CueListFragment cuelistFragment = findCueListFragment();
                if (cuelistFragment == null)
                    return -1;
                AppSettings settings = AppSettings.instance;
                CueListFragment.showOnAirTime = settings.getBoolean("use_show_onair_time", false);
                if (CueListFragment.startOffsetSec >= 0) {
                    ListView listView = cuelistFragment.rootView.findViewById(R.id.listView);
                    if (listView == null)
                        return -1;
                    CueListFragment.CueAdapter arrayAdapter = (CueListFragment.CueAdapter) listView.getAdapter();
                    arrayAdapter.notifyDataSetChanged();
                }
                return -1;
            }
            // Finds the equalizer by the FragmentPagerAdapter tag "android:switcher:<pager
            // id>:<position>", falling back to a scan of all fragments. Bands are redrawn only
            // when the fragment is attached, has a view and is visible.
            case 500: {
                FragmentManager manager = getSupportFragmentManager();
                int position = tabIds.indexOf(EQUALIZER_ID);
                EqualizerFragment eqFragment = null;
                Fragment fragmentByTag;
                if (position >= 0 && (fragmentByTag = manager.findFragmentByTag("android:switcher:" + R.id.tab_pager + ":" + position)) instanceof EqualizerFragment) {
                    eqFragment = (EqualizerFragment) fragmentByTag;
                } else {
                    for (Fragment frag : manager.getFragments()) {
                        if (frag instanceof EqualizerFragment) {
                            eqFragment = (EqualizerFragment) frag;
                            break;
                        }
                    }
                }
                if (eqFragment == null || eqFragment.activity == null || eqFragment.rootView == null || !eqFragment.visible) {
                    return -1;
                }
                eqFragment.updateEqualizerBands();
                return -1;
            }
            // Same lookup for the video fragment, which then refreshes its state whenever it is
            // found.
            case 600: {
                FragmentManager manager = getSupportFragmentManager();
                int position = tabIds.indexOf(VIDEO_ID);
                VideoFragment videoFragment = null;
                Fragment fragmentByTag;
                if (position >= 0 && (fragmentByTag = manager.findFragmentByTag("android:switcher:" + R.id.tab_pager + ":" + position)) instanceof VideoFragment) {
                    videoFragment = (VideoFragment) fragmentByTag;
                } else {
                    for (Fragment frag : manager.getFragments()) {
                        if (frag instanceof VideoFragment) {
                            videoFragment = (VideoFragment) frag;
                            break;
                        }
                    }
                }
                if (videoFragment == null) {
                    return -1;
                }
                videoFragment.updateVideoState();
                return -1;
            }
            // Returns 0 while a permission request is pending or has just been started, and 1 once
            // access is granted.
            case 700:
                if (permissionRequesting)
                    return 0;
                if (!permissionGranted) {
                    requestStoragePermissions();
                    return 0;
                }
                return 1;
            case 1000: {
                FragmentController controller = getControllerFragment();
                return controller.isPlaying() ? 1 : 0;
            }
            case 1001: {
                FragmentController controller = getControllerFragment();
                controller.updateFileInfo("");
                return -1;
            }
            // The path holds a buffered position in ms, shown on the seek bar in seconds; for
            // example, "45000" sets a secondary progress of 45.
            case 1002: {
                FragmentController controller = getControllerFragment();
                int pos = Integer.parseInt(path);
                SeekBar seekBar = controller.positionSeekBar;
                if (seekBar != null) {
                    seekBar.setSecondaryProgress(pos / 1000);
                }
                return -1;
            }
            case 1003: {
                FragmentController controller = getControllerFragment();
                int pos = Integer.parseInt(path);
                controller.seekTo(pos);
                return -1;
            }
            // The controller keeps whole seconds, so the result is a multiple of 1000; 83 s gives
            // 83000.
            case 1004: {
                FragmentController controller = getControllerFragment();
                return controller.currentPositionSec * 1000;
            }
            case 1005: {
                FragmentController controller = getControllerFragment();
                controller.updateCueButton();
                return -1;
            }
            // A path of "1" shows the controller panel; any other text hides it.
            case 1006: {
                boolean showController = path.equals("1");
                setShowController(showController);
                return -1;
            }
        }
        return -1;
    }

    // NOTE: 外部ストレージのパス判別
    public String resolveExternalPath(String targetPath) {
        StringBuilder sb;
        String resolved = targetPath;
        try {
            String prefix, rem;
            Pattern pattern = Pattern.compile("/external_files/([^/]+)/(.+)");
            Matcher m = pattern.matcher(targetPath);
            if (!m.find())
                throw new Exception();
            prefix = m.group(1);
            rem = m.group(2);

            File[] files = getExternalFilesDirs(null);
            String prefixFound = null;
            for (File dir : files) {
                if (dir == null)
                    continue;
                String absolutePath = dir.getAbsolutePath();
                if (!Environment.isExternalStorageRemovable(dir))
                    continue;
                int idx = absolutePath.indexOf(prefix);
                if (idx < 0)
                    continue;
                // Keeps the dir path up to and including the volume name. For example,
                // /storage/1234-5678/Android/data/... with volume 1234-5678 and rest Music/a.mp3
                // gives /storage/1234-5678/Music/a.mp3.
                prefixFound = absolutePath.substring(0, prefix.length() + idx);
                break;
            }
            if (prefixFound != null) {
                resolved = prefixFound + "/" + rem;
            } else {
                if (prefix.equals("primary")) {
                    sb = new StringBuilder();
                    sb.append(Environment.getExternalStorageDirectory().getPath());
                    sb.append("/");
                    sb.append(rem);
                    resolved = sb.toString();
                } else {
                    throw new Exception();
                }
            }
        } catch (Exception ignored) {
            resolved = targetPath.replaceFirst("/external_files/", "/storage/");
        }
        return resolved;
    }

    /**
     * Dropped unless the activity is resumed. A call from another thread re-posts itself to the UI
     * thread, where the resumed check runs again before the toast is shown.
     */
    public final void showMessage(final String msg) {
        if (!resumed)
            return;

        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showMessage(msg);
                }
            });
            return;
        }

        if (statusToast != null)
            statusToast.cancel();
        statusToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        statusToast.setGravity(Gravity.CENTER, 0, 0);
        statusToast.show();
    }

    /**
     * Request code 30 is the one used by requestStoragePermissions; the flags are updated whatever
     * grantResults contain.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 30) {
            permissionGranted = true;
            permissionRequesting = false;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Below Android M the flags are set to granted straight away. From M on, if any one permission
     * is missing the whole set is requested, and permissionRequesting stays true until
     * onRequestPermissionsResult.
     */
    public final void requestStoragePermissions() {
        permissionRequesting = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : storagePermissions) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(storagePermissions, 30);
                    return;
                }
            }
        }
        permissionGranted = true;
        permissionRequesting = false;
    }

    /**
     * The custom sleep result is in minutes and is converted to seconds (45 gives 2700). It is
     * always saved as sleep_custom, but it is sent to the service only while playing. Request 32
     * with NEED_RESTART pushes the settings to the watch when enabled, notifies a running service,
     * and restarts the activity without animation.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CUSTOM_SLEEP) {
            if (resultCode == RESULT_OK) {
                int min = data.getIntExtra("num", 15);
                AppSettings settings = AppSettings.instance;
                settings.putInt("sleep_custom", min);
                if (!getControllerFragment().isPlaying())
                    return;
                int seconds = min * 60;
                settings.putInt("sleep_timer_current", seconds);
                settings.save();

                Intent intent = new Intent("jp.gr.java_conf.dbit.cndplayer.ACTION_COMMAND");
                intent.putExtra("command", "sleep");
                intent.putExtra("sleep_time", seconds);
                RadioPlayerService.startServiceCompat(this, intent);
            }
        } else if (requestCode == 32) {
            if (resultCode == RESULT_OK) {
                boolean restart = data.getBooleanExtra("NEED_RESTART", false);
                if (restart) {
                    AppSettings settings = AppSettings.instance;
                    if (settings.getBoolean("use_wearos_app", false)) {
                        WatchService.sendSettings(this);
                    }
                    if (DocumentPickerFragment.isServiceRunning(this)) {
                        Intent intent = new Intent("jp.gr.java_conf.dbit.cndplayer.ACTION_COMMAND");
                        intent.putExtra("command", "notify_update");
                        RadioPlayerService.startServiceCompat(this, intent);
                    }
                    // getIntent here is the plain class intent set by continueStartup, so the
                    // relaunch carries no view data.
                    Intent intent = getIntent();
                    overridePendingTransition(0, 0);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    finish();
                    overridePendingTransition(0, 0);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Landscape places the browser in fragment_left_window. Otherwise the pager tag for BROWSER_ID
     * is tried first, then a scan of all fragments; null when none is found.
     */
    public final BrowserFragment findBrowserFragment() {
        BrowserFragment fragment = (BrowserFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_left_window);
        if (fragment != null)
            return fragment;
        else {
            FragmentManager manager = getSupportFragmentManager();
            int position = tabIds.indexOf(BROWSER_ID);
            if (position >= 0) {
                String makeFragmentName = "android:switcher:" + R.id.tab_pager + ":" + position;
                Fragment frag = manager.findFragmentByTag(makeFragmentName);
                if (frag instanceof BrowserFragment)
                    return (BrowserFragment) frag;
            }
            for (Fragment entry : manager.getFragments()) {
                if (entry instanceof BrowserFragment) {
                    fragment = (BrowserFragment) entry;
                    break;
                }
            }
        }
        return fragment;
    }

    /**
     * Fetched from its fixed container on every call; the callers in this class dereference the
     * result directly.
     */
    public final FragmentController getControllerFragment() {
        return (FragmentController) getSupportFragmentManager().findFragmentById(R.id.fragment_controller);
    }

    /**
     * Every pager page is cast to DocumentPickerFragment, so each tab fragment must extend it.
     */
    public final DocumentPickerFragment getCurrentFragment() {
        FragmentManager manager = getSupportFragmentManager();
        // The tab strip is linked to the pager, so its selected position is also the pager
        // position used in the fragment tag.
        int selected = ((TabLayout) findViewById(R.id.tab_layout)).getSelectedTabPosition();
        String makeFragmentName = "android:switcher:" + R.id.tab_pager + ":" + selected;
        Fragment frag = manager.findFragmentByTag(makeFragmentName);
        if (frag == null)
            return null;
        return (DocumentPickerFragment) frag;
    }

    /**
     * Tries the pager tag for PLAYLIST_ID first, then any PlaylistFragment held by the manager;
     * returns null when neither exists.
     */
    public final PlaylistFragment findPlaylistFragment() {
        PlaylistFragment fragment = null;
        FragmentManager manager = getSupportFragmentManager();
        int position = tabIds.indexOf(PLAYLIST_ID);
        if (position >= 0) {
            String makeFragmentName = "android:switcher:" + R.id.tab_pager + ":" + position;
            Fragment frag = manager.findFragmentByTag(makeFragmentName);
            if (frag instanceof PlaylistFragment)
                return (PlaylistFragment) frag;
        }
        for (Fragment entry : manager.getFragments()) {
            if (entry instanceof PlaylistFragment) {
                fragment = (PlaylistFragment) entry;
                break;
            }
        }
        return fragment;
    }

    /**
     * Same lookup as for the playlist, applied to the cue list.
     */
    public final CueListFragment findCueListFragment() {
        CueListFragment fragment = null;
        FragmentManager manager = getSupportFragmentManager();
        int position = tabIds.indexOf(CUELIST_ID);
        if (position >= 0) {
            String makeFragmentName = "android:switcher:" + R.id.tab_pager + ":" + position;
            Fragment frag = manager.findFragmentByTag(makeFragmentName);
            if (frag instanceof CueListFragment)
                return (CueListFragment) frag;
        }
        for (Fragment entry : manager.getFragments()) {
            if (entry instanceof CueListFragment) {
                fragment = (CueListFragment) entry;
                break;
            }
        }
        return fragment;
    }

    /**
     * Tab ids used to index tabTitles and stored in tabIds; in landscape the pager positions are
     * offset from these ids.
     */
    final static int BROWSER_ID = 0;
    final static int PLAYLIST_ID = 1;
    final static int CUELIST_ID = 2;
    final static int EQUALIZER_ID = 3;
    final static int VIDEO_ID = 4;

    /**
     * Set in onPause and consumed by updateAdLayout, so ads are refreshed once after each pause.
     */
    public boolean adPending = false;
    public AdManager adManager = null;

    /**
     * Sets up settings, theme, orientation, media extensions, the notification channel, gestures,
     * the shortcut buttons and the tab pager. Startup then continues in continueStartup, either
     * directly or after the consent callback.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        active = true;
        // Saved fragment state and the focused view id are removed before super.onCreate, so the
        // framework does not restore old fragments; the pager pages and the browser pane are
        // created afresh below.
        if (savedInstanceState != null) {
            Bundle extra = savedInstanceState.getBundle("android:viewHierarchyState");
            if (extra != null)
                extra.remove("android:focusedViewId");
            savedInstanceState.remove("android:support:fragments");
            savedInstanceState.remove("android:fragments");
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        new MediaTypes();
        FragmentManager fragmentManager;

        // NOTE: 設定
        Context applicationContext = getApplicationContext();
        // Creates the settings singleton; the code that follows reads it through
        // AppSettings.instance.
        AppSettings.getInstance(applicationContext);
        AppSettings settings = AppSettings.instance;

        // Theme
        UiModeManager uiModeManager = (UiModeManager) this.getSystemService(Context.UI_MODE_SERVICE);
        if (uiModeManager != null) {
            // Theme 0 forces light, 1 forces dark, and any other value follows the system. Both
            // AppCompat and the system UI mode manager are set.
            int theme = settings.getInt("theme", 0);
            if (theme == 0) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                uiModeManager.setNightMode(UiModeManager.MODE_NIGHT_NO);
            } else if (theme == 1) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                uiModeManager.setNightMode(UiModeManager.MODE_NIGHT_YES);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                uiModeManager.setNightMode(UiModeManager.MODE_NIGHT_AUTO);
            }
        }

        isTablet = getResources().getBoolean(R.bool.isTablet);
        if (!isTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            isTablet = true;
        }
        // Phones are locked to portrait above, so their orientation is recorded as portrait
        // whatever the current configuration says.
        orientation = isTablet ? getResources().getConfiguration().orientation : Configuration.ORIENTATION_PORTRAIT;

        // With the VLC library the file extensions come from its audio and video lists; otherwise
        // a short fixed list is used.
        if (PlayerBase.isVlcLibrary()) {
            MediaTypes.audioExtensions = Extensions.AUDIO.toArray(new String[1]);
            MediaTypes.videoExtensions = Extensions.VIDEO.toArray(new String[1]);
        } else {
            MediaTypes.audioExtensions = new String[]{
                    ".mp3", ".m4a", ".wav", ".aac", ".ogg", ".flac",
            };
            MediaTypes.videoExtensions = new String[]{
                    ".mp4",
            };
        }

        // NOTE: 通知チャンネル設定
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel("controller", getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            manager.createNotificationChannel(channel);
        }

        // Created before any touch can arrive, because onTouchEvent passes every event to it
        // without a null check.
        gestureDetector = new GestureDetector(this, gestureListener);
        applicationContext = this.getApplicationContext();
        DocumentPickerFragment.loadStorageVolumes(applicationContext);
        CueListFragment.initSoundPool(this);

        ImageButton sleepShortcut = findViewById(R.id.imageButton_shortcut_sleep);
        // A tap cancels a running timer. Otherwise it reuses the last accepted preset, or opens
        // the dialog when none is stored. A long press always opens the dialog.
        sleepShortcut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentController controller = getControllerFragment();
                boolean sleeping = controller.sleepTimer != null;
                if (sleeping) {
                    sendSleepCommand(MainActivity.this, -1);
                } else {
                    AppSettings settings = AppSettings.instance;
                    int duration = settings.getInt("sleep_timer_current", -1);
                    if (duration < 0)
                        showSleepDialog();
                    else
                        sendSleepCommand(MainActivity.this, duration);
                }
            }
        });

        sleepShortcut.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                showSleepDialog();
                return true;
            }
        });
        sleepShortcut.setVisibility(settings.getBoolean("shortcut_sleep", false) ? View.VISIBLE : View.GONE);

        ImageButton volumeShortcut = findViewById(R.id.imageButton_shortcut_volume);
        volumeShortcut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VolumeDialogFragment fragment = new VolumeDialogFragment();
                FragmentManager manager = getSupportFragmentManager();
                fragment.show(manager, "dialog volume");
            }
        });
        volumeShortcut.setVisibility(settings.getBoolean("shortcut_volume", false) ? View.VISIBLE : View.GONE);

        // メインビュー
        // NOTE: ボタン動作
        ImageButton menuButton = findViewById(R.id.imageButton_menu);
        menuButton.setVisibility(View.GONE);
        menuButton.setOnClickListener(this);
        menuButton.setVisibility(View.VISIBLE);

        fragmentManager = getSupportFragmentManager();
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        ViewPager viewPager = findViewById(R.id.tab_pager);

        // Landscape leaves out the browser tab, because a BrowserFragment is added to the left
        // pane further below.
        tabIds.clear();
        if (!isLandscape())
            tabIds.add(BROWSER_ID);
        tabIds.add(PLAYLIST_ID);
        tabIds.add(CUELIST_ID);
        tabIds.add(EQUALIZER_ID);
        tabIds.add(VIDEO_ID);

        MainPagerAdapter tabPagerAdapter = new MainPagerAdapter(this, fragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        viewPager.setAdapter(tabPagerAdapter);
        viewPager.addOnPageChangeListener(this);
        tabLayout.setupWithViewPager(viewPager);

        // NOTE: restore tab
        tabRestorePending = true;
        // The saved tab is restored in onGlobalLayout after the first layout pass, not here.
        tabLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);

        if (isLandscape()) {
            BrowserFragment newFragment = new BrowserFragment();
            fragmentManager.beginTransaction().add(R.id.fragment_left_window, newFragment, "fragment_browser").commit();
        }

        // Each tab gets a custom view with a hidden badge and a title looked up by tab id, so
        // positions map to titles through tabIds.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab == null)
                break;
            View tabView = View.inflate(this, R.layout.tab1_tab, null);
            if (tabView == null)
                break;
            tab.setCustomView(tabView);

            ImageView imageView = tabView.findViewById(R.id.tab_badge);
            imageView.setVisibility(View.GONE);

            TextView textView = tabView.findViewById(R.id.tab_text);
            textView.setText(tabTitles[tabIds.get(i)]);
        }

        // Runs after the custom tab views exist, so the portrait badges can be set.
        updateModeTitle();

        // 広告設定の移行
        AdManager.preferencesInit(this);
        settings = AppSettings.instance;
        int gdpr = settings.getInt("GDPR", -1);
        if (gdpr != -1) {
            AdManager.preferencesSetGDPR(gdpr);
            settings.remove("GDPR");
        }
        long expire = -1;
        try {
            expire = settings.json.getLong("REWARD_EXPIRE_TIME");
        } catch (JSONException ignored) {
        }
        if (expire != -1) {
            AdManager.preferencesSetExpire(expire);
            settings.remove("REWARD_EXPIRE_TIME");
        }

        // NOTE: GDPR同意
        adPending = false;
        // Only a stored GDPR value of 0 triggers the consent info update, and continueStartup then
        // waits for its callback; any other value continues at once.
        int gdprResult = AdManager.preferencesGetGDPR();
        if (gdprResult == 0) {
            String[] publisherIds = {"pub-XXXXXXXXXXXXXXXX"};
            ConsentInformation consentInformation = ConsentInformation.getInstance(this);
            ConsentInfoUpdateListener consentInfoUpdateListener = new ConsentInfoUpdateListener() {
                @Override
                public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                    if (!active)
                        return;

                    // User's consent status successfully updated.
                    if (ConsentInformation.getInstance(getApplicationContext()).isRequestLocationInEeaOrUnknown()) {
                        int ordinal = consentStatus.ordinal();
                        if (ordinal != 1 && ordinal != 2) {
                            URL privacyUrl = null;
                            try {
                                privacyUrl = new URL("https://policy.example/privacy_policy_musicplayer.html");
                            } catch (MalformedURLException e) {
                                e.printStackTrace();
                            }
                            consentForm = new ConsentForm.Builder(MainActivity.this, privacyUrl).withListener(new GdprConsentListener(MainActivity.this))
                                    .withPersonalizedAdsOption().withNonPersonalizedAdsOption().build();
                            if (consentForm != null) {
                                consentForm.load();
                                return;
                            }
                        }
                    } else {
                        AdManager.preferencesSetGDPR(3);
                    }
                    continueStartup();
                }

                @Override
                public void onFailedToUpdateConsentInfo(String errorDescription) {
                    if (!active)
                        return;

                    // User's consent status failed to update.
                    continueStartup();
                }
            };
            consentInformation.requestConsentInfoUpdate(publisherIds, consentInfoUpdateListener);
        } else {
            continueStartup();
        }
    }

    public ConsentForm consentForm;

    /**
     * Requests storage access, starts ad initialization, and handles the launch intent. The intent
     * is then replaced with one naming only this class, so later getIntent calls carry no action
     * or data.
     */
    public void continueStartup() {
        requestStoragePermissions();
        AdManager.initialize(this, false, new AdCompletionListener(this));
        onNewIntent(getIntent());
        Intent intent = new Intent();
        String packageName = getPackageName();
        StringBuilder sb = new StringBuilder(packageName).append(".");
        sb.append(getLocalClassName());
        intent.setClassName(packageName, sb.toString());
        setIntent(intent);
    }

    /**
     * The overlay is created on first use and added to the content's first child; overlayWidth is
     * taken from that frame for the drag scaling. The label shows the offset as signed minutes and
     * seconds, so -75 gives -1:15.
     */
    public final void showSeekOverlay() {
        if (seekOverlay == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT);

            seekOverlay = View.inflate(this, R.layout.overlay_seek, null);

            ViewGroup contentView = findViewById(android.R.id.content);
            ViewGroup frameView = (ViewGroup) contentView.getChildAt(0);
            frameView.addView(seekOverlay, layoutParams);
            overlayWidth = frameView.getWidth();
        }
        int os = Math.abs(seekOffset);
        int sec = os % 60;
        int min = os / 60;
        char sign = seekOffset >= 0 ? '+' : '-';
        String text = String.format(Locale.US, "%c%d:%02d", sign, min, sec);
        TextView textView = seekOverlay.findViewById(R.id.textView);
        textView.setText(text);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A consent lookup still running then leaves this activity alone.
        active = false;
        if (adManager != null) {
            adManager.uninit();
            adManager = null;
        }

        // The layout listener added in onCreate is removed here. The settings singleton is then
        // saved and released.
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        ViewTreeObserver viewTreeObserver = tabLayout.getViewTreeObserver();
        viewTreeObserver.removeOnGlobalLayoutListener(this);

        if (AppSettings.instance != null) {
            AppSettings.instance.save();
            AppSettings.release();
        }
    }

    /**
     * The headset hook and media play/pause keys toggle playback through the controller's play
     * button; other keys return false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            FragmentController controller = getControllerFragment();
            controller.onClick(controller.playButton);
            return true;
        }
        return false;
    }

    /**
     * Marks ads for a refresh on the next onResume and stops showMessage from showing toasts while
     * paused.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (adManager != null) {
            adManager.pause();
        }
        adPending = true;
        resumed = false;
    }

    /**
     * Setting resumed first lets messages raised during the ad update be shown.
     */
    @Override
    public void onResume() {
        super.onResume();

        resumed = true;

        updateAdLayout();
    }

    /**
     * Uses the same menu resource as the popup. The selected item is passed to the current tab's
     * fragment, and false is returned when no fragment is found.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_main_drawer, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Fragment fragment = getCurrentFragment();
        if (fragment != null)
            return fragment.onContextItemSelected(item);
        return false;
    }

    /**
     * The menu button opens the popup with the on-air time and controller items checked from
     * settings; the selection goes to MainMenuListener.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.imageButton_menu: {
                PopupMenu popup = new PopupMenu(this, view);
                popup.getMenuInflater().inflate(R.menu.activity_main_drawer, popup.getMenu());
                popup.getMenu().findItem(R.id.menu_item_onair_time).setChecked(AppSettings.instance.getBoolean("use_show_onair_time", false));
                popup.getMenu().findItem(R.id.menu_item_switch_controller).setChecked(AppSettings.instance.getBoolean("use_show_controller", true));
                popup.setOnMenuItemClickListener(new MainMenuListener(this));
                popup.show();
            }
            break;
        }
    }
}
