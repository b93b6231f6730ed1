/*
 * Renders a digital watch face: it clears the canvas to black, draws a background bitmap, and
 * hands the widget and the digits to WidgetManager and DigitalManager. newInstance loads two asset
 * fonts and builds white time and date Paints, sized from dimension resources, plus a greyscale
 * Paint. When seconds are hidden, every draw step gets the greyscale Paint and the digit color is
 * forced to black.
 */
package com.ralrerix.watchfaces;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.ralrerix.watchfaces.Utils.DigitalManager;
import com.ralrerix.watchfaces.Utils.WidgetManager;

import java.util.Calendar;
import java.util.Locale;

public class DigitalWatchFace extends GenericWatchFace{

    /**
     * %02d pads to two digits, so 9:05:03 is rendered as 09:05:03.
     */
    private static final String TIME_FORMAT_WITH_SECONDS = "%02d:%02d:%02d";
    private static final String TIME_FORMAT_WITHOUT_SECONDS = "%02d:%02d";
    /**
     * Takes a string, then two zero-padded numbers and one unpadded number, joined by dots.
     */
    private static final String DATE_FORMAT = "%s %02d.%02d.%d";

    private Locale locale;

    /**
     * The paints are static, so each newInstance call replaces them for every instance.
     */
    private static Paint datePaint;

    private static Paint timePaint;

    private static Paint backgroundPaint;

    private Calendar calendar;

    private boolean shouldShowSeconds = true;

    DigitalWatchFace(Paint timePaint, Paint datePaint, Paint backgroundPaint, Calendar calendar, Locale locale) {
        this.timePaint = timePaint;

        this.datePaint = datePaint;

        this.calendar = calendar;

        this.backgroundPaint = backgroundPaint;

        this.locale = locale;
    }

    public static DigitalWatchFace newInstance(Context context) {
        // Read once here and stored, so this instance keeps this locale even if the configuration
        // changes later.
        Locale locale = context.getResources().getConfiguration().locale;

        Typeface primaryFont = Typeface.createFromAsset(context.getAssets(), "fonts/digital.otf");
        Typeface secondaryFont = Typeface.createFromAsset(context.getAssets(), "fonts/digital2.ttf");

        timePaint = new Paint();
        timePaint.setColor(Color.WHITE);
        timePaint.setTextSize(context.getResources().getDimension(R.dimen.time_size));
        timePaint.setTypeface(primaryFont);
        timePaint.setAntiAlias(true);

        datePaint = new Paint();
        datePaint.setColor(Color.WHITE);
        datePaint.setTextSize(context.getResources().getDimension(R.dimen.date_size));
        datePaint.setTypeface(secondaryFont);
        datePaint.setAntiAlias(true);

        backgroundPaint = new Paint();
        ColorMatrix colorMatrix=new ColorMatrix();
        colorMatrix.setSaturation(0);
        ColorMatrixColorFilter filter=new ColorMatrixColorFilter(colorMatrix);
        backgroundPaint.setColorFilter(filter);

        return new DigitalWatchFace(timePaint, datePaint, backgroundPaint, Calendar.getInstance(), locale);
    }

    public void draw(Canvas canvas, Rect bounds, Bitmap bmp, String widget, WidgetManager widgetManager, DigitalManager digitalManager, String digitalType, int color) {
        this.calendar = Calendar.getInstance();

        canvas.drawColor(Color.BLACK);

        // Without seconds everything is drawn through the greyscale paint
        Paint paint = shouldShowSeconds ? null : backgroundPaint;

        canvas.drawBitmap(bmp, 0, 0, paint);

        widgetManager.draw(canvas, bounds.width(), bounds.height(), widget, paint);

        // The caller's color is used only while seconds show; otherwise the digits are drawn in
        // Color.BLACK.
        digitalManager.draw(canvas, bounds.width(), bounds.height(), digitalType, shouldShowSeconds?color:Color.BLACK, paint);
    }

    /**
     * Returns the left edge that centers the measured text, for example center 160 and text width
     * 100 give 110.
     */
    private float computeXOffset(String text, Paint paint, Rect watchBounds) {
        float centerX = watchBounds.exactCenterX();
        float timeLength = paint.measureText(text);
        return centerX - (timeLength / 2.0f);
    }

    /**
     * Puts the baseline half the glyph-bounds height below the center so the text looks vertically
     * centered, for example center 160 and height 40 give 180.
     */
    private float computeTimeYOffset(String timeText, Paint timePaint, Rect watchBounds) {
        float centerY = watchBounds.exactCenterY();
        Rect textBounds = new Rect();
        timePaint.getTextBounds(timeText, 0, timeText.length(), textBounds);
        int textHeight = textBounds.height();
        return centerY + (textHeight / 2.0f);
    }

    /**
     * Returns the text height plus a 10 pixel gap and does not depend on the watch bounds.
     */
    private float computeDateYOffset(String dateText, Paint datePaint) {
        Rect textBounds = new Rect();
        datePaint.getTextBounds(dateText, 0, dateText.length(), textBounds);
        return textBounds.height() + 10;
    }

    @Override
    public void setAntiAlias(boolean antiAlias) {
        // The greyscale background paint keeps its own antialias setting.
        timePaint.setAntiAlias(antiAlias);
        datePaint.setAntiAlias(antiAlias);
    }

    @Override
    public void setColor(int color) {
        // Changes only the time and date paints; draw takes its digit color from its own argument.
        timePaint.setColor(color);
        datePaint.setColor(color);
    }

    @Override
    public void setShowSeconds(boolean showSeconds) {
        shouldShowSeconds = showSeconds;
    }
}
