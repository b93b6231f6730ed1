/*
 * Runs a step-by-step wizard that builds a watch face: a state field picks which selection page
 * fills the content area, the back and next buttons move between states, and the pages write
 * choices into the shared WatchSettings instance. Analog watches go through form, type,
 * background, sphere, hands, widgets and description, while digital watches replace sphere and
 * hands with a single display step. updateViews swaps the page, title, button visibility and step
 * dots for each state, and caches the heavier pages so that returning to them keeps earlier picks
 * unless the move was backwards. Sphere and hand lists are fetched on worker threads behind a
 * progress dialog, and the final step uploads the watch on another thread before opening the watch
 * list. A one-second handler tick is forwarded to whichever page is showing while the activity is
 * resumed.
 */
package com.ralrerix.watchfaces;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrerix.watchfaces.Utils.DigitalManager;
import com.ralrerix.watchfaces.Utils.DownloaderManager;
import com.ralrerix.watchfaces.Utils.UserManager;
import com.ralrerix.watchfaces.Utils.ViewUtils;
import com.ralrerix.watchfaces.Utils.WatchSettings;
import com.ralrerix.watchfaces.Utils.WebServices;
import com.ralrerix.watchfaces.Utils.WidgetManager;
import com.ralrerix.watchfaces.Views.GenericView;
import com.ralrerix.watchfaces.Views.SelectBackgroundView;
import com.ralrerix.watchfaces.Views.SelectDescriptionView;
import com.ralrerix.watchfaces.Views.SelectDisplayView;
import com.ralrerix.watchfaces.Views.SelectFormView;
import com.ralrerix.watchfaces.Views.SelectHandsView;
import com.ralrerix.watchfaces.Views.SelectSphereView;
import com.ralrerix.watchfaces.Views.SelectTypeView;
import com.ralrerix.watchfaces.Views.SelectWidgetView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CreateWatchActivity extends GenericActivity {

    /**
     * Request code that onActivityResult checks to recognise the image chooser started by
     * onClickSelectImage.
     */
    private static final int PICK_IMAGE_REQUEST = 1;
    /**
     * Wizard steps in analog order; these values only label states and are not the step number
     * that drawCircles shows, since digital watches skip sphere and hands.
     */
    private static final int STATE_FORM = 0;
    private static final int STATE_TYPE = 1;
    private static final int STATE_BCKG = 2;
    private static final int STATE_SPHE = 3;
    private static final int STATE_HAND = 4;
    private static final int STATE_WIDG = 5;
    private static final int STATE_DISP = 6;
    private static final int STATE_DESC = 7;
    /**
     * Current step; only clickOnNext and clickOnBack change it, directly or through the page and
     * dialog callbacks, and each change is followed by updateViews.
     */
    private int state = STATE_FORM;
    private Button backButton;
    private Button nextButton;
    private TextView infoText;
    private RelativeLayout contentView;
    /**
     * Size of contentView, computed once in createElements and passed to every page so that all of
     * them share the same box.
     */
    private int widthContent;
    private int heightContent;
    private RelativeLayout circlesView;
    private RelativeLayout circlesViewBar;
    /**
     * Height of the step-indicator strip; drawCircles derives dot size, spacing and corner radius
     * from it.
     */
    private int heightCircle;
    /**
     * Cached pages; updateViews reuses a non-null one instead of rebuilding it, and nulls it when
     * the user leaves it backwards, so a later visit starts over.
     */
    private SelectBackgroundView backgroundView;
    private SelectSphereView spheresView;
    private SelectHandsView handsView;
    private SelectWidgetView widgetsView;
    private SelectDisplayView displayView;
    private SelectDescriptionView descriptionView;
    private WidgetManager widgetManager;
    private DigitalManager digitalManager;
    /**
     * Page currently attached to contentView; the tick and onActivityResult act on it.
     */
    private GenericView currentView;
    private final long TICK_PERIOD_MILLIS = 1000;
    private Handler timeTick;
    /**
     * Reposts itself every TICK_PERIOD_MILLIS on the main looper, so the tick keeps running until
     * removeCallbacks is called in onPause, onStop or onDestroy.
     */
    private final Runnable timeRunnable = new Runnable() {
        @Override
        public void run() {
            if(currentView != null){
                currentView.onTick();
            }
            timeTick.postDelayed(this, TICK_PERIOD_MILLIS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Managers are built before createElements because updateViews hands them to the display
        // and widget pages.
        widgetManager = new WidgetManager(this);
        digitalManager = new DigitalManager(this);
        createElements();
        // Starts from an empty watch so that choices left from an earlier run do not leak into
        // this one.
        WatchSettings.getSharedInstance().clearWatch();
        configureTick();
    }

    private void createElements() {
        // Layout is in pixels derived from the screen size: on a 1080x1920 screen, for example,
        // margin is 48, each button is 360x120 and the info bar is 135 tall.
        int margin = dm.heightPixels / 40;
        int widthButton = dm.widthPixels / 3;
        int heightButton = widthButton / 3;

        int posxBack =  margin;

        // Both buttons sit one margin above the bottom edge.
        int posyButton = dm.heightPixels - margin - heightButton;
        backButton = ViewUtils.createButton(this, R.string.back, R.drawable.ok_buton, Color.WHITE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickOnBack();
            }
        });
        ViewUtils.addSubview(backButton, rl, posxBack, posyButton, widthButton, heightButton);

        int posxNext = dm.widthPixels - margin - widthButton;
        nextButton = ViewUtils.createButton(this, R.string.next, R.drawable.ok_buton, Color.WHITE);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickOnNext();
            }
        });
        ViewUtils.addSubview(nextButton, rl, posxNext, posyButton, widthButton, heightButton);

        // The dots strip sits above the buttons with a double margin between them; on the example
        // screen it is 96 tall at y = 1920 - 120 - 96 - 96 = 1608.
        heightCircle = margin*2;
        circlesView = new RelativeLayout(this);
        ViewUtils.addSubview(circlesView, rl, 0, dm.heightPixels - heightButton - margin*2 - heightCircle, dm.widthPixels, heightCircle);

        int heightInfo = dm.widthPixels/8;
        infoText =  ViewUtils.createTextView1(this, R.string.create_1, Color.argb(255, 91, 176, 230), 3);
        infoText.setPadding(10, 0, 10, 0);
        ViewUtils.addSubview(infoText, rl, 0, margin, dm.widthPixels, heightInfo);

        int posxContent = 0;
        int posyContent = margin*2 + heightInfo;
        widthContent = dm.widthPixels;
        // Content height takes what is left after the info bar, dots strip, buttons and five
        // margins: on the example screen 1920 - 240 - 96 - 120 - 135 = 1329, starting at y = 231.
        heightContent = dm.heightPixels - margin*5 - heightCircle - heightButton - heightInfo;
        contentView = new RelativeLayout(this);
        ViewUtils.addSubview(contentView, rl, posxContent, posyContent, widthContent, heightContent);

        // Shows the first page; false because there is no previous page to clear.
        updateViews(false);
    }

    /**
     * Drops any pending tick from an earlier handler before replacing it, so only one chain of
     * ticks runs.
     */
    private void configureTick() {
        if (timeTick != null) {
            timeTick.removeCallbacks(timeRunnable);
        }
        timeTick = new Handler(Looper.myLooper());
        startTimerIfNecessary();
    }

    /**
     * Removing first keeps repeated calls, such as onResume after onCreate, from starting a second
     * chain.
     */
    private void startTimerIfNecessary() {
        timeTick.removeCallbacks(timeRunnable);
        timeTick.post(timeRunnable);
    }

    /**
     * Moves one step back. In the digital flow, display goes back to background, and widgets go
     * back to display instead of hands. Every move passes true, so the page being left is cleared
     * and its cache dropped. Form has no case because the back button is hidden there.
     */
    private void clickOnBack() {
        switch (state) {
            case STATE_TYPE:
                state = STATE_FORM;
                updateViews(true);
                break;
            case STATE_BCKG:
                state = STATE_TYPE;
                updateViews(true);
                break;
            case STATE_SPHE:
                state = STATE_BCKG;
                updateViews(true);
                break;
            case STATE_HAND:
                state = STATE_SPHE;
                updateViews(true);
                break;
            case STATE_DISP:
                state = STATE_BCKG;
                updateViews(true);
                break;
            case STATE_WIDG:
                // The step before widgets depends on the watch type chosen at the type step.
                if (WatchSettings.getSharedInstance().isDigital())
                    state = STATE_DISP;
                else
                    state = STATE_HAND;
                updateViews(true);
                break;
            case STATE_DESC:
                state = STATE_WIDG;
                updateViews(true);
                break;
            default:
                //State failed
                break;
        }
    }

    /**
     * Moves one step forward, passing false from the background step on so the page being left
     * keeps its state for a return trip. The sphere and hand steps only advance once a name has
     * been stored in WatchSettings; otherwise the click does nothing. The last step saves instead
     * of moving.
     */
    private void clickOnNext() {
        switch (state) {
            case STATE_FORM:
                state = STATE_TYPE;
                updateViews(true);
                break;
            case STATE_TYPE:
                state = STATE_BCKG;
                updateViews(true);
                break;
            case STATE_BCKG:
                // Digital watches skip sphere and hands and go straight to display.
                if (WatchSettings.getSharedInstance().isDigital())
                    state = STATE_DISP;
                else
                    state = STATE_SPHE;
                updateViews(false);
                break;
            case STATE_SPHE:
                // A null sphere name means nothing has been picked yet, so the user stays on this
                // page.
                if (WatchSettings.getSharedInstance().getSphereName() != null) {
                    state = STATE_HAND;
                    updateViews(false);
                }
                break;
            case STATE_HAND:
                if (WatchSettings.getSharedInstance().getHandsName() != null) {
                    state = STATE_WIDG;
                    updateViews(false);
                }
                break;
            case STATE_DISP:
                state = STATE_WIDG;
                updateViews(false);
                break;
            case STATE_WIDG:
                state = STATE_DESC;
                updateViews(false);
                break;
            case STATE_DESC:
                // On the last step the button reads save, so the click uploads instead of changing
                // state.
                saveWatch();
                //Click on save
                break;
        }
    }

    /**
     * Replaces the content page for the current state. When clean is set, the outgoing page is
     * cleared and its cache field nulled, so backing out of a step throws away what was picked
     * there. The form, type and description pages have no cache and are rebuilt on every visit.
     * Form and type advance through their own click handlers, which is why next is hidden on those
     * steps.
     */
    private void updateViews(boolean clean) {
        if (currentView != null) {
            contentView.removeView(currentView);
        }

        if (clean && currentView != null) {
            currentView.clear();
            // Exact class comparison picks which cache field to drop; a subclass instance would
            // match none of them.
            if (currentView.getClass() == SelectBackgroundView.class) backgroundView = null;
            if (currentView.getClass() == SelectSphereView.class) spheresView = null;
            if (currentView.getClass() == SelectHandsView.class) handsView = null;
            if (currentView.getClass() == SelectWidgetView.class) widgetsView = null;
            if (currentView.getClass() == SelectDisplayView.class) displayView = null;
        }

        switch (state) {
            case STATE_FORM:
                infoText.setText(R.string.create_1);
                backButton.setVisibility(View.INVISIBLE);
                nextButton.setVisibility(View.INVISIBLE);
                // drawCircles(pos, max) fills pos of max dots: the analog flow has seven steps and
                // the digital flow six.
                drawCircles(1, 7);

                currentView = new SelectFormView(this, widthContent, heightContent, onClickWatchForm);
                break;
            case STATE_TYPE:
                infoText.setText(R.string.create_2);
                backButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.INVISIBLE);
                drawCircles(2, 7);

                currentView = new SelectTypeView(this, widthContent, heightContent, onClickWatchType);
                break;
            case STATE_BCKG:
                infoText.setText(R.string.create_3);
                backButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
                if (WatchSettings.getSharedInstance().isDigital())
                    drawCircles(3, 6);
                else
                    drawCircles(3, 7);
                // Only a newly built background page disables next, because it has no image yet;
                // onActivityResult enables next again once a picked bitmap is accepted.
                if (backgroundView == null) {
                    backgroundView = new SelectBackgroundView(this, widthContent, heightContent, onClickSelectImage);
                    nextButton.setEnabled(false);
                }

                currentView = backgroundView;
                break;
            case STATE_SPHE:
                infoText.setText(R.string.create_4);
                backButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
                drawCircles(4, 7);
                if (spheresView == null) {
                    spheresView = new SelectSphereView(this, widthContent, heightContent);
                    // The list is fetched only when the page is first built, so a forward return
                    // to a cached page reuses the downloaded items.
                    downloadSpheres();
                }

                currentView = spheresView;
                break;
            case STATE_HAND:
                infoText.setText(R.string.create_5);
                backButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
                drawCircles(5, 7);
                if (handsView == null) {
                    handsView = new SelectHandsView(this, widthContent, heightContent);
                    downloadHands();
                }

                currentView = handsView;
                break;
            case STATE_DISP:
                infoText.setText(R.string.create_7);
                backButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
                // Display takes the fourth dot of the six-step digital flow, the slot that sphere
                // holds in the analog flow.
                drawCircles(4, 6);
                if (displayView == null) {
                    displayView = new SelectDisplayView(this,
                            widthContent,
                            heightContent,
                            digitalManager);

                    // Display options come straight from DigitalManager, with no download.
                    displayView.putData(digitalManager.getTypes());
                }

                currentView = displayView;
                break;
            case STATE_WIDG:
                infoText.setText(R.string.create_6);
                backButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
                // Resets the label because the description step changes it to save, and going back
                // lands here.
                nextButton.setText(R.string.next);
                if (WatchSettings.getSharedInstance().isDigital())
                    drawCircles(5, 6);
                else
                    drawCircles(6, 7);

                if (widgetsView == null) {
                    widgetsView = new SelectWidgetView(this,
                            widthContent,
                            heightContent,
                            widgetManager,
                            digitalManager);

                    widgetsView.putData(widgetManager.getWidgets());
                }

                currentView = widgetsView;
                break;
            case STATE_DESC:
                infoText.setText(R.string.create_8);
                backButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
                nextButton.setText(R.string.save);
                if (WatchSettings.getSharedInstance().isDigital())
                    drawCircles(6, 6);
                else
                    drawCircles(7, 7);

                // Built anew on every visit, so text typed earlier is lost after going back;
                // saveWatch reads its fields.
                descriptionView = new SelectDescriptionView(this, widthContent, heightContent);

                currentView = descriptionView;
                break;
        }
        // Every state sets currentView before this line, so the chosen page always fills the whole
        // content area.
        ViewUtils.addSubview(currentView, contentView, 0, 0, widthContent, heightContent);
    }

    /**
     * Draws max dots, fills the first pos of them with the accent colour and the rest with grey,
     * then centres the row. With heightCircle 96, spacing is 24 and each dot is 96 wide, so seven
     * dots end at posx = 24 + 7 * 120 = 864, and the row is placed at x = 540 - 432 = 108 on a
     * 1080-wide screen.
     */
    private void drawCircles(int pos, int max) {
        int margin = heightCircle / 4;
        int posx = margin;
        // The previous row is removed so that repeated calls replace the dots instead of stacking
        // them.
        if (circlesViewBar != null) {
            circlesView.removeView(circlesViewBar);
        }
        circlesViewBar = new RelativeLayout(this);

        // A corner radius of half the height turns each square view into a circle; the two
        // drawables differ only in fill colour.
        GradientDrawable gd1 = new GradientDrawable();
        gd1.setColor(Color.LTGRAY);
        gd1.setCornerRadius(heightCircle / 2);
        gd1.setStroke(heightCircle / 10, Color.BLACK);
        GradientDrawable gd2 = new GradientDrawable();
        gd2.setColor(Color.argb(255, 91, 176, 230));
        gd2.setCornerRadius(heightCircle / 2);
        gd2.setStroke(heightCircle / 10, Color.BLACK);

        for (int index=0; index<max; index++) {
            View v = new View(this);
            // Indices below pos are the finished and current steps.
            if(index < pos){
                v.setBackground(gd2);
            } else {
                v.setBackground(gd1);
            }
            ViewUtils.addSubview(v, circlesViewBar, posx, 0, heightCircle, heightCircle);
            posx += heightCircle + margin;
        }

        ViewUtils.addSubview(circlesViewBar, circlesView, dm.widthPixels/2 - posx/2 , 0, posx, heightCircle);
    }

    /**
     * The back key asks before leaving; confirming clears the shared watch and opens the watch
     * list, so the wizard's choices are discarded rather than kept.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_exit)
                .setMessage(R.string.message_exit)
                .setCancelable(false)
                .setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        WatchSettings.getSharedInstance().clearWatch();
                        Intent intent = new Intent(CreateWatchActivity.this, MyWatchfacesActivity.class);
                        startActivity(intent);
                        finish();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        //No hacemos nada
                    }
                });
        builder.show();
    }

    /**
     * Handles the image chooser result. Nothing happens unless UserManager reports read access to
     * external storage and the result is a successful pick that carries a URI. The bitmap reaches
     * the page, and next is enabled, only while the background page is showing; a decode failure
     * shows an error alert instead.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //Read external storage enabled
        if (UserManager.getSharedInstance().isReadExternalStorageEnabled()) {
            if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null) {
                Uri uri = data.getData();
                try {
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                    // Before Android 10 an image that cannot be decoded comes back as null.
                    if (bitmap == null)
                        throw new IOException("Cannot decode " + uri);
                    // Guards against the result arriving while another page is current, since the
                    // cast below needs a background page.
                    if (currentView.getClass() == SelectBackgroundView.class) {
                        SelectBackgroundView sbv = (SelectBackgroundView) currentView;
                        sbv.changeBackground(bitmap);

                        nextButton.setEnabled(true);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    ViewUtils.createSimpleAlertDialog(this, getString(R.string.error_title_params), getString(R.string.error_image));
                }
            }
        }
    }

    /**
     * Collects validation messages but shows only the first; the only check here is for a
     * non-empty description. On success the description and share flag are stored in WatchSettings
     * before the upload.
     */
    private void saveWatch() {
        List<String> errors = new ArrayList();

        // A null page also counts as a missing description, since descriptionView stays null until
        // the description step is first shown.
        if (descriptionView == null || descriptionView.descEdit.getText().toString().length() == 0)
            errors.add(getString(R.string.no_description));

        if (errors.size() > 0) {
            ViewUtils.createSimpleAlertDialog(this,
                    getString(R.string.error_title_params),
                    errors.get(0));
        } else {
            WatchSettings.getSharedInstance().setDescription(descriptionView.descEdit.getText().toString());
            WatchSettings.getSharedInstance().setShared(descriptionView.shareSwitch.isChecked());

            saveWatchOnline();
        }
    }

    /**
     * Shows a modal spinner, runs the upload off the main thread, then returns to the UI thread
     * for the dialog and navigation. Success clears the watch and opens the watch list; failure
     * leaves the user on the description step to try again.
     */
    private void saveWatchOnline() {
        progressDialog = ProgressDialog.show(this,
                getString(R.string.uploading_title),
                getString(R.string.uploading_message), true, false);

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Result of the upload call made on this worker thread; it is captured as final
                // for use in the UI-thread callback.
                final boolean success = WebServices.getSharedInstance().uploadWatch();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        progressDialog = null;

                        if (success) {
                            WatchSettings.getSharedInstance().clearWatch();
                            Intent intent = new Intent(CreateWatchActivity.this, MyWatchfacesActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            ViewUtils.createSimpleAlertDialog(CreateWatchActivity.this,
                                    getString(R.string.uploaded_error_title),
                                    getString(R.string.uploaded_error_message));
                        }
                    }
                });
            }
        };
        Thread myThread = new Thread(runnable);
        myThread.start();
    }

    /**
     * Disables both buttons and shows a non-cancelable dialog so the user cannot leave while the
     * list loads; the dialog and the activity are passed to DownloaderManager. The result is
     * handled on the UI thread: a non-null list fills the page, while null means failure and opens
     * the retry dialog after the buttons are enabled again.
     */
    private void downloadSpheres() {
        backButton.setEnabled(false);
        nextButton.setEnabled(false);

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.setMax(1);
        progressDialog.setProgress(0);
        progressDialog.setTitle(R.string.downloading_title);
        progressDialog.setMessage(getString(R.string.downloading_message));
        progressDialog.show();

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                final List<String> spheres = DownloaderManager.DownloadSpheres(CreateWatchActivity.this, progressDialog);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(spheres != null)
                            spheresView.putData(spheres);

                        progressDialog.dismiss();
                        progressDialog = null;
                        backButton.setEnabled(true);
                        nextButton.setEnabled(true);
                        // The alert is opened after the progress dialog is dismissed, so the two
                        // are never shown together.
                        if (spheres == null) createAlertDownloadErrorSpheres();
                    }
                });
            }
        };
        Thread myThread = new Thread(runnable);
        myThread.start();
    }

    /**
     * Retry runs the download again for the same page; cancel calls clickOnBack, which clears the
     * sphere page and returns to background.
     */
    private void createAlertDownloadErrorSpheres() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.downloading_error_title)
                .setMessage(R.string.downloading_error_message)
                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        downloadSpheres();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        clickOnBack();
                    }
                });
        builder.create();
        builder.show();
    }

    /**
     * Follows the same flow as downloadSpheres, for the hands list and page.
     */
    private void downloadHands() {
        backButton.setEnabled(false);
        nextButton.setEnabled(false);

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.setMax(1);
        progressDialog.setProgress(0);
        progressDialog.setTitle(R.string.downloading_title);
        progressDialog.setMessage(getString(R.string.downloading_message));
        progressDialog.show();

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                final List<String> hands = DownloaderManager.DownloadHands(CreateWatchActivity.this, progressDialog);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(hands != null)
                            handsView.putData(hands);

                        progressDialog.dismiss();
                        progressDialog = null;
                        backButton.setEnabled(true);
                        nextButton.setEnabled(true);
                        if (hands == null) createAlertDownloadErrorHands();
                    }
                });
            }
        };
        Thread myThread = new Thread(runnable);
        myThread.start();
    }

    /**
     * Cancel goes back to the sphere step and clears the hands page, so the next visit downloads
     * the list again.
     */
    private void createAlertDownloadErrorHands() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.downloading_error_title)
                .setMessage(R.string.downloading_error_message)
                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        downloadHands();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        clickOnBack();
                    }
                });
        builder.create();
        builder.show();
    }

    /**
     * Form buttons carry their choice in the tag, which must be a String for the cast. Any tag
     * other than SQUARE, ignoring case, stores false. The handler then advances at once, which is
     * why next is hidden on this step.
     */
    View.OnClickListener onClickWatchForm = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Button b = (Button)view;
            if(((String)b.getTag()).equalsIgnoreCase("SQUARE"))
                WatchSettings.getSharedInstance().setSquare(true);
            else
                WatchSettings.getSharedInstance().setSquare(false);
            clickOnNext();
        }
    };

    /**
     * Same pattern as the form step: a DIGITAL tag, ignoring case, sets the digital flag, and any
     * other tag clears it before the handler advances.
     */
    View.OnClickListener onClickWatchType = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Button b = (Button)view;
            if(((String)b.getTag()).equalsIgnoreCase("DIGITAL")) WatchSettings.getSharedInstance().setDigital(true);
            else WatchSettings.getSharedInstance().setDigital(false);
            clickOnNext();
        }
    };

    /**
     * Opens a system chooser for any image type; the result comes back to onActivityResult under
     * PICK_IMAGE_REQUEST.
     */
    View.OnClickListener onClickSelectImage = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, getString(R.string.select_background)), PICK_IMAGE_REQUEST);
        }};

    /**
     * Stops the tick while the activity is hidden; onResume restarts it.
     */
    @Override
    public void onStop(){
        super.onStop();
        timeTick.removeCallbacks(timeRunnable);
    }

    /**
     * Pausing also stops the tick, so pages only tick while the activity is in the foreground.
     */
    @Override
    public void onPause(){
        super.onPause();
        timeTick.removeCallbacks(timeRunnable);
    }

    @Override
    public void onResume(){
        super.onResume();
        startTimerIfNecessary();
    }

    /**
     * Clears every cached page that still exists and stops the tick; the description page is left
     * out because it has no cache field.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        if(backgroundView != null) {
            backgroundView.clear();
            backgroundView = null;
        }
        if(spheresView != null) {
            spheresView.clear();
            spheresView = null;
        }
        if(handsView != null) {
            handsView.clear();
            handsView = null;
        }
        if(widgetsView != null) {
            widgetsView.clear();
            widgetsView = null;
        }
        if(displayView != null) {
            displayView.clear();
            displayView = null;
        }
        timeTick.removeCallbacks(timeRunnable);
    }

}
