package app.player.ui;

import android.net.ConnectivityManager;
import android.net.Network;

import jp.gr.java_conf.dbit.cndplayer.RadioPlayerService;

/**
 * NetworkCallback subclass overriding onAvailable(Network).
 * Delegates to RadioPlayerService.onNetworkChanged(service, 1).
 */
public class ServiceNetworkCallbackType1 extends ConnectivityManager.NetworkCallback {

    public final RadioPlayerService.NetworkCallbackHolder service;

    public ServiceNetworkCallbackType1(RadioPlayerService.NetworkCallbackHolder service) {
        this.service = service;
    }

    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);
        RadioPlayerService.onNetworkChanged(service.owner, 1);
    }
}
