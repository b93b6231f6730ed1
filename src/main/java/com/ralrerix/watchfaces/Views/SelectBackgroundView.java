/*
 * Lets the user pick a photo and choose a square part of it as the watch background. The button's
 * click listener comes from the caller, which hands the chosen bitmap to changeBackground. That
 * method cuts the largest centred square from the photo, shows it inside the watch outline and
 * saves it to WatchSettings. Scroll gestures then go through the gesture detector to
 * changeCropImage, which moves the square inside the photo and saves each new crop. The full
 * photo, the crop and the crop position stay in fields so each scroll can build on the last one.
 */
package com.ralrerix.watchfaces.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.ralrerix.watchfaces.R;
import com.ralrerix.watchfaces.Utils.CacheManager;
import com.ralrerix.watchfaces.Utils.ViewUtils;
import com.ralrerix.watchfaces.Utils.WatchSettings;

/**
 * Select background view
 */

public class SelectBackgroundView extends GenericView implements View.OnTouchListener {
    /**
     * Turns the raw touch stream from onTouch into onScroll calls on GestureScrollListener, which
     * pan the crop window.
     */
    private GestureDetectorCompat gestureDetector;
    private ImageView imageBck;
    /**
     * bitmapBackground is the whole photo and croppedBitmap the square cut from it at (cropX,
     * cropY) with side sizeCrop; both are null until changeBackground runs and are set together.
     */
    private Bitmap bitmapBackground, croppedBitmap;
    private Button selectImageButton;
    private int cropX,cropY, sizeCrop, width, height;

    /**
     * Constructor
     * @param context
     * @param width
     * @param height
     */
    public SelectBackgroundView(Context context, int width,
                                int height, View.OnClickListener onClickListener){
        super(context);
        this.width = width;
        this.height = height;

        // Sizes scale with the 626x900 proportions of the basis image; for height 450 the basis is
        // 313x450 and the square background area is (int)(507*0.5) = 253 on each side.
        int heightImageBasis = height,
                widthImageBasis = (int) (heightImageBasis * 626f/900f),
                heightImageBck = (int) (507.0 * (heightImageBasis / 900f)),
                widthImageBck = heightImageBck,
                widthSelectButton = width/8,
                heightSelectButton = widthSelectButton,
                posxSelectImage = width/2 - widthSelectButton/2,
                posySelectButton = height/2 - heightSelectButton/2;

        //select image
        selectImageButton = new Button(context);
        CacheManager.getSharedInstance().loadBitmapFromResource(context.getResources(), R.drawable.image_icon, selectImageButton, widthSelectButton, heightSelectButton, 1);
        selectImageButton.setOnClickListener(onClickListener);
        // Centres the square button, whose side is width/8; for width 400 it is 50 px wide at x
        // 175.
        ViewUtils.addSubview(selectImageButton, this, posxSelectImage, posySelectButton, widthSelectButton, heightSelectButton);

        //backgroundImageBasis
        imageBck = new ImageView(context);
        // Transparent until a photo is chosen; changeBackground switches it to black behind the
        // crop.
        imageBck.setBackgroundColor(Color.TRANSPARENT);
        ViewUtils.addSubview(imageBck, this,
                width/2 - widthImageBck/2, height/2 - heightImageBck/2, widthImageBck, heightImageBck);

        //imageBasisBck
        ImageView imageBasis = new ImageView(context);
        CacheManager.getSharedInstance().loadBitmapFromResource(
                context.getResources(),
                WatchSettings.getSharedInstance().isSquare() ? R.drawable.square_basis : R.drawable.rounded_basis,
                imageBasis, widthImageBasis, heightImageBasis, 1);

        // Added after imageBck, so the basis frame is drawn on top of the cropped photo.
        ViewUtils.addSubview(imageBasis, this,
                width/2 - widthImageBasis/2, height/2 - heightImageBasis/2, widthImageBasis, heightImageBasis);

        //gesture
        gestureDetector = new GestureDetectorCompat(context, new GestureScrollListener());
        // Touches on this whole view, not only on the image, drive the crop panning.
        setOnTouchListener(this);
    }

    /**
     * On touch
     * @param view
     * @param motionEvent
     * @return
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        this.gestureDetector.onTouchEvent(motionEvent);
        // Returning true consumes ACTION_DOWN, without which Android would send no later events of
        // the gesture and no scroll would be detected.
        return true;
    }

    /**
     * Change the image background
     * @param bitmap
     */
    public void changeBackground(Bitmap bitmap){
        //recycle previous bitmaps
        if(bitmapBackground != null){
            // Both old bitmaps are recycled before being replaced, so each new photo frees the
            // previous pair.
            bitmapBackground.recycle();
            croppedBitmap.recycle();
            bitmapBackground = null;
            croppedBitmap = null;
        }

        bitmapBackground = bitmap;

        //compute bitmap crop
        int widthBitmap = bitmapBackground.getWidth(),
                heightBitmap = bitmapBackground.getHeight();

        // The crop is the largest square that fits, centred; a 1200x800 photo gives sizeCrop 800,
        // cropX 200 and cropY 0.
        sizeCrop = Math.min(widthBitmap, heightBitmap);

        cropX = widthBitmap/2 - sizeCrop/2;
        cropY = heightBitmap/2 - sizeCrop/2;

        croppedBitmap = Bitmap.createBitmap(bitmapBackground,
                cropX,
                cropY, sizeCrop, sizeCrop);

        // The black fill shows behind any transparent pixels of the crop.
        imageBck.setBackgroundColor(Color.BLACK);
        imageBck.setImageBitmap(croppedBitmap);

        //save the bitmap
        WatchSettings.getSharedInstance().setBitmapBackground(croppedBitmap);
    }

    /**
     * Change crop image
     * @param distx
     * @param disty
     */
    public void changeCropImage(float distx, float disty){
        // Scrolls before any photo is chosen do nothing.
        if(bitmapBackground != null) {
            //calculate new crop
            int nCropX = cropX + (int)distx, nCropY = cropY + (int)disty;
            // Clamps the window inside the photo; with the 1200x800 example, cropX may range from
            // 0 to 400 and cropY is pinned at 0.
            if(nCropX < 0)
                nCropX = 0;
            else if(nCropX > bitmapBackground.getWidth() - sizeCrop)
                nCropX = bitmapBackground.getWidth() - sizeCrop;

            if(nCropY < 0)
                nCropY = 0;
            else if(nCropY > bitmapBackground.getHeight() - sizeCrop)
                nCropY = bitmapBackground.getHeight() - sizeCrop;

            //if crop values changed
            if(nCropX != cropX || nCropY != cropY){
                // Only a real move rebuilds the crop, so scrolls pushing against an edge create no
                // new bitmaps.
                croppedBitmap.recycle();
                croppedBitmap = null;

                cropX = nCropX;
                cropY = nCropY;

                //change the cropped bitmap
                croppedBitmap = Bitmap.createBitmap(bitmapBackground,
                        cropX,
                        cropY, sizeCrop, sizeCrop);
                imageBck.setImageBitmap(croppedBitmap);

                //save the bitmap
                WatchSettings.getSharedInstance().setBitmapBackground(croppedBitmap);
            }
        }
    }

    /**
     * Clear view
     */
    @Override
    public void clear(){
        // Drops the caller's listener so this view no longer holds on to it.
        selectImageButton.setOnClickListener(null);
        selectImageButton = null;

        // Only the source bitmap is recycled; croppedBitmap is the instance last passed to
        // WatchSettings and is only dereferenced. A full-size crop of an immutable photo is the
        // source itself, so that source is left alone too.
        if(bitmapBackground != null && bitmapBackground != croppedBitmap)
            bitmapBackground.recycle();

        bitmapBackground = null;
        croppedBitmap = null;
    }

    //GESTURE LISTENER
    class GestureScrollListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent event, MotionEvent event2, float distx, float disty){
            // onScroll distances are the previous minus the current position, so dragging left
            // gives a positive distx and moves the window right in the photo.
            changeCropImage(distx, disty);
            return true;
        }
    }
}
