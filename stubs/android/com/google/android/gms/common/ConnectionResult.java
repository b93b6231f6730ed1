/* Stand-in for Google Play services' ConnectionResult: in-process data layer, see README. */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    private final int code;

    public ConnectionResult(int code) { this.code = code; }

    public boolean isSuccess() { return code == SUCCESS; }
}
