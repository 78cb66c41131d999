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
        controller.seekPositionSec = progress;
        FragmentController.updateTimeText(controller.rootView, progress, controller.durationSec);
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
        controller.seekBarTracking = true;
        // Starts at the thumb's position, so a release without a move still seeks and resumes.
        controller.seekPositionSec = bar.getProgress();
        Intent intent = new Intent("jp.gr.java_conf.dbit.cndplayer.ACTION_COMMAND");
        intent.putExtra("command", "seek_pause");
        RadioPlayerService.startServiceCompat(controller.context, intent);
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
        controller.seekBarTracking = false;
        int cached = controller.seekPositionSec;
        if (cached >= 0) {
            controller.suppressProgressUpdate = true;
            controller.seekTo(cached * 1000);
        }
    }
}
