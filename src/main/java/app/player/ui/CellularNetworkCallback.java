/*
 * Reports each newly available network to RadioPlayerService.onNetworkChanged with the holder's
 * owner and the value 1, after the base callback has run.
 */
package app.player.ui;

import android.net.ConnectivityManager;
import android.net.Network;

import jp.gr.java_conf.dbit.cndplayer.RadioPlayerService;

/**
 * NetworkCallback for the cellular request, overriding onAvailable(Network).
 * Delegates to RadioPlayerService.onNetworkChanged(owner, 1).
 */
public class CellularNetworkCallback extends ConnectivityManager.NetworkCallback {

    public final RadioPlayerService.NetworkCallbackHolder holder;

    public CellularNetworkCallback(RadioPlayerService.NetworkCallbackHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);
        // holder.owner is read at each callback, not at construction, so whichever owner the
        // holder has then is the one passed.
        RadioPlayerService.onNetworkChanged(holder.owner, 1);
    }
}
