/*
 * Background loop that posts a message to the controller's tick handler each time playback crosses
 * a whole second, carrying that second's millisecond mark in arg1. Between ticks it polls the
 * playback position and sleeps for shorter and shorter steps until the mark is reached. The loop
 * ends when the thread is interrupted.
 */
package app.player.ui;

import android.os.Message;

import jp.gr.java_conf.dbit.cndplayer.FragmentController;

public class ProgressTicker
        implements Runnable {

    public final FragmentController controller;

    @Override
    public void run() {

        try {
            while (!Thread.currentThread().isInterrupted()) {

                int currentPosition = (int) this.controller.currentPlaybackPosition();
                // This targets the next boundary: at a position of 2350 ms, currentSecond is 3 and
                // ms is 3000.
                int currentSecond = (currentPosition / 1000) + 1;
                int ms = currentSecond * 1000;

                // wait until playback reaches the next whole second
                while (!Thread.currentThread().isInterrupted()) {
                    currentPosition = (int) this.controller.currentPlaybackPosition();
                    int sleepTime = ms - currentPosition;
                    // A negative gap means playback has already passed the boundary.
                    if (sleepTime < 0) {
                        break;
                    }
                    // Far from the boundary it sleeps half the remaining gap, then uses fixed
                    // short steps near it: 650 ms left sleeps 325, 80 left sleeps 50, and 40 left
                    // sleeps 10.
                    if (sleepTime > 100) {
                        Thread.sleep(sleepTime / 2);
                    } else if (sleepTime > 60) {
                        Thread.sleep(50);
                    } else {
                        Thread.sleep(10);
                    }
                }

                if (Thread.currentThread().isInterrupted()) {
                    break;
                }

                Message message = Message.obtain(
                        this.controller.tickHandler,
                        0,
                        ms,
                        0);
                this.controller.tickHandler.sendMessage(message);
            }
        } catch (InterruptedException e) {
            // The interrupt status that the exception cleared is restored before the method
            // returns.
            Thread.currentThread().interrupt();
        }
    }

    public ProgressTicker(FragmentController controller) {
        this.controller = controller;
    }
}
