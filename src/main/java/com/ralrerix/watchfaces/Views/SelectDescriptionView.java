/*
 * Builds the final step of the watch face editor: a preview of the finished face above a
 * description field and a share switch. createCapture composes the face once, at construction, on
 * a black 512x512 bitmap. In order it draws the saved background stretched to fill the bitmap, the
 * dial when the face is analog, the widget, and then either the hands or the digital display. The
 * result is shown in the preview and a 256x256 copy is stored in WatchSettings. The description
 * and switch are public fields, and their values are left for other code to read.
 */
package com.ralrerix.watchfaces.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.ralrerix.watchfaces.R;
import com.ralrerix.watchfaces.Utils.CacheManager;
import com.ralrerix.watchfaces.Utils.DigitalManager;
import com.ralrerix.watchfaces.Utils.ViewUtils;
import com.ralrerix.watchfaces.Utils.WatchSettings;
import com.ralrerix.watchfaces.Utils.WidgetManager;

/**
 * Select description view
 */

public class SelectDescriptionView extends GenericView {
    /**
     * Container for the preview; it fills the top half of this view, and the capture and frame are
     * centred inside it.
     */
    private RelativeLayout watchView;
    private ImageView captureImageView;
    public EditText descEdit;
    public Switch shareSwitch;

    /**
     * Constructor
     * @param context
     * @param width
     * @param height
     */
    public SelectDescriptionView(Context context, int width, int height){
        super(context);

        //watch view size
        int widthWatch = width, heightWatch = height/2, posxWatch = 0, posyWatch = 0;

        watchView = new RelativeLayout(context);
        // With height 800 the preview is width x 400 at the top left.
        ViewUtils.addSubview(watchView, this, posxWatch, posyWatch, widthWatch, heightWatch);

        //backgound basis
        int heightImageBasis = heightWatch,
                widthImageBasis = (int) (heightImageBasis * 626f/900f),
                heightImage = (int) (507.0 * (heightImageBasis / 900f)),
                widthImage = heightImage;

        // Must exist before createCapture runs at the end of the constructor, which puts the
        // finished image into it.
        captureImageView = new ImageView(context);
        ViewUtils.addSubview(captureImageView, watchView,
                widthWatch/2 - widthImage/2, heightWatch/2 - heightImage/2, widthImage, heightImage);

        ImageView imageBasis = new ImageView(context);
        CacheManager.getSharedInstance().loadBitmapFromResource(context.getResources(),
                WatchSettings.getSharedInstance().isSquare() ? R.drawable.square_basis : R.drawable.rounded_basis,
                imageBasis, widthImageBasis, heightImageBasis, 1);
        // Added after the capture view, so the frame is drawn over the composed face.
        ViewUtils.addSubview(imageBasis, watchView,
                widthWatch/2 - widthImageBasis/2, heightWatch/2 - heightImageBasis/2, widthImageBasis, heightImageBasis);


        createCapture(context);

        //description
        int margin = height/20,
                posxDesc =margin,
                posyDesc = heightWatch + margin,
                widthDesc = width - margin * 2,
                heightDesc = height/8;
        // With height 800, margin is 40, so the description field sits at y 440 with height 100
        // and the switch below it at y 580.
        descEdit = ViewUtils.createEditText(context, R.string.description);
        ViewUtils.addSubview(descEdit, this, posxDesc, posyDesc, widthDesc, heightDesc);

        int posxShare = margin, posyShare = posyDesc + margin + heightDesc,
                widthShare = widthDesc, heightShare = heightDesc;
        shareSwitch = new Switch(context);
        // Starts checked, so sharing is on unless the user turns it off.
        shareSwitch.setChecked(true);
        shareSwitch.setTextOn(context.getString(R.string.share));
        shareSwitch.setTextOff(context.getString(R.string.not_share));
        shareSwitch.setHint(R.string.share_message);
        ViewUtils.addSubview(shareSwitch, this, posxShare, posyShare, widthShare, heightShare);
    }

    /**
     * Create the capture
     * @param context
     */
    private void createCapture(Context context){
        //create in 512x512
        int widthCaptureOriginals = 512, heightCaptureOriginals = 512;

        Bitmap bmp;
        Canvas canvas;
        // Filtering and anti-aliasing smooth each source image as it is scaled into the 512
        // square.
        Paint p = new Paint();
        p.setFilterBitmap(true);
        p.setAntiAlias(true);

        //create layer with the size of images
       bmp = Bitmap.createBitmap(widthCaptureOriginals, heightCaptureOriginals, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bmp);
        canvas.drawColor(Color.BLACK);

        //background
        Bitmap bck = WatchSettings.getSharedInstance().getBitmapBackground();
        // The background is read without a null check, so one must already be saved in
        // WatchSettings before this view is built; it is stretched to fill the whole 512x512 area.
        Rect rectSrc = new Rect(0, 0, bck.getWidth(), bck.getHeight());
        Rect rectDst = new Rect(0,0,bmp.getWidth(),bmp.getHeight());
        canvas.drawBitmap(bck, rectSrc, rectDst, p);

        // Only analog faces draw a dial; digital faces use WatchDigitalView further down.
        if(!WatchSettings.getSharedInstance().isDigital()){
            //sphere
            Bitmap sphere = CacheManager.getSharedInstance().getBitmapFromFile(context,
                    WatchSettings.getSharedInstance().getSphereName(), bmp.getWidth(), bmp.getHeight(), 2);
            Rect rectSrc1 = new Rect(0, 0, sphere.getWidth(), sphere.getHeight());
            canvas.drawBitmap(sphere, rectSrc1, rectDst, p);
        }

        //Widget
        WidgetManager widgetManager = new WidgetManager(context);
        // The widget, hands and digital views are sized to the capture and drawn straight onto the
        // canvas without being added to any layout.
        WatchWidgetView widget = new WatchWidgetView(context, bmp.getWidth(), bmp.getHeight(), widgetManager);
        widget.setWidget(WatchSettings.getSharedInstance().getWidget());
        widget.draw(canvas);

        if(!WatchSettings.getSharedInstance().isDigital()){
            //Watch hands
            WatchHandsView hands = new WatchHandsView(context, bmp.getWidth(), bmp.getHeight());

            String group = WatchSettings.getSharedInstance().getHandsName();

            // Hand bitmaps are loaded by joining a fixed prefix with the saved hands name, so all
            // four parts come from the same set.
            Bitmap bHour = CacheManager.getSharedInstance().getBitmapFromFile(getContext(), "hand_hour_" + group,
                    2), bMin = CacheManager.getSharedInstance().getBitmapFromFile(getContext(), "hand_min_" + group ,
                    2), bSec = CacheManager.getSharedInstance().getBitmapFromFile(getContext(), "hand_sec_" + group ,
                    2), bCircle = CacheManager.getSharedInstance().getBitmapFromFile(getContext(), "circle_" + group, 2);

            hands.setBitmaps(bHour, bMin, bSec, bCircle);
            hands.draw(canvas);
        }
        else{
            WatchDigitalView watchDigitalView = new WatchDigitalView(context, bmp.getWidth(),
                    bmp.getHeight(), new DigitalManager(context));
            watchDigitalView.setDigitalType(WatchSettings.getSharedInstance().getDigitalType());
            watchDigitalView.draw(canvas);
        }

        // The preview shows the full 512 bitmap, while the stored capture below is a new 256x256
        // scaled copy.
        captureImageView.setImageBitmap(bmp);

        WatchSettings.getSharedInstance().setCapture(
                Bitmap.createScaledBitmap(bmp, 256, 256, true));
    }
}
