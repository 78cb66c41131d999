/*
 * Waits until the FragmentController stops playing, polling every 100 ms for up to 3 seconds, then
 * posts the given action to the UI thread. Because it sleeps while waiting, run belongs on a
 * background thread.
 */
package app.player.ui;

import jp.gr.java_conf.dbit.cndplayer.FragmentController;
import jp.gr.java_conf.dbit.cndplayer.R;

/**
 * FragmentControllerの完了を待ってからタスクを実行する
 */
public class WaitForFragmentRunnable implements Runnable {
  public WaitForFragmentRunnable(BrowserFragment fragment, Runnable runnable) {
    owner = fragment;
    action = runnable;
  }

  @Override
  public void run() {
    FragmentController controller = (FragmentController) owner.getFragmentManager().findFragmentById(R.id.fragment_controller);

    long started = System.currentTimeMillis();
    while (controller.isPlaying()) {
      long elapsed = System.currentTimeMillis() - started;
      // A negative elapsed time, from the clock moving back, also ends the wait. An interrupt ends
      // it early too, and the action still runs.
      if (elapsed < 0 || elapsed > 3000) {
        // 3秒で強制的に切る
        break;
      }

      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
        break;
      }
    }

    // 同期し終わるか3秒経過で強制的に実行
    owner.activity.runOnUiThread(action);
  }

  public final Runnable action;
  public final BrowserFragment owner;
}
