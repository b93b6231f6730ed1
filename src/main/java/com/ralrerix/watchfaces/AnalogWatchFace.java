/*
 * Renders an analog watch face on a Canvas. Each draw call reads the current time, clears to black
 * and paints the background, sphere and widget. It then rotates the minute, hour and optional
 * second hand bitmaps about the face center and caps them with a center bitmap. setShowSeconds
 * chooses between a greyscale Paint and an antialiased Paint, so hiding seconds also greys out the
 * whole face.
 */
package com.ralrerix.watchfaces;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import com.ralrerix.watchfaces.Utils.WidgetManager;

import java.util.Calendar;

public class AnalogWatchFace  extends GenericWatchFace{


    /**
     * Static, so the paints set by the latest newInstance or constructor call are shared by every
     * instance.
     */
    private static Paint backgroundPaint;

    private static Paint handsPaint;

    private Calendar calendar;

    private boolean shouldShowSeconds = true;

    AnalogWatchFace(Paint backgroundPaint, Paint handsPaint, Calendar calendar) {
        this.calendar = calendar;

        this.backgroundPaint = backgroundPaint;

        this.handsPaint = handsPaint;
    }

    public static AnalogWatchFace newInstance(Context context) {
        backgroundPaint = new Paint();
        ColorMatrix colorMatrix=new ColorMatrix();
        // Saturation 0 turns every drawn color into grey.
        colorMatrix.setSaturation(0);
        ColorMatrixColorFilter filter=new ColorMatrixColorFilter(colorMatrix);
        backgroundPaint.setColorFilter(filter);


        handsPaint = new Paint();
        handsPaint.setAntiAlias(true);
        handsPaint.setFilterBitmap(true);

        return new AnalogWatchFace(backgroundPaint, handsPaint, Calendar.getInstance());
    }

    public void draw(Canvas canvas, Rect bounds, Bitmap bmp, Bitmap sphere, Bitmap hours, Bitmap minutes, Bitmap seconds, Bitmap middle, String widget, WidgetManager widgetManager) {
        this.calendar = Calendar.getInstance();

        float ms = calendar.get(Calendar.MILLISECOND);
        float sec = calendar.get(Calendar.SECOND) + (ms/1000);
        // The cast applies to sec before the multiply, so the hand moves in whole-second steps:
        // 12.7 s gives 12 * 6 = 72 degrees.
        int secRot = (int) sec * 6;
        float min = calendar.get(Calendar.MINUTE) + sec/60;
        // At 15 minutes 30 seconds, min is 15.5, which gives 15.5 / 60 * 360 = 93 degrees.
        float minRot = min/60 * 360;
        float hour = calendar.get(Calendar.HOUR);

        // Calendar.HOUR runs from 0 to 11, so 3:30 gives ((3 + 0.5) / 12) * 360 = 105 degrees.
        float hrRot = ((hour + (min / 60)) / 12) * 360;

        canvas.drawColor(Color.BLACK);

        // Without seconds everything is drawn through the greyscale paint
        Paint paint = shouldShowSeconds ? handsPaint : backgroundPaint;

        canvas.drawBitmap(bmp, 0, 0, paint);

        canvas.drawBitmap(sphere, 0, 0, paint);

        // The widget gets a null paint while seconds show and the greyscale paint otherwise.
        widgetManager.draw(canvas, bounds.width(), bounds.height(), widget, shouldShowSeconds?null:paint);

        Matrix matrix = new Matrix();
        // Each hand pivots on the bottom-center of its bitmap and is then shifted so that pivot
        // lands on the center of bmp; these divisions are integer divisions.
        matrix.postRotate(minRot, minutes.getWidth() / 2, minutes.getHeight());
        matrix.postTranslate(bmp.getWidth() / 2 - minutes.getWidth() / 2, bmp.getHeight() / 2 - minutes.getHeight());
        canvas.drawBitmap(minutes, matrix, paint);


        matrix = new Matrix();
        matrix.postRotate(hrRot, hours.getWidth() / 2, hours.getHeight());
        matrix.postTranslate(bmp.getWidth() / 2 - hours.getWidth() / 2, bmp.getHeight() / 2 - hours.getHeight());
        canvas.drawBitmap(hours, matrix, paint);

        if (shouldShowSeconds) {
            matrix = new Matrix();
            matrix.postRotate(secRot, seconds.getWidth() / 2, seconds.getHeight());
            matrix.postTranslate(bmp.getWidth() / 2 - seconds.getWidth() / 2, bmp.getHeight() / 2 - seconds.getHeight());
            // The seconds hand always uses the antialiased paint, because it is drawn only when
            // seconds show.
            canvas.drawBitmap(seconds, matrix, handsPaint);
        }

        // Drawn last so that the centered cap sits over the pivots of all the hands.
        canvas.drawBitmap(middle, bmp.getWidth() / 2 - middle.getWidth() / 2, bmp.getHeight() / 2 - middle.getHeight() / 2, paint);
    }


    @Override
    public void setAntiAlias(boolean antiAlias) {
        backgroundPaint.setAntiAlias(antiAlias);
        handsPaint.setAntiAlias(antiAlias);
    }

    @Override
    public void setShowSeconds(boolean showSeconds) {
        shouldShowSeconds = showSeconds;
    }
}
