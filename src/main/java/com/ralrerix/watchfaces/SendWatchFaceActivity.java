/*
 * Shows a watch face received in the intent, downloads its files on a background thread, and
 * pushes them to a paired wearable through the Wearable Data API. The capture comes first, then
 * the configuration that fills in the watch. That is followed by the background and, for analog
 * watches, the sphere and hand images, each step gated by the previous one. A status string kept
 * in currentStatus is applied by changeInfo, the one place that maps status to text, color and
 * button states. Connection callbacks and the resume/pause lifecycle feed it, and a finished
 * download re-applies it so Send can turn on. With no watch extra, only an error message is built
 * and no download starts.
 */
package com.ralrerix.watchfaces;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.ralrerix.watchfaces.Objects.Watch;
import com.ralrerix.watchfaces.Utils.CacheManager;
import com.ralrerix.watchfaces.Utils.DownloaderManager;
import com.ralrerix.watchfaces.Utils.ViewUtils;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both connection listeners so the client built in onCreate reports connect, suspend
 * and failure events back to this activity.
 */
public class SendWatchFaceActivity extends GenericActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Set to true on the download thread only after every required file has downloaded and
     * decoded; changeInfo and the Send click both check it, so Send stays disabled until the
     * bitmaps exist.
     */
    private boolean downloadReady = false;
    private Button sendButton;
    private Button retryButton;
    private TextView infoTextView;
    /**
     * Last status given to changeInfo; it is kept even when the status views are absent and is
     * re-applied once the download finishes.
     */
    private String currentStatus = "CONNECTING";
    private GoogleApiClient googleApiClient;
    private ImageView captureView;
    private ProgressBar progressBar;
    /**
     * These bitmaps stay null unless downloaded; the sphere and hand images are fetched only for
     * analog watches, and sendAsset treats a null bitmap as "default".
     */
    private Bitmap sphereBitmap;
    private Bitmap backgroundBitmap;
    private Bitmap handHourBitmap;
    private Bitmap handMinBitmap;
    private Bitmap handSecBitmap;
    private Bitmap handCircle;
    /**
     * Read from the intent extra "watch"; null selects the error screen and skips downloading in
     * onStart.
     */
    private Watch watch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        watch = (Watch) getIntent().getSerializableExtra("watch");
        // The client is only built here; connectGoogleApi and onResume are what connect it.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        if(watch != null) {
            createWatchElements();
        } else {
            createErrorElements();
        }

        // With no watch, changeInfo just records the status because the status views were never
        // created.
        connectGoogleApi();
    }

    /**
     * Used at creation and by Retry; connect() is asynchronous, so CONNECTED normally arrives
     * later through onConnected.
     */
    private void connectGoogleApi() {
        if(!googleApiClient.isConnected()) {
            googleApiClient.connect();
            changeInfo("CONNECTING");
        } else {
            changeInfo("CONNECTED");
        }
    }

    /**
     * The watch preview fills the top half of the screen. For example, on a 1080x1920 screen,
     * margin is 48 and the watch area is 1080x960. The basis image is 667x960 (626:900
     * proportions), and the capture square is 507 units of that 900-unit scale: (int)(507*960/900)
     * = 540.
     */
    private void createWatchElements() {
        int margin = dm.heightPixels/40;
        int widthWatch = dm.widthPixels;
        int heightWatch = dm.heightPixels/2;

        RelativeLayout watchView = new RelativeLayout(this);
        ViewUtils.addSubview(watchView, rl, 0, 0, widthWatch, heightWatch);

        int heightImageBasis = heightWatch;
        int widthImageBasis = (int)(626f*heightImageBasis/900f);
        double ratio = heightImageBasis/900f;
        int widthCapture = (int)(507.0*ratio);
        int heightCapture = widthCapture;

        this.captureView = new ImageView(this);
        // Blue placeholder until the capture image arrives; the download thread switches it to
        // black when loading the capture.
        captureView.setBackgroundColor(Color.argb(255, 91, 176, 230));
        ViewUtils.addSubview(captureView, watchView, widthWatch/2 - widthCapture/2, heightWatch/2 - heightCapture/2, widthCapture, heightCapture);

        ImageView imageBasis = new ImageView(this);
        // watch.factor chooses the square basis image, otherwise the rounded one; it is drawn over
        // the capture so the capture shows through the frame.
        CacheManager.getSharedInstance().loadBitmapFromResource(getResources(), watch.factor ? R.drawable.square_basis : R.drawable.rounded_basis, imageBasis, widthImageBasis, heightImageBasis, 1);
        ViewUtils.addSubview(imageBasis, watchView, widthWatch/2 - widthImageBasis/2, heightWatch/2 - heightImageBasis/2, widthImageBasis, heightImageBasis);

        // Corner buttons are one eighth of the screen width square, 135 px on a 1080-wide screen,
        // inset by margin from the top corners.
        int sizeButton = dm.widthPixels/8;
        Button deleteButton = new Button(this);
        deleteButton.setBackgroundResource(R.drawable.b_delete);
        deleteButton.setOnClickListener(onClickDelete);
        ViewUtils.addSubview(deleteButton, watchView, margin, margin, sizeButton, sizeButton);
        Button shareButton = new Button(this);
        shareButton.setBackgroundResource(R.drawable.b_share);
        shareButton.setOnClickListener(onClickShare);
        ViewUtils.addSubview(shareButton, watchView, widthWatch - margin - sizeButton, margin, sizeButton, sizeButton);
        Button editButton = new Button(this);
        editButton.setBackgroundResource(R.drawable.b_edit);

        // Watches that are not editable keep their buttons in the layout but hide them, so their
        // space is still reserved.
        if(!watch.editable) {
            deleteButton.setVisibility(View.INVISIBLE);
            shareButton.setVisibility(View.INVISIBLE);
            editButton.setVisibility(View.INVISIBLE);
        }

        //ESTADOS
        int widthInfo = dm.widthPixels - (margin*2);
        // Divides the lower half minus three margins into four rows; on 1080x1920 that is
        // (960-144)/4 = 204 px per row, giving 51 px text.
        int heightItem = ((dm.heightPixels/2) - (margin*3)) / 4;

        infoTextView = new TextView(this);
        infoTextView.setGravity(Gravity.CENTER);
        infoTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, heightItem*0.25f);
        // The status text sits one margin below the watch area, with the spinner one row further
        // down.
        ViewUtils.addSubview(infoTextView, rl, dm.widthPixels/2 - widthInfo/2, heightWatch + (margin), widthInfo, heightItem);

        progressBar = new ProgressBar(this);
        progressBar.setIndeterminate(true);
        ViewUtils.addSubview(progressBar, rl, dm.widthPixels/2 - heightItem/2, heightWatch + (margin*2) + heightItem, heightItem, heightItem);

        // Two buttons share the width with three margins around them; on 1080 wide each is 468x156
        // and sits at y = 1920-48-156 = 1716. Retry is at x = 48 and Send at x = 564.
        int widthButton = (dm.widthPixels - (margin*3)) / 2;
        int heightButton = widthButton / 3;

        int posy = dm.heightPixels - margin - heightButton;

        retryButton = ViewUtils.createButton(this, R.string.watch_retry, R.drawable.ok_buton, Color.WHITE);
        retryButton.setOnClickListener(onClickRetry);
        ViewUtils.addSubview(retryButton, rl, margin, posy, widthButton, heightButton);

        sendButton = ViewUtils.createButton(this, R.string.watch_send_watchface, R.drawable.ok_buton, Color.WHITE);
        sendButton.setOnClickListener(onClickSend);
        ViewUtils.addSubview(sendButton, rl, (margin*2) + widthButton , posy, widthButton, heightButton);
    }

    /**
     * Synchronized because it is called from lifecycle methods, click handlers, the download
     * thread's UI posts and the put result callback. Send is enabled only for CONNECTED or SEND,
     * and then only if downloadReady; every other status disables it. Retry is enabled for every
     * status except CONNECTING. A string matching no branch leaves the views untouched but is
     * still stored.
     */
    private synchronized void changeInfo(String status) {
        // Status views only exist when a watch was loaded
        if(infoTextView == null) {
            currentStatus = status;
            return;
        }
        if(status.equals("CONNECTING")) {
            infoTextView.setText(R.string.watch_connecting);
            infoTextView.setTextColor(Color.argb(255, 207, 115, 79));
            sendButton.setEnabled(false);
            retryButton.setEnabled(false);
        } else if(status.equals("CONNECTED")) {
            infoTextView.setText(R.string.watch_connected);
            infoTextView.setTextColor(Color.argb(255, 91, 176, 230));
            if(downloadReady) {
                sendButton.setEnabled(true);
            }
            retryButton.setEnabled(true);
        } else if(status.equals("DISCONNECTED")) {
            infoTextView.setText(R.string.watch_disconnected);
            infoTextView.setTextColor(Color.RED);
            sendButton.setEnabled(false);
            retryButton.setEnabled(true);
        } else if(status.equals("SUSPENDED")) {
            infoTextView.setText(R.string.watch_suspended);
            infoTextView.setTextColor(Color.RED);
            sendButton.setEnabled(false);
            retryButton.setEnabled(true);
        } else if(status.equals("SEND")) {
            infoTextView.setText(R.string.watch_send);
            infoTextView.setTextColor(Color.argb(255, 0, 144, 69));
            if(downloadReady) {
                sendButton.setEnabled(true);
            }
            retryButton.setEnabled(true);
        } else if(status.equals("SENDING")) {
            infoTextView.setText(R.string.watch_sending);
            infoTextView.setTextColor(Color.argb(255, 91, 176, 230));
            sendButton.setEnabled(false);
            retryButton.setEnabled(true);
        } else if(status.equals("ERROR")) {
            infoTextView.setText(R.string.watch_error);
            infoTextView.setTextColor(Color.RED);
            sendButton.setEnabled(false);
            retryButton.setEnabled(true);
        }
        currentStatus = status;
    }

    /**
     * The error text is centered in the middle half of the screen, with its size 8% of that height
     * (76.8 px on a 1920-high screen).
     */
    private void createErrorElements() {
        int margin = dm.heightPixels/40;
        int widthText = dm.widthPixels - (margin*2);
        int heightText = dm.heightPixels/2;

        TextView errorTextView = new TextView(this);
        errorTextView.setText(R.string.error_watch);
        errorTextView.setTextColor(Color.RED);
        errorTextView.setGravity(Gravity.CENTER);
        errorTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, heightText*.08f);
        ViewUtils.addSubview(errorTextView, rl, dm.widthPixels/2 - widthText/2, dm.heightPixels/2 - heightText/2, widthText, heightText);
    }

    /**
     * Downloading is started from onStart, so each time the activity becomes visible again the
     * whole download sequence runs once more.
     */
    @Override
    public void onStart() {
        super.onStart();
        if(watch != null) {
            downloadDataWatch();
        }
    }

    /**
     * Reconnects only when not connected; otherwise it simply re-applies CONNECTED, which also
     * refreshes the button states.
     */
    View.OnClickListener onClickRetry = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            connectGoogleApi();
        }
    };

    /**
     * watch.type true means analog; the guard repeats the downloadReady check because the button
     * state may lag behind.
     */
    View.OnClickListener onClickSend = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(downloadReady) {
                sendAsset(watch.type ? "analog" : "digital", backgroundBitmap, sphereBitmap, handHourBitmap, handMinBitmap, handSecBitmap, handCircle, watch.widget, watch.digitalType, watch.digitalColor);
            }
        }
    };

    /**
     * Deletion happens only after the user accepts the confirmation; cancel just closes the
     * dialog.
     */
    View.OnClickListener onClickDelete = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AlertDialog.Builder builder = new AlertDialog.Builder(SendWatchFaceActivity.this);
            builder.setTitle(R.string.delete_watch_title)
                    .setMessage(R.string.delete_watch_message)
                    .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    DownloaderManager.DeleteWatch(watch);
                                }
                            }

                    ).setNegativeButton(android.R.string.cancel,

                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                        }
                    }
            );
            builder.create();
            builder.show();
        }
    };

    /**
     * Same confirmation flow as delete, calling ShareWatch on accept.
     */
    View.OnClickListener onClickShare = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AlertDialog.Builder builder = new AlertDialog.Builder(SendWatchFaceActivity.this);
            builder.setTitle(R.string.share_watch_title)
                    .setMessage(R.string.share_watch_message)
                    .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    DownloaderManager.ShareWatch(watch);
                                }
                            }

                    ).setNegativeButton(android.R.string.cancel,

                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                        }
                    }
            );
            builder.create();
            builder.show();
        }
    };

    /**
     * Runs the whole download chain on a new thread and posts every view change back to the UI
     * thread with runOnUiThread.
     */
    private void downloadDataWatch() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                final String filenameCapture = "capture_" + watch.id + ".png";
                final String filenameConfig = "configuration_" + watch.id + ".json";
                final String filenameBackground = "background_" + watch.id + ".png";

                // The capture is shown as soon as it arrives, before the other files are fetched.
                boolean success = DownloaderManager.DownloadFile(SendWatchFaceActivity.this, filenameCapture, "capture", watch.id);
                if(success) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            captureView.setBackgroundColor(Color.BLACK);
                            CacheManager.getSharedInstance().loadBitmapFromFile(filenameCapture, captureView, 256, 256, 2);
                        }
                    });
                }

                if(success) {
                    // Configuration is loaded into watch before later steps read watch.type,
                    // watch.sphere and watch.hands, so this order must stay.
                    success &= DownloaderManager.DownloadFile(SendWatchFaceActivity.this, filenameConfig, "configuration", watch.id);
                    if(success) {
                        success &= watch.loadConfiguration(SendWatchFaceActivity.this, filenameConfig);
                    }
                }

                if(success) {
                    success &= DownloaderManager.DownloadFile(SendWatchFaceActivity.this, filenameBackground, "background", watch.id);
                    if(success) {
                        backgroundBitmap = CacheManager.getSharedInstance().getBitmapFromFile(SendWatchFaceActivity.this, filenameBackground, 512,512, 2);
                    }
                }

                // Digital watches skip this block and the next, so their success depends only on
                // the capture, configuration and background.
                if(success && watch.type) {
                    success &= DownloaderManager.DownloadGenericImage(SendWatchFaceActivity.this, watch.sphere);
                    if(success) {
                        sphereBitmap = CacheManager.getSharedInstance().getBitmapFromFile(SendWatchFaceActivity.this, watch.sphere, 512,512, 2);
                    }
                }

                if(success && watch.type) {
                    String filenameHour = "hand_hour_" + watch.hands;
                    String filenameMin = "hand_min_" + watch.hands;
                    String filenameSec = "hand_sec_" + watch.hands;
                    String filenameCircle = "circle_" + watch.hands;

                    // Using &= means all four downloads are attempted even after one fails, but
                    // the bitmaps are decoded only when all four succeed.
                    success &= DownloaderManager.DownloadGenericImage(SendWatchFaceActivity.this, filenameHour);
                    success &= DownloaderManager.DownloadGenericImage(SendWatchFaceActivity.this, filenameMin);
                    success &= DownloaderManager.DownloadGenericImage(SendWatchFaceActivity.this, filenameSec);
                    success &= DownloaderManager.DownloadGenericImage(SendWatchFaceActivity.this, filenameCircle);
                    if(success) {
                        handHourBitmap = CacheManager.getSharedInstance().getBitmapFromFile(SendWatchFaceActivity.this, filenameHour, 2);
                        handMinBitmap = CacheManager.getSharedInstance().getBitmapFromFile(SendWatchFaceActivity.this, filenameMin, 2);
                        handSecBitmap = CacheManager.getSharedInstance().getBitmapFromFile(SendWatchFaceActivity.this, filenameSec, 2);
                        handCircle = CacheManager.getSharedInstance().getBitmapFromFile(SendWatchFaceActivity.this, filenameCircle, 2);
                    }
                }

                // The spinner is hidden whether the download succeeded or failed.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                });

                // downloadReady is set before posting changeInfo(currentStatus), so re-applying
                // the current status enables Send if the client is already connected.
                if(success) {
                    downloadReady = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            changeInfo(currentStatus);
                        }
                    });
                } else {
                    // On failure the only action offered is cancel, which closes the activity.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(SendWatchFaceActivity.this);
                            builder.setTitle(R.string.downloading_error_title)
                                    .setMessage(R.string.downloading_error_message)
                                    .setNegativeButton(android.R.string.cancel,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                    finish();
                                                    // User cancelled the dialog
                                                }
                                            }
                                    );
                            builder.create();
                            builder.show();
                        }
                    });
                }
            }
        };
        (new Thread(runnable)).start();
    }

    /**
     * Acts only when the client is still connected; the status is set directly here rather than
     * waiting for a callback.
     */
    private void releaseGoogleApiClient() {
        if(googleApiClient != null) {
            if(googleApiClient.isConnected()) {
                googleApiClient.disconnect();
                changeInfo("DISCONNECTED");
            }
        }
    }

    /**
     * Connects on every resume, paired with the disconnect in onPause; the result comes back
     * through onConnected or onConnectionFailed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        googleApiClient.connect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        changeInfo("CONNECTED");
    }

    /**
     * Disconnects while in the background and marks the status DISCONNECTED directly, which also
     * disables Send.
     */
    @Override
    protected void onPause() {
        super.onPause();
        googleApiClient.disconnect();
        changeInfo("DISCONNECTED");
    }

    /**
     * The suspension cause is ignored; Retry reconnects.
     */
    @Override
    public void onConnectionSuspended(int i) {
        changeInfo("SUSPENDED");
    }

    /**
     * No resolution is attempted for the failure; the user can press Retry.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        changeInfo("DISCONNECTED");
    }

    /**
     * Builds a JSON configuration that marks each part as "other" when a bitmap is supplied and
     * "default" when it is null; the bitmaps themselves are attached as assets. For example, an
     * analog watch with every bitmap and a null widget produces format analog, all four parts
     * "other", and widget "NONE". A JSONException is only printed, and the possibly partial object
     * is still sent.
     */
    private void sendAsset(String format, Bitmap background, Bitmap sphere, Bitmap hour, Bitmap minute, Bitmap second, Bitmap circle, String widget, String digitalType, int digitalColor) {
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("format", format);
            if(format.equalsIgnoreCase("analog")) {
                jObj.put("background", background == null ? "default" : "other");
                jObj.put("sphere", sphere == null ? "default" : "other");
                // The hands count as custom only when all three bitmaps are present; the same rule
                // decides below whether any hand assets are attached.
                jObj.put("hands", hour != null && minute != null && second != null ? "other" : "default");
                jObj.put("circle", circle == null ? "default" : "other");
                jObj.put("widget", widget == null ? "NONE" : widget);
            } else {
                jObj.put("background", background == null ? "default" : "other");
                jObj.put("widget", widget == null ? "NONE" : widget);
                jObj.put("digitalType", digitalType == null ? "default" : digitalType);
                jObj.put("digitalColor", digitalColor);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Everything goes into one data item at the "/WatchFaces" path, with the configuration
        // string alongside the assets.
        PutDataMapRequest putDataMapRequest = PutDataMapRequest.create("/WatchFaces").setUrgent();
        putDataMapRequest.getDataMap().putString("configuration", jObj.toString());

        if(background != null) {
            putDataMapRequest.getDataMap().putAsset("background", fromBitmapToAsset(background));
        }

        if(sphere != null) {
            putDataMapRequest.getDataMap().putAsset("sphere", fromBitmapToAsset(sphere));
        }

        if (hour != null && minute != null && second != null) {
            putDataMapRequest.getDataMap().putAsset("hour", fromBitmapToAsset(hour));
            putDataMapRequest.getDataMap().putAsset("minute", fromBitmapToAsset(minute));
            putDataMapRequest.getDataMap().putAsset("second", fromBitmapToAsset(second));
        }

        if (circle != null) {
            putDataMapRequest.getDataMap().putAsset("circle", fromBitmapToAsset(circle));
        }

        // The timestamp makes each send differ from the previous item even when images and
        // settings are unchanged, since the Data Layer only reports items whose content changed.
        putDataMapRequest.getDataMap().putLong("timestamp", System.currentTimeMillis());
        PutDataRequest putDataRequest = putDataMapRequest.asPutDataRequest().setUrgent();
        // SENDING disables Send while the put is pending, but Retry stays available.
        changeInfo("SENDING");
        // "SEND" is shown once the put succeeds, "ERROR" when it fails.
        Wearable.DataApi.putDataItem(googleApiClient, putDataRequest)
                .setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                    @Override
                    public void onResult(@NonNull DataApi.DataItemResult dataItemResult) {
                        Log.d("INFO", "putDataItem status: " + dataItemResult.getStatus().toString());
                                changeInfo(dataItemResult.getStatus().isSuccess() ? "SEND" : "ERROR");
                    }
                });
    }

    /**
     * Encodes the bitmap as PNG in memory; PNG is lossless, so the quality argument has no effect,
     * and the whole encoded image is held in the byte array before the asset is created.
     */
    private Asset fromBitmapToAsset(Bitmap bmp) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
        Asset asset = Asset.createFromBytes(baos.toByteArray());
        return asset;
    }

    /**
     * Releases the client before the activity's own teardown.
     */
    @Override
    public void onDestroy() {
        releaseGoogleApiClient();
        super.onDestroy();
    }
}
