// Stand-in for play-services-wearable's NodeClient: lists the nodes held by the Wearable stand-in.
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

public class NodeClient {
    NodeClient() {
    }

    public Task<List<Node>> getConnectedNodes() {
        return Tasks.forResult(Wearable.nodesSnapshot());
    }
}
