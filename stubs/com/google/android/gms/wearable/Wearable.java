// Stand-in for play-services-wearable (com.google.android.gms.wearable.Wearable), which needs Play services on
// the device. This stand-in is the "device": it holds the connected nodes (none by default, so nothing is sent;
// a test may add nodes) and records every message sent to each node so a test can read them.
package com.google.android.gms.wearable;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Wearable {
    /** Nodes currently connected to this device. */
    public static final List<Node> connectedNodes = new CopyOnWriteArrayList<>();
    /** Messages sent so far, by node id, in sending order. */
    public static final Map<String, List<SentMessage>> sentMessages = new ConcurrentHashMap<>();
    private static int nextRequestId = 1;

    public static NodeClient getNodeClient(Context context) {
        return new NodeClient();
    }

    public static MessageClient getMessageClient(Context context) {
        return new MessageClient();
    }

    static synchronized int record(String nodeId, String path, byte[] data) {
        List<SentMessage> list = sentMessages.get(nodeId);
        if (list == null) {
            list = new CopyOnWriteArrayList<>();
            sentMessages.put(nodeId, list);
        }
        list.add(new SentMessage(path, data.clone()));
        return nextRequestId++;
    }

    static List<Node> nodesSnapshot() {
        return new ArrayList<>(connectedNodes);
    }

    /** One message as it reached a node. */
    public static final class SentMessage {
        public final String path;
        public final byte[] data;

        SentMessage(String path, byte[] data) {
            this.path = path;
            this.data = data;
        }
    }
}
