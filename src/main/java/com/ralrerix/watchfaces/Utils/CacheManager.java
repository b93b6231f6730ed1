package com.ralrerix.watchfaces.Utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AppCompatActivity;
import android.util.LruCache;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;

/** Classe gestora de Cache que guarda els Bitmaps ja processats (reduïts a la mida necessària) per
 * tal d'evitar crides innecessàries a disc.
 */

public class CacheManager {
    /** Instància única (Singleton) de la CacheManager.
     */
    private static CacheManager _sharedInstance = null;

    //Ratio asignació memòria a les caches de l'aplicació
    private int maxMemory = (int) Runtime.getRuntime().maxMemory();
    /**
     * Each cache's byte limit is a fraction of the heap: with a 256 MB maximum heap, L1 gets 256/8
     * = 32 MB and L2 gets 256/2 = 128 MB, so together they may hold 5/8 of the heap.
     */
    private static final int FACTOR_CACHE_SIZE_L1 = 8;
    private static final int FACTOR_CACHE_SIZE_L2 = 2;
    //Valor de cache assignat a la primera memòria cache
    private int cacheSizeL1App = maxMemory / FACTOR_CACHE_SIZE_L1;
    //Valor de cache assignat a la segona memòria cache
    private int cacheSizeL2User = maxMemory / FACTOR_CACHE_SIZE_L2;

    private LruCache<String, Bitmap> mMemoryCacheL1App;
    private LruCache<String, Bitmap> mMemoryCacheL2User;


    /** Mètode inicialitzador privat de la classe per a forçar la utilització del Singleton
     * pattern
     */
    private CacheManager() {
        // Both caches evict the least recently used bitmaps once their byte total passes the
        // limit, so a cached image can disappear between calls.
        mMemoryCacheL1App = new LruCache<String, Bitmap>(cacheSizeL1App) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Entries are weighed in bytes so the limit above counts bytes; without this
                // override each bitmap would count as 1 and the limit would be an entry count.
                return value.getByteCount();
            }
        };

        mMemoryCacheL2User = new LruCache<String, Bitmap>(cacheSizeL2User) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    /** Mètode estàtic que funciona com a Singleton pattern i crea una nova instància en el primer
     * cas i guarda l'ús en els següents.
     * @return instància de la CacheManager
     */
    public static CacheManager getSharedInstance() {
        if (_sharedInstance == null) {
            _sharedInstance = new CacheManager();
        }
        return _sharedInstance;
    }

    /** Mètode que afegeix una imatge a la cache de memòria del nivell indicat, si encara no hi és.
     * @param key clau identificadora per l'imatge
     * @param bitmap mapa de pitxels de la imatge
     * @param level nivell de cache al qual es guardarà el fitxer
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap, int level) {
        // LruCache rejects null keys and values, so null input is silently ignored instead.
        if (key != null && bitmap != null) {
            // A key that is already present is never replaced, so the first bitmap stored under a
            // key stays until it is evicted.
            if (getBitmapFromMemCache(key, level) == null) {
                // Only levels 1 and 2 exist; any other level stores nothing.
                if (level == 1) {
                    synchronized (mMemoryCacheL1App) {
                        mMemoryCacheL1App.put(key, bitmap);
                    }
                } else if (level == 2) {
                    synchronized (mMemoryCacheL2User) {
                        mMemoryCacheL2User.put(key, bitmap);
                    }
                }
            }
        }
    }

    /** Mètode que retorna una imatge des de la cache per la clau donada.
     * @param key clau identificadora de la imatge a la cache
     * @param level nivell de cache del qual carregar el fitxer
     * @return mapa de pitxels de la imatge
     */
    public Bitmap getBitmapFromMemCache(String key, int level) {
        Bitmap bmp = null;

        // A null key, or a level other than 1 or 2, yields null.
        if (key == null) {
            bmp = null;
        } else if (level == 1) {
            synchronized (mMemoryCacheL1App) {
                bmp = mMemoryCacheL1App.get(key);
            }
        } else if (level == 2) {
            synchronized (mMemoryCacheL2User) {
                bmp = mMemoryCacheL2User.get(key);
            }
        }
        return bmp;
    }

    /** Mètode que carrega una imatge de mapa de pitxels a una vista ImageView. Aquesta imatge es
     * redimensiona amb les dimensions demanades.
     * @param resources recursos d'Android d'on es carrega el mapa de pitxels
     * @param idresource identificador del recurs
     * @param imageView vista on es carregarà la imatge una vegada processada
     * @param widthReq amplada del mapa de pitxels que volem carregar
     * @param heightReq alçada del mapa de pitxels que volem carregar
     * @param level nivell de cache al qual es guardarà el fitxer
     */
    public void loadBitmapFromResource(Resources resources, int idresource, ImageView imageView,
                                       int widthReq, int heightReq, int level) {

        // The key includes the requested size, so the same resource at different sizes is cached
        // separately: resource 42 at 100x50 becomes "42_100_50".
        String imageKey = String.valueOf(idresource) + "_" + widthReq + "_" + heightReq;

        Bitmap bitmap = getBitmapFromMemCache(imageKey, level);
        if (bitmap == null) {
            bitmap = decodeSampledBitmapFromResource(resources, idresource, widthReq, heightReq);
            // When the decode returned null (for example for a non-positive size), nothing is
            // cached, and the next call decodes again.
            addBitmapToMemoryCache(imageKey, bitmap, level);
        }
        if (bitmap != null && imageKey != null && imageView != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    /** Mètode que carrega una imatge de mapa de pitxels a una vista Button. Aquesta imatge es
     * redimensiona amb les dimensions demanades.
     * @param resources recursos d'Android d'on es carrega el mapa de pitxels
     * @param idresource identificador del recurs
     * @param button vista on es carregarà la imatge una vegada processada
     * @param widthReq amplada del mapa de pitxels que volem carregar
     * @param heightReq alçada del mapa de pitxels que volem carregar
     * @param level nivell de cache al qual es guardarà el fitxer
     */
    public void loadBitmapFromResource(Resources resources, int idresource, Button button,
                                       int widthReq, int heightReq, int level) {

        String imageKey = String.valueOf(idresource) + "_" + widthReq + "_" + heightReq;

        Bitmap bitmap = getBitmapFromMemCache(imageKey, level);
        if (bitmap == null) {
            bitmap = decodeSampledBitmapFromResource(resources, idresource, widthReq, heightReq);
            addBitmapToMemoryCache(imageKey, bitmap, level);
        }
        if (bitmap != null && imageKey != null && button != null) {
            // The button gets the bitmap as its background, not as an image, so it is stretched to
            // the button's bounds.
            button.setBackground( new BitmapDrawable(resources, bitmap));
        }
    }

    /** Mètode que carrega una imatge de mapa de pitxels des d'un recurs donat. Aquesta imatge es
     * redimensiona amb les dimensions demanades.
     * @param resources recursos d'Android d'on es carrega el mapa de pitxels
     * @param idresource identificador del recurs
     * @param widthReq amplada del mapa de pitxels que volem carregar
     * @param heightReq alçada del mapa de pitxels que volem carregar
     * @param level nivell de cache al qual es guardarà el fitxer
     * @return Bitmap amb el mapa de pitxels de la imatge carregada
     */
    public Bitmap loadBitmapFromResource(Resources resources, int idresource, int widthReq,
                                         int heightReq, int level) {

        String imageKey = String.valueOf(idresource) + "_" + widthReq + "_" + heightReq;
        Bitmap bitmap = getBitmapFromMemCache(imageKey, level);
        if (bitmap == null) {
            bitmap = decodeSampledBitmapFromResource(resources, idresource, widthReq, heightReq);
            addBitmapToMemoryCache(imageKey, bitmap, level);
        }
        // Null is returned both when decoding fails and when the requested size is not positive.
        if (bitmap == null || imageKey == null) {
            bitmap = null;
        }
        return bitmap;
    }

    /** Mètode que carrega una imatge de mapa de pitxels des d'un fitxer emmagatzemat al
     * dispositiu. Una vegada carregat el mapa de pitxels el processa segons les
     * dimensions passades i el carrega dins una vista ImageView.
     * @param filename ruta al fitxer del dispositiu
     * @param imageView vista on es carregarà la imatge una vegada processada
     * @param widthReq amplada del mapa de pitxels que volem carregar
     * @param heightReq alçada del mapa de pitxels que volem carregar
     * @param level nivell de cache al qual es guardarà el fitxer
     */

    public void loadBitmapFromFile(String filename, ImageView imageView, int widthReq, int heightReq,
                                   int level) {
        // File keys use the file name instead of a resource id; both kinds share the same cache at
        // the given level.
        String imageKey = filename + "_" + widthReq + "_" + heightReq;

        Bitmap bitmap = getBitmapFromMemCache(imageKey, level);
        if (bitmap == null) {
            bitmap = decodeSampledBitmapFromFile(imageView.getContext(), filename, widthReq,
                    heightReq);
            if (bitmap != null) {
                addBitmapToMemoryCache(imageKey, bitmap, level);
            }
        }
        if (bitmap != null && imageKey != null && imageView != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    /** Mètode que carrega una imatge de mapa de pitxels des d'un fitxer emmagatzemat al
     * dispositiu. Un cop carregat el mapa de pitxels el processa segons les
     * dimensions passades i el carrega dins una vista ImageView des del fil de la interfície
     * de l'activitat.
     * @param activity activitat on s'executa l'assignació de la imatge a la vista
     * @param filename ruta al fitxer del dispositiu
     * @param imageView vista on es carregarà la imatge una vegada processada
     * @param widthReq amplada del mapa de pitxels que volem carregar
     * @param heightReq alçada del mapa de pitxels que volem carregar
     * @param identifier identificador que ha de coincidir amb el tag de la vista per carregar-hi
     *                   la imatge
     * @param level nivell de cache al qual es guardarà el fitxer
     */
    public void loadBitmapFromFile(AppCompatActivity activity,
                                   final String filename, final ImageView imageView,
                                   final int widthReq, final int heightReq,
                                   final String identifier, int level) {
        // Decoding happens on the calling thread, and only the assignment to the view moves to the
        // UI thread.
        final String imageKey = filename + "_" + widthReq + "_" + heightReq;

        Bitmap bitmap = getBitmapFromMemCache(imageKey, level);
        if (bitmap == null) {
            bitmap = decodeSampledBitmapFromFile(imageView.getContext(), filename, widthReq, heightReq);
            if (bitmap != null) {
                addBitmapToMemoryCache(imageKey, bitmap, level);
            }
        }
        final Bitmap finalBitmap = bitmap;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // The view's tag must still equal the identifier when this runs; if the view was
                // given another tag while decoding, this result is dropped instead of showing the
                // wrong image.
                if (finalBitmap != null && imageKey != null && imageView != null &&
                        imageView.getTag().equals(identifier)) {
                    imageView.setImageBitmap(finalBitmap);
                    imageView.setBackgroundColor(Color.BLACK);
                }
            }
        });
    }

    /** Mètode que retorna una imatge de mapa de pitxels des d'un fitxer emmagatzemat al
     * dispositiu. Un cop carregat el mapa de pitxels el processa segons les
     * dimensions passades.
     * @param context variable de context d'Android
     * @param filename ruta al fitxer del dispositiu
     * @param widthReq amplada del mapa de pitxels que volem carregar
     * @param heightReq alçada del mapa de pitxels que volem carregar
     * @param level nivell de cache al qual es guardarà el fitxer
     * @return Bitmap amb el mapa de pitxels de la imatge carregada
     */
    public Bitmap getBitmapFromFile(Context context, String filename, int widthReq, int heightReq,
                                    int level) {
        String imageKey = filename + "_" + widthReq + "_" + heightReq;

        Bitmap bitmap = getBitmapFromMemCache(imageKey, level);
        if (bitmap == null) {
            bitmap = decodeSampledBitmapFromFile(context, filename, widthReq, heightReq);
            if (bitmap != null) {
                addBitmapToMemoryCache(imageKey, bitmap, level);
            }
        }
        if (bitmap == null || imageKey == null) {
            bitmap = null;
        }
        return bitmap;
    }

    /** Mètode que retorna una imatge de mapa de pitxels des d'un fitxer emmagatzemat al
     * dispositiu, sense redimensionar.
     * @param context variable de context d'Android
     * @param filename ruta al fitxer del dispositiu
     * @param level nivell de cache al qual es guardarà el fitxer
     * @return Bitmap amb el mapa de pitxels de la imatge carregada
     */
    public Bitmap getBitmapFromFile(Context context, String filename, int level) {
        // The key is the bare file name with no size suffix, so this full-size entry is kept apart
        // from the sized entries of the same file.
        String imageKey = filename;

        Bitmap bitmap = getBitmapFromMemCache(imageKey, level);
        if (bitmap == null) {
            // A size of 0x0 skips scaling, so the bitmap keeps the file's own dimensions.
            bitmap = decodeSampledBitmapFromFile(context, filename, 0, 0);
            if (bitmap != null) {
                addBitmapToMemoryCache(imageKey, bitmap, level);
            }
        }
        if (bitmap == null || imageKey == null) {
            bitmap = null;
        }
        return bitmap;
    }

    /** Mètode que retorna una imatge de mapa de pitxels redimensionada des d'un recurs donat.
     * @param resources recursos d'Android d'on es carrega el mapa de pitxels
     * @param idresource identificador del recurs
     * @param widthReq amplada del mapa de pitxels que volem carregar
     * @param heightReq alçada del mapa de pitxels que volem carregar
     * @return Bitmap amb el mapa de pitxels de la imatge carregada, o null si les dimensions no
     * són positives
     */
    public Bitmap decodeSampledBitmapFromResource(Resources resources, int idresource,
                                                  int widthReq, int heightReq) {
        //Descodifiquem el recurs a un bitmap
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The whole image is decoded at full size and only then scaled, so both bitmaps are in
        // memory briefly.
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeResource(resources, idresource, options);

        //Fem el resize amb les dimensions indicades
        if (bitmap == null) {
            bitmap = null;
        } else if (widthReq > 0 && heightReq > 0) {
            // The result has exactly the requested size, and the aspect ratio is not preserved;
            // filtering is on for smoother scaling.
            bitmap = Bitmap.createScaledBitmap(bitmap, widthReq, heightReq, true);
        } else {
            // Unlike the file variant, a non-positive size gives null here rather than the
            // unscaled bitmap.
            bitmap = null;
        }
        return bitmap;
    }

    /** Mètode que retorna una imatge de mapa de pitxels redimensionada des d'un fitxer emmagatzemat
     * a la memòria externa o interna del dispositiu.
     * @param context classe de contexte de Android
     * @param filename ruta al fitxer del dispositiu
     * @param widthReq amplada del mapa de pitxels que volem carregar
     * @param heightReq alçada del mapa de pitxels que volem carregar
     * @return Bitmap amb el mapa de pitxels de la imatge carregada
     */
    public Bitmap decodeSampledBitmapFromFile(Context context, String filename, int widthReq,
                                               int heightReq) {
        //Descodifiquem el fitxer a un bitmap
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        File file = DownloaderManager.getFileInExternalOrInternalStorage(context, filename);
        String absPath = file.getAbsolutePath();
        // decodeFile gives null when the file is missing or cannot be decoded.
        Bitmap bitmap = BitmapFactory.decodeFile(absPath, options);
        if (bitmap == null) {
            bitmap = null;
        } else if (widthReq > 0 && heightReq > 0) {
            // A non-positive width or height returns the decoded bitmap unscaled.
            bitmap = Bitmap.createScaledBitmap(bitmap, widthReq, heightReq, true);
        }

        return bitmap;
    }
}
