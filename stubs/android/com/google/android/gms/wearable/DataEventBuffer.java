/* Stand-in for Google Play services' wearable DataEventBuffer, see README. */
package com.google.android.gms.wearable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataEventBuffer implements Iterable<DataEvent> {
    private final List<DataEvent> events = new ArrayList<>();

    /** One TYPE_CHANGED event per item. */
    DataEventBuffer(Iterable<DataItem> changed) { for (DataItem i : changed) events.add(new DataEvent(DataEvent.TYPE_CHANGED, i)); }

    @Override
    public Iterator<DataEvent> iterator() { return events.iterator(); }

    /** Empties the buffer. */
    public void release() { events.clear(); }
}
