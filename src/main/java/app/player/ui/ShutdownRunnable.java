/*
 * Waits for the controller fragment to stop playing, polling every 100 ms for at most about three
 * seconds, then saves the settings and finishes the activity.
 */
package app.player.ui;

import jp.gr.java_conf.dbit.cndplayer.FragmentController;
import jp.gr.java_conf.dbit.cndplayer.MainActivity;

public class ShutdownRunnable implements Runnable {
	public final MainActivity activity;
	public ShutdownRunnable(MainActivity activity) {
		this.activity = activity;
	}
	public void run() {
		FragmentController fc = activity.getControllerFragment();
		long stopWatch = System.currentTimeMillis();
		while(fc.isPlaying()) {
			long delta = System.currentTimeMillis() - stopWatch;
			// A negative delta, from the clock moving back, also ends the wait.
			if(delta < 0 || delta > 3000) {
				break;
			}
			try {
				Thread.sleep(100);
			} catch(InterruptedException e) {
				break;
			}
		}
		AppSettings.instance.save();
		this.activity.finish();
	}
}
