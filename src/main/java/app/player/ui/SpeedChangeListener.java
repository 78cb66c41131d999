/*
 * When a speed preset button is checked, looks up its speed in preferences and stores it as the
 * current speed. While the play button is labeled pause, it also sends that speed to the player
 * service at once.
 */
package app.player.ui;

import android.content.Intent;
import android.widget.RadioGroup;

import jp.gr.java_conf.dbit.cndplayer.ActivitySettingButton;
import jp.gr.java_conf.dbit.cndplayer.FragmentController;
import jp.gr.java_conf.dbit.cndplayer.R;
import jp.gr.java_conf.dbit.cndplayer.RadioPlayerService;

/**
 * Speed preset RadioGroup listener. Stores the preset speed of the checked button
 * (from the ActivitySettingButton speed-button pref keys) and, while the pause button
 * is shown, sends it to RadioPlayerService as the "speed" command.
 */
public class SpeedChangeListener implements RadioGroup.OnCheckedChangeListener {

    public final FragmentController controller;

    public SpeedChangeListener(FragmentController controller) {
        this.controller = controller;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // speedButtonIds, speedPresetLabels and speedPresetKeys are indexed in parallel. A
        // checkedId not in the list changes nothing.
        for (int j = 0; j < controller.speedButtonIds.length; j++) {
            if (controller.speedButtonIds[j] == checkedId) {
                AppSettings prefs = AppSettings.instance;
                String value = controller.getResources().getText(ActivitySettingButton.speedPresetLabels[j]).toString();
                // The label text is the fallback when the key has no stored value. Whichever
                // string is used must parse as a float, or parseFloat throws
                // NumberFormatException.
                float speedValue = Float.parseFloat(prefs.getString(ActivitySettingButton.speedPresetKeys[j], value));
                prefs.putFloat("speed", speedValue);
                // Otherwise the speed is only stored and the service is not told.
                if (controller.playButton.getContentDescription().equals(controller.getResources().getText(R.string.pause))) {
                    Intent intent = new Intent("jp.gr.java_conf.dbit.cndplayer.ACTION_COMMAND");
                    intent.putExtra("command", "speed");
                    intent.putExtra("speed", speedValue);
                    RadioPlayerService.startServiceCompat(controller.context, intent);
                }
                break;
            }
        }
    }
}
