/*
 * Base type whose methods all do nothing, so callers can hold any face as a GenericWatchFace and
 * call the setters or either draw overload. Each subclass overrides only the methods it uses.
 */
package com.ralrerix.watchfaces;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.ralrerix.watchfaces.Utils.DigitalManager;
import com.ralrerix.watchfaces.Utils.WidgetManager;

public class GenericWatchFace {

    public void setAntiAlias(boolean antiAlias) {

    }

    public void setColor(int color) {

    }

    public void setShowSeconds(boolean showSeconds) {}

    public void draw(Canvas canvas, Rect bounds, Bitmap bmp, String widget, WidgetManager widgetManager, DigitalManager digitalManager, String digitalType, int digitalColor) {

    }

    /**
     * Analog overload, which takes each hand as a separate bitmap.
     */
    public void draw(Canvas canvas, Rect bounds, Bitmap bmp, Bitmap sphere, Bitmap hours, Bitmap minutes, Bitmap seconds, Bitmap middle, String widget, WidgetManager widgetManager) {}
}
