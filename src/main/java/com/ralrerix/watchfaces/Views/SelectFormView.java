/*
 * Shows two side-by-side buttons for choosing a square or rounded watch shape, both sending clicks
 * to the one listener passed in. Each button's tag is the only thing that tells them apart for
 * that listener. clear removes the listener and releases both buttons.
 */
package com.ralrerix.watchfaces.Views;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.ralrerix.watchfaces.R;
import com.ralrerix.watchfaces.Utils.CacheManager;
import com.ralrerix.watchfaces.Utils.ViewUtils;

/**
 * Select Form View
 */

public class SelectFormView extends GenericView {
    private int width, height;
    private Button squareButton, roundedButton;

    /**
     * Constructor
     * @param context
     * @param width
     * @param height
     */
    public SelectFormView(Context context, int width, int height,
                          View.OnClickListener onClickListener){
        super(context);

        this.width = width;
        this.height = height;

        // Buttons keep the 626:900 proportions of the watch outline; for width 400 each is 100x143
        // with a 20 px margin.
        int margin = width/20,
                widthButton = width/4,
                heightButton = (int) (widthButton * 900f/626f);

        //square
        squareButton = new Button(context);
        CacheManager.getSharedInstance().loadBitmapFromResource(context.getResources(), R.drawable.square, squareButton, widthButton, heightButton, 1);
        squareButton.setTag("SQUARE");
        squareButton.setOnClickListener(onClickListener);
        // Square sits left of centre and rounded right of it, each a margin away from the centre
        // line, so with width 400 they start at x 80 and x 220.
        ViewUtils.addSubview(squareButton, this, width/2-margin-widthButton, height/2-heightButton/2, widthButton, heightButton);

        //rounded
        roundedButton = new Button(context);
        CacheManager.getSharedInstance().loadBitmapFromResource(context.getResources(), R.drawable.rounded, roundedButton, widthButton, heightButton, 1);
        roundedButton.setTag("ROUNDED");
        roundedButton.setOnClickListener(onClickListener);
        ViewUtils.addSubview(roundedButton, this, width/2+margin, height/2-heightButton/2, widthButton, heightButton);
    }

    /**
     * Clear view
     */
    @Override
    public void clear(){
        // After clear the button fields are null, so the view cannot be reused.
        squareButton.setOnClickListener(null);
        squareButton = null;

        roundedButton.setOnClickListener(null);
        roundedButton = null;
    }
}
