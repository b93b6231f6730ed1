/*
 * Builds the sphere picker with the same layout as the hands picker: a watch preview in the top
 * three quarters and a horizontal thumbnail strip in the bottom quarter. The preview stacks the
 * stored background, an initially empty sphere image and the basis frame. putData passes file
 * names unchanged to an ImageAdapter and selects the first. The callback loads the chosen file
 * into the sphere layer and stores its name in WatchSettings. The selection interface that
 * SelectHandsView reuses is declared here.
 */
package com.ralrerix.watchfaces.Views;

import android.content.Context;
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

import java.util.List;

public class SelectSphereView extends GenericView {
    private RelativeLayout watchView;
    private RecyclerView recyclerView;
    private ImageView sphereView;
    private int widthImageBck;
    private int heightImageBck;
    private int widthReycler;
    private int heightRecycler;

    // callback for recycler view
    CallBackInterface callBackInterface = new CallBackInterface() {
        // Called with a file name exactly as listed. The hands and widget pickers later read the
        // same name through getSphereName and pass it to loadBitmapFromFile.
        @Override
        public void recyclerItemChanged(String imageName) {
            CacheManager.getSharedInstance().loadBitmapFromFile(imageName, sphereView, widthImageBck, heightImageBck, 2);
            WatchSettings.getSharedInstance().setSphereName(imageName);
        }
    };

    public SelectSphereView(Context context, int width, int height) {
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
        int heightImageBasis = heightWatch;
        // Uses the same sizing as the hands picker: heightWatch 600 gives a 338-pixel square face
        // inside a 417 by 600 basis.
        widthImageBck = (int)(507.0 * (heightWatch / 900.0F));
        heightImageBck = widthImageBck;

        // add image background color
        ImageView imageBck = new ImageView(context);
        imageBck.setBackgroundColor(Color.BLACK);
        imageBck.setImageBitmap(WatchSettings.getSharedInstance().getBitmapBackground());
        ViewUtils.addSubview(imageBck, watchView, widthWatch / 2 - widthImageBck / 2, heightWatch / 2 - heightImageBck / 2, widthImageBck, heightImageBck);

        // add image sphere
        sphereView = new ImageView(context);
        // Kept in a field because the callback fills it after construction.
        ViewUtils.addSubview(sphereView, watchView, widthWatch / 2 - widthImageBck / 2, heightWatch / 2 - heightImageBck / 2, widthImageBck, heightImageBck);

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
     * Receives the name of the chosen strip item; SelectHandsView's callback is typed by it as
     * well.
     */
    public interface CallBackInterface {
        void recyclerItemChanged(String imageName);
    }

    /**
     * Function filling recycler view with sphere images
     *
     * @param filenames     asset names filenames
     */
    public void putData(List<String> filenames) {
        // create layout manager and apply to reycler view
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // create list adapter and assign to reycler view
        ImageAdapter adapter = new ImageAdapter(getContext(), filenames, heightRecycler, heightRecycler, callBackInterface);

        // Thumbnails are square cells sized by the strip height, for example 200 by 200 when the
        // view is 800 tall. The first name is applied at once, so the preview and the stored
        // sphere name match the strip before any tap. An empty list changes neither.
        recyclerView.setAdapter(adapter);

        // perform callback for default data item
        if(filenames.size() > 0)
            callBackInterface.recyclerItemChanged(filenames.get(0));
    }
}
