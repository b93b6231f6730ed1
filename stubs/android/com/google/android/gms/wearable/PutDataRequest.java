/* Stand-in for Google Play services' wearable PutDataRequest, see README. */
package com.google.android.gms.wearable;

public class PutDataRequest {
    final String path;
    final DataMap dataMap;

    PutDataRequest(String path, DataMap dataMap) { this.path = path; this.dataMap = dataMap; }

    /** Nothing is delayed in-process. */
    public PutDataRequest setUrgent() { return this; }
}
