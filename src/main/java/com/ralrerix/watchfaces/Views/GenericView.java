package com.ralrerix.watchfaces.Views;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * Generic View
 */

public class GenericView extends RelativeLayout{
    /**
     * Constructor
     * @param context
     */
    public GenericView(Context context){
        // The base clear and onTick do nothing, so subclasses override only the hooks they need.
        super(context);
    }

    /**
     * Clear the view reference
     */
    public void clear(){}

    /**
     * Tick
     */
    public void onTick(){}
}
