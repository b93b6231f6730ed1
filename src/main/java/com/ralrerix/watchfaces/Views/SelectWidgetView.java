package com.ralrerix.watchfaces.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralrerix.watchfaces.R;
import com.ralrerix.watchfaces.Utils.CacheManager;
import com.ralrerix.watchfaces.Utils.DigitalManager;
import com.ralrerix.watchfaces.Utils.ViewUtils;
import com.ralrerix.watchfaces.Utils.WatchSettings;
import com.ralrerix.watchfaces.Utils.WidgetAdapter;
import com.ralrerix.watchfaces.Utils.WidgetManager;

import java.util.List;

/**
 * Builds the widget picker. The top three quarters show a preview of the current face, with a
 * triangle of three position circles in its lower left corner; a horizontal widget strip fills the
 * bottom quarter. The preview stacks the background, the sphere (analog only), a WatchWidgetView,
 * then either hands loaded from the stored group or a digital face, and finally the basis frame.
 * Tapping a circle changes only selectedPosition and the highlight. The strip callback then
 * records "name:POSITION" in WatchSettings and refreshes the widget layer. Construction resets the
 * stored widget to "NONE:EAST", which matches the default position.
 */
public class SelectWidgetView extends GenericView{

    private DigitalManager digitalManager;
    private WidgetManager widgetManager;

    private RelativeLayout watchView;
    private RecyclerView recyclerView;
    private WatchWidgetView widgetView;
    private WatchHandsView watchHandsView;
    private WatchDigitalView watchDigitalView;
    private int widthImage;
    private int heightImage;
    private GradientDrawable gdGray;
    private GradientDrawable gdBlue;
    private View bWest;
    private View bEast;
    private View bSouth;
    /**
     * Holds "EAST", "WEST" or "SOUTH". It starts as "EAST" to agree with the "NONE:EAST" value
     * written at the end of construction.
     */
    private String selectedPosition = "EAST";
    private int widthRecycler;
    private int heightRecycler;

    // reycler callback
    CallBackInterface callBackInterface = new CallBackInterface() {
        // Pairs the chosen widget with the position current at call time; for example, "battery"
        // with WEST selected adds "battery:WEST". Tapping a circle later does not rewrite entries
        // already added. The redraw uses getWidget rather than the argument, so the view shows
        // whatever WatchSettings now holds.
        @Override
        public void recyclerItemChanged(String imageName) {
            WatchSettings.getSharedInstance().addWidget(imageName + ":" + selectedPosition);
            widgetView.setWidget(WatchSettings.getSharedInstance().getWidget());
        }
    };


    public SelectWidgetView(Context context, int width, int height, WidgetManager widgetManager, DigitalManager digitalManager) {
        super(context);
        this.widgetManager = widgetManager;
        this.digitalManager = digitalManager;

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
        widthImage = (int)(507.0 * (heightWatch / 900.0F));
        heightImage = widthImage;

        // add image background color
        ImageView imageBck = new ImageView(context);
        imageBck.setBackgroundColor(Color.BLACK);
        imageBck.setImageBitmap(WatchSettings.getSharedInstance().getBitmapBackground());
        ViewUtils.addSubview(imageBck, watchView, widthWatch / 2 - widthImage / 2, heightWatch / 2 - heightImage / 2, widthImage, heightImage);

        // The sphere is drawn only for analog faces.
        if(!WatchSettings.getSharedInstance().isDigital()) {
            // add image sphere
            ImageView sphereView = new ImageView(context);
            CacheManager.getSharedInstance().loadBitmapFromFile(WatchSettings.getSharedInstance().getSphereName(), sphereView, widthImage, heightImage, 2);
            ViewUtils.addSubview(sphereView, watchView, widthWatch / 2 - widthImage / 2, heightWatch / 2 - heightImage / 2, widthImage, heightImage);
        }

        // add widget watch view
        widgetView = new WatchWidgetView(context, widthImage, heightImage, widgetManager);
        ViewUtils.addSubview(widgetView, watchView, widthWatch / 2 - widthImage / 2, heightWatch / 2 - heightImage / 2, widthImage, heightImage);

        // Exactly one of watchHandsView and watchDigitalView is created, which is why onTick
        // checks both for null. The hands use the group stored by SelectHandsView, with the same
        // four file name prefixes.
        if(!WatchSettings.getSharedInstance().isDigital()) {
            // add watch hands view for analog watch
            watchHandsView = new WatchHandsView(context, widthImage, heightImage);
            String group = WatchSettings.getSharedInstance().getHandsName();
            Bitmap bHour = CacheManager.getSharedInstance().getBitmapFromFile(getContext(), "hand_hour_" + group, 2);
            Bitmap bMin = CacheManager.getSharedInstance().getBitmapFromFile(getContext(), "hand_min_" + group, 2);
            Bitmap bSec = CacheManager.getSharedInstance().getBitmapFromFile(getContext(), "hand_sec_" + group, 2);
            Bitmap bCircle = CacheManager.getSharedInstance().getBitmapFromFile(getContext(), "circle_" + group, 2);
            watchHandsView.setBitmaps(bHour, bMin, bSec, bCircle);
            ViewUtils.addSubview(watchHandsView, watchView, widthWatch / 2 - widthImage / 2, heightWatch / 2 - heightImage / 2, widthImage, heightImage);
        } else {
            watchDigitalView = new WatchDigitalView(context, widthImage, heightImage, digitalManager);
            ViewUtils.addSubview(watchDigitalView, watchView, widthWatch / 2 - widthImage / 2, heightWatch / 2 - heightImage / 2, widthImage, heightImage);
            // Set after the view is added; setDigitalType also invalidates the view, so the face
            // gets drawn.
            watchDigitalView.setDigitalType(WatchSettings.getSharedInstance().getDigitalType());
        }

        // add image basis
        ImageView imageBasis = new ImageView(context);
        CacheManager.getSharedInstance().loadBitmapFromResource(context.getResources(), WatchSettings.getSharedInstance().isSquare() ? R.drawable.square_basis : R.drawable.rounded_basis, imageBasis, widthImageBasis, heightImageBasis, 1);
        ViewUtils.addSubview(imageBasis, watchView, widthWatch / 2 - widthImageBasis / 2, heightWatch / 2 - heightImageBasis / 2, widthImageBasis, heightImageBasis);

        // add circles for selecting widget position
        int margin = height / 40;
        // Example: for 400 by 800, margin is 20 and the circle box is 100 by 100 at (20, 480). Its
        // bottom therefore sits one margin above the bottom of the 600-pixel watch area.
        int widthCircles = width / 4;
        int heightCircles = widthCircles;
        int posxCircles = margin;
        int posyCircles = posyWatch + heightWatch - margin - heightCircles;
        RelativeLayout circlesView = new RelativeLayout(context);
        ViewUtils.addSubview(circlesView, watchView, posxCircles, posyCircles, widthCircles, heightCircles);

        // circle diameter
        int d = (widthCircles - margin * 3/2) / 2;

        // create gradient colors
        gdGray = new GradientDrawable();
        gdGray.setColor(Color.LTGRAY);
        // With integer arithmetic, margin * 3 / 2 is 30 for margin 20, so d = (100 - 30) / 2 = 35.
        // A corner radius of d/2 (17) rounds each square view into a near circle, and the stroke
        // d/20 is 1 pixel.
        gdGray.setCornerRadius(d/2);
        gdGray.setStroke(d/20, Color.BLACK);
        gdBlue = new GradientDrawable();
        gdBlue.setColor(Color.argb(255, 91, 176, 230));
        gdBlue.setCornerRadius(d/2);
        gdBlue.setStroke(d/20, Color.BLACK);

        // create three circles in triangle shape and add to view
        bWest = new View(context);
        bWest.setBackground(gdGray);
        bWest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedPosition = "WEST";
                selectCircle();
            }
        });
        // With d 35 and margin 20, west sits at (10, 10), east at (55, 10) and south at (33, 55),
        // forming a triangle with south centred below.
        ViewUtils.addSubview(bWest, circlesView, margin/2, margin/2, d, d);
        bEast = new View(context);
        bEast.setBackground(gdGray);
        bEast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedPosition = "EAST";
                selectCircle();
            }
        });
        ViewUtils.addSubview(bEast, circlesView, margin + d, margin/2, d, d);
        bSouth = new View(context);
        bSouth.setBackground(gdGray);
        bSouth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedPosition = "SOUTH";
                selectCircle();
            }
        });
        ViewUtils.addSubview(bSouth, circlesView, widthCircles/2 - d/2, margin + d, d, d);

        // add reycler view
        widthRecycler = width;
        heightRecycler = height / 4;
        int posxRecycler = 0;
        int posyRecycler = heightWatch;
        recyclerView = new RecyclerView(context);
        recyclerView.setHasFixedSize(true);
        ViewUtils.addSubview(recyclerView, this, posxRecycler, posyRecycler, widthRecycler, heightRecycler);

        // make sure perform proper coloring when view is just created
        selectCircle();

        // initial value none:east
        WatchSettings.getSharedInstance().setWidget("NONE:EAST");
    }

    /**
     * Function making sure only choosen position for widget is selected
     */
    private void selectCircle() {
        // Sets a background on every circle, so the constructor calls this only after all three
        // exist, and that call highlights east. All three are reset to gray before one is marked
        // blue; an unknown position leaves all gray.
        bEast.setBackground(gdGray);
        bWest.setBackground(gdGray);
        bSouth.setBackground(gdGray);

        if(selectedPosition.equals("EAST"))
            bEast.setBackground(gdBlue);
        else
        if(selectedPosition.equals("WEST"))
            bWest.setBackground(gdBlue);
        else
        if(selectedPosition.equals("SOUTH"))
            bSouth.setBackground(gdBlue);

    }

    /**
     * Function filling recycler view with widgets
     *
     * @param data      data for reycler view
     */
    public void putData(List<String> data) {

        // create layout manager and apply to reycler view
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        // Each call replaces the strip's layout manager and adapter, and the WidgetAdapter also
        // gets the constructor's WidgetManager.
        recyclerView.setLayoutManager(layoutManager);

        // create list adapter and assign to reycler view
        WidgetAdapter adapter = new WidgetAdapter(getContext(), data, heightRecycler, heightRecycler, callBackInterface, widgetManager);
        // The first widget is added at once, right after the constructor's "NONE:EAST" reset, at
        // the current position. An empty list keeps the reset value.
        recyclerView.setAdapter(adapter);

        // perform callback for default data item
        if(data.size() > 0)
            callBackInterface.recyclerItemChanged(data.get(0));
    }

    @Override
    public void onTick() {
        if(watchHandsView != null)
            watchHandsView.invalidate();

        if(watchDigitalView != null)
            watchDigitalView.invalidate();

        // The widget layer is always created, so it is redrawn without a check.
        widgetView.invalidate();
    }


    /**
     * Receives the selected widget name; it is separate from SelectSphereView's interface of the
     * same name.
     */
    public interface CallBackInterface {
        void recyclerItemChanged(String widget);
    }
}
