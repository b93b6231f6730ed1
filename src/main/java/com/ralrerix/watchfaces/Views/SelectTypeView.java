/*
 * Shows two image buttons, digital on the left and analog on the right, centred vertically and
 * spaced evenly about the middle. Both share the caller's click listener. clear detaches that
 * listener and drops the button references.
 */
package com.ralrerix.watchfaces.Views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.ralrerix.watchfaces.R;
import com.ralrerix.watchfaces.Utils.CacheManager;
import com.ralrerix.watchfaces.Utils.ViewUtils;
import com.ralrerix.watchfaces.Utils.WatchSettings;

@SuppressLint("ViewConstructor")
public class SelectTypeView extends GenericView {
    private Button digitalButton;
    private Button analogButton;
    private int width;
    private int height;

    public SelectTypeView(Context context, int width, int height, View.OnClickListener onClickListener) {
        super(context);

        // remember dimensions
        this.width = width;
        this.height = height;

        // diffs and intended width of buttons
        int diff = width / 20;
        // Example: width 400 gives diff 20, buttons 100 wide and (int)(900 * 100 / 626) = 143
        // tall. The digital button starts at x 80 and the analog one at x 220, leaving a 40-pixel
        // gap centred on x 200.
        int wbutton = width / 4;
        int hbutton = (int)(900.0F * wbutton / 626.0F);

        // create button for digit
        digitalButton = new Button(context);
        CacheManager.getSharedInstance().loadBitmapFromResource(context.getResources(), WatchSettings.getSharedInstance().isSquare() ? R.drawable.digital_square : R.drawable.digital_rounded, digitalButton, wbutton, hbutton, 1);
        // These tags are how the shared listener tells the two buttons apart.
        digitalButton.setTag("DIGITAL");
        digitalButton.setOnClickListener(onClickListener);
        ViewUtils.addSubview(digitalButton, this, width / 2 - diff - wbutton, height / 2 - hbutton/ 2, wbutton, hbutton);

        // create button for analog
        analogButton = new Button(context);
        CacheManager.getSharedInstance().loadBitmapFromResource(context.getResources(), WatchSettings.getSharedInstance().isSquare() ? R.drawable.analog_square : R.drawable.analog_rounded, analogButton, wbutton, hbutton, 1);
        analogButton.setTag("ANALOG");
        analogButton.setOnClickListener(onClickListener);
        ViewUtils.addSubview(analogButton, this, width / 2 + diff, height / 2 - hbutton/ 2, wbutton, hbutton);
    }

    /**
     * Method releasing button callbacks and references
     */
    public void clear() {
        // free callbacks from views
        digitalButton.setOnClickListener(null);
        // The fields are null after this, so clear must not be called a second time.
        digitalButton = null;
        analogButton.setOnClickListener(null);
        analogButton = null;
    }
}
