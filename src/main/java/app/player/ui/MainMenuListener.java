/*
 * Handles the main popup menu by item id. It launches screens, dialogs and the store page, runs
 * the exit path, and toggles two checkable items.
 */
package app.player.ui;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;

import java.util.Iterator;

import jp.gr.java_conf.dbit.cndplayer.ActivitySetting;
import jp.gr.java_conf.dbit.cndplayer.ActivitySettingButton;
import jp.gr.java_conf.dbit.cndplayer.MainActivity;
import jp.gr.java_conf.dbit.cndplayer.R;
import jp.gr.java_conf.dbit.cndplayer.RadioPlayerService;

/**
 * Menu item listener for MainActivity's menu.
 * Branches by item id: sleep timer, volume dialog, onair-time toggle, controller
 * toggle, settings, button-settings, store, reward-ad, exit (stops the service first
 * when RadioPlayerService.playingOrPaused is set).
 */
public class MainMenuListener implements androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener {

    public final MainActivity activity;

    public MainMenuListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Each case returns, so no branch falls through to the next; unmatched ids end at the
        // final return false.
        switch (item.getItemId()) {
            case R.id.action_store: {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(new StringBuilder("market://details?id=").append(activity.getPackageName()).toString()));
                activity.startActivity(intent);
                return true;
            }
            case R.id.action_settings: {
                // Settings are saved before either settings screen opens. Both screens use request
                // code 32, so the result cannot be told apart by code alone.
                AppSettings.instance.save();
                Intent intent = new Intent(activity.getApplicationContext(),
                        ActivitySetting.class);
                activity.startActivityForResult(intent, 32);
                return true;
            }
            case R.id.action_settings_button: {
                AppSettings.instance.save();
                Intent intent = new Intent(activity.getApplicationContext(),
                        ActivitySettingButton.class);
                activity.startActivityForResult(intent, 32);
                return true;
            }
            case R.id.action_volume: {
                VolumeDialogFragment dialog = new VolumeDialogFragment();
                dialog.show(activity.getSupportFragmentManager(), "dialog volume");
                // Volume and sleep timer return false even though they are handled, so the click
                // is reported as not consumed.
                return false;
            }
            case R.id.action_sleeptimer: {
                activity.showSleepDialog();
                return false;
            }
            case R.id.action_exit: {
                // running is true only if RadioPlayerService appears among the running services
                // and its playingOrPaused flag is set. The first matching entry ends the scan.
                boolean running = false;
                Iterator<ActivityManager.RunningServiceInfo> it =
                        ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                                .getRunningServices(Integer.MAX_VALUE).iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    ActivityManager.RunningServiceInfo service = it.next();
                    if (RadioPlayerService.class.getName().equals(service.service.getClassName())) {
                        running = RadioPlayerService.playingOrPaused;
                        break;
                    }
                }
                // A playing or paused service is sent the stop action with cancel = true, and
                // ShutdownRunnable runs on a new thread. Settings are saved only on the other
                // path, before FinishRunnable.
                if (running) {
                    Intent shutdownIntent = new Intent("jp.gr.java_conf.dbit.cndplayer.ACTION_STOP");
                    shutdownIntent.putExtra("cancel", true);
                    RadioPlayerService.startServiceCompat(activity, shutdownIntent);
                    new Thread(new ShutdownRunnable(activity)).start();
                    return true;
                }
                AppSettings.instance.save();
                new Thread(new FinishRunnable(activity)).start();
                return true;
            }
            case R.id.menu_item_switch_controller: {
                // Checkable menu items do not toggle themselves on click, so the state is flipped
                // here and the new value is read back.
                item.setChecked(!item.isChecked());
                boolean controllerChecked = item.isChecked();
                activity.setShowController(controllerChecked);
                return true;
            }
            case R.id.action_ad: {
                RewardAdDialog dialog = new RewardAdDialog();
                // No target fragment is set; request code 33.
                dialog.setTargetFragment(null, 33);
                dialog.show(activity.getSupportFragmentManager(), "Banner ad removal ad");
                return true;
            }
            case R.id.menu_item_onair_time: {
                item.setChecked(!item.isChecked());
                boolean checked = item.isChecked();
                AppSettings prefs = AppSettings.instance;
                prefs.putBoolean("use_show_onair_time", checked, checked);
                prefs.save();
                activity.onResult(null, 1001, null, null);
                return true;
            }
        }
        return false;
    }
}
