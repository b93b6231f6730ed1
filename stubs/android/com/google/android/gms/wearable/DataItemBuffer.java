/* Stand-in for Google Play services' wearable DataItemBuffer, see README. */
package com.google.android.gms.wearable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Lacks the real buffer's getCount and get(int).
 */
public class DataItemBuffer implements Iterable<DataItem> {
    private final List<DataItem> items;

    DataItemBuffer(List<DataItem> items) { this.items = new ArrayList<>(items); }

    @Override
    public Iterator<DataItem> iterator() { return items.iterator(); }

    public void release() { items.clear(); }
}
