// Stand-in for play-services-wearable's WearableListenerService (base class of the app's WatchService).
// Without Play services nothing binds to it, so onBind hands out no binder.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
