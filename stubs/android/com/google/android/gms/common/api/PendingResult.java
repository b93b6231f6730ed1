/* Stand-in for Google Play services' PendingResult: the result is ready at once, see README. */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R> {
    private final R result;

    public PendingResult(R result) { this.result = result; }

    public R await() { return result; }

    /** Calls back on the main looper, as the real API does for calls made on the UI thread. */
    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() { callback.onResult(result); }
        });
    }
}
