// Stand-in for play-services-wearable's MessageClient: delivers a message to a node connected in the Wearable
// stand-in (recorded there); a node that is not connected makes the task fail.
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class MessageClient {
    MessageClient() {
    }

    /** Returns a task holding the request id. */
    public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
        for (Node node : Wearable.nodesSnapshot()) {
            if (node.getId().equals(nodeId))
                return Tasks.forResult(Wearable.record(nodeId, path, data == null ? new byte[0] : data));
        }
        return Tasks.forException(new IllegalStateException("Target node is not connected: " + nodeId));
    }
}
