package com.ralrerix.watchfaces.Views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.widget.ImageView;

import com.ralrerix.watchfaces.Utils.DigitalManager;

/**
 * Class in charge of drawing digital watch face
 */
@SuppressLint("ViewConstructor")
public class WatchDigitalView extends ImageView {

    /**
     * The size is fixed at construction and passed to DigitalManager on every draw.
     */
    private int width;
    private int height;

    private String digitalType;
    private DigitalManager digitalManager;

    public WatchDigitalView(Context context, int width, int height, DigitalManager digitalManager)
    {
        super(context);

        this.width = width;
        this.height = height;
        this.digitalManager = digitalManager;
    }

    /**
     * Method performing drawing
     * @param canvas    draw canvas
     */
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // perform digital drawing
        synchronized (this) {
            if(digitalType != null) {
                digitalManager.draw(canvas, width, height, digitalType);
            }
        }
    }

    /**
     * Set kind of digital face to draw and redraw the view
     * @param  digitalType    is current kind of digital face
     */
    public void setDigitalType(String digitalType)
    {
        synchronized (this) {
            this.digitalType = digitalType;
        }
        // Invalidate is called outside the lock so that the redraw request does not hold it.
        invalidate();
    }
}
