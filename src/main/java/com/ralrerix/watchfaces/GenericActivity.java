/*
 * Base activity that lays out every subclass screen: it inflates activity_generic, measures the
 * display, places a top bar and a content container rl beneath it, and adds a hidden settings
 * overlay. dm.heightPixels is reduced first by the status bar and then by the top bar, so
 * subclasses that read dm after super.onCreate get the height of rl, not of the screen. The
 * settings button is shown only on MyWatchfacesActivity. Its overlay menu clears the download
 * cache or closes the session and returns to MainActivity. Subclasses store their dialog in
 * progressDialog so onDestroy can dismiss it.
 */
package com.ralrerix.watchfaces;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrerix.watchfaces.Utils.DownloaderManager;
import com.ralrerix.watchfaces.Utils.UserManager;
import com.ralrerix.watchfaces.Utils.ViewUtils;

public class GenericActivity extends AppCompatActivity {

    protected RelativeLayout mainrl;
    protected RelativeLayout rl;
    /**
     * widthPixels is the full display width, while heightPixels is overwritten to the height of rl
     * by the end of onCreate.
     */
    protected DisplayMetrics dm;
    /**
     * One twentieth of the height after removing the status bar but before removing the top bar;
     * for example 1520 / 20 = 76.
     */
    protected int margin;
    /**
     * Assigned by subclasses for their network waits; onDestroy dismisses it if it is still set.
     */
    protected ProgressDialog progressDialog;
    /**
     * Full-width overlay under the top bar whose visibility is switched by onClickSettings.
     */
    private RelativeLayout settingsLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generic);

        // Root view of the inflated layout; the top bar, rl and the settings overlay are all added
        // to it.
        mainrl = findViewById(R.id.activity_generic);

        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Removes the status bar so later sizes fit the visible window.
        dm.heightPixels = dm.heightPixels - getSystemBarHeight();

        margin = (int)(dm.heightPixels/20f);

        // Must run after dm is adjusted, since every size in it comes from dm.heightPixels.
        createGenericElements();
    }

    private void createGenericElements(){

        // The top bar takes one tenth of the height, for example 160 px out of 1600.
        int heightTopBar = dm.heightPixels/10;

        RelativeLayout topbar = ViewUtils.createTopBar(this, dm.widthPixels, heightTopBar);
        ViewUtils.addSubview(topbar, mainrl, 0, 0, dm.widthPixels, heightTopBar);

        //region "Add Settings button"
        int margin = heightTopBar/10;

        // The settings button is a square half the bar's height, inset by a tenth of the bar from
        // the right and bottom; with a 160 px bar it is 80 px at y = 160 - 80 - 16 = 64.
        int heightToolButton = heightTopBar/2;
        int widthToolButton = heightToolButton;

        int posxToolButton = dm.widthPixels - widthToolButton - margin;
        int posyToolButton = heightTopBar - heightToolButton - margin;

        Button imageButton = new Button(this);
        imageButton.setBackgroundResource(R.drawable.settings_button);
        imageButton.setOnClickListener(onClickSettings);

        // An exact class comparison, so no other screen gets the button, not even a subclass of
        // MyWatchfacesActivity.
        if (this.getClass() == MyWatchfacesActivity.class) {
            ViewUtils.addSubview(imageButton, mainrl, posxToolButton, posyToolButton, widthToolButton, heightToolButton);
        }
        //endregion "Add Settings button"

        dm.heightPixels = dm.heightPixels - heightTopBar;
        //Relative layout main
        rl = new RelativeLayout(this);
        // rl starts just under the bar and takes the remaining height, for example 1600 - 160 =
        // 1440.
        ViewUtils.addSubview(rl, mainrl, 0, heightTopBar, dm.widthPixels, dm.heightPixels);

        //region "Settigns View"
        addSettingsView(heightTopBar);
        //endregion "Settigns View"

    }

    //region "Settings view and buttons and onClick"
    private void addSettingsView(int height) {

        settingsLayout = new RelativeLayout(this);
        // Alpha 64 of 255 dims the screen at about a quarter opacity.
        settingsLayout.setBackgroundColor(Color.argb(64,0,0,0));
        settingsLayout.setVisibility(View.INVISIBLE);
        // Shares the toggle listener, so tapping the dimmed area hides the overlay again.
        settingsLayout.setOnClickListener(onClickSettings);

        // The menu is three quarters of the width and a quarter of that tall, aligned to the right
        // edge; on 1080 px this gives 810 by 202 at x = 270.
        int widthMenu = dm.widthPixels*3/4;
        int heightMenu = widthMenu/4;

        int posxMenu = dm.widthPixels - widthMenu;
        int posyMenu = 0;

        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.WHITE);
        int radius = heightMenu/16;
        gd.setCornerRadius(radius);

        RelativeLayout menuView = new RelativeLayout(this);
        menuView.setBackground(gd);
        ViewUtils.addSubview(menuView, settingsLayout, posxMenu, posyMenu, widthMenu, heightMenu);

        int widthMenuItem = widthMenu;
        // Two items, each half the menu height, stacked top to bottom.
        int heightMenuItem = heightMenu/2;

        int posyItem = 0;

        TextView clearCache = new TextView(this);
        clearCache.setText(R.string.clear_cache);
        // Text size in raw pixels, 40 percent of an item's height.
        clearCache.setTextSize(TypedValue.COMPLEX_UNIT_PX, heightMenuItem * 0.4f);
        clearCache.setPadding(20, 0, 20, 0);
        clearCache.setTextColor(Color.BLACK);
        clearCache.setGravity(Gravity.CENTER);
        clearCache.setTypeface(Typeface.DEFAULT_BOLD);
        clearCache.setOnClickListener(onClickClearCache);
        ViewUtils.addSubview(clearCache, menuView, 0, posyItem, widthMenuItem, heightMenuItem);


        posyItem += heightMenuItem;

        TextView closeSession = new TextView(this);
        closeSession.setText(R.string.close_session);
        closeSession.setTextSize(TypedValue.COMPLEX_UNIT_PX, heightMenuItem * 0.4f);
        closeSession.setPadding(20, 0, 20, 0);
        closeSession.setTextColor(Color.BLACK);
        closeSession.setGravity(Gravity.CENTER);
        closeSession.setTypeface(Typeface.DEFAULT_BOLD);
        closeSession.setOnClickListener(onClickCloseSession);
        ViewUtils.addSubview(closeSession, menuView, 0, posyItem, widthMenuItem, heightMenuItem);


        // Added after rl and sized like it, so when visible it covers the content area below the
        // top bar.
        ViewUtils.addSubview(settingsLayout, mainrl, 0, height, dm.widthPixels, dm.heightPixels);
    }

    View.OnClickListener onClickSettings = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Any state other than INVISIBLE, including GONE, becomes INVISIBLE.
            if (settingsLayout.getVisibility() == View.INVISIBLE){
                settingsLayout.setVisibility(View.VISIBLE);
            }
            else{
                settingsLayout.setVisibility(View.INVISIBLE);
            }
        }
    };

    View.OnClickListener onClickClearCache = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DownloaderManager.deleteCacheFiles(GenericActivity.this);
            // Reuses the toggle to hide the overlay, which is visible whenever this item can be
            // tapped; the view argument is not read, so null is accepted.
            onClickSettings.onClick(null);
        }
    };

    View.OnClickListener onClickCloseSession = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Closes the session before the login screen starts, so MainActivity sees the state
            // left by closeSession.
            UserManager.getSharedInstance().closeSession(GenericActivity.this);

            //Return to the login screen and close this activity.
            Intent intent = new Intent(GenericActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    };

    //endregion "Settings view and buttons and onClick"

    public RelativeLayout getRL() {
        return rl;
    }

    public DisplayMetrics getDM() {
        return dm;
    }

    private int getSystemBarHeight() {
        int result = 0;
        // Looks up the platform dimension by name; if it is not found the id is 0 and the height
        // stays 0, leaving the display height unchanged.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses a dialog left open by a background task that had not finished when the
        // activity was destroyed.
        if (progressDialog != null){
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
