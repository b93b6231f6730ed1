/*
 * Keeps a widget name and passes the canvas, the view's fixed size and that name to a
 * WidgetManager on each draw; setWidget swaps the name under the same lock and asks for a redraw,
 * and nothing extra is drawn while the name is null.
 */
package com.ralrerix.watchfaces.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.ImageView;

import com.ralrerix.watchfaces.Utils.WidgetManager;

/**
 * Special view for displaying one of the widget views
 */
public class WatchWidgetView extends ImageView {

    private int width, height;
    private String widget;
    private WidgetManager widgetManager;

    public WatchWidgetView(Context context, int width, int height, WidgetManager widgetManager) {
        super(context);
        this.width = width;
        this.height = height;
        this.widgetManager = widgetManager;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Draw the widget if it's not null
        synchronized (this) {
            if (widget != null)
                widgetManager.draw(canvas, width, height, widget);
        }
    }

    public void setWidget(String widget) {
        synchronized (this) {
            this.widget = widget;
        }
        // Schedules a redraw so the new name shows; passing null clears the widget on the next
        // draw.
        invalidate();
    }
}
