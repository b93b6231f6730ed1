/*
 * Shows the watch faces returned by downloadMyWatches in a two-column grid, with a create button
 * and a two-tab bottom bar that leads to the gallery. createElements lays out every view once,
 * using fractions of the screen size, and stores the cell size that setRecyclerView later gives to
 * the adapter. Each onStart requests whichever storage permissions are still missing and records
 * the granted ones in the UserManager singleton. It then starts a background download, whose
 * result lands in myWatches and is shown on the UI thread. Tapping a grid item comes back through
 * callBackInterface and opens SendWatchFaceActivity for that watch.
 */
package com.ralrerix.watchfaces;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralrerix.watchfaces.Objects.Watch;
import com.ralrerix.watchfaces.Utils.DownloaderManager;
import com.ralrerix.watchfaces.Utils.MyWatchesAdapter;
import com.ralrerix.watchfaces.Utils.UserManager;
import com.ralrerix.watchfaces.Utils.ViewUtils;
import com.ralrerix.watchfaces.Utils.WebServices;

import java.util.ArrayList;
import java.util.List;

public class MyWatchfacesActivity extends GenericActivity
{
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult handles the answer
     * only when the code equals this value.
     */
    private static final int CONSTANT_PERMISSIONS = 2;

    /**
     * Written by the download thread and read on the UI thread inside the runOnUiThread block. It
     * stays null until a download succeeds, and becomes null again after a failed one.
     */
    List<Watch> myWatches;

    private RecyclerView recyclerView;
    /**
     * Size of one grid cell: half the screen width and half the list height, so about two rows of
     * two cells fill the visible area.
     */
    private int widthRecycler;
    private int heightRecycler;

    /**
     * Handed to MyWatchesAdapter. When the adapter reports an item, the watch travels as the
     * "watch" extra, so Watch must be a type that putExtra accepts, such as Serializable or
     * Parcelable.
     */
    CallBackInterface callBackInterface = new CallBackInterface()
    {
        @Override
        public void reyclerItemChanged(Watch watch)
        {
            Intent intent = new Intent(MyWatchfacesActivity.this, SendWatchFaceActivity.class);
            intent.putExtra("watch", watch);
            startActivity(intent);
        }
    };

    public interface CallBackInterface
    {
        void reyclerItemChanged(Watch watch);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        createElements();
    }

    private void createElements()
    {
        // Every size derives from the screen. For a 900x1600 screen, margin is 40, the title is
        // 820 wide and 80 high at (40,40), and its text size is 48.
        int margin = dm.heightPixels / 40;
        int posxTitle = margin;
        int posyTitle = margin;
        int widthTitle = dm.widthPixels - (margin * 2);
        int heightTitle = dm.heightPixels / 20;
        TextView title = ViewUtils.createTitle(this, R.string.mywatchfaces, heightTitle * 0.6f);
        ViewUtils.addSubview(title, rl, posxTitle, posyTitle, widthTitle, heightTitle);

        // The create button is a third of the width with a 3:1 ratio. With a 900 px width it is
        // 300x100, right-aligned at x = 900 - 40 - 300 = 560 and placed just under the title at y
        // = 80 + 80 = 160.
        int widthNew = dm.widthPixels / 3;
        int heightNew = widthNew / 3;
        int posxNew = dm.widthPixels - margin - widthNew;
        int posyNew = margin * 2 + heightTitle;
        Button nuevo = ViewUtils.createButton(this, R.string.title_create, R.drawable.ok_buton, Color.WHITE);
        nuevo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(MyWatchfacesActivity.this, CreateWatchActivity.class);
                startActivity(intent);
                // This screen is closed, so returning from creation goes through whatever that
                // screen opens next rather than back here.
                finish();
            }
        });
        ViewUtils.addSubview(nuevo, rl, posxNew, posyNew, widthNew, heightNew);

        // The two bottom tabs each take half the width with a 4:1 ratio. With a 900x1600 screen
        // they are 450x112, pinned at y = 1488.
        int widthButton = dm.widthPixels / 2;
        int heightButton = widthButton / 4;
        int posxButton1 = 0;
        int posyButton = dm.heightPixels - heightButton;
        // No click listener is attached, so tapping the tab for the current screen does nothing.
        Button mywatchesButton = ViewUtils.createButton(this, R.string.mywatchfaces, R.drawable.toolbar_selected, Color.WHITE);
        ViewUtils.addSubview(mywatchesButton, rl, posxButton1, posyButton, widthButton, heightButton);

        int posxButton2 = dm.widthPixels - widthButton;
        Button galleryButton = ViewUtils.createButton(this, R.string.gallery, R.drawable.toolbar_unselected, Color.WHITE);
        galleryButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(MyWatchfacesActivity.this, GalleryWatchfacesActivity.class);
                startActivity(intent);
                finish();
            }
        });
        ViewUtils.addSubview(galleryButton, rl, posxButton2, posyButton, widthButton, heightButton);

        // The list fills the space between the create button and the bottom tabs. In the 900x1600
        // example it starts at y = 160 + 100 + 40 = 300 and is 1600 - 300 - 112 = 1188 high, which
        // gives a 450x594 cell.
        int posyListView = posyNew + heightNew + margin;
        int heightListView = dm.heightPixels - posyListView - heightButton;
        widthRecycler = dm.widthPixels / 2;
        heightRecycler = heightListView / 2;
        recyclerView = new RecyclerView(this);
        recyclerView.setHasFixedSize(true);
        ViewUtils.addSubview(recyclerView, rl, 0, posyListView, dm.widthPixels, heightListView);
    }

    @Override
    public void onStart()
    {
        // Permissions and the download run on every start, so the list is refetched each time the
        // screen becomes visible again.
        super.onStart();
        checkPermissions();
        downloadMyWatchs();
    }

    private void checkPermissions()
    {
        // Only the permissions not yet granted are collected, so the system dialog asks for the
        // missing ones alone.
        List<String> permissions = new ArrayList<>();

        int permissionReadExternalStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        if(permissionReadExternalStorage != PackageManager.PERMISSION_GRANTED)
        {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        else
        {
            // A granted permission is recorded at once. A missing one keeps whatever value
            // UserManager already holds until onRequestPermissionsResult reports the user's
            // answer.
            UserManager.getSharedInstance().setReadExternalStorageEnabled(true);
        }

        int permissionWriteExternalStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(permissionWriteExternalStorage != PackageManager.PERMISSION_GRANTED)
        {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        else
        {
            UserManager.getSharedInstance().setWriteExternalStorageEnabled(true);
        }

        // When both permissions are already granted, no request is made and
        // onRequestPermissionsResult is not called.
        if(permissions.size() > 0)
        {
            String[] permissionArray = new String[permissions.size()];
            String[] requestedPermissions = permissions.toArray(permissionArray);

            ActivityCompat.requestPermissions(this, requestedPermissions, CONSTANT_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Only results carrying CONSTANT_PERMISSIONS update UserManager. Any other code skips the
        // switch but still reaches the re-ask check below.
        switch (requestCode)
        {
            case CONSTANT_PERMISSIONS:
            {
                // permissions and grantResults are parallel arrays, so index i pairs each name
                // with its own result.
                for(int i=0;i<permissions.length;i++)
                {
                    String permission = permissions[i];
                    int grantResult = grantResults[i];

                    if (permission.equalsIgnoreCase(Manifest.permission.READ_EXTERNAL_STORAGE))
                    {
                        if (grantResult == PackageManager.PERMISSION_GRANTED)
                        {
                            UserManager.getSharedInstance().setReadExternalStorageEnabled(true);
                        }
                        else
                        {
                            UserManager.getSharedInstance().setReadExternalStorageEnabled(false);
                        }
                    }

                    if (permission.equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    {
                        if (grantResult == PackageManager.PERMISSION_GRANTED)
                        {
                            UserManager.getSharedInstance().setWriteExternalStorageEnabled(true);
                        }
                        else
                        {
                            UserManager.getSharedInstance().setWriteExternalStorageEnabled(false);
                        }
                    }
                }
                break;
            }
        }

        // Ask again only when the request was interrupted before the user answered (empty results).
        // A refusal is asked again the next time this screen starts.
        if(grantResults.length == 0 && (!UserManager.getSharedInstance().isReadExternalStorageEnabled() || !UserManager.getSharedInstance().isWriteExternalStorageEnabled()))
        {
            checkPermissions();
        }
    }

    private void downloadMyWatchs()
    {
        // The progress dialog is indeterminate and cannot be cancelled, which blocks the screen
        // until the UI-thread block dismisses it.
        progressDialog = ProgressDialog.show(this, getString(R.string.downloading_watches_title), getString(R.string.downloading_watches_message), true, false);

        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                // The network call runs on this worker thread. All view work after it is posted
                // back with runOnUiThread.
                myWatches = WebServices.getSharedInstance().downloadMyWatches();

                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        progressDialog.dismiss();
                        progressDialog = null;

                        // A null list is treated as a failed download.
                        if(myWatches != null)
                        {
                            setRecyclerView();

                            // The space check runs after the grid is shown, and its result is not
                            // used on success.
                            DownloaderManager.checkAvailableSpace(MyWatchfacesActivity.this);
                        }
                        else
                        {
                            boolean alert = DownloaderManager.checkAvailableSpace(MyWatchfacesActivity.this);
                            // The retry dialog appears only when checkAvailableSpace returns
                            // false. Retry starts the whole download again with a new progress
                            // dialog. Cancel only closes the dialog, leaving the grid as it was.
                            if(!alert)
                            {
                                AlertDialog.Builder builder = new AlertDialog.Builder(MyWatchfacesActivity.this);
                                builder.setTitle(R.string.downloading_error_title).setMessage(R.string.downloading_error_message)
                                        .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                downloadMyWatchs();
                                            }
                                        })
                                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) { }
                            });
                                builder.create();
                                builder.show();
                            }
                        }
                    }
                });
            }
        };

        Thread thread = new Thread(runnable);
        thread.start();
    }

    private void setRecyclerView()
    {
        // A new layout manager and adapter are created on each successful download, which replaces
        // the previous list. widthRecycler and heightRecycler must already be set by
        // createElements.
        RecyclerView.LayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        MyWatchesAdapter adapter = new MyWatchesAdapter(this, myWatches, widthRecycler, heightRecycler, callBackInterface, false);
        recyclerView.setAdapter(adapter);
    }
}
