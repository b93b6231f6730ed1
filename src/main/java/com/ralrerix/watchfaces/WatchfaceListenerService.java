/*
 * Receives watch face designs sent over the Wearable Data Layer and stores them as files for the
 * watch face engine. Changed data items on the path /WatchFaces are unpacked key by key: image
 * assets are fetched, decoded and rewritten as PNG files, and a configuration string is written as
 * configuration.json, all in the folder the engine polls. The GoogleApiClient built in onCreate is
 * connected on demand by a blocking call for each asset, and is disconnected once that asset's
 * stream is obtained.
 */
package com.ralrerix.watchfaces;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.concurrent.TimeUnit;

public class WatchfaceListenerService extends WearableListenerService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, DataApi.DataListener
{
    private GoogleApiClient googleApiClient;
    /**
     * Data items fetched on connect are only released, not read; releasing the buffer frees the
     * data it holds.
     */
    private final ResultCallback<DataItemBuffer> onConnectedResultCallback = new ResultCallback<DataItemBuffer>()
    {
        @Override
        public void onResult(DataItemBuffer dataItems)
        {
            dataItems.release();
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The client is only built here; blockingConnect connects it later, when an asset has to
        // be read.
        googleApiClient = new GoogleApiClient.Builder(this).addApi(Wearable.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
    }

    private void releaseGoogleApiClient()
    {
        // A listener is registered only on a connected client, so cleanup is skipped otherwise.
        if (googleApiClient != null && googleApiClient.isConnected())
        {
            Wearable.DataApi.removeListener(googleApiClient, this);
            googleApiClient.disconnect();
        }
    }

    @Override
    public void onConnected(Bundle bundle)
    {
        Wearable.DataApi.addListener(googleApiClient, this);
        Wearable.DataApi.getDataItems(googleApiClient).setResultCallback(onConnectedResultCallback);
    }

    @Override
    public void onConnectionSuspended(int i)
    {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEventBuffer)
    {
        for (DataEvent dataEvent : dataEventBuffer)
        {
            // Deleted items are ignored, so files already saved stay in place.
            if (dataEvent.getType() == DataEvent.TYPE_CHANGED)
            {
                DataItem dataItem = dataEvent.getDataItem();
                if (dataItem.getUri().getPath().equals("/WatchFaces"))
                {
                    updateAssetForDataItem(dataItem);
                }
            }
        }
        // Releasing the buffer after the loop frees the data it holds.
        dataEventBuffer.release();
    }

    private void updateAssetForDataItem(DataItem dataItem)
    {
        DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
        DataMap dataMap = dataMapItem.getDataMap();
        // Images are written before the configuration, so by the time configuration.json changes
        // and the engine reloads, the new images are already on disk; images sent without a
        // configuration leave the watched file unchanged and are read only at the engine's next
        // reload.
        if (dataMap.containsKey("background"))
        {
            Asset asset = dataMap.getAsset("background");
            saveAssetToBitmap(asset, "background.png");
        }
        if (dataMap.containsKey("sphere"))
        {
            Asset asset = dataMap.getAsset("sphere");
            saveAssetToBitmap(asset, "sphere.png");
        }
        if (dataMap.containsKey("hour"))
        {
            Asset asset = dataMap.getAsset("hour");
            saveAssetToBitmap(asset, "hour.png");
        }
        if (dataMap.containsKey("minute"))
        {
            Asset asset = dataMap.getAsset("minute");
            saveAssetToBitmap(asset, "minute.png");
        }
        if (dataMap.containsKey("second"))
        {
            Asset asset = dataMap.getAsset("second");
            saveAssetToBitmap(asset, "second.png");
        }
        if (dataMap.containsKey("circle"))
        {
            Asset asset = dataMap.getAsset("circle");
            saveAssetToBitmap(asset, "circle.png");
        }
        if (dataMap.containsKey("configuration"))
        {
            String json = dataMap.getString("configuration");
            saveStringIntoDevice("configuration.json", json);
        }
    }

    private void saveAssetToBitmap(Asset asset, String filename)
    {
        if (asset != null)
        {
            try
            {
                // Waits up to 5 seconds for a connection, and await below also blocks, so this
                // cannot run on the main thread.
                ConnectionResult result = googleApiClient.blockingConnect(5000, TimeUnit.MILLISECONDS);
                if (result.isSuccess())
                {
                    PendingResult<DataApi.GetFdForAssetResult> getFdForAssetResultPendingResult = Wearable.DataApi.getFdForAsset(googleApiClient, asset);
                    DataApi.GetFdForAssetResult getFdForAssetResult = getFdForAssetResultPendingResult.await();
                    InputStream inputStream = getFdForAssetResult.getInputStream();
                    // The stream is read after the client is disconnected; each asset reconnects
                    // through its own blockingConnect.
                    googleApiClient.disconnect();
                    if (inputStream != null)
                    {
                        // Decoding and re-encoding stores whatever image format arrived as PNG,
                        // matching the .png names the engine reads.
                        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                        // Bytes that decode to no image leave the previous file untouched.
                        if (bitmap != null)
                        {
                            saveBitmapIntoDevice(bitmap, filename);
                            // Recycling frees the bitmap's pixel memory once it is on disk.
                            bitmap.recycle();
                        }
                        inputStream.close();
                    }
                    getFdForAssetResult.release();
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    private void saveBitmapIntoDevice(Bitmap bmp, String imageName)
    {
        FileOutputStream fileOut = null;
        try
        {
            // A null file from getOutputMediaFile makes the stream constructor throw; the
            // exception is caught and printed, and nothing is written.
            fileOut = new FileOutputStream(getOutputMediaFile(imageName));
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fileOut);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            if (fileOut != null)
            {
                try
                {
                    fileOut.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    private void saveStringIntoDevice(String filename, String data)
    {
        FileOutputStream fileOut = null;
        try
        {
            // Same null handling as saveBitmapIntoDevice.
            fileOut = new FileOutputStream(getOutputMediaFile(filename));
            OutputStreamWriter writer = new OutputStreamWriter(fileOut);
            writer.write(data);
            // Closing the writer flushes the text and closes fileOut; the finally block closes
            // fileOut when writing fails.
            writer.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            if (fileOut != null)
            {
                try
                {
                    fileOut.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    private File getOutputMediaFile(String imageName)
    {
        File mediaFile = null;
        // Builds the same path as the engine's getOutputMediaFile, since the engine reads
        // configuration.json and the images from there.
        File mediaStorageDir = new File(getExternalFilesDir(null) + "/Android/data/" + getApplicationContext().getPackageName() + "/Files");
        if (!mediaStorageDir.exists())
        {
            if (!mediaStorageDir.mkdirs())
            {
                return null;
            }
        }

        mediaFile = new File(mediaStorageDir.getPath() + File.separator + imageName);

        return mediaFile;
    }

    @Override
    public void onDestroy()
    {
        // Removes the data listener and disconnects before the service is torn down.
        releaseGoogleApiClient();
        super.onDestroy();
    }
}
