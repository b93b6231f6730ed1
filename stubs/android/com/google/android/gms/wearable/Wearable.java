/* Stand-in for Google Play services' Wearable entry point: in-process data layer, see README. */
package com.google.android.gms.wearable;

public final class Wearable {
    public static final Object API = new Object();
    public static final DataApi DataApi = new DataApi();

    private Wearable() {}
}
