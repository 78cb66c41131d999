// Stand-in for play-services-wearable's Node (com.google.android.gms.wearable): a connected watch.
package com.google.android.gms.wearable;

public interface Node {
    String getId();
}
