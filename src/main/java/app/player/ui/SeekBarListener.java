package app.player.ui;

import android.content.Intent;
import android.widget.SeekBar;

import jp.gr.java_conf.dbit.cndplayer.FragmentController;
import jp.gr.java_conf.dbit.cndplayer.RadioPlayerService;

/**
 * SeekBar touch tracker. onProgressChanged caches the progress and updates the time text;
 * onStartTrackingTouch pauses for seeking; onStopTrackingTouch seeks to the cached position.
 */
public class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

    public final FragmentController controller;

    public SeekBarListener(FragmentController controller) {
        this.controller = controller;
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        controller.unusedCounter = progress;
        FragmentController.updateTimeText(controller.timeView, progress, controller.durationSec);
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
        controller.seekBarTracking = true;
        controller.unusedCounter = -1;
        Intent intent = new Intent("jp.gr.java_conf.dbit.cndplayer.ACTION_COMMAND");
        intent.putExtra("command", "seek_pause");
        RadioPlayerService.startServiceCompat(controller.context, intent);
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
        controller.seekBarTracking = false;
        int cached = controller.unusedCounter;
        if (cached >= 0) {
            controller.suppressProgressUpdate = true;
            controller.seekTo(cached * 1000);
        }
    }
}
