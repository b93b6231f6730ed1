/*
 * Holds the watch face being edited as one instance shared through getSharedInstance, so every
 * screen reads and writes the same design. Setters fill in the dial, hands, widgets, digital
 * options, background and capture bitmaps. getJSONData turns the current values into a JSON
 * string. clearWatch resets every field to its default and recycles both bitmaps before a new
 * design starts.
 */
package com.ralrerix.watchfaces.Utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.json.JSONException;
import org.json.JSONObject;

public class WatchSettings
{

    private static WatchSettings _sharedInstance = null;

    private String sphereName;
    private String  handsName;
    private String widget;
    private String description;
    private String digitalType;

    private boolean isDigital = false;
    private boolean isSquare = false;

    private Bitmap bitmapBackground = null;
    private Bitmap capture;
    private int digitalColor = Color.BLACK;

    private boolean shared = false;


    /**
     * Created on the first call and returned unchanged on every later one.
     */
    public static WatchSettings getSharedInstance() {
        if (_sharedInstance == null) {
            _sharedInstance = new WatchSettings();
        }
        return _sharedInstance;
    }

    /**
     * The bitmaps held here are recycled, so any Bitmap obtained earlier from getBitmapBackground
     * or getCapture must not be drawn after this call.
     */
    public void clearWatch()
    {
        isDigital = false;
        isSquare = false;
        if (bitmapBackground != null) {
            bitmapBackground.recycle();
        }
        bitmapBackground = null;
        if(capture != null)
        {
            capture.recycle();
        }
        capture = null;
        sphereName = null;
        handsName = null;
        widget = null;
        digitalType = null;
        digitalColor = Color.BLACK;
        description = null;
        shared = false;
    }

    public boolean isSquare() {
        return isSquare;
    }

    public void setSquare(boolean square) {
        isSquare = square;
    }

    public boolean isDigital() {
        return isDigital;
    }

    public void setDigital(boolean digital) {
        isDigital = digital;
    }

    public void setBitmapBackground(Bitmap bmp)
    {
        if(bitmapBackground!=null)
        {
            bitmapBackground.recycle();
            bitmapBackground = null;
        }
        // The stored background is bmp scaled to 512x512; the previous one is recycled first.
        bitmapBackground = Bitmap.createScaledBitmap(bmp, 512, 512, true);
    }

    public Bitmap getBitmapBackground() {
        return bitmapBackground;
    }

    public void setSphereName(String sphereName) {
        this.sphereName = sphereName;
    }

    public String getSphereName() {
        return sphereName;
    }

    public void setHandsName(String handsName) {
        this.handsName = handsName;
    }

    public String getHandsName() {
        return handsName;
    }

    public void setWidget(String widget)
    {
        this.widget = widget;
    }

    /**
     * widget holds entries of the form name:position joined by '|'. A new entry without exactly
     * one ':' is ignored. Otherwise every stored entry at the same position is dropped and the new
     * one is appended last, so "a:1|b:2" plus "c:1" gives "b:2|c:1". Stored entries without
     * exactly one ':' are also dropped while the string is rebuilt.
     */
    public void addWidget(String nuevoWidget)
    {
        String[] c = nuevoWidget.split(":");
        if(c.length==2)
        {
            String pos = c[1];
            if(widget==null)
            {
                widget = nuevoWidget;
            }
            else
            {
                String[] listaWidgets = widget.split("\\|");
                String newWidget = "";
                for(String widgetConfig : listaWidgets)
                {
                    c = widgetConfig.split(":");
                    if(c.length==2)
                    {
                        String p = c[1];
                        if(!pos.equals(p))
                        {
                            newWidget = newWidget + (newWidget.length()==0?"":"|") + widgetConfig;
                        }
                    }
                }
                //añadimos el nuevo widget al final, sustituyendo al que ocupaba su posición
                if(newWidget.length()!=0)
                {
                    newWidget = newWidget + "|" + nuevoWidget;
                }
                else
                {
                    newWidget = nuevoWidget;
                }

                widget = newWidget;
            }
        }
    }

    public String getWidget() {
        return widget;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getDescription()
    {
        return description;
    }

    public void setShared(boolean shared)
    {
        this.shared = shared;
    }

    public boolean getShared()
    {
        return shared;
    }

    public void setCapture(Bitmap capt)
    {
        // The bitmap is kept as given and is recycled later by clearWatch.
        this.capture = capt;
    }

    public Bitmap getCapture()
    {
        return capture;
    }

    public void setDigitalType(String digitalType)
    {
        this.digitalType = digitalType;
    }

    public String getDigitalType()
    {
        return digitalType;
    }

    public int getDigitalColor() {
        return digitalColor;
    }

    public void setDigitalColor(int digitalColor) {
        this.digitalColor = digitalColor;
    }

    public String getJSONData()
    {
        //creamos el json.
        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.put("description", description);
            // Flags go out as integers. factor is 1 for square and public is 1 when shared. type
            // is inverted: 0 for digital and 1 otherwise.
            jsonObject.put("factor", isSquare?1:0);
            jsonObject.put("public", shared?1:0);
            jsonObject.put("type", isDigital?0:1);

            // The names and the digital type are added only when set; digitalColor is always sent,
            // black by default.
            if(sphereName!=null) jsonObject.put("sphere", sphereName);
            if(handsName!=null) jsonObject.put("hands", handsName);
            if(digitalType != null) jsonObject.put("digitalType", digitalType);

            jsonObject.put("digitalColor", digitalColor);

            jsonObject.put("widget", widget);


        } catch (JSONException e) {
            // The exception is only printed, so the string returned holds whatever keys were added
            // before the failure.
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

}
