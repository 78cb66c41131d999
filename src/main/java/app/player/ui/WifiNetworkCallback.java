package app.player.ui;

import android.net.ConnectivityManager;
import android.net.Network;

import jp.gr.java_conf.dbit.cndplayer.RadioPlayerService;

/**
 * NetworkCallback for the wifi request, overriding onAvailable(Network).
 * Identical shape to the cellular callback; delegates to
 * RadioPlayerService.onNetworkChanged(owner, 2).
 */
public class WifiNetworkCallback extends ConnectivityManager.NetworkCallback {

    public final RadioPlayerService.NetworkCallbackHolder holder;

    public WifiNetworkCallback(RadioPlayerService.NetworkCallbackHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);
        RadioPlayerService.onNetworkChanged(holder.owner, 2);
    }
}
