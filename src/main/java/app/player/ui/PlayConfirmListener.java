package app.player.ui;

import android.content.DialogInterface;

import jp.gr.java_conf.dbit.cndplayer.MainActivity;
import jp.gr.java_conf.dbit.cndplayer.RadioPlayerService;

/**
 * Dialog button that confirms playback: sets RadioPlayerService.mobileConfirmed,
 * sends the ACTION_PLAY command and shows the pause icon.
 */
public class PlayConfirmListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public PlayConfirmListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface d, int which) {
        RadioPlayerService.mobileConfirmed = true;
        RadioPlayerService.sendCommand(activity, "jp.gr.java_conf.dbit.cndplayer.ACTION_PLAY");
        activity.getControllerFragment().showPauseIcon();
    }
}
