package app.player.ui;

import android.net.ConnectivityManager;
import android.net.Network;

import jp.gr.java_conf.dbit.cndplayer.RadioPlayerService;

/**
 * NetworkCallback subclass overriding onAvailable(Network).
 * Identical shape to the type-1 subclass; delegates to
 * RadioPlayerService.onNetworkChanged(service, 2).
 */
public class ServiceNetworkCallbackType2 extends ConnectivityManager.NetworkCallback {

    public final RadioPlayerService.NetworkCallbackHolder service;

    public ServiceNetworkCallbackType2(RadioPlayerService.NetworkCallbackHolder service) {
        this.service = service;
    }

    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);
        RadioPlayerService.onNetworkChanged(service.owner, 2);
    }
}
