/*
 * On click, this reads the service's current playback position and passes it as a decimal string
 * to the fragment controller's callback under code 403.
 */
package app.player.ui;

import android.view.View;

import jp.gr.java_conf.dbit.cndplayer.FragmentController;
import jp.gr.java_conf.dbit.cndplayer.RadioPlayerService;

public class CommandClickListener
        implements View.OnClickListener {

    public final FragmentController controller;

    @Override
    public void onClick(
            View v) {

        int position = RadioPlayerService.getCurrentPosition();
        this.controller.notifyCallbackWithPath(403, String.valueOf(position));
    }

    public CommandClickListener(FragmentController controller) {
        this.controller = controller;
    }
}
