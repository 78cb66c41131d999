package app.player.ui;

import android.content.Context;

import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Sends payload to every peer node on the "/reel" path.
 */
public final class ReelUploadTask implements Runnable {
    public final Context context;
    public final String payload;

    public ReelUploadTask(Context context, String payload) {
        this.context = context;
        this.payload = payload;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        List<c.c.a.a.j.g_2> peers;
        c.c.a.a.c.n.a_2<c.c.a.a.j.j.a_2> options = c.c.a.a.j.j.a;
        c.c.a.a.j.l.t1 androidWearClient = new c.c.a.a.j.l.t1(context, c.c.a.a.c.n.c_2.a_2.c);
        c.c.a.a.j.l.r1 nodeApi = (c.c.a.a.j.l.r1) androidWearClient.k;
        c.c.a.a.i.y nodesTask = c.c.a.a.c.p.n.a(androidWearClient.h.a(new c.c.a.a.j.l.p1(androidWearClient.h)), c.c.a.a.j.h.a_2::k);
        try {
            peers = (List<c.c.a.a.j.g_2>) c.c.a.a.c.l.a(nodesTask);
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
            peers = null;
        }
        // If the node list cannot be fetched, nothing is sent.
        if (peers == null) {
            return;
        }
        for (c.c.a.a.j.g_2 node : peers) {
            c.c.a.a.c.n.c_2 sendClient2 = new c.c.a.a.j.l.m1(context, c.c.a.a.c.n.c_2.a_2.c);
            // getBytes() uses the platform default charset. A failure for one node is ignored, so
            // the remaining nodes are still tried.
            c.c.a.a.i.y sendTask = c.c.a.a.c.p.n.a(sendClient2.h.a(new c.c.a.a.j.l.h1(sendClient2.h, node.F(), "/reel", payload.getBytes())), c.c.a.a.j.e_2::h);
            try {
                ((Integer) c.c.a.a.c.l.a(sendTask)).intValue();
            } catch (ExecutionException | InterruptedException ignored) {

            }
        }
    }
}
