/*
 * Shows a gallery of downloadable watch faces behind a subscription gate. The layout is built in
 * code, with absolute positions taken from the screen size. Three filter icons and a search field
 * call downloadWatchs, which fetches a Watch list on a worker thread and fills a two-column
 * RecyclerView; tapping an item opens SendWatchFaceActivity. The activity also binds the in-app
 * billing service, and once it connects, getPurchases checks for the premium subscription. That
 * check either hides the dark overlay over the gallery or shows a card in it (offer, product with
 * buy button, or error with retry), always drawn via runOnUiThread after removeCurrentBillingView
 * clears the previous card.
 */
package com.ralrerix.watchfaces;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.ralrerix.watchfaces.Objects.Watch;
import com.ralrerix.watchfaces.Utils.CacheManager;
import com.ralrerix.watchfaces.Utils.MyWatchesAdapter;
import com.ralrerix.watchfaces.Utils.ViewUtils;
import com.ralrerix.watchfaces.Utils.WebServices;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GalleryWatchfacesActivity extends GenericActivity {

    /**
     * Last list returned by the web service. It is written on the download worker thread and read
     * on the UI thread by setRecyclerView, and it stays null after a failed download.
     */
    private List<Watch> watches;

    /**
     * Cell size handed to MyWatchesAdapter: half the screen width and half the recycler height,
     * set once in createElements.
     */
    private int widthRecycler;
    private int heightRecycler;
    private EditText   searchText;

    private ImageView recentButton;
    private ImageView mostDownloadedButton;
    private ImageView randomButton;

    /**
     * Full-screen translucent overlay that covers the gallery until premium is confirmed. It holds
     * the progress bar and at most one billing card at a time.
     */
    private RelativeLayout purchasesLayout;
    private RelativeLayout infoSubsView;
    private RelativeLayout purchaseListView;
    private RelativeLayout resultPurchaseView;
    /**
     * The card currently attached to purchasesLayout, or null when none is shown;
     * removeCurrentBillingView relies on it to detach the old card before a new one is added.
     */
    private RelativeLayout currentBillingView = null;
    private ProgressBar    progressBar;

    /**
     * Constant payload string passed to getBuyIntent with every purchase request.
     */
    private static final String developerPayload = "SEVZLERPTlQgQ1JBQ0sgTVkgQVBQIFBMRUFTRQ==";
    /**
     * Null until the billing service connects and again after it disconnects; every billing method
     * dereferences it from a worker thread.
     */
    private              IInAppBillingService billingService;

    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The views must exist before binding, because the connection callback can start drawing
        // billing cards into purchasesLayout.
        createElements();

        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Pinning the package makes the service intent explicit, so the bind can only reach the
        // store's billing service.
        intent.setPackage("com.android.vending");
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Lays out every view with pixel positions from the screen size. Example for 1080x1920:
     * masterMargin 48, so the title sits at (48,48) with size 984x96. The two toolbar buttons are
     * 540x135 at y 1785. The icon row uses 90 px squares at y 192, and the recycler starts at y
     * 306 with height 1479.
     */
    private void createElements() {
        int x, y, w, h;
        int masterMargin = dm.heightPixels/40;

        x = masterMargin;
        y = masterMargin;
        w = dm.widthPixels-(masterMargin*2);
        h = dm.heightPixels / 20;
        TextView title = ViewUtils.createTitle(this, R.string.gallery, h*0.6f);
        ViewUtils.addSubview(title, rl, x, y, w, h);

        w = dm.widthPixels/2;
        h = w/4;
        x = 0;
        // The bottom bar is w/4 tall, matching h, so it ends exactly at the screen bottom.
        y = dm.heightPixels - w/4;
        Button mywatchesButton = ViewUtils.createButton(this, R.string.mywatchfaces, R.drawable.toolbar_unselected, Color.WHITE);
        mywatchesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GalleryWatchfacesActivity.this,MyWatchfacesActivity.class);
                startActivity(intent);
                // Finishing keeps only one of the two tab activities on the back stack when
                // switching tabs.
                finish();
            }
        });
        ViewUtils.addSubview(mywatchesButton, rl, x, y, w, h);
        x = dm.widthPixels - w;
        Button galleryButton = ViewUtils.createButton(this, R.string.gallery, R.drawable.toolbar_selected, Color.WHITE);
        ViewUtils.addSubview(galleryButton, rl, x, y, w, h);

        w = dm.widthPixels/12;
        // Icon row sits below the title
        y = (masterMargin * 2) + dm.heightPixels / 20;
        // The margin is halved for the icon row. Using the old margin of 48 for y first and the
        // new 24 afterwards is why these lines must stay in this order.
        masterMargin = (dm.heightPixels/80);
        x = masterMargin;

        recentButton = new ImageView(this);
        recentButton.setOnClickListener(onClickRecent);
        ViewUtils.addSubview(recentButton, rl, x, y, w, w);
        // Icons advance by width plus margin, e.g. x = 24, 138, 252, leaving x = 366 for the
        // search field.
        x += masterMargin + w;

        mostDownloadedButton = new ImageView(this);
        mostDownloadedButton.setOnClickListener(onClickMostDownloaded);
        ViewUtils.addSubview(mostDownloadedButton, rl, x, y, w, w);
        x += masterMargin + w;

        randomButton = new ImageView(this);
        randomButton.setOnClickListener(onClickRandom);
        ViewUtils.addSubview(randomButton, rl, x, y, w, w);
        x += masterMargin + w;

        ImageView searchButton = new ImageView(this);
        searchButton.setOnClickListener(onClickSearch);
        // The search icon is right-aligned independently of x, e.g. at 1080-24-90 = 966.
        ViewUtils.addSubview(searchButton, rl, dm.widthPixels-masterMargin-w, y, w, w);

        CacheManager.getSharedInstance().loadBitmapFromResource(getResources(), R.drawable.search, searchButton, 128,128,1);

        // The width left after six margins and four icons. Example: 1080-144-360 = 576, so the
        // field ends at 942, one margin before the search icon.
        int widthText = dm.widthPixels - (6*masterMargin) - (4*w);
        searchText = ViewUtils.createEditText(this,R.string.search);
        searchText.setTextSize(TypedValue.COMPLEX_UNIT_PX, w*0.5f);
        searchText.setPadding(0,0,0,0);
        ViewUtils.addSubview(searchText, rl, x, y, widthText, w);

        y = y + masterMargin + w;
        // h still holds the toolbar height here, so the recycler fills the space between the icon
        // row and the bottom buttons.
        h = dm.heightPixels - y - h;

        widthRecycler = dm.widthPixels/2;
        heightRecycler = h/2;

        recyclerView = new RecyclerView(this);
        recyclerView.setHasFixedSize(true);
        ViewUtils.addSubview(recyclerView, rl, 0, y, dm.widthPixels, h);

        // Sets the initial highlight on the recent icon; onStart does the same when it triggers
        // the first download.
        changeButton(0);

        purchasesLayout = new RelativeLayout(this);
        purchasesLayout.setBackgroundColor(Color.argb(192,0,0,0));
        // The empty listener consumes taps on the overlay, so the gallery underneath cannot be
        // used while a billing card or the spinner is shown.
        purchasesLayout.setOnClickListener(new View.OnClickListener() { // Prevent click outside
            @Override
            public void onClick(View view) {
                //Do nothing
            }
        });
        // Added last, so it is drawn above everything created earlier in this method.
        ViewUtils.addSubview(purchasesLayout, rl, 0,0, dm.widthPixels, dm.heightPixels);

        int heightTitle = dm.widthPixels/4;

        // The spinner shows until the first billing card replaces it. Each card method hides it,
        // except showPremiumContent, which hides the whole overlay.
        progressBar = new ProgressBar(this);
        progressBar.setIndeterminate(true);
        ViewUtils.addSubview(progressBar, purchasesLayout, dm.widthPixels / 2 - heightTitle/2, dm.heightPixels / 2 - heightTitle/2, heightTitle, heightTitle);
    }

    /**
     * Resets all three icons to their plain images first, then loads the selected image over one
     * of them; the reset must come first or the highlight would be overwritten. Any index other
     * than 0 to 2, such as the 3 used by search, leaves all three plain.
     */
    private void changeButton(int i) {
        CacheManager.getSharedInstance().loadBitmapFromResource(getResources(), R.drawable.recent, recentButton, 128,128,1);
        CacheManager.getSharedInstance().loadBitmapFromResource(getResources(), R.drawable.most_downloaded, mostDownloadedButton, 128,128,1);
        CacheManager.getSharedInstance().loadBitmapFromResource(getResources(), R.drawable.random, randomButton, 128,128,1);

        if(i == 0)
            CacheManager.getSharedInstance().loadBitmapFromResource(getResources(), R.drawable.recent_sel, recentButton, 128,128,1);
        else if(i == 1)
            CacheManager.getSharedInstance().loadBitmapFromResource(getResources(), R.drawable.most_downloaded_sel, mostDownloadedButton, 128,128,1);
        else if(i == 2)
            CacheManager.getSharedInstance().loadBitmapFromResource(getResources(), R.drawable.random_sel, randomButton, 128,128,1);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, including the return from SendWatchFaceActivity, so the list is
        // refetched and the filter goes back to recent.
        downloadWatchs("recent");
        changeButton(0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The connection object is unbound here because onCreate always binds it.
        if (serviceConnection != null) {
            unbindService(serviceConnection);
        }
    }

    View.OnClickListener onClickRecent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A non-null progressDialog means a download is in flight. Each filter handler skips
            // the click then, so downloads never overlap.
            if(progressDialog == null) {
                downloadWatchs("recent");
                changeButton(0);
            }
        }
    };

    View.OnClickListener onClickMostDownloaded = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(progressDialog == null) {
                downloadWatchs("most_downloaded");
                changeButton(1);
            }
        }
    };

    View.OnClickListener onClickRandom = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(progressDialog == null) {
                downloadWatchs("random");
                changeButton(2);
            }
        }
    };

    View.OnClickListener onClickSearch = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(progressDialog == null) {
                // An empty search field starts no download, but the filter icons are still all
                // cleared by changeButton(3).
                if(searchText.getText().toString().length() > 0)
                    downloadWatchs("search");
                changeButton(3);
            }
        }
    };

    /**
     * The dialog is indeterminate and not cancelable, and it also acts as the busy flag checked by
     * the click handlers. The network call runs on a new thread, and the result is handled on the
     * UI thread.
     */
    private void downloadWatchs(final String type) {
        progressDialog = ProgressDialog.show(this, getString(R.string.downloading_watches_title), getString(R.string.downloading_watches_message), true, false);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The current search text is always sent, even for the recent, most_downloaded and
                // random types.
                watches = WebServices.getSharedInstance().downloadWatches(type, searchText.getText().toString());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        // Clearing the field re-enables the filter and search clicks.
                        progressDialog = null;
                        // A null result means the download failed. The alert's retry button
                        // repeats the download with the same type, and cancel leaves the previous
                        // grid as it was.
                        if(watches != null)
                            setRecyclerView();
                        else {
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(GalleryWatchfacesActivity.this);
                            alertDialog.setTitle(R.string.downloading_error_title).setMessage(R.string.downloading_error_message)
                                    .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            downloadWatchs(type);
                                        }
                                    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // do nothing
                                }
                            });
                            alertDialog.create();
                            alertDialog.show();
                        }
                    }
                });
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Builds a new two-column vertical staggered grid and a new adapter on every successful
     * download, replacing the previous contents.
     */
    private void setRecyclerView() {
        RecyclerView.LayoutManager mLayoutManager = new StaggeredGridLayoutManager(2,StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(mLayoutManager);
        MyWatchesAdapter watchesAdapter = new MyWatchesAdapter(this, watches, widthRecycler, heightRecycler, callBackInterface, true);
        recyclerView.setAdapter(watchesAdapter);
    }

    /**
     * Called by the adapter when an item is chosen. It opens SendWatchFaceActivity with that Watch
     * under the extra key "watch", so Watch must be storable as an intent extra.
     */
    MyWatchfacesActivity.CallBackInterface callBackInterface = new MyWatchfacesActivity.CallBackInterface() {

        @Override
        public void reyclerItemChanged(Watch watch) {
            Intent intent = new Intent(GalleryWatchfacesActivity.this, SendWatchFaceActivity.class);
            intent.putExtra("watch", watch);
            startActivity(intent);
        }
    };

    ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }

        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            // The purchase check starts only once the binding completes, so the spinner overlay
            // stays up until then.
            billingService = IInAppBillingService.Stub.asInterface(service);
            getPurchases();
        }
    };

    /**
     * Queries owned subscriptions on a worker thread and routes to exactly one of three outcomes:
     * error card, offer card, or hidden overlay.
     */
    private void getPurchases() {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                boolean haveBuy = false, error = false;
                try {
                    // API version 3 with item type "subs"; a null continuation token asks for the
                    // first page only.
                    Bundle ownedItems = billingService.getPurchases(3, "com.ralrerix.watchfaces", "subs", null);

                    int response = ownedItems.getInt("RESPONSE_CODE");
                    // A RESPONSE_CODE of 0 is success. Any other code leaves haveBuy and error
                    // both false, so the offer card is shown.
                    if (response == 0) {
                        ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                        ArrayList<String>  purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        ArrayList<String>  signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

                        // The returned lists are parallel and indexed together. Ownership is
                        // decided only by a matching SKU string, and the purchase data and
                        // signature are read but not checked.
                        for (int i = 0; i < purchaseDataList.size(); ++i) {
                            String purchaseData = purchaseDataList.get(i);
                            String signature = signatureList.get(i);
                            if(ownedSkus.get(i).equals("com.ralrerix.mywatchfaces.premium"))
                                haveBuy = true;
                        }
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                    error = true;
                }

                // Each show method hops to the UI thread itself, so calling them from this worker
                // thread is allowed.
                if(error)
                    showErrorBilling();
                else if(!haveBuy)
                    showPurchaseInfoView();
                else
                    showPremiumContent();
            }
        };

        new Thread(runnable).start();
    }

    /**
     * Card offering the subscription, centred in the overlay at 80% width and half the screen
     * height. Example for 1080x1920: margin 48 and a card of 864x960. The text is 768x571 at
     * (48,48), and the button is 432x245 at (216,667), with one margin between each part.
     */
    private void showPurchaseInfoView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                removeCurrentBillingView();
                progressBar.setVisibility(View.INVISIBLE);

                int x, y, w, h;
                int margin  = dm.heightPixels/40;
                w = (int) (dm.widthPixels * 0.8f);
                h = dm.heightPixels/2;
                int widthView = w;

                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setColor(Color.WHITE);
                gradientDrawable.setCornerRadius(h/8);

                infoSubsView = new RelativeLayout(GalleryWatchfacesActivity.this);
                infoSubsView.setBackground(gradientDrawable);
                ViewUtils.addSubview(infoSubsView, purchasesLayout, dm.widthPixels / 2 - w/2, dm.heightPixels / 2 - h/2, w, h);

                x = margin;
                y = margin;
                // The card height minus three margins (top, middle, bottom), with 70% going to the
                // text and the rest to the button.
                h = (int) (((dm.heightPixels / 2)-3*margin)*0.7f);
                w = w - margin*2;

                TextView subsButton = new TextView(GalleryWatchfacesActivity.this);
                subsButton.setText(R.string.purchase_text);
                subsButton.setGravity(Gravity.CENTER);
                subsButton.setTextColor(Color.BLACK);
                subsButton.setTypeface(Typeface.DEFAULT_BOLD);
                subsButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, h*0.09f);

                ViewUtils.addSubview(subsButton, infoSubsView, x, y, w, h);

                w = widthView/2;
                h = (dm.heightPixels/2) - (3*margin) - h;
                x = widthView/2 - w/2;
                y = (dm.heightPixels/2) - margin - h;

                Button yesButton = ViewUtils.createButton(GalleryWatchfacesActivity.this, R.string.try_it, R.drawable.ok_buton, Color.WHITE);
                yesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Starts the product lookup; the resulting product card or error card
                        // replaces this one.
                        getAvailableItems();
                    }
                });
                ViewUtils.addSubview(yesButton, infoSubsView, x, y, w, h);

                currentBillingView = infoSubsView;
            }
        });
    }

    /**
     * Looks up the single premium SKU on a worker thread and parses each JSON detail into four
     * parallel lists, kept in the same order.
     */
    private void getAvailableItems() {
        Runnable runnable = new Runnable(){
            public void run() {
                ArrayList<String> skuList = new ArrayList<String> ();
                skuList.add("com.ralrerix.mywatchfaces.premium");
                Bundle querySkus = new Bundle();
                querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
                boolean error = false;

                List<String> product_ids = new ArrayList<String>();
                List<String> product_prices = new ArrayList<String>();
                List<String> product_titles = new ArrayList<String>();
                List<String> product_descriptions = new ArrayList<String>();
                try {
                    Bundle skuDetails = billingService.getSkuDetails(3, getPackageName(), "subs", querySkus);

                    int response = skuDetails.getInt("RESPONSE_CODE");
                    if (response == 0) {
                        List<String> responseList
                                = skuDetails.getStringArrayList("DETAILS_LIST");

                        for (String thisResponse : responseList) {
                            JSONObject object = new JSONObject(thisResponse);
                            String sku = object.getString("productId");
                            String price = object.getString("price");
                            String title = object.getString("title");
                            String descrption = object.getString("description");

                            product_ids.add(sku);
                            product_prices.add(price);
                            product_titles.add(title);
                            product_descriptions.add(descrption);
                        }
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                    error = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                    error = true;
                }

                // An empty list is treated as an error, which guarantees showListItemBilling can
                // read index 0.
                if(error || product_titles.size() == 0) {
                    showErrorBilling();
                }
                else {
                    showListItemBilling(product_ids, product_prices, product_titles, product_descriptions);
                }

            }
        };

        new Thread(runnable).start();
    }

    /**
     * Same geometry as the offer card, but its retry button repeats the whole ownership check from
     * getPurchases rather than only the failed step.
     */
    private void showErrorBilling() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                removeCurrentBillingView();
                progressBar.setVisibility(View.INVISIBLE);

                int x, y, w, h;
                int margin = dm.heightPixels/40;
                w = (int) (dm.widthPixels * 0.8f);
                h = dm.heightPixels/2;
                int widthView = w;

                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setColor(Color.WHITE);
                gradientDrawable.setCornerRadius(h/8);

                resultPurchaseView = new RelativeLayout(GalleryWatchfacesActivity.this);
                resultPurchaseView.setBackground(gradientDrawable);
                ViewUtils.addSubview(resultPurchaseView, purchasesLayout, dm.widthPixels / 2 - w/2, dm.heightPixels / 2 - h/2, w, h);

                x = margin;
                y = margin;
                h = (int) (((dm.heightPixels / 2)-3*margin)*0.7f);
                w = w - margin*2;

                TextView subsButton = new TextView(GalleryWatchfacesActivity.this);
                subsButton.setText(R.string.purchase_error);
                subsButton.setGravity(Gravity.CENTER);
                subsButton.setTextColor(Color.BLACK);
                subsButton.setTypeface(Typeface.DEFAULT_BOLD);
                subsButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, h*0.09f);

                ViewUtils.addSubview(subsButton, resultPurchaseView, x, y, w, h);

                w = widthView/2;
                h = (dm.heightPixels/2) - (3*margin) - h;
                x = widthView/2 - w/2;
                y = (dm.heightPixels/2) - margin - h;

                Button yesButton = ViewUtils.createButton(GalleryWatchfacesActivity.this, R.string.retry, R.drawable.ok_buton, Color.WHITE);
                yesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getPurchases();
                    }
                });
                ViewUtils.addSubview(yesButton, resultPurchaseView, x, y, w, h);

                currentBillingView = resultPurchaseView;
            }
        });
    }

    /**
     * Hiding the overlay removes both the dim layer and the click blocker, which unlocks the
     * gallery.
     */
    private void showPremiumContent() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                removeCurrentBillingView();
                purchasesLayout.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Shows only the first product. Example for 1080x1920: margin 38 and a card of 864x960, with
     * four rows 788x146 at y 38, 222, 406 and 590. The buy button is 432x146 at (216,776).
     */
    private void showListItemBilling(final List<String> product_ids, final List<String> product_prices, final List<String> product_titles, final List<String> product_descriptions) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                removeCurrentBillingView();
                progressBar.setVisibility(View.INVISIBLE);

                int x, y, w, h;
                int margin = dm.heightPixels/50;
                w = (int) (dm.widthPixels * 0.8f);
                h = dm.heightPixels/2;
                int widthView = w;

                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setColor(Color.WHITE);
                gradientDrawable.setCornerRadius(h/8);

                purchaseListView = new RelativeLayout(GalleryWatchfacesActivity.this);
                purchaseListView.setBackground(gradientDrawable);
                ViewUtils.addSubview(purchaseListView, purchasesLayout, dm.widthPixels / 2 - w/2, dm.heightPixels / 2 - h/2, w, h);

                x = margin;
                y = margin;
                w = w - margin*2;
                // The card height minus six margins, split into five equal rows of 20%: top label,
                // title, description, price and button.
                h = (int) (((dm.heightPixels / 2)-6*margin)*0.2f);


                TextView top = new TextView(GalleryWatchfacesActivity.this);
                top.setText(R.string.purchase_list);
                top.setGravity(Gravity.CENTER);
                top.setTextColor(Color.BLACK);
                top.setTypeface(Typeface.DEFAULT_BOLD);
                top.setTextSize(TypedValue.COMPLEX_UNIT_PX, h*0.4f);

                ViewUtils.addSubview(top, purchaseListView, x, y, w, h);
                y += margin + h;

                TextView title = new TextView(GalleryWatchfacesActivity.this);
                title.setText(product_titles.get(0));
                title.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
                title.setTextColor(Color.argb(255,91,176,230));
                title.setTypeface(Typeface.DEFAULT_BOLD);
                title.setTextSize(TypedValue.COMPLEX_UNIT_PX, h*0.4f);

                ViewUtils.addSubview(title, purchaseListView, x, y, w, h);
                y += margin + h;

                TextView description = new TextView(GalleryWatchfacesActivity.this);
                description.setText(product_descriptions.get(0));
                description.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
                description.setTextColor(Color.GRAY);
                description.setTypeface(Typeface.DEFAULT_BOLD);
                description.setTextSize(TypedValue.COMPLEX_UNIT_PX, h*0.3f);

                ViewUtils.addSubview(description, purchaseListView, x, y, w, h);
                y += margin + h;

                TextView price = new TextView(GalleryWatchfacesActivity.this);
                price.setText(product_prices.get(0));
                price.setGravity(Gravity.CENTER);
                price.setTextColor(Color.RED);
                price.setTypeface(Typeface.DEFAULT_BOLD);
                price.setTextSize(TypedValue.COMPLEX_UNIT_PX, h*0.7f);

                ViewUtils.addSubview(price, purchaseListView, x, y, w, h);
                y += margin + h;

                w = widthView/2;
                x = widthView/2 - w/2;
                // Anchors the button one margin above the card bottom instead of continuing from
                // the accumulated y.
                y = (dm.heightPixels/2) - margin - h;

                Button yesButton = ViewUtils.createButton(GalleryWatchfacesActivity.this, R.string.buy, R.drawable.ok_buton, Color.WHITE);
                yesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        buyItem(product_ids.get(0));
                    }
                });
                ViewUtils.addSubview(yesButton, purchaseListView, x, y, w, h);

                currentBillingView = purchaseListView;
            }
        });
    }

    /**
     * Requests a buy intent for the SKU as a subscription and launches it with request code 1001,
     * which onActivityResult matches. A failure in either step shows the error card.
     */
    private void buyItem(final String skuId) {
        Runnable runnable = new Runnable(){
            public void run() {

                Bundle buyIntentBundle = null;
                boolean error = false;
                try {
                    buyIntentBundle = billingService.getBuyIntent(3, getPackageName(), skuId, "subs", developerPayload);
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    startIntentSenderForResult(pendingIntent.getIntentSender(), 1001,new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
                } catch (RemoteException e) {
                    e.printStackTrace();
                    error = true;
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                    error = true;
                }

                if(error)
                    showErrorBilling();
            }
        };
        new Thread(runnable).start();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the purchase flow started by buyItem is handled here; other request codes are
        // ignored.
        if (requestCode == 1001) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            // Starts as failure, so a cancelled flow, a parse error or a different SKU all show
            // the error card. Only RESULT_OK with the premium productId unlocks the content.
            boolean error = true;
            if (resultCode == RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    if(sku.equals("com.ralrerix.mywatchfaces.premium"))
                        error = false;
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if(error)
                showErrorBilling();
            else
                showPremiumContent();
        }
    }

    /**
     * Called first by every card method so the overlay never holds two cards. Clearing the field
     * also makes a second call harmless.
     */
    private void removeCurrentBillingView() {
        if(currentBillingView != null)
            purchasesLayout.removeView(currentBillingView);
        currentBillingView = null;
    }
}
