/* Stand-in for Google Play services' WearableListenerService: the host calls onDataChanged, see README. */
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service implements DataApi.DataListener {
    /** No system binds here: the host hands events to onDataChanged itself (DataApi.changedEvents()). */
    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {}
}
