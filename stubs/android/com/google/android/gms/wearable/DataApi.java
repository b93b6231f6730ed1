/* Stand-in for Google Play services' wearable DataApi: an in-process store of data items, see README. */
package com.google.android.gms.wearable;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DataApi {
    public interface DataListener {
        void onDataChanged(DataEventBuffer dataEvents);
    }

    public static class DataItemResult {
        private final Status status;

        DataItemResult(Status status) { this.status = status; }

        public Status getStatus() { return status; }
    }

    public static class GetFdForAssetResult {
        private final InputStream in;

        GetFdForAssetResult(InputStream in) { this.in = in; }

        /** The asset's bytes; null when the client is not connected. */
        public InputStream getInputStream() { return in; }

        /** Holds nothing to free in-process. */
        public void release() {}
    }

    /** Items by path, the latest put of a path replacing the earlier one. */
    private static final Map<String, DataItem> items = new LinkedHashMap<>();
    private static final List<DataListener> listeners = new CopyOnWriteArrayList<>();

    /** Host side: every kept item as a TYPE_CHANGED event, to hand to WearableListenerService.onDataChanged. */
    public static DataEventBuffer changedEvents() { return new DataEventBuffer(snapshot()); }

    /** Host side: forgets the kept items. */
    public static synchronized void clearItems() { items.clear(); }

    private static synchronized List<DataItem> snapshot() { return new ArrayList<>(items.values()); }

    private static synchronized void keep(DataItem item) { items.remove(item.getUri().getPath()); items.put(item.getUri().getPath(), item); }

    /** Keeps the item and tells the added listeners on the main looper; fails if the client is not connected. */
    public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
        if (!client.isConnected()) return new PendingResult<>(new DataItemResult(Status.NOT_CONNECTED));
        final DataItem item = new DataItem(request.path, request.dataMap);
        keep(item);
        for (final DataListener l : listeners) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() { l.onDataChanged(new DataEventBuffer(Collections.singletonList(item))); }
            });
        }
        return new PendingResult<>(new DataItemResult(Status.SUCCESS));
    }

    public PendingResult<DataItemBuffer> getDataItems(GoogleApiClient client) { return new PendingResult<>(new DataItemBuffer(snapshot())); }

    public PendingResult<GetFdForAssetResult> getFdForAsset(GoogleApiClient client, Asset asset) {
        return new PendingResult<>(new GetFdForAssetResult(client.isConnected() ? new ByteArrayInputStream(asset.data) : null));
    }

    public void addListener(GoogleApiClient client, DataListener listener) { listeners.add(listener); }

    public void removeListener(GoogleApiClient client, DataListener listener) { listeners.remove(listener); }
}
