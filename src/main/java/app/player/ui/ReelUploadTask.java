/*
 * Sends the payload string as a "/reel" message to every connected Wear OS node, blocking on each
 * Play services task, so run must be called off the main thread.
 */
package app.player.ui;

import android.content.Context;

import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.util.List;
import java.util.concurrent.ExecutionException;

public final class ReelUploadTask implements Runnable {
    public final Context context;
    public final String payload;

    public ReelUploadTask(Context context, String payload) {
        this.context = context;
        this.payload = payload;
    }

    @Override
    public void run() {
        List<Node> peers;
        try {
            peers = Tasks.await(Wearable.getNodeClient(context).getConnectedNodes());
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
            peers = null;
        }
        // If the node query fails, nothing is sent. A failure for one node is swallowed and the
        // loop goes on to the next.
        if (peers == null) {
            return;
        }
        for (Node node : peers) {
            try {
                Tasks.await(Wearable.getMessageClient(context).sendMessage(node.getId(), "/reel", payload.getBytes())).intValue();
            } catch (ExecutionException | InterruptedException ignored) {

            }
        }
    }
}
