package com.ralrerix.watchfaces.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.widget.ImageView;

import java.util.Calendar;

/**
 * The watch hands rotating around the center point of the watch face
 */
public class WatchHandsView extends ImageView {

    private int width, height;

    // Bitmaps of watch hands
    private Bitmap hourBitmap, minBitmap, secBitmap, circleBitmap;
    private Paint handsPaint;

    // Source images are scaled down by this ratio (512px relative to the view width)
    private double ratio;

    public WatchHandsView(Context context, int width, int height) {
        super(context);
        this.width = width;
        this.height = height;

        handsPaint = new Paint();
        handsPaint.setAntiAlias(true);
        handsPaint.setFilterBitmap(true);

        // Scales 512px source art to the view width; e.g. width 256 gives ratio 2, so a 512px hand
        // image becomes 256px.
        ratio =  512f / width;
    }

    /**
     * Draw current positions of watch hands, draw all bitmaps
     * @param canvas
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Time is read once, so all three hands come from the same instant.
        Calendar calendar = Calendar.getInstance();
        // Current seconds + fraction of milliseconds
        float sec = calendar.get(Calendar.SECOND) + (float) calendar.get(Calendar.MILLISECOND)/1000;

        // Fraction of a full minute, converted to degrees (0-360)
        float secondDegrees = sec / 60 * 360;

        // Current minutes + fraction of current second
        float min = calendar.get(Calendar.MINUTE) + sec/60;
        float minuteDegrees = min / 60 * 360;

        // Current hours + fraction of current minute
        float hour = calendar.get(Calendar.HOUR) + min/60;
        float hourDegrees = hour / 12 * 360;

        // Nothing is drawn until setBitmaps has supplied all four images.
        if (hourBitmap == null || minBitmap == null || secBitmap == null || circleBitmap == null)
            return;

        // Uses the same lock as setBitmaps, so a bitmap is not recycled while it is being drawn.
        synchronized (this) {
            // We need to rotate every bitmap, we do that by setting rotation to the matrix
            Matrix minutesMatrix = new Matrix();
            // Hands pivot at the bottom-center of their image, so each image must have the hand's
            // base on its bottom edge. Rotating before translating keeps the pivot in image
            // coordinates.
            minutesMatrix.postRotate(minuteDegrees, minBitmap.getWidth() / 2, minBitmap.getHeight());
            // We need to translate bitmap to central position of the canvas
            minutesMatrix.postTranslate(width / 2 - minBitmap.getWidth() / 2, height / 2 - minBitmap.getHeight());
            canvas.drawBitmap(minBitmap, minutesMatrix, handsPaint);

            // The same procedure for following bitmaps
            Matrix hoursMatrix = new Matrix();
            hoursMatrix.postRotate(hourDegrees, hourBitmap.getWidth() / 2, hourBitmap.getHeight());
            hoursMatrix.postTranslate(width / 2 - hourBitmap.getWidth() / 2, height / 2 - hourBitmap.getHeight());
            canvas.drawBitmap(hourBitmap, hoursMatrix, handsPaint);

            Matrix secondsMatrix = new Matrix();
            secondsMatrix.postRotate(secondDegrees, secBitmap.getWidth() / 2, secBitmap.getHeight());
            secondsMatrix.postTranslate(width / 2 - secBitmap.getWidth() / 2, height / 2 - secBitmap.getHeight());
            canvas.drawBitmap(secBitmap, secondsMatrix, handsPaint);

            // Drawn last so the circle covers the point where the hands meet.
            canvas.drawBitmap(circleBitmap,
                    width / 2 - circleBitmap.getWidth() / 2, height / 2 - circleBitmap.getHeight() / 2, handsPaint);
        }
    }

    /**
     * Set bitmap images for hands
     */
    public void setBitmaps(Bitmap hour, Bitmap min, Bitmap sec, Bitmap circle) {
        synchronized (this) {
            // Old bitmaps are recycled and replaced while the lock is held.
            if (hourBitmap != null)
                hourBitmap.recycle();
            if (minBitmap != null)
                minBitmap.recycle();
            if (secBitmap != null)
                secBitmap.recycle();
            if (circleBitmap != null)
                circleBitmap.recycle();

            // Scale the bitmaps down
            hourBitmap = Bitmap.createScaledBitmap(hour,
                    (int)(hour.getWidth()/ratio), (int)(hour.getHeight()/ratio), true);
            minBitmap = Bitmap.createScaledBitmap(min,
                    (int)(min.getWidth()/ratio), (int)(min.getHeight()/ratio), true);
            secBitmap = Bitmap.createScaledBitmap(sec,
                    (int)(sec.getWidth()/ratio), (int)(sec.getHeight()/ratio), true);
            circleBitmap = Bitmap.createScaledBitmap(circle,
                    (int)(circle.getWidth()/ratio), (int)(circle.getHeight()/ratio), true);
        }
        invalidate();
    }
}
