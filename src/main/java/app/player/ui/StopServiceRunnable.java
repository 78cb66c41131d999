/*
 * When run, clears the service's sleepTimer reference and sends the service a stop-action intent
 * with the cancel extra set, through startServiceCompat.
 */
package app.player.ui;

import android.content.Intent;

import jp.gr.java_conf.dbit.cndplayer.RadioPlayerService;

public class StopServiceRunnable
        implements Runnable {

    public final RadioPlayerService service;

    @Override
    public void run() {
        this.service.sleepTimer = null;
        Intent intent = new Intent("jp.gr.java_conf.dbit.cndplayer.ACTION_STOP");
        intent.putExtra("cancel", true);
        RadioPlayerService.startServiceCompat(this.service, intent);
    }

    public StopServiceRunnable(RadioPlayerService service) {
        this.service = service;
    }
}
