/*
 * Handles the controller fragment's popup menu. It opens full-screen video with the current play
 * state and toggles on-air time, the video surface and the controller panel. The two setting
 * toggles save their state before updating the UI.
 */
package app.player.ui;

import android.content.Intent;
import android.view.MenuItem;

import jp.gr.java_conf.dbit.cndplayer.FragmentController;
import jp.gr.java_conf.dbit.cndplayer.R;
import jp.gr.java_conf.dbit.cndplayer.VideoActivity;
import jp.gr.java_conf.dbit.cndplayer.WatchService;

/**
 * Menu item listener for FragmentController's popup menu.
 * Branches by item id: fullscreen (video intent), toggle show-onair-time, toggle
 * show-video, toggle show-controller.
 */
public class OptionsMenuListener implements androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener {

    public final FragmentController controller;

    public OptionsMenuListener(FragmentController controller) {
        this.controller = controller;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_fullscreen: {
                Intent intent = new Intent(controller.context, VideoActivity.class);
                // is_play is true when notifyCallback(1000) returns anything other than 0.
                intent.putExtra("is_play", controller.notifyCallback(1000) != 0);
                controller.startActivity(intent);
                return true;
            }
            case R.id.menu_item_onair_time: {
                item.setChecked(!item.isChecked());
                boolean checked = item.isChecked();
                AppSettings prefs = AppSettings.instance;
                prefs.putBoolean("use_show_onair_time", checked, checked);
                prefs.save();
                // The changed setting is pushed to the watch only when the use_wearos_app
                // preference is on.
                if (prefs.getBoolean("use_wearos_app", false)) {
                    WatchService.sendSettings(controller.getContext());
                }

                // Callback 1001 and then 407 are both sent after the preference is saved.
                controller.notifyCallback(1001);


                controller.notifyCallback(407);
                return true;
            }
            case R.id.menu_item_show_video: {
                item.setChecked(!item.isChecked());
                // Unlike the other two toggles, the video toggle is not stored in preferences.
                controller.animateVideoSurface(item.isChecked());
                return true;
            }
            case R.id.menu_item_switch_controller: {
                item.setChecked(!item.isChecked());
                boolean checked = item.isChecked();
                AppSettings prefs = AppSettings.instance;
                prefs.putBoolean("use_show_controller", checked, checked);
                prefs.save();
                controller.setControllerPanelVisible(checked);
                return true;
            }
        }
        return false;
    }
}
