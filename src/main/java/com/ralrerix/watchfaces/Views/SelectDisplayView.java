/*
 * Lets the user choose a digital display style and colour while watching a live preview. The top
 * three quarters show the saved background with a WatchDigitalView on top, under the watch frame.
 * The bottom quarter is a horizontal list filled by putData. Choosing a list item goes through
 * callBackInterface, which updates the preview and saves the style to WatchSettings. A colour
 * button opens a dimmed overlay with a four-by-four swatch grid. Picking a swatch saves the colour
 * and closes the overlay, and onTick redraws the preview.
 */
package com.ralrerix.watchfaces.Views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralrerix.watchfaces.R;
import com.ralrerix.watchfaces.Utils.CacheManager;
import com.ralrerix.watchfaces.Utils.DigitalAdapter;
import com.ralrerix.watchfaces.Utils.DigitalManager;
import com.ralrerix.watchfaces.Utils.ViewUtils;
import com.ralrerix.watchfaces.Utils.WatchSettings;

import java.util.List;

/**
 * Select display view
 */

public class SelectDisplayView extends GenericView {
    public interface CallBackInterface{
        public void recyclerItemChanged(String imageName);
    }

    /**
     * Shared by the list adapter and putData, so a user pick and the default first item take the
     * same path and both update the preview and WatchSettings.
     */
    CallBackInterface callBackInterface = new CallBackInterface() {
        @Override
        public void recyclerItemChanged(String imageName){
            watchDigitalView.setDigitalType(imageName);
            WatchSettings.getSharedInstance().setDigitalType(imageName);
        }
    };

    private int widthImage, heightImage, widthRecycler, heightRecycler;
    private RelativeLayout watchView, selectColorView;
    private RecyclerView recyclerView;
    private WatchDigitalView watchDigitalView;
    private DigitalManager digitalManager;

    /**
     * Constructor
     * @param context
     * @param width
     * @param height
     * @param digitalManager
     */
    public SelectDisplayView(Context context, int width, int height, DigitalManager digitalManager){
        super(context);
        this.digitalManager = digitalManager;

        //watch view size
        int widthWatch = width, heightWatch = height * 3/4, posxWatch = 0, posyWatch = 0;

        watchView = new RelativeLayout(context);
        ViewUtils.addSubview(watchView, this, posxWatch, posyWatch, widthWatch, heightWatch);

        //backgound basis
        int heightImageBasis = heightWatch,
                widthImageBasis = (int) (heightImageBasis * 626f/900f);
        // The square display area is 507/900 of the frame height; with heightWatch 600 it is
        // (int)(507*0.6667) = 338 on each side.
        widthImage = (int) (507.0 * (heightImageBasis / 900f));
        heightImage = widthImage;

        ImageView imageBck = new ImageView(context);
        imageBck.setBackgroundColor(Color.BLACK);
        imageBck.setImageBitmap(WatchSettings.getSharedInstance().getBitmapBackground());
        ViewUtils.addSubview(imageBck, watchView,
                widthWatch/2 - widthImage/2, heightWatch/2 - heightImage/2, widthImage, heightImage);

        // Same size and position as imageBck, so the digital display lines up with the background.
        watchDigitalView = new WatchDigitalView(context, widthImage, heightImage, digitalManager);
        ViewUtils.addSubview(watchDigitalView, watchView,
                widthWatch/2 - widthImage/2, heightWatch/2 - heightImage/2, widthImage, heightImage);

        ImageView imageBasis = new ImageView(context);
        CacheManager.getSharedInstance().loadBitmapFromResource(context.getResources(),
                WatchSettings.getSharedInstance().isSquare() ? R.drawable.square_basis : R.drawable.rounded_basis,
                imageBasis, widthImageBasis, heightImageBasis, 1);
        ViewUtils.addSubview(imageBasis, watchView,
                widthWatch/2 - widthImageBasis/2, heightWatch/2 - heightImageBasis/2, widthImageBasis, heightImageBasis);

        //color change
        int margin = width/40, sizeButton = width/10;
        Button button = new Button(context);
        button.setBackgroundResource(R.drawable.icon_colors);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                selectColorView.setVisibility(VISIBLE);
            }
        });
        // Sits in the bottom-left corner of the preview, inset by width/40.
        ViewUtils.addSubview(button, watchView, margin, heightWatch-margin-sizeButton,
                sizeButton, sizeButton);

        //recycler view
        widthRecycler = width;
        // Takes the bottom quarter left free under the preview; its height is also passed to the
        // adapter as both item size arguments.
        heightRecycler  = height/4;
        int posxRecycler = 0,
                posyRecycler = heightWatch;
        recyclerView = new RecyclerView(context);
        recyclerView.setHasFixedSize(true);
        ViewUtils.addSubview(recyclerView, this, posxRecycler, posyRecycler, widthRecycler, heightRecycler);

        //select color view
        createSelectColorView(context, width, height);
    }

    //create select view
    private void createSelectColorView(Context context, int width, int height){
        selectColorView = new RelativeLayout(context);
        selectColorView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                selectColorView.setVisibility(INVISIBLE);
            }
        });
        // Hidden until the colour button is pressed; the 96-alpha black dims the screen behind the
        // grid.
        selectColorView.setVisibility(INVISIBLE);
        selectColorView.setBackgroundColor(Color.argb(96, 0, 0, 0));

        //grid view
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.WHITE); // Changes this drawbale to use a single color instead of a gradient
        gd.setCornerRadius(width/20);

        // The white panel covers three quarters of each dimension, centred.
        int widthGrid = width*3/4, heightGrid = height*3/4;
        int posxGrid = width/2 - widthGrid/2, posyGrid = height/2 - heightGrid/2;

        RelativeLayout gridView = new RelativeLayout(context);
        gridView.setBackground(gd);
        ViewUtils.addSubview(gridView, selectColorView,
                posxGrid, posyGrid, widthGrid, heightGrid);

        //colors
        int[] colors = {Color.WHITE, Color.BLACK, Color.RED, Color.YELLOW, Color.BLUE,
                Color.GREEN, Color.rgb(227, 85, 152), Color.rgb(179, 85, 227), Color.rgb(102, 85, 227),
                Color.rgb(85, 132, 227), Color.rgb(85, 199, 227), Color.rgb(85, 227, 175),
                Color.rgb(15, 158, 29), Color.rgb(158, 140, 15), Color.rgb(158, 96, 15),
                Color.rgb(247, 143, 8) };

        //colors size
        int margin = heightGrid/20;
        // Five margins and four swatches fill each dimension; with a 300x600 grid, margin is 30
        // and each swatch is 37x112.
        int widthItem = (widthGrid-margin*5)/4, heightItem = (heightGrid-margin*5)/4;
        int posxItem = margin, posyItem = margin;

        for(int i=0; i<colors.length; i++){
            // Copied into a final local so each click listener keeps its own colour.
            final int color = colors[i];
            View v = new View(context);
            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    WatchSettings.getSharedInstance().setDigitalColor(color);
                    selectColorView.setVisibility(INVISIBLE);
                }
            });
            v.setBackgroundColor(color);
            ViewUtils.addSubview(v, gridView,
                    posxItem, posyItem, widthItem, heightItem);

            // After every fourth swatch the position wraps to a new row, so the 16 colours form a
            // 4x4 grid.
            if(i%4 == 3){
                posxItem = margin;
                posyItem += margin + heightItem;
            }else posxItem += margin + widthItem;
        }

        // Added last and at full size, so the overlay is drawn above everything else in this view
        // when visible.
        ViewUtils.addSubview(selectColorView, this,
                0,0,width,height);
    }

    /**
     * Put data
     * @param data
     */
    public void putData(List<String> data){
        // A new layout manager and adapter are created on each call, so calling it again replaces
        // the list.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        DigitalAdapter adapter = new DigitalAdapter(getContext(),
                data, heightRecycler, heightRecycler, callBackInterface, digitalManager);
        recyclerView.setAdapter(adapter);

        // Selects the first entry by default; an empty list leaves the preview's display style
        // unchanged.
        if(data.size() > 0)
            callBackInterface.recyclerItemChanged(data.get(0));
    }

    //TICK
    @Override
    public void onTick() {
        // Redraws only the digital preview, which also shows a newly chosen colour.
        watchDigitalView.invalidate();
    }
}
