/*
 * Keeps downloaded watch-face assets in the app's external files folder when external storage is
 * mounted, or in the internal files folder otherwise, and fetches only what is not already there.
 * Each download method first checks whether the file exists, then resolves the target File and
 * hands it to WebServices. Single-file downloads that fail delete the partly written file. Hand
 * sets are also composed into a cropped PNG snapshot for each circle_ suffix, built from the local
 * hand and pin images. Other helpers send watch delete and share requests on new threads, clear
 * cached .png and .json files, and warn once per process when free space drops under 50 MB.
 */
package com.ralrerix.watchfaces.Utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.ralrerix.watchfaces.Objects.Watch;
import com.ralrerix.watchfaces.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DownloaderManager {
    /**
     * Static, so the free-space check in checkAvailableSpace runs at most once per process.
     */
    private static boolean spaceChecked = false;

    // Descarga todos los Spheres publicos y los almacena en external storage si esta disponible o en interno.
    public static List<String> DownloadSpheres(Context context, ProgressDialog progressDialog) {
        // A null list from the service ends the call at once with null, and the progress dialog is
        // left untouched.
        List<String> spheres = WebServices.getSharedInstance().getPublicSpheres();
        if (spheres == null)
            return null;

        // The bar counts every listed name, including files already on disk, so it reaches the
        // list size once the loop ends.
        progressDialog.setMax(spheres.size());
        progressDialog.setProgress(0);

        boolean successDownload = true;
        for (String filename : spheres) {
            // Si no existe el archivo lo descargamos.
            if (!DownloaderManager.existFileInExternalOrInternalStorage(context, filename)) {
                File file = DownloaderManager.getFileInExternalOrInternalStorage(context, filename);
                // The &= keeps the loop going after a failure, so every missing file is still
                // attempted while the result remembers that one failed.
                successDownload &= WebServices.getSharedInstance().downloadFile(file, filename);
            }
            progressDialog.incrementProgressBy(1);
        }
        // Any failed download turns the whole result into null, although the files that did
        // download stay on disk.
        if (!successDownload)
            return null;

        return spheres;
    }

    // Descarga el archivo de imagen generico con el nombre "filename"
    public static boolean DownloadGenericImage(Context context, String filename) {
        // A null name returns false without touching storage, and a file already present counts as
        // success without any download.
        if (filename == null)
            return false;

        boolean successDownload = true;
        // Si no existe el archivo lo descargamos.
        if (!DownloaderManager.existFileInExternalOrInternalStorage(context, filename)) {
            File file = DownloaderManager.getFileInExternalOrInternalStorage(context, filename);
            successDownload = WebServices.getSharedInstance().downloadFile(file, filename);
        }
        return successDownload;
    }

    // Descarga todos los Hands publicos y almacena los traslapados.
    public static List<String> DownloadHands(Context context, ProgressDialog progressDialog) {
        // The downloads run as in DownloadSpheres, and the same progress dialog is then reset for
        // the snapshot phase.
        List<String> hands = WebServices.getSharedInstance().getPublicHands();
        if (hands == null)
            return null;

        progressDialog.setMax(hands.size());
        progressDialog.setProgress(0);

        boolean successDownload = true;
        for (String filename : hands) {
            // Si no existe el archivo lo descargamos.
            if (!DownloaderManager.existFileInExternalOrInternalStorage(context, filename)) {
                File file = DownloaderManager.getFileInExternalOrInternalStorage(context, filename);
                successDownload &= WebServices.getSharedInstance().downloadFile(file, filename);
            }
            progressDialog.incrementProgressBy(1);
        }
        if (!successDownload)
            return null;

        // Snapshots are keyed by the suffix of each circle_ file. For example, circle_gold gives
        // gold, which selects hand_hour_gold, hand_min_gold and hand_sec_gold.
        List<String> uniques = getUniqueDESC(hands);
        progressDialog.setMax(uniques.size());
        progressDialog.setProgress(0);

        // Luego recorremos la lista de DESC y creamos el snapshot.
        for (String unique : uniques) {
            // An existing snapshot is kept, so each set is drawn once and reused. The progress
            // step is counted only when a snapshot is actually drawn.
            final String filename = "snapshot_hands_" + unique;
            // Si no existe el archivo lo creamos.
            if (!DownloaderManager.existFileInExternalOrInternalStorage(context, filename)) {
                File file = DownloaderManager.getFileInExternalOrInternalStorage(context, filename);
                createSnapshotForHands(context, file, unique);
                progressDialog.incrementProgressBy(1);
            }
        }

        // Returns the suffixes, not the downloaded names, so callers address each hand set by its
        // suffix.
        return uniques;
    }

    // Hace un snapshot y lo almacena en el archivo file a partir de las imagenes locales hand_hour_DESC, hand_min_DESC, hand_sec_DESC y circle_DESC.
    private static void createSnapshotForHands(Context contex, File file, final String DESC) {
        // A fixed time of 12:05:10 is drawn so every snapshot shows the same pose. Calendar.HOUR
        // reads 0 at noon, so hrRot is about 2.6 degrees, and minRot is 5.1667/60*360 = 31
        // degrees. secRot is 60 degrees plus up to 6 more, because set() leaves the millisecond
        // field at its current value.
        Calendar rightNow = Calendar.getInstance();
        rightNow.set(1978, 4, 5, 12, 5, 10);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);

        float seconds = rightNow.get(Calendar.SECOND) + rightNow.get(Calendar.MILLISECOND) / 1000.0f;
        float secRot = (seconds / 60) * 360;

        float minutes = rightNow.get(Calendar.MINUTE) + seconds / 60;
        float minRot = (minutes / 60) * 360;

        float hours = rightNow.get(Calendar.HOUR) + minutes / 60;
        float hrRot = (hours / 12) * 360;

        // A freshly created ARGB_8888 bitmap starts fully transparent, so only the drawn hands and
        // pin become opaque.
        Bitmap handsSnapshot = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
        Canvas canvasHands = new Canvas(handsSnapshot);

        // Leemos todos los bitmaps.
        Bitmap handHourBitmap = BitmapFactory.decodeFile(DownloaderManager.getFileInExternalOrInternalStorage(contex, "hand_hour_" + DESC).getAbsolutePath());
        Bitmap handMinBitmap = BitmapFactory.decodeFile(DownloaderManager.getFileInExternalOrInternalStorage(contex, "hand_min_" + DESC).getAbsolutePath());
        Bitmap handSecBitmap = BitmapFactory.decodeFile(DownloaderManager.getFileInExternalOrInternalStorage(contex, "hand_sec_" + DESC).getAbsolutePath());
        Bitmap circlePinBitmap = BitmapFactory.decodeFile(DownloaderManager.getFileInExternalOrInternalStorage(contex, "circle_" + DESC).getAbsolutePath());

        // Escalamos todos los bitmaps a las dimensiones del handsSnapshot para poder aplicar luego las rotaciones desde el centro.

        // Factor de escala entre el ancho de referencia (512) y el handsSnapshot.
        double scaleRatio = 512f / handsSnapshot.getWidth();
        // With a 128-wide snapshot the ratio is 512/128 = 4, so each part shrinks to a quarter; a
        // 512x512 part, for example, becomes 128x128.
        Bitmap handHourScaledBitmap = Bitmap.createScaledBitmap(handHourBitmap, (int)(handHourBitmap.getWidth() / scaleRatio), (int)(handHourBitmap.getHeight() / scaleRatio), true);
        Bitmap handMinScaledBitmap = Bitmap.createScaledBitmap(handMinBitmap, (int)(handMinBitmap.getWidth() / scaleRatio), (int)(handMinBitmap.getHeight() / scaleRatio), true);
        Bitmap handSecScaledBitmap = Bitmap.createScaledBitmap(handSecBitmap, (int)(handSecBitmap.getWidth() / scaleRatio), (int)(handSecBitmap.getHeight() / scaleRatio), true);
        Bitmap circlePinScaledBitmap = Bitmap.createScaledBitmap(circlePinBitmap, (int)(circlePinBitmap.getWidth() / scaleRatio), (int)(circlePinBitmap.getHeight() / scaleRatio), true);

        // Primero dibujamos los minutos (min) luego las hours (hr) por lo tanto las horas quedan arriba.
        // Rotamos el bitmap de las minutes
        Matrix matrixMin = new Matrix();
        // Each hand pivots at the middle of its bottom edge and is then shifted so that pivot
        // lands on the snapshot centre (64,64). Hand images are therefore drawn standing upright
        // with their base on the bottom edge.
        matrixMin.postRotate(minRot, handMinScaledBitmap.getWidth() / 2, handMinScaledBitmap.getHeight());
        matrixMin.postTranslate((handsSnapshot.getWidth() / 2) - (handMinScaledBitmap.getWidth() / 2), (handsSnapshot.getHeight() / 2) - handMinScaledBitmap.getHeight());
        canvasHands.drawBitmap(handMinScaledBitmap, matrixMin, paint);

        // Rotamos el bitmap de las hour
        Matrix matrixHour = new Matrix();
        matrixHour.postRotate(hrRot, handHourScaledBitmap.getWidth() / 2, handHourScaledBitmap.getHeight());
        matrixHour.postTranslate((handsSnapshot.getWidth() / 2) - (handHourScaledBitmap.getWidth() / 2), (handsSnapshot.getHeight() / 2) - handHourScaledBitmap.getHeight());
        canvasHands.drawBitmap(handHourScaledBitmap, matrixHour, paint);

        // Rotamos el bitmap de los segundos
        Matrix matrixSec = new Matrix();
        // Drawing order sets the stacking: the second hand goes above minutes and hours, and the
        // pin is drawn last, over all three.
        matrixSec.postRotate(secRot, handSecScaledBitmap.getWidth() / 2, handSecScaledBitmap.getHeight());
        matrixSec.postTranslate((handsSnapshot.getWidth() / 2) - (handSecScaledBitmap.getWidth() / 2), (handsSnapshot.getHeight() / 2) - handSecScaledBitmap.getHeight());
        canvasHands.drawBitmap(handSecScaledBitmap, matrixSec, paint);

        // Ahora dibujamos el circle-pin
        canvasHands.drawBitmap(circlePinScaledBitmap, (handsSnapshot.getWidth() / 2) - (circlePinScaledBitmap.getWidth() / 2), (handsSnapshot.getHeight() / 2) - (circlePinScaledBitmap.getHeight() / 2), paint);

        // Luego cortamos una parte del handsSnapshot.
        final int widthCrop = handsSnapshot.getWidth() / 2; // Ancho final de la imagen cropeada
        // The crop is 64x64 starting at x = 64 - 12 = 52 and y = 12, so it spans x 52..115 and y
        // 12..75. The pin centre therefore sits 12 px from its left edge and 52 px from its top.
        final int heightCrop = handsSnapshot.getHeight() / 2; // Alto final de la imagen cropeada
        // Arriba a la izquierda
        Bitmap cropedHandsSnapshot = Bitmap.createBitmap(handsSnapshot, (handsSnapshot.getWidth() / 2) - (handsSnapshot.getWidth() / 10), handsSnapshot.getHeight() / 10, widthCrop, heightCrop);

        // A write failure is only printed, and the bitmaps below are still recycled.
        try {
            FileOutputStream out = new FileOutputStream(file);
            cropedHandsSnapshot.compress(Bitmap.CompressFormat.PNG, 100 /*ignored for PNG*/, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Limpiamos la memoria.
        handsSnapshot.recycle();
        // Every source, scaled and snapshot bitmap is recycled here, so none of them may be used
        // after this method returns.
        cropedHandsSnapshot.recycle();
        handHourBitmap.recycle();
        handHourScaledBitmap.recycle();
        handMinBitmap.recycle();
        handMinScaledBitmap.recycle();
        handSecBitmap.recycle();
        handSecScaledBitmap.recycle();
        circlePinBitmap.recycle();
        circlePinScaledBitmap.recycle();
    }

    public static void DownloadCapture(final AppCompatActivity context, final long id, final ImageView imageView, final int width, final int height, final String identifier) {
        // The file name comes from the watch id, e.g. capture_42.png. A capture already on disk is
        // handed to CacheManager straight away on the calling thread.
        final String filename = "capture_" + id + ".png";
        if (DownloaderManager.existFileInExternalOrInternalStorage(context, filename)) {
            // Si existe lo cargamos
            File file = DownloaderManager.getFileInExternalOrInternalStorage(context, filename);
            CacheManager.getSharedInstance().loadBitmapFromFile(context, file.getName(), imageView, width, height, identifier, 2);
        } else {
            // No existe el archivo, descargamos el archivo.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Runs on a new thread, and CacheManager is called from that thread with the
                    // same identifier the caller passed in.
                    File file = DownloaderManager.getFileInExternalOrInternalStorage(context, filename);
                    boolean success = WebServices.getSharedInstance().downloadFile(file, "capture", id);
                    // On failure, a partly written file is removed so the next existence check
                    // does not take it for a stored capture.
                    if (success) {
                        CacheManager.getSharedInstance().loadBitmapFromFile(context, file.getName(), imageView, width, height, identifier, 2);
                    } else if (file.exists()) {
                        // Si algo salio mal y el archivo existe, lo borramos
                        file.delete();
                    }
                }
            };
            Thread thread = new Thread(runnable);
            thread.start();
        }
    }

    /**
     * Blocks the caller for the whole download. It returns true at once when a file with that name
     * already exists, whatever its content.
     */
    public static boolean DownloadFile(final AppCompatActivity context, String filename, String type, long id) {
        if (DownloaderManager.existFileInExternalOrInternalStorage(context, filename)) {
            return true;
        } else {
            // Descargamos el archivo.
            File file = DownloaderManager.getFileInExternalOrInternalStorage(context, filename);
            boolean success = WebServices.getSharedInstance().downloadFile(file, type, id);
            // Removes a partial file so a later call retries the download instead of returning
            // true.
            if (!success && file.exists()) {
                file.delete();
            }
            return success;
        }
    }

    /**
     * The request runs on a new thread and its outcome is not reported back to the caller.
     */
    public static void DeleteWatch(final Watch watch) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                WebServices.getSharedInstance().deleteWatch(watch);
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * Same pattern as DeleteWatch: one new thread per call, with no result returned.
     */
    public static void ShareWatch(final Watch watch) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                WebServices.getSharedInstance().shareWatch(watch);
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * Each name starting with circle_ adds its suffix once per occurrence, in list order. Names
     * without that prefix are ignored, so a hand set with no circle_ file gets no snapshot.
     */
    private static List<String> getUniqueDESC(List<String> list) {
        List<String> unique = new ArrayList<>();
        for (String name : list) {
            if (name.startsWith("circle_")) {
                String desc = name.substring("circle_".length());
                unique.add(desc);
            }
        }
        return unique;
    }

    /**
     * Picks the folder by readability, while getFileInExternalOrInternalStorage picks it by
     * writability. The two agree when storage is mounted or absent; with read-only media this
     * looks in the external folder while the write path is internal.
     */
    public static boolean existFileInExternalOrInternalStorage(Context context, String filename) {
        File storageProvider;
        if (isExternalStorageReadable()) {
            storageProvider = context.getExternalFilesDir(null);
        } else {
            storageProvider = context.getFilesDir();
        }

        File file = new File(storageProvider, filename);
        return file.exists();
    }

    /**
     * Only builds the path and creates nothing. With an empty name it returns the storage folder
     * itself, which checkAvailableSpace uses.
     */
    public static File getFileInExternalOrInternalStorage(Context context, String filename) {
        File storageProvider;
        if (isExternalStorageWritable()) {
            storageProvider = context.getExternalFilesDir(null);
        } else {
            storageProvider = context.getFilesDir();
        }
        File file = new File(storageProvider, filename);
        return file;
    }

    /**
     * Both folders are cleared because earlier files may have landed in either one, depending on
     * the storage state when they were written.
     */
    public static void deleteCacheFiles(Context context) {
        File storageProviderExternal = null;
        if (isExternalStorageWritable()) {
            storageProviderExternal = context.getExternalFilesDir(null);
        }
        File storageProviderInternal = context.getFilesDir();

        if (storageProviderExternal != null)
            deleteFilesInFolder(storageProviderExternal);

        if (storageProviderInternal != null)
            deleteFilesInFolder(storageProviderInternal);
    }

    /**
     * Only files whose path ends in .png or .json are deleted. Other files, and the contents of
     * subfolders, stay.
     */
    public static void deleteFilesInFolder(File folder) {
        for (File file : folder.listFiles()) {
            if (file.getAbsolutePath().endsWith(".png") || file.getAbsolutePath().endsWith(".json"))
                file.delete();
        }
    }

    /**
     * Counts as writable only when fully mounted; read-only media passes isExternalStorageReadable
     * but not this check.
     */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    public static boolean checkAvailableSpace(final Context context) {
        // After the first full pass, later calls return false without measuring. The method
        // returns true only when the warning dialog was shown.
        if (spaceChecked)
            return false;

        // An empty name yields the storage folder chosen by writability, so the free space
        // measured is on the volume where downloads go.
        File storageProvider = DownloaderManager.getFileInExternalOrInternalStorage(context, "");

        StatFs stat = new StatFs(storageProvider.getPath());

        long bytesAvailable;
        // Before API 18 the int block size and block count are widened to long before multiplying,
        // so large volumes do not overflow int.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
        } else {
            bytesAvailable = (long) stat.getBlockSize() *(long) stat.getAvailableBlocks();
        }

        // Megabytes are truncated to a whole number. For example, 51,380,224 bytes gives 49 and
        // triggers the warning, while 52,428,800 gives 50 and does not.
        final long megaAvailable = (long)(bytesAvailable / (float) (1024 * 1024));

        // Marcamos que ya chequeamos el espacio para no hacerlo en llamadas posteriores.
        spaceChecked = true;

        // Si es mendor a 50MB avisamos con un pop-up.
        if (megaAvailable < 50) {
            // The measured megabytes are appended to the message text, and the single button only
            // closes the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.space_error_title)
                    .setMessage(context.getString(R.string.space_error_message) + megaAvailable + " MB")
                    .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User clicked OK button
                        }
                    });
            // Create the AlertDialog object and show it
            AlertDialog dialog = builder.create();
            dialog.show();

            return true;
        }

        return false;
    }
}
