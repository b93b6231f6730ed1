/* Stand-in for Google Play services' wearable DataMap, see README. */
package com.google.android.gms.wearable;

import java.util.HashMap;
import java.util.Map;

public class DataMap {
    private final Map<String, Object> values = new HashMap<>();

    public DataMap() {}

    DataMap(DataMap other) { values.putAll(other.values); }

    public void putString(String key, String value) { values.put(key, value); }

    public void putLong(String key, long value) { values.put(key, value); }

    public void putAsset(String key, Asset value) { values.put(key, value); }

    public boolean containsKey(String key) { return values.containsKey(key); }

    /** Each getter gives its type's default when the key is missing or of another type. */
    public String getString(String key) { Object v = values.get(key); return v instanceof String ? (String) v : null; }

    public Asset getAsset(String key) { Object v = values.get(key); return v instanceof Asset ? (Asset) v : null; }
}
