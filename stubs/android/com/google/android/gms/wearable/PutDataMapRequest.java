/* Stand-in for Google Play services' wearable PutDataMapRequest, see README. */
package com.google.android.gms.wearable;

public class PutDataMapRequest {
    private final String path;
    private final DataMap dataMap = new DataMap();

    private PutDataMapRequest(String path) { this.path = path; }

    public static PutDataMapRequest create(String path) { return new PutDataMapRequest(path); }

    /** Nothing is delayed in-process. */
    public PutDataMapRequest setUrgent() { return this; }

    public DataMap getDataMap() { return dataMap; }

    /** A snapshot: later changes to this request's map do not reach it. */
    public PutDataRequest asPutDataRequest() { return new PutDataRequest(path, new DataMap(dataMap)); }
}
