/*
 * When an ad finishes, this marks an ad as pending on the owning activity and asks the activity to
 * rebuild its ad layout.
 */
package app.player.ui;

import jp.gr.java_conf.dbit.admanager.AdManager;
import jp.gr.java_conf.dbit.cndplayer.MainActivity;

public class AdCompletionListener
        implements AdManager.OnAdCompletionListener {

    public final MainActivity activity;

    @Override
    public void onCompletion() {
        this.activity.adPending = true;
        this.activity.updateAdLayout();
    }

    public AdCompletionListener(MainActivity activity) {
        this.activity = activity;
    }
}
