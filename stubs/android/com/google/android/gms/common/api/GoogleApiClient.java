/* Stand-in for Google Play services' GoogleApiClient: connects in-process, never fails, see README. */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.common.ConnectionResult;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final GoogleApiClient client = new GoogleApiClient();

        public Builder(Context context) {}

        /**
         * The api is ignored, so a client built with none still connects.
         */
        public Builder addApi(Object api) { return this; }

        public Builder addConnectionCallbacks(ConnectionCallbacks c) { client.callbacks.add(c); return this; }

        /** Kept by nobody: connecting cannot fail here. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener l) { return this; }

        public GoogleApiClient build() { return client; }
    }

    private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean connected;
    private Runnable pending;

    /** Connects on the main looper's next turn, then calls onConnected; ignored while connecting or connected. */
    public synchronized void connect() {
        if (connected || pending != null) return;
        pending = new Runnable() {
            public void run() {
                synchronized (GoogleApiClient.this) { pending = null; connected = true; }
                for (ConnectionCallbacks c : callbacks) c.onConnected(null);
            }
        };
        main.post(pending);
    }

    /** Connects at once, without calling the callbacks. */
    public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
        // Timeout and unit are ignored: SUCCESS comes at once, where the real call can time out or
        // fail.
        connected = true;
        return new ConnectionResult(ConnectionResult.SUCCESS);
    }

    public synchronized void disconnect() {
        if (pending != null) main.removeCallbacks(pending);
        pending = null;
        connected = false;
    }

    public boolean isConnected() { return connected; }
}
