/*
 * Holds a MainActivity and calls finish on it each time it is run.
 */
package app.player.ui;

import jp.gr.java_conf.dbit.cndplayer.MainActivity;

public class FinishRunnable implements Runnable {

    public final MainActivity activity;

    public FinishRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.finish();
    }
}
