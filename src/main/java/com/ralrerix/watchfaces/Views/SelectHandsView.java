/*
 * Builds the analog hands picker. A preview fills the top three quarters of the given area, and a
 * horizontal strip of snapshot thumbnails fills the bottom quarter. The preview stacks the stored
 * background, the stored sphere, a WatchHandsView and a square or rounded basis frame, each
 * centred in the watch layout. putData puts "snapshot_hands_" in front of each group and selects
 * the first. The callback strips that prefix again, loads the four matching hand bitmaps into the
 * preview and stores the group in WatchSettings.
 */
package com.ralrerix.watchfaces.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralrerix.watchfaces.R;
import com.ralrerix.watchfaces.Utils.CacheManager;
import com.ralrerix.watchfaces.Utils.ImageAdapter;
import com.ralrerix.watchfaces.Utils.ViewUtils;
import com.ralrerix.watchfaces.Utils.WatchSettings;

import java.util.ArrayList;
import java.util.List;

public class SelectHandsView extends GenericView {
    private RelativeLayout watchView;
    private RecyclerView recyclerView;
    private WatchHandsView watchHandsView;
    private int widthImage;
    private int heightImage;
    private int widthReycler;
    private int heightRecycler;

    // reycler callback
    SelectSphereView.CallBackInterface callBackInterface = new SelectSphereView.CallBackInterface() {
        // Uses the interface declared in SelectSphereView, so it receives the full snapshot name,
        // whether it comes from the adapter or from putData.
        @Override
        public void recyclerItemChanged(String imageName) {
            // A name shorter than the prefix makes substring throw. Example: "snapshot_hands_gold"
            // gives the group "gold", which loads "hand_hour_gold", "hand_min_gold",
            // "hand_sec_gold" and "circle_gold".
            String group = imageName.substring("snapshot_hands_".length());
            Bitmap bHour = CacheManager.getSharedInstance().getBitmapFromFile(getContext(), "hand_hour_" + group, 2);
            Bitmap bMin = CacheManager.getSharedInstance().getBitmapFromFile(getContext(), "hand_min_" + group, 2);
            Bitmap bSec = CacheManager.getSharedInstance().getBitmapFromFile(getContext(), "hand_sec_" + group, 2);
            Bitmap bCircle = CacheManager.getSharedInstance().getBitmapFromFile(getContext(), "circle_" + group, 2);
            watchHandsView.setBitmaps(bHour, bMin, bSec, bCircle);
            // Stores the same group that SelectWidgetView later reads back through getHandsName to
            // rebuild these hands.
            WatchSettings.getSharedInstance().setHandsName(group);
        }
    };

    public SelectHandsView(Context context, int width, int height) {
        super(context);

        // add watch view
        int widthWatch = width;
        int heightWatch = height * 3 / 4;
        int posxWatch = 0;
        int posyWatch = 0;
        watchView = new RelativeLayout(context);
        ViewUtils.addSubview(watchView, this, posxWatch, posyWatch, widthWatch, heightWatch);

        // add images
        int widthImageBasis = (int)(626.0F * heightWatch / 900.0F);
        // The basis keeps a 626 to 900 width to height ratio at full watch height. The face is a
        // square whose side is 507/900 of that height. With heightWatch 600 this gives a 417 by
        // 600 basis and a 338 by 338 face.
        int heightImageBasis = heightWatch;
        widthImage = (int)(507.0 * (heightWatch / 900.0F));
        heightImage = widthImage;

        // add image background color
        ImageView imageBck = new ImageView(context);
        imageBck.setBackgroundColor(Color.BLACK);
        imageBck.setImageBitmap(WatchSettings.getSharedInstance().getBitmapBackground());
        ViewUtils.addSubview(imageBck, watchView, widthWatch / 2 - widthImage / 2, heightWatch / 2 - heightImage / 2, widthImage, heightImage);

        // add image sphere
        ImageView sphereView = new ImageView(context);
        CacheManager.getSharedInstance().loadBitmapFromFile(WatchSettings.getSharedInstance().getSphereName(), sphereView, widthImage, heightImage, 2);
        ViewUtils.addSubview(sphereView, watchView, widthWatch / 2 - widthImage / 2, heightWatch / 2 - heightImage / 2, widthImage, heightImage);

        // add watch hands view
        watchHandsView = new WatchHandsView(context, widthImage, heightImage);
        // The hands layer has no bitmaps until the first callback runs.
        ViewUtils.addSubview(watchHandsView, watchView, widthWatch / 2 - widthImage / 2, heightWatch / 2 - heightImage / 2, widthImage, heightImage);

        // add image basis
        ImageView imageBasis = new ImageView(context);
        CacheManager.getSharedInstance().loadBitmapFromResource(context.getResources(), WatchSettings.getSharedInstance().isSquare() ? R.drawable.square_basis : R.drawable.rounded_basis, imageBasis, widthImageBasis, heightImageBasis, 1);
        ViewUtils.addSubview(imageBasis, watchView, widthWatch / 2 - widthImageBasis / 2, heightWatch / 2 - heightImageBasis / 2, widthImageBasis, heightImageBasis);

        // add reycler view
        widthReycler = width;
        heightRecycler = height / 4;
        int posxRecycler = 0;
        int posyRecycler = heightWatch;
        recyclerView = new RecyclerView(context);
        recyclerView.setHasFixedSize(true);
        ViewUtils.addSubview(recyclerView, this, posxRecycler, posyRecycler, widthReycler, heightRecycler);
    }

    /**
     * Function filling recycler view with hands snapshots
     *
     * @param data      data for reycler view
     */
    public void putData(List<String> data) {
        // Each call replaces the strip's layout manager and adapter. Example: ["gold"] becomes
        // ["snapshot_hands_gold"].
        List<String> filenames = new ArrayList<>();

        for(String s: data)
            filenames.add("snapshot_hands_" + s);

        // create layout manager and apply to reycler view
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // create list adapter and assign to reycler view
        ImageAdapter adapter = new ImageAdapter(getContext(), filenames, heightRecycler, heightRecycler, callBackInterface);
        // Cells are square, heightRecycler on each side. The first entry is then selected at once,
        // so the preview and WatchSettings hold a hands group before any tap. An empty list leaves
        // both unchanged.
        recyclerView.setAdapter(adapter);

        // perform callback for default data item
        if(filenames.size() > 0)
            callBackInterface.recyclerItemChanged(filenames.get(0));
    }

    /**
     * Only the hands layer changes over time; the background, sphere and basis are static images.
     */
    public void onTick() {
        watchHandsView.invalidate();
    }
}
