/*
 * A deferred seek: it captures a target value at construction and passes it to the service's
 * seekTo when it is run.
 */
package app.player.ui;

import jp.gr.java_conf.dbit.cndplayer.RadioPlayerService;

public class SeekRunnable
        implements Runnable {

    public final RadioPlayerService service;
    public final int value;

    @Override
    public void run() {
        this.service.seekTo(this.value);
    }

    public SeekRunnable(RadioPlayerService service, int value) {
        this.service = service;
        this.value = value;
    }
}
