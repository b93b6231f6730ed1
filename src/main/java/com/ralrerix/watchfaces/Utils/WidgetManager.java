/*
 * Renders a configurable set of small watch-face widgets onto a canvas. draw parses a config
 * string of "NAME:POSITION" entries separated by '|' and hands each entry to a per-widget method.
 * Each widget method turns the position into a centre point and a size, draws a background
 * drawable through drawBitmap, then draws text, a hand, balls or bars on top. The time is read
 * from a new Calendar on every call, and the battery level comes from getBatteryInfo. The
 * constructor loads the locale and two asset fonts once, and getWidgets reports the names draw
 * accepts.
 */
package com.ralrerix.watchfaces.Utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.text.format.DateFormat;

import com.ralrerix.watchfaces.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class WidgetManager {
    /**
     * Kept for resource, asset and broadcast access in drawBitmap and getBatteryInfo.
     */
    private Context context;
    /**
     * Read once in the constructor, so day and month names and the date pattern follow the
     * configuration as it was at construction.
     */
    private Locale locale;
    /**
     * Shared by every drawBitmap call; filtering smooths the scaling from the fixed source size to
     * the widget size.
     */
    private Paint paintBmp;
    /**
     * Used only by the digital clock.
     */
    private Typeface typeface1;
    /**
     * Used by the battery percentage and DAY_OF_MONTH3 text.
     */
    private Typeface typeface2;
    /**
     * Returned by getBatteryInfo only when it is non-zero and the current second is not a multiple
     * of 10; a value of 0 forces a fresh read.
     */
    private float battery=0f;

    /**
     * Every name that draw dispatches on, in the order getWidgets reports them.
     */
    private String[] widgets = new String[]{
        "NONE","DAY_OF_WEEK","MONTH","DAY_OF_MONTH1","DAY_OF_MONTH2","DATE","DIGITAL_CLOCK","24H","BALL_SECONDS","HORIZONTAL_BAT","VERTICAL_BAT","NUMBER_BAT","DAY_OF_MONTH3"
    };
    private static final String
        TIME_FORMAT_WITH_SECONDS = "%02d:%02d:%02d",
        TIME_FORMAT_WITHOUT_SECONDS = "%02d:%02d";

    private static final double TWO_PI = Math.PI * 2;

    /**
     * The font files must exist under assets/fonts, because the typefaces are created here.
     */
    public WidgetManager (Context ctx){
        context = ctx;
        locale = ctx.getResources().getConfiguration().locale;
        paintBmp = new Paint();
        paintBmp.setAntiAlias(true);
        paintBmp.setFilterBitmap(true);
        typeface1 = Typeface.createFromAsset(context.getAssets(), "fonts/digital.otf");
        typeface2 = Typeface.createFromAsset(context.getAssets(), "fonts/digital7.ttf");

    }
    /**
     * Returns a new ArrayList built from the array, so callers can change the list without
     * touching the names draw recognises.
     */
    public List<String> getWidgets (){
        return new ArrayList<String>(Arrays.asList(widgets));
    }

    /**
     * Each '|' entry is split on ':' into a widget name and an optional position. For example,
     * "DATE:SOUTH|BALL_SECONDS:WEST" draws the date low and the seconds balls on the left. A
     * missing position becomes "" and the widget is centred. Unknown names, including an empty
     * config, draw nothing. Text after a second ':' is ignored. widgetConfig must not be null.
     */
    public void draw(Canvas canvas, int width, int height, String widgetConfig){
        String[] parts = widgetConfig.split("\\|");
        for(int index=0;index<parts.length;index++){
            String[] onewidget = parts[index].split(":");
            String widget = onewidget[0];
            String position = "";
            if(onewidget.length>1){
                position=onewidget[1];
            }
            if(widget.equals("NONE")){
                drawNONE(canvas, width, height);
            }else if(widget.equals("DAY_OF_WEEK")){
                drawDayOfWeek(canvas, width, height, position);
            }else if(widget.equals("MONTH")){
                drawMonth(canvas, width, height,position);
            }else if(widget.equals("DAY_OF_MONTH1")){
                drawDayOfMonth1(canvas, width, height,position);
            }else if(widget.equals("DAY_OF_MONTH2")){
                drawDayOfMonth2(canvas, width, height,position);
            }else if(widget.equals("DATE")){
                drawDate(canvas, width, height,position);
            }else if(widget.equals("DIGITAL_CLOCK")){
                drawDigitalClock(canvas, width, height,position);
            }else if(widget.equals("24H")){
                draw24H(canvas, width, height,position);
            }else if(widget.equals("BALL_SECONDS")){
                drawBallSeconds(canvas, width, height,position);
            }else if(widget.equals("HORIZONTAL_BAT")){
                drawHorizontalBat(canvas, width, height,position);
            }else if(widget.equals("VERTICAL_BAT")){
                drawVerticalBat(canvas, width, height,position);
            }else if(widget.equals("NUMBER_BAT")){
                drawNumberBat(canvas, width, height,position);
            }else if(widget.equals("DAY_OF_MONTH3")){
                drawDayOfMonth3(canvas, width, height,position);
            }
        }
    }

    // The paint (null, or a greyscale filter) applies to everything the widgets draw.
    public void draw(Canvas canvas, int width, int height, String widgetConfig, Paint paint){
        // saveLayer sends the widgets' drawing into an offscreen layer, and restore composites it
        // with the given paint. This is why one greyscale paint affects the bitmaps, text and
        // shapes together, and why the restore call must follow.
        canvas.saveLayer(null, paint);
        draw(canvas, width, height, widgetConfig);
        canvas.restore();
    }

    private void drawNONE(Canvas canvas, int width, int height){
    }

    /**
     * The positioning below is shared by the square widgets. By default the widget is centred at
     * half the width. WEST, EAST and SOUTH move the centre to 1/5 or 4/5 of the dial and shrink
     * the widget to width/6. For example, at width 400, WEST gives posx 80 and a side of about
     * 66.7. The three checks are separate ifs, but only one can match, and any other string keeps
     * the default.
     */
    private void drawDayOfWeek(Canvas canvas, int width, int height, String position){
        double widthD = width/2f;
        int posx = (int)(width/2f);
        int posy = (int)(height/2f);
        if(position.equals("WEST")){
            posx = (int)(width/5f);
            posy = (int)(height/2f);
            widthD = width/6f;
        }if(position.equals("EAST")){
            posx = (int)(4f*width/5f);
            posy = (int)(height/2f);
            widthD = width/6f;
        }if(position.equals("SOUTH")){
            posx = (int)(width/2f);
            posy = (int)(4f*height/5f);
            widthD = width/6f;
        }

        Calendar cal = Calendar.getInstance();
        // The background is drawn before the text so the text paints over it; the 64×64 source is
        // scaled to a square of side widthD.
        drawBitmap(canvas, R.drawable.widget1, posx, posy, widthD, widthD, 64, 64);
        String dayName = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, locale);
        // short names can be fewer than 3 characters in some locales
        drawText(canvas, dayName.substring(0, Math.min(3, dayName.length())).toUpperCase(), posx, posy, widthD*0.3, Color.BLACK);

    }

    /**
     * Same layout as the day-of-week widget, but with the short month name cut to at most three
     * characters and upper-cased in the stored locale.
     */
    private void drawMonth(Canvas canvas, int width, int height, String position){
        double widthD = width/2f;
        int posx = (int)(width/2f);
        int posy = (int)(height/2f);
        if(position.equals("WEST")){
            posx = (int)(width/5f);
            posy = (int)(height/2f);
            widthD = width/6f;
        }if(position.equals("EAST")){
            posx = (int)(4f*width/5f);
            posy = (int)(height/2f);
            widthD = width/6f;
        }if(position.equals("SOUTH")){
            posx = (int)(width/2f);
            posy = (int)(4f*height/5f);
            widthD = width/6f;
        }
        Calendar cal = Calendar.getInstance();
        drawBitmap(canvas, R.drawable.widget1, posx, posy, widthD, widthD, 64, 64);
        String monthName = cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, locale);
        drawText(canvas, monthName.substring(0, Math.min(3, monthName.length())).toUpperCase(), posx, posy, widthD*0.3, Color.BLACK);
    }

    /**
     * Draws the day of the month in numerals at 0.4 of the widget size. It differs from
     * DAY_OF_MONTH2 only in its background drawable.
     */
    private void drawDayOfMonth1(Canvas canvas, int width, int height, String position){
        double widthD = width/2f;
        int posx = (int)(width/2f);
        int posy = (int)(height/2f);
        if(position.equals("WEST")){
            posx = (int)(width/5f);
            posy = (int)(height/2f);
            widthD = width/6f;
        }if(position.equals("EAST")){
            posx = (int)(4f*width/5f);
            posy = (int)(height/2f);
            widthD = width/6f;
        }if(position.equals("SOUTH")){
            posx = (int)(width/2f);
            posy = (int)(4f*height/5f);
            widthD = width/6f;
        }
        Calendar cal = Calendar.getInstance();
        drawBitmap(canvas, R.drawable.widget1,  posx, posy, widthD, widthD, 64, 64);
        drawText(canvas, cal.get(Calendar.DAY_OF_MONTH)+"",  posx, posy, widthD*0.4, Color.BLACK);
    }

    private void drawDayOfMonth2(Canvas canvas, int width, int height, String position){
        double widthD = width/2f;
        int posx = (int)(width/2f);
        int posy = (int)(height/2f);
        if(position.equals("WEST")){
            posx = (int)(width/5f);
            posy = (int)(height/2f);
            widthD = width/6f;
        }if(position.equals("EAST")){
            posx = (int)(4f*width/5f);
            posy = (int)(height/2f);
            widthD = width/6f;
        }if(position.equals("SOUTH")){
            posx = (int)(width/2f);
            posy = (int)(4f*height/5f);
            widthD = width/6f;
        }
        Calendar cal = Calendar.getInstance();
        drawBitmap(canvas, R.drawable.widget2,  posx, posy, widthD, widthD, 64, 64);
        drawText(canvas, cal.get(Calendar.DAY_OF_MONTH)+"",  posx, posy, widthD*0.4, Color.BLACK);
    }

    /**
     * A wide 3:1 widget that sits at the quarter points for WEST and EAST. Its height is widthD,
     * its width is three times that, and the text is 0.35 of the height.
     */
    private void drawDate(Canvas canvas, int width, int height, String position){
        double widthD = width/5f;
        int posx = (int)(width/2f);
        int posy = (int)(height/2f);
        if(position.equals("WEST")){
            posx = (int)(width/4f);
            posy = (int)(height/2f);
            widthD = width/7f;
        }if(position.equals("EAST")){
            posx = (int)(3f*width/4f);
            posy = (int)(height/2f);
            widthD = width/7f;
        }if(position.equals("SOUTH")){
            posx = (int)(width/2f);
            posy = (int)(3f*height/4f);
            widthD = width/5f;
        }
        Calendar cal = Calendar.getInstance();
        drawBitmap(canvas, R.drawable.widget3, posx, posy, widthD*3,widthD, 192, 64);
        // Turns the skeleton "E dd MMM" into the locale's own ordering and punctuation for
        // weekday, day and month, then formats the current time with it.
        String format = DateFormat.getBestDateTimePattern(locale, "E dd MMM" );
        SimpleDateFormat inDateFormat = new SimpleDateFormat(format, locale);
        String inactiveDate = inDateFormat.format(cal.getTime());
        drawText(canvas, inactiveDate, posx, posy, widthD*0.35, Color.BLACK);
    }

    /**
     * Uses the same wide layout as the date widget. Text is drawn in dark grey with the first
     * asset font.
     */
    private void drawDigitalClock(Canvas canvas, int width, int height, String position){
        double widthD = width/4f;
        int posx = (int)(width/2f);
        int posy = (int)(height/2f);
        if(position.equals("WEST")){
            posx = (int)(width/4f);
            posy = (int)(height/2f);
            widthD = width/7f;
        }if(position.equals("EAST")){
            posx = (int)(3f*width/4f);
            posy = (int)(height/2f);
            widthD = width/7f;
        }if(position.equals("SOUTH")){
            posx = (int)(width/2f);
            posy = (int)(3f*height/4f);
            widthD = width/5f;
        }
        Calendar cal = Calendar.getInstance();
        drawBitmap(canvas, R.drawable.widget4, posx, posy,widthD*3,widthD ,192, 64);
        // Uses HOUR_OF_DAY, so the clock always shows 24-hour time with zero padding, e.g.
        // 09:05:07, whatever the device's 12/24-hour setting.
        String timeString = String.format(
            TIME_FORMAT_WITH_SECONDS,
            cal.get(Calendar.HOUR_OF_DAY),
            cal.get(Calendar.MINUTE),
            cal.get(Calendar.SECOND)
        );
        drawText(canvas, timeString, posx, posy, widthD * 0.35 , Color.DKGRAY, typeface1);
    }

    /**
     * The square layout here shrinks to width/5 rather than width/6 when placed off-centre.
     */
    private void draw24H(Canvas canvas, int width, int height, String position){

        double widthD = width/2f;
        int posx = (int)(width/2f);
        int posy = (int)(height/2f);
        if(position.equals("WEST")){
            posx = (int)(width/5f);
            posy = (int)(height/2f);
            widthD = width/5f;
        }if(position.equals("EAST")){
            posx = (int)(4f*width/5f);
            posy = (int)(height/2f);
            widthD = width/5f;
        }if(position.equals("SOUTH")){
            posx = (int)(width/2f);
            posy = (int)(4f*height/5f);
            widthD = width/5f;
        }
        Calendar cal = Calendar.getInstance();
        drawBitmap(canvas, R.drawable.widget5, posx, posy, widthD, widthD, 64, 64);

        // Only the whole hour counts, so the hand jumps once an hour. It makes a full turn in 24
        // hours: hour 0 points up, hour 6 gives π/2 and points right, and hour 12 points down.
        double angle = (cal.get(Calendar.HOUR_OF_DAY)/24f)*TWO_PI;
        double lineLength = widthD*0.375;
        double strokeWidth = widthD/20f;

        drawLineWithAngleAndCircle(canvas, posx, posy, angle, lineLength, strokeWidth, Color.BLACK);
    }

    /**
     * Shows the seconds as ten red balls, one for each completed six seconds, with a growing ball
     * for the current interval.
     */
    private void drawBallSeconds(Canvas canvas, int width, int height, String position){

        double widthD = width/5f;
        int posx = (int)(width/2f);
        int posy = (int)(height/2f);
        if(position.equals("WEST")){
            posx = (int)(width/4f);
            posy = (int)(height/2f);
            widthD = width/7f;
        }if(position.equals("EAST")){
            posx = (int)(3f*width/4f);
            posy = (int)(height/2f);
            widthD = width/7f;
        }if(position.equals("SOUTH")){
            posx = (int)(width/2f);
            posy = (int)(3f*height/4f);
            widthD = width/5f;
        }
        Calendar cal = Calendar.getInstance();

        Paint paint = new Paint();
        paint.setColor(Color.RED);
        paint.setAntiAlias(true);
        drawBitmap(canvas, R.drawable.widget6, posx, posy, widthD*3,widthD ,192, 64);

        // Sizes are in units of widthD/8. Balls have radius one unit and are spaced two units
        // apart. The row is 18 units wide and starts 9 units left of centre, so ball 9 sits 9
        // units right of centre.
        double unitWidth = widthD/8f;
        int numberWidth = (int)(unitWidth*18);
        int startPadding = posx-numberWidth/2;

        // Milliseconds are included so the partial ball grows smoothly instead of once a second.
        double secondsMills = cal.get(Calendar.SECOND)+cal.get(Calendar.MILLISECOND)/1000f;
        // The value ranges from 0 to 9. For example, at 27.5 s it gives 4 full balls.
        double balls=Math.floor(secondsMills/6);

        for(int i=0;i<balls;i++){
            float ballPosx = (float)(startPadding+(unitWidth*2)*i);
            float ballPosy = posy;
            canvas.drawCircle(ballPosx, ballPosy, (float)unitWidth, paint);
        }
        // This is the time into the current six-second interval, in the range [0,6). At 27.5 s it
        // is 3.5, so ball 4 is drawn with radius 3.5/6 of a unit. At the start of an interval the
        // radius is 0.
        double partialGap = secondsMills-balls*6;

        float ballPosx = (float)(startPadding+(unitWidth*2)*balls);
        float ballPosy = posy;
        canvas.drawCircle(ballPosx, ballPosy, (float) (partialGap*unitWidth/6f), paint);

    }


    /**
     * Draws up to ten bars, one for each full 10% of charge, over a horizontal battery image. Bars
     * are red below 15% and green otherwise.
     */
    private void drawHorizontalBat(Canvas canvas, int width, int height, String position){
        double widthD = width/5f;
        int posx = (int)(width/2f);
        int posy = (int)(height/2f);
        if(position.equals("WEST")){
            posx = (int)(width/4f);
            posy = (int)(height/2f);
            widthD = width/7f;
        }if(position.equals("EAST")){
            posx = (int)(3f*width/4f);
            posy = (int)(height/2f);
            widthD = width/7f;
        }if(position.equals("SOUTH")){
            posx = (int)(width/2f);
            posy = (int)(3f*height/4f);
            widthD = width/5f;
        }
        Calendar cal = Calendar.getInstance();
        int seconds = cal.get(Calendar.SECOND);
        float batLevel=getBatteryInfo(seconds);

        Paint paint = new Paint();
        paint.setColor(batLevel<15f? Color.RED : Color.argb(255, 0, 144, 69));
        paint.setAntiAlias(true);
        drawBitmap(canvas, R.drawable.widget7, posx, posy, widthD*3f, widthD, 192, 64);

        // The bar row takes 2.5 × widthD. Nine gaps of width/39 and ten bars fit in it. For
        // example, widthD 80 gives a width of 200, a gap of 5 and bars of 15 (15.5 truncated), so
        // the row spans 195. The row starts at its left edge, centred on posx.
        int batteryWidth = (int)(widthD*2.5f);
        int batteryHeight = (int)(widthD);
        int barGap = (int)(batteryWidth/39.0f);
        int barWidth = (int)((batteryWidth-9f*barGap)/10f);
        int barHeight = (int)(batteryHeight*0.4f);
        int startPadding = posx-batteryWidth/2;

        // The count is floored, so 57% lights 5 bars, 9% lights none, and only 100% lights all
        // ten.
        for(int i=0;i<Math.floor(batLevel/10f);i++){
            canvas.drawRect(startPadding, posy-barHeight/2, startPadding+barWidth, posy+barHeight/2, paint);
            startPadding+=barWidth+barGap;
        }

    }

    /**
     * The same bar scheme as the horizontal battery turned upright. It uses a 64×192 source, and
     * SOUTH uses width/8 here so the tall image fits near the bottom edge.
     */
    private void drawVerticalBat(Canvas canvas, int width, int height, String position){
        double widthD = width/5f;
        int posx = (int)(width/2f);
        int posy = (int)(height/2f);
        if(position.equals("WEST")){
            posx = (int)(width/4f);
            posy = (int)(height/2f);
            widthD = width/7f;
        }if(position.equals("EAST")){
            posx = (int)(3f*width/4f);
            posy = (int)(height/2f);
            widthD = width/7f;
        }if(position.equals("SOUTH")){
            posx = (int)(width/2f);
            posy = (int)(3f*height/4f);
            widthD = width/8f;
        }
        Calendar cal = Calendar.getInstance();
        int seconds = cal.get(Calendar.SECOND);
        float batLevel=getBatteryInfo(seconds);

        Paint paint = new Paint();
        paint.setColor(batLevel<15f? Color.RED : Color.argb(255, 0, 144, 69));
        paint.setAntiAlias(true);
        drawBitmap(canvas, R.drawable.widget8, posx, posy, widthD, widthD*3f,  64, 192);

        int batteryHeight = (int)(widthD*2.5f);
        int batteryWidth = (int)(widthD);
        int barGap = (int)(batteryHeight/39.0f);
        int barHeight = (int)((batteryHeight-9f*barGap)/10f);
        int barWidth = (int)(batteryWidth*0.4f);
        // Bars stack upwards from the bottom edge of the bar area. Each bar is drawn with its
        // bottom at startPadding, which then moves up by one bar and one gap.
        int startPadding = posy+batteryHeight/2;

        for(int i=0;i<Math.floor(batLevel/10f);i++){
            canvas.drawRect(posx-barWidth/2, startPadding-barHeight, posx+barWidth/2, startPadding, paint);
            startPadding=startPadding-barHeight-barGap;
        }

    }

    /**
     * Shows the battery as a rounded whole percentage in the second asset font.
     */
    private void drawNumberBat(Canvas canvas, int width, int height, String position){
        double widthD = width/2f;
        int posx = (int)(width/2f);
        int posy = (int)(height/2f);
        if(position.equals("WEST")){
            posx = (int)(width/5f);
            posy = (int)(height/2f);
            widthD = width/5f;
        }if(position.equals("EAST")){
            posx = (int)(4f*width/5f);
            posy = (int)(height/2f);
            widthD = width/5f;
        }if(position.equals("SOUTH")){
            posx = (int)(width/2f);
            posy = (int)(4f*height/5f);
            widthD = width/5f;
        }

        Calendar cal = Calendar.getInstance();
        int seconds = cal.get(Calendar.SECOND);
        float batLevel=getBatteryInfo(seconds);
        // "%.0f" rounds and "%%" adds a literal percent sign, so 57.4 becomes "57 %". The text is
        // then moved down by a tenth of the widget size from the centre.
        String batteryStrings = String.format("%.0f %%", batLevel);
        drawBitmap(canvas, R.drawable.widget9, posx, posy, widthD, widthD, 64, 64);
        drawText(canvas, batteryStrings, posx,posy+(int)(widthD/10f), widthD*0.25, Color.argb(255, 79, 122, 45), typeface2);

    }
    /**
     * Same square layout as the battery number, with the day of the month drawn in the second
     * asset font over its own background.
     */
    private void drawDayOfMonth3(Canvas canvas, int width, int height, String position){
        double widthD = width/2f;
        int posx = (int)(width/2f);
        int posy = (int)(height/2f);
        if(position.equals("WEST")){
            posx = (int)(width/5f);
            posy = (int)(height/2f);
            widthD = width/5f;
        }if(position.equals("EAST")){
            posx = (int)(4f*width/5f);
            posy = (int)(height/2f);
            widthD = width/5f;
        }if(position.equals("SOUTH")){
            posx = (int)(width/2f);
            posy = (int)(4f*height/5f);
            widthD = width/5f;
        }

        Calendar cal = Calendar.getInstance();
        int day = cal.get(Calendar.DAY_OF_MONTH);
        String dayString = String.format("%d", day);
        drawBitmap(canvas, R.drawable.widget10, posx, posy, widthD, widthD, 64, 64);
        drawText(canvas, dayString, posx,posy, widthD*0.4, Color.BLACK, typeface2);

    }

    /**
     * Loads the drawable through CacheManager at the bWidth × bHeight size. It maps that source
     * rectangle onto a widthD × heightD box centred on (posx, posy), so the image stretches to any
     * aspect. If loading returns null, nothing is drawn and the widget's overlay still draws.
     */
    private void drawBitmap(Canvas canvas, int resId, int posx, int posy, double widthD, double heightD, int bWidth, int bHeight){
        Bitmap bmp = CacheManager.getSharedInstance().loadBitmapFromResource(context.getResources(), resId, bWidth, bHeight, 2);
        if(bmp!=null){
            Rect rectSrc = new Rect(0,0,bWidth,bHeight);
            Rect rectDest = new Rect((int)(posx-widthD/2f), (int)(posy-heightD/2f),(int)(posx+widthD/2f), (int)(posy+heightD/2f));
            canvas.drawBitmap(bmp, rectSrc, rectDest, paintBmp);
        }
    }

    /**
     * Angle 0 points up and the angle grows clockwise. Using sin for x and a subtracted cos for y
     * matches the canvas, where y grows downward. The circle at the pivot has the same radius as
     * the stroke width.
     */
    private void drawLineWithAngleAndCircle(Canvas canvas, int posx, int posy, double angle, double length, double width, int color){
        double x2 = posx+Math.sin(angle) *length;
        double y2 = posy - Math.cos(angle)*length;

        Paint paint = new Paint();
        paint.setColor(color);
        paint.setStrokeWidth((float) width);
        paint.setAntiAlias(true);

        canvas.drawLine(posx, posy, (float) x2, (float) y2, paint);
        canvas.drawCircle(posx, posy, (float)width,paint);
    }

    /**
     * Uses the bold default typeface. The string is centred horizontally and vertically on (posx,
     * posy) by the two offset helpers.
     */
    private void drawText(Canvas canvas, String text, int posx, int posy, double heightd, int color){
        Paint p = new Paint();
        p.setColor(color);
        p.setTextSize((float)heightd);
        p.setAntiAlias(true);
        p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        double x = computeXOffset(text, p, posx);
        double baseLine = computeYOffset(text, p, posy);
        canvas.drawText(text, (float)x, (float)baseLine, p);
    }

    /**
     * Same as the overload above, but with the given typeface in bold, used for the asset fonts.
     */
    private void drawText(Canvas canvas, String text, int posx, int posy, double heightd, int color, Typeface typeface){
        Paint p = new Paint();
        p.setColor(color);
        p.setTextSize((float)heightd);
        p.setAntiAlias(true);
        p.setTypeface(Typeface.create(typeface, Typeface.BOLD));
        double x = computeXOffset(text, p, posx);
        double baseLine = computeYOffset(text, p, posy);
        canvas.drawText(text, (float)x, (float)baseLine, p);
    }

    // calculate text offset X
    private double computeXOffset(String text, Paint paint, double posx) {
        double centerX = posx;
        float width = paint.measureText(text);
        return  centerX - width / 2.0f;
    }
    // calculate text offset Y
    private double computeYOffset(String text, Paint paint, double posy) {
        Rect textBounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), textBounds);
        float height = textBounds.height();
        double centerY = posy;
        return  height / 2.0f + centerY ;
    }

    /**
     * When the stored level is 0, or the second is a multiple of 10, it reads the current level
     * from the sticky battery broadcast. Registering a null receiver returns that last intent
     * without subscribing. The result is level/scale × 100, e.g. 57 of 100 gives 57.0. Otherwise
     * the stored battery field is returned.
     */
    private float getBatteryInfo(int sec){
        float retVal;
        if(battery==0f || sec%10==0){
            IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryStatus =  context.registerReceiver(null, iFilter);
            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            retVal = ((float)level / (float)scale)*100.0f;
        }else{
            retVal = battery;
        }
        return retVal;
    }

}
