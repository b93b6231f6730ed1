/*
 * Renders a digital clock onto a Canvas in one of sixteen named styles. A caller takes a style
 * name from getTypes and passes it to draw, which routes it through an if-else chain to one
 * routine per style. Each routine reads the current time, and most paint a background bitmap
 * loaded through CacheManager before centring the formatted time in a bold asset font. Text colour
 * is read from the shared WatchSettings instance, which is why the colour-taking draw overload
 * writes to it first. Typefaces are created lazily and kept in fields, so each font asset is
 * loaded at most once per manager.
 */
package com.ralrerix.watchfaces.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.ralrerix.watchfaces.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class DigitalManager {
    /**
     * Used for asset lookups when fonts are created and for resource lookups when background
     * bitmaps are loaded.
     */
    private Context context;
    private Locale locale;

    private static final double TWO_PI = (2.0d * Math.PI);
    private static final String TIME_FORMAT_WITHOUT_SECONDS = "%02d:%02d";
    private static final String TIME_FORMAT_WITH_SECONDS = "%02d:%02d:%02d";

    /**
     * Each typeface stays null until its style is first drawn, then is reused on every later
     * frame; typeface1 is shared by TYPE1 and THREE_LINES, which load the same asset, so whichever
     * draws first creates it.
     */
    private Typeface typeface1;
    private Typeface typeface2;
    private Typeface typeface3;
    private Typeface typeface4;
    private Typeface typeface5;
    private Typeface typeface6;
    private Typeface typeface7;
    private Typeface typeface8;
    private Typeface typeface9;
    private Typeface typeface10;
    private Typeface typeface11;
    private Typeface typeface12;
    private Typeface typeface13;
    private Typeface typeface14;
    private Typeface typeface15;

    /**
     * Shared by every background bitmap; filtering smooths the scaling from the fixed 300x100
     * source rectangle to a destination box that depends on the canvas height.
     */
    private Paint paintBmp;

    /**
     * Position matters: draw compares the requested name against fixed indices, so entries 0 to 14
     * select drawType1 to drawType15 and entry 15 selects drawTypeThreeLines; reordering or
     * inserting here changes which routine a stored name reaches.
     */
    private String[] types = {"TYPE1", "TYPE2", "TYPE3", "TYPE4", "TYPE5", "TYPE6", "TYPE7",
            "TYPE8", "TYPE9", "TYPE10", "TYPE11", "TYPE12", "TYPE13", "TYPE14", "TYPE15", "THREE_LINES"
    };

    public DigitalManager(Context context) {
        this.context = context;

        this.locale = context.getResources().getConfiguration().locale;

        // Created once here rather than per frame because it is identical for every bitmap drawn.
        paintBmp = new Paint();
        paintBmp.setAntiAlias(true);
        paintBmp.setFilterBitmap(true);
    }

    /**
     * Returns a fresh list each call, so callers may sort or edit it without touching the types
     * array that draw relies on.
     */
    public List<String> getTypes() {
        return new ArrayList<>(Arrays.asList(types));
    }

    /**
     * Matching is exact and case-sensitive; a name not in types draws nothing, and a null name
     * throws NullPointerException at the first equals call.
     */
    public void draw(Canvas canvas, int width, int height, String type) {
        if (type.equals(types[0])) {
            drawType1(canvas, width, height);
        } else if (type.equals(types[1])) {
            drawType2(canvas, width, height);
        } else if (type.equals(types[2])) {
            drawType3(canvas, width, height);
        } else if (type.equals(types[3])) {
            drawType4(canvas, width, height);
        } else if (type.equals(types[4])) {
            drawType5(canvas, width, height);
        } else if (type.equals(types[5])) {
            drawType6(canvas, width, height);
        } else if (type.equals(types[6])) {
            drawType7(canvas, width, height);
        } else if (type.equals(types[7])) {
            drawType8(canvas, width, height);
        } else if (type.equals(types[8])) {
            drawType9(canvas, width, height);
        } else if (type.equals(types[9])) {
            drawType10(canvas, width, height);
        } else if (type.equals(types[10])) {
            drawType11(canvas, width, height);
        } else if (type.equals(types[11])) {
            drawType12(canvas, width, height);
        } else if (type.equals(types[12])) {
            drawType13(canvas, width, height);
        } else if (type.equals(types[13])) {
            drawType14(canvas, width, height);
        } else if (type.equals(types[14])) {
            drawType15(canvas, width, height);
        } else if (type.equals(types[15])) {
            drawTypeThreeLines(canvas, width, height);
        }
    }

    // The styles draw in WatchSettings' digital colour, so the given colour is set there; the paint
    // (null, or a greyscale filter) applies to everything drawn.
    public void draw(Canvas canvas, int width, int height, String type, int color, Paint paint) {
        WatchSettings.getSharedInstance().setDigitalColor(color);
        // A null bounds argument makes the layer cover the whole canvas; the matching restore
        // composites it with the paint, and without restore the layer would stay open for later
        // drawing. The colour written to WatchSettings is not put back afterwards.
        canvas.saveLayer(null, paint);
        draw(canvas, width, height, type);
        canvas.restore();
    }

    /**
     * Text only, no background bitmap. With height 400 and width 400 the font size is 100 and the
     * time is centred on (200, 200).
     */
    private void drawType1(Canvas canvas, int width, int height) {
        if (typeface1 == null) {
            typeface1 = Typeface.createFromAsset(context.getAssets(), "fonts/digital.otf");
        }

        // A new Calendar each frame gives the current time in the default time zone; HOUR_OF_DAY
        // makes the clock 24-hour, so 9:05:07 pm formats as "21:05:07".
        Calendar calendar = Calendar.getInstance();

        int cx = width / 2;
        int cy = height / 2;

        float fontSize = height / 4f;

        String timeText = String.format(TIME_FORMAT_WITH_SECONDS,
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND)
        );

        drawText(canvas, timeText, cx, cy, fontSize,
                WatchSettings.getSharedInstance().getDigitalColor(), typeface1);
    }

    /**
     * The bitmap is drawn before the text so the digits sit on top of it; swapping the two calls
     * would hide the time.
     */
    private void drawType2(Canvas canvas, int width, int height) {
        if (typeface2 == null) {
            typeface2 = Typeface.createFromAsset(context.getAssets(), "fonts/digital2.ttf");
        }

        Calendar calendar = Calendar.getInstance();

        // scale is the background's on-screen height and scale times a per-style factor is its
        // width. With height 400, scale is 100, the box is 300x100 around the centre, and the font
        // is 400/12, about 33.3.
        float scale = height / 4f;

        int cx = width / 2;
        int cy = height / 2;

        float fontSize = height / 12f;

        // The trailing 300 and 100 are the pixel size requested from the cache and also the source
        // rectangle, so every style's artwork is sampled as a 300x100 image.
        drawBitmap(canvas, R.drawable.digital2, cx, cy, scale * 3, scale, 300, 100);

        String timeText = String.format(TIME_FORMAT_WITH_SECONDS,
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND)
        );

        drawText(canvas, timeText, cx, cy, fontSize,
                WatchSettings.getSharedInstance().getDigitalColor(), typeface2);
    }

    /**
     * Differs from TYPE2 only in font asset, artwork and a narrower box of 2.7 times scale; with
     * height 400 that is 270 pixels wide.
     */
    private void drawType3(Canvas canvas, int width, int height) {
        if (typeface3 == null) {
            typeface3 = Typeface.createFromAsset(context.getAssets(), "fonts/digital3.ttf");
        }

        Calendar calendar = Calendar.getInstance();

        float scale = height / 4f;

        int cx = width / 2;
        int cy = height / 2;

        float fontSize = height / 12f;

        drawBitmap(canvas, R.drawable.digital3, cx, cy, scale * 2.7, scale, 300, 100);

        String timeText = String.format(TIME_FORMAT_WITH_SECONDS,
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND)
        );

        drawText(canvas, timeText, cx, cy, fontSize,
                WatchSettings.getSharedInstance().getDigitalColor(), typeface3);
    }

    /**
     * The larger font divisor of 7 gives digits about 57 pixels tall on a 400-pixel canvas, inside
     * a 100-pixel-high background.
     */
    private void drawType4(Canvas canvas, int width, int height) {
        if (typeface4 == null) {
            typeface4 = Typeface.createFromAsset(context.getAssets(), "fonts/digital4.ttf");
        }

        Calendar calendar = Calendar.getInstance();

        float scale = height / 4f;

        int cx = width / 2;
        int cy = height / 2;

        float fontSize = height / 7f;

        drawBitmap(canvas, R.drawable.digital4, cx, cy, scale * 3, scale, 300, 100);

        String timeText = String.format(TIME_FORMAT_WITH_SECONDS,
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND)
        );

        drawText(canvas, timeText, cx, cy, fontSize,
                WatchSettings.getSharedInstance().getDigitalColor(), typeface4);
    }

    /**
     * Same layout as TYPE2 with its own font and artwork, and a box 2.8 times scale wide.
     */
    private void drawType5(Canvas canvas, int width, int height) {
        if (typeface5 == null) {
            typeface5 = Typeface.createFromAsset(context.getAssets(), "fonts/digital5.ttf");
        }

        Calendar calendar = Calendar.getInstance();

        float scale = height / 4f;

        int cx = width / 2;
        int cy = height / 2;

        float fontSize = height / 12f;

        drawBitmap(canvas, R.drawable.digital5, cx, cy, scale * 2.8, scale, 300, 100);

        String timeText = String.format(TIME_FORMAT_WITH_SECONDS,
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND)
        );

        drawText(canvas, timeText, cx, cy, fontSize,
                WatchSettings.getSharedInstance().getDigitalColor(), typeface5);
    }

    /**
     * Font divisor 11 and box factor 2.8; the other steps match TYPE2.
     */
    private void drawType6(Canvas canvas, int width, int height) {
        if (typeface6 == null) {
            typeface6 = Typeface.createFromAsset(context.getAssets(), "fonts/digital6.ttf");
        }

        Calendar calendar = Calendar.getInstance();

        float scale = height / 4f;

        int cx = width / 2;
        int cy = height / 2;

        float fontSize = height / 11f;

        drawBitmap(canvas, R.drawable.digital6, cx, cy, scale * 2.8, scale, 300, 100);

        String timeText = String.format(TIME_FORMAT_WITH_SECONDS,
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND)
        );

        drawText(canvas, timeText, cx, cy, fontSize,
                WatchSettings.getSharedInstance().getDigitalColor(), typeface6);
    }

    /**
     * The narrowest background, 2.5 times scale (250 pixels at height 400), paired with a large
     * height/7 font.
     */
    private void drawType7(Canvas canvas, int width, int height) {
        if (typeface7 == null) {
            typeface7 = Typeface.createFromAsset(context.getAssets(), "fonts/digital7.ttf");
        }

        Calendar calendar = Calendar.getInstance();

        float scale = height / 4f;

        int cx = width / 2;
        int cy = height / 2;

        float fontSize = height / 7f;

        drawBitmap(canvas, R.drawable.digital7, cx, cy, scale * 2.5, scale, 300, 100);

        String timeText = String.format(TIME_FORMAT_WITH_SECONDS,
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND)
        );

        drawText(canvas, timeText, cx, cy, fontSize,
                WatchSettings.getSharedInstance().getDigitalColor(), typeface7);
    }

    /**
     * Wide background of 3.4 times scale with an eighth-height font; on a 400-pixel canvas that is
     * a 340x100 box and 50-pixel text.
     */
    private void drawType8(Canvas canvas, int width, int height) {
        if (typeface8 == null) {
            typeface8 = Typeface.createFromAsset(context.getAssets(), "fonts/digital8.ttf");
        }

        Calendar calendar = Calendar.getInstance();

        float scale = height / 4f;

        int cx = width / 2;
        int cy = height / 2;

        float fontSize = height / 8f;

        drawBitmap(canvas, R.drawable.digital8, cx, cy, scale * 3.4f, scale, 300, 100);

        String timeText = String.format(TIME_FORMAT_WITH_SECONDS,
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND)
        );

        drawText(canvas, timeText, cx, cy, fontSize,
                WatchSettings.getSharedInstance().getDigitalColor(), typeface8);
    }

    /**
     * Same 3.4 box factor as TYPE8 but with the larger height/7 font.
     */
    private void drawType9(Canvas canvas, int width, int height) {
        if (typeface9 == null) {
            typeface9 = Typeface.createFromAsset(context.getAssets(), "fonts/digital9.ttf");
        }

        Calendar calendar = Calendar.getInstance();

        float scale = height / 4f;

        int cx = width / 2;
        int cy = height / 2;

        float fontSize = height / 7f;

        drawBitmap(canvas, R.drawable.digital9, cx, cy, scale * 3.4f, scale, 300, 100);

        String timeText = String.format(TIME_FORMAT_WITH_SECONDS,
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND)
        );

        drawText(canvas, timeText, cx, cy, fontSize,
                WatchSettings.getSharedInstance().getDigitalColor(), typeface9);
    }

    /**
     * Box factor 3.1 and a height/9 font, about 44 pixels at height 400.
     */
    private void drawType10(Canvas canvas, int width, int height) {
        if (typeface10 == null) {
            typeface10 = Typeface.createFromAsset(context.getAssets(), "fonts/digital10.ttf");
        }

        Calendar calendar = Calendar.getInstance();

        float scale = height / 4f;

        int cx = width / 2;
        int cy = height / 2;

        float fontSize = height / 9f;

        drawBitmap(canvas, R.drawable.digital10, cx, cy, scale * 3.1, scale, 300, 100);

        String timeText = String.format(TIME_FORMAT_WITH_SECONDS,
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND)
        );

        drawText(canvas, timeText, cx, cy, fontSize,
                WatchSettings.getSharedInstance().getDigitalColor(), typeface10);
    }

    /**
     * Box factor 3.3 with a height/7 font.
     */
    private void drawType11(Canvas canvas, int width, int height) {
        if (typeface11 == null) {
            typeface11 = Typeface.createFromAsset(context.getAssets(), "fonts/digital11.ttf");
        }

        Calendar calendar = Calendar.getInstance();

        float scale = height / 4f;

        int cx = width / 2;
        int cy = height / 2;

        float fontSize = height / 7f;

        drawBitmap(canvas, R.drawable.digital11, cx, cy, scale * 3.3, scale, 300, 100);

        String timeText = String.format(TIME_FORMAT_WITH_SECONDS,
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND)
        );

        drawText(canvas, timeText, cx, cy, fontSize,
                WatchSettings.getSharedInstance().getDigitalColor(), typeface11);
    }

    /**
     * Box factor 2.7 with a height/9 font.
     */
    private void drawType12(Canvas canvas, int width, int height) {
        if (typeface12 == null) {
            typeface12 = Typeface.createFromAsset(context.getAssets(), "fonts/digital12.ttf");
        }

        Calendar calendar = Calendar.getInstance();

        float scale = height / 4f;

        int cx = width / 2;
        int cy = height / 2;

        float fontSize = height / 9f;

        drawBitmap(canvas, R.drawable.digital12, cx, cy, scale * 2.7, scale, 300, 100);

        String timeText = String.format(TIME_FORMAT_WITH_SECONDS,
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND)
        );

        drawText(canvas, timeText, cx, cy, fontSize,
                WatchSettings.getSharedInstance().getDigitalColor(), typeface12);
    }

    /**
     * The widest background, 3.5 times scale, paired with the smallest height/12 font.
     */
    private void drawType13(Canvas canvas, int width, int height) {
        if (typeface13 == null) {
            typeface13 = Typeface.createFromAsset(context.getAssets(), "fonts/digital13.ttf");
        }

        Calendar calendar = Calendar.getInstance();

        float scale = height / 4f;

        int cx = width / 2;
        int cy = height / 2;

        float fontSize = height / 12f;

        drawBitmap(canvas, R.drawable.digital13, cx, cy, scale * 3.5, scale, 300, 100);

        String timeText = String.format(TIME_FORMAT_WITH_SECONDS,
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND)
        );

        drawText(canvas, timeText, cx, cy, fontSize,
                WatchSettings.getSharedInstance().getDigitalColor(), typeface13);
    }

    /**
     * A fractional divisor of 8.5 gives a font of about 47 pixels at height 400, inside a
     * 3.3-times-scale box.
     */
    private void drawType14(Canvas canvas, int width, int height) {
        if (typeface14 == null) {
            typeface14 = Typeface.createFromAsset(context.getAssets(), "fonts/digital14.ttf");
        }

        Calendar calendar = Calendar.getInstance();

        float scale = height / 4f;

        int cx = width / 2;
        int cy = height / 2;

        float fontSize = height / 8.5f;

        drawBitmap(canvas, R.drawable.digital14, cx, cy, scale * 3.3, scale, 300, 100);

        String timeText = String.format(TIME_FORMAT_WITH_SECONDS,
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND)
        );

        drawText(canvas, timeText, cx, cy, fontSize,
                WatchSettings.getSharedInstance().getDigitalColor(), typeface14);
    }

    /**
     * The only style that reads the configured colour and may swap it before drawing text.
     */
    private void drawType15(Canvas canvas, int width, int height) {
        if (typeface15 == null) {
            typeface15 = Typeface.createFromAsset(context.getAssets(), "fonts/digital15.ttf");
        }

        Calendar calendar = Calendar.getInstance();

        float scale = height / 4f;

        int cx = width / 2;
        int cy = height / 2;

        float fontSize = height / 7f;

        drawBitmap(canvas, R.drawable.digital15, cx, cy, scale * 3, scale, 300, 100);

        // The comparison is exact, so only opaque black (0xFF000000) becomes white; any other
        // colour, including near-black values, passes through unchanged.
        int digitalColor = WatchSettings.getSharedInstance().getDigitalColor() == Color.BLACK ?
                Color.WHITE : WatchSettings.getSharedInstance().getDigitalColor();

        String timeText = String.format(TIME_FORMAT_WITH_SECONDS,
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND)
        );

        drawText(canvas, timeText, cx, cy, fontSize,
                digitalColor, typeface15);
    }

    /**
     * Stacks hours, minutes and seconds on three lines, each horizontally centred, one font size
     * apart. With height 400 the font is 100 and the lines are centred at y 100, 200 and 300; on a
     * wide canvas they stay centred at width/2.
     */
    private void drawTypeThreeLines(Canvas canvas, int width, int height) {
        if (typeface1 == null) {
            typeface1 = Typeface.createFromAsset(context.getAssets(), "fonts/digital.otf");
        }

        Calendar calendar = Calendar.getInstance();

        int cx = width / 2;
        int cy = height / 2;

        float fontSize = height / 4f;

        // Each part is zero-padded to two digits, so 7 minutes shows as "07" and line widths stay
        // steady for most fonts.
        String timeText1 = String.format("%02d",
                calendar.get(Calendar.HOUR_OF_DAY)
        );

        String timeText2 = String.format("%02d",
                calendar.get(Calendar.MINUTE)
        );

        String timeText3 = String.format("%02d",
                calendar.get(Calendar.SECOND)
        );

        // The float offset is truncated to int because drawText takes integer centre coordinates;
        // with fractional sizes this can shift a line by under a pixel.
        drawText(canvas, timeText1, cx, (int) (cy - fontSize), fontSize,
                WatchSettings.getSharedInstance().getDigitalColor(), typeface1);

        drawText(canvas, timeText2, cx, cy, fontSize,
                WatchSettings.getSharedInstance().getDigitalColor(), typeface1);

        drawText(canvas, timeText3, cx, (int) (cy + fontSize), fontSize,
                WatchSettings.getSharedInstance().getDigitalColor(), typeface1);
    }

    /**
     * widthX and widthY are the on-screen width and height of the box; width and height are the
     * requested source size. When the cache returns null the background is skipped and only the
     * text appears.
     */
    private void drawBitmap(Canvas canvas, int resource, int cx, int cy, double widthX, double widthY,
                            int width, int height) {
        Bitmap bmp = CacheManager.getSharedInstance().loadBitmapFromResource(
                context.getResources(), resource, width, height, 2
        );

        if (bmp != null) {
            // The source rectangle assumes the returned bitmap is at least width by height pixels;
            // a smaller bitmap would be sampled only over its actual extent.
            Rect rectSrc = new Rect(0, 0, width, height);

            // Half of each box dimension is taken either side of the centre and truncated. For cx
            // 200 and widthX 270 the left edge is 65 and the right edge 335.
            Rect rectDst = new Rect((int) (cx - widthX / 2), (int) (cy - widthY / 2),
                    (int) (cx + widthX / 2), (int) (cy + widthY / 2));

            canvas.drawBitmap(bmp, rectSrc, rectDst, paintBmp);
        }
    }

    private void drawLineWithAngleAndCircle(Canvas canvas, int cx, int cy, double angle, double length,
                                            double stroke, int color) {
        double endX = cx + Math.sin(angle) * length;
        double endY  = cy - Math.cos(angle) * length;

        Paint paint = new Paint();
        paint.setColor(color);
        paint.setStrokeWidth((float) stroke);
        paint.setAntiAlias(true);

        canvas.drawLine(cx, cy, (float) endX, (float) endY, paint);
        canvas.drawCircle(cx, cy, (float) stroke, paint);
    }

    private void drawText(Canvas canvas, String text, int cx, int cy, double height, int color) {
        Paint p = new Paint();
        p.setColor(color);
        p.setTextSize((float) height);
        p.setAntiAlias(true);
        p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        double offsetX = computeXOffset(text, p, cx);
        double offsetY = computeYOffset(text, p, cy);

        canvas.drawText(text, (float) offsetX, (float) offsetY, p);
    }

    /**
     * A new Paint is built on every call, so no text state carries over between styles or lines.
     * Typeface.create with BOLD derives a bold variant of the asset font, which is synthesised if
     * the asset has no bold face.
     */
    private void drawText(Canvas canvas, String text, int cx, int cy, double height, int color, Typeface tf) {
        Paint p = new Paint();
        p.setColor(color);
        p.setTextSize((float) height);
        p.setAntiAlias(true);
        p.setTypeface(Typeface.create(tf, Typeface.BOLD));

        // The centre point is turned into the top-left drawing origin the Canvas expects: x from
        // the advance width, y as a baseline.
        double offsetX = computeXOffset(text, p, cx);
        double offsetY = computeYOffset(text, p, cy);

        canvas.drawText(text, (float) offsetX, (float) offsetY, p);
    }

    /**
     * measureText returns the advance width, so subtracting half of it centres the string; text
     * measuring 160 at cx 200 starts at x 120.
     */
    private double computeXOffset(String text, Paint paint, double cx) {
        return cx - (paint.measureText(text) / 2.0f);
    }

    /**
     * Canvas.drawText places the baseline at y, so half the tight bounds height is added to centre
     * the glyphs vertically. For digits with bounds 70 tall at cy 200 the baseline is 235 and the
     * glyphs span about 165 to 235. The bounds are measured on the actual string, so glyphs below
     * the baseline would shift the result.
     */
    private double computeYOffset(String text, Paint paint, double cy) {
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        return cy + (bounds.height() / 2.0f);
    }
}
