/*
 * Runs a Wear OS canvas watch face whose look comes from a configuration.json file and PNG images
 * in an app folder, with bundled drawables used for anything missing or unreadable. The engine
 * loads images in configureWatch, scales them in onSurfaceChanged once a load sets needUpdate, and
 * passes the scaled bitmaps to a GenericWatchFace built as either analog or digital. Each onDraw
 * first compares the configuration file's modification time with the last one seen, and rebuilds
 * the face when the two differ. While the face is visible and interactive, a Handler redraws once
 * per second; in ambient mode the system's time tick drives redraws instead.
 */
package com.ralrerix.watchfaces;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.view.SurfaceHolder;

import com.ralrerix.watchfaces.Utils.DigitalManager;
import com.ralrerix.watchfaces.Utils.WidgetManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class WatchFaceService extends CanvasWatchFaceService
{
    @Override
    public Engine onCreateEngine()
    {
        return new WatchFaceEngine();
    }

    /**
     * Keeps both the decoded source images and their screen-scaled copies, so a reload can rescale
     * from the full-size sources.
     */
    private class WatchFaceEngine extends CanvasWatchFaceService.Engine
    {
        private static final long TICK_PERIOD_MILLIS = 1000;
        private Bitmap backgroundBitmap, sphereBitmap, circleBitmap, hourBitmap, minuteBitmap, secondBitmap;
        private Bitmap backgroundScaledBitmap, sphereScaledBitmap, circleScaledBitmap, hourScaledBitmap, minuteScaledBitmap, secondScaledBitmap;
        private Handler timeTick;
        private int width, height;
        private double ratio;
        private GenericWatchFace watchFace;
        /**
         * -1 matches no real file time, so the first onDraw that finds the configuration file
         * treats it as changed, loads it again and records its time.
         */
        private long lastModified = -1;
        private boolean isDigital = false;
        private DigitalManager digitalManager;
        private int digitalColor;
        private String digitalType;
        /**
         * Every load sets it and onSurfaceChanged clears it; scaling runs only while it is true,
         * so a surface call without a fresh load reuses the existing scaled bitmaps.
         */
        private boolean needUpdate = false;
        /**
         * Stays at this value until a configuration file is read; loadConfiguration replaces it
         * with the file's value or "NONE", and the default load leaves it unchanged.
         */
        private String widget = "SIMPLE_DAY";
        private WidgetManager widgetManager;

        @Override
        public void onCreate(SurfaceHolder holder)
        {
            super.onCreate(holder);
            configureWatch();
            widgetManager = new WidgetManager(WatchFaceService.this);
            digitalManager = new DigitalManager(WatchFaceService.this);
        }

        private void configureWatch()
        {
            // Drops any tick queued on the previous handler, so a reload never leaves two
            // per-second loops running.
            if (timeTick != null)
            {
                timeTick.removeCallbacks(timeRunnable);
            }
            if (watchFace != null)
            {
                watchFace = null;
            }
            // A missing file loads the bundled defaults; a file that is present is parsed, and
            // falls back to defaults if it cannot be read.
            File configurationFile = getOutputMediaFile("configuration.json");
            if (configurationFile.exists())
            {
                loadConfiguration(configurationFile);
            }
            else
            {
                loadDefaultConfiguration();
            }
            // A face rebuilt in ambient mode takes the ambient settings at once.
            if (isInAmbientMode())
            {
                applyAmbientMode(true);
            }
            // The new Handler is bound to the calling thread's looper; startTimerIfNecessary then
            // posts the first tick at once if the face is visible and interactive.
            timeTick = new Handler(Looper.myLooper());
            startTimerIfNecessary();
        }

        private void loadDefaultConfiguration()
        {
            isDigital = false;
            backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.background);
            sphereBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sphere);
            hourBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.hour);
            minuteBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.minute);
            secondBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.second);
            circleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.circle);
            setWatchFaceStyle(new WatchFaceStyle.Builder(WatchFaceService.this).setCardPeekMode(1).
                    setAmbientPeekMode(1).setBackgroundVisibility(0).
                    setShowSystemUiTime(false).build());
            // The defaults always give the analog face.
            watchFace = AnalogWatchFace.newInstance(WatchFaceService.this);
            needUpdate = true;
            // The first load runs in onCreate before any surface size is known, so width and
            // height are still 0 and scaling waits for the system's own onSurfaceChanged; later
            // reloads rescale at once with the stored size and a null holder.
            if (width != 0 && height != 0)
            {
                onSurfaceChanged(null, 0, width, height);
            }
        }

        private void loadConfiguration(File file)
        {
            String background = null, sphere = null, hands = null, circle = null, format = null;
            JSONObject jObj = null;
            try
            {
                // An unreadable file yields an empty string, which JSONObject rejects; jObj then
                // stays null and the defaults are loaded below.
                jObj = new JSONObject(readStringFromFile(file.getAbsolutePath()));
                // Every key is optional: a missing format means analog, missing image keys mean
                // the bundled drawables, a missing widget means NONE, a missing digitalType means
                // TYPE1 and a missing digitalColor means black.
                if (jObj.has("format"))
                {
                    format = jObj.getString("format");
                }
                else
                {
                    format = "analog";
                }
                if (jObj.has("background"))
                {
                    background = jObj.getString("background");
                }
                else
                {
                    background = "default";
                }
                if (jObj.has("sphere"))
                {
                    sphere = jObj.getString("sphere");
                }
                else
                {
                    sphere = "default";
                }
                if (jObj.has("hands"))
                {
                    hands = jObj.getString("hands");
                }
                else
                {
                    hands = "default";
                }
                if (jObj.has("circle"))
                {
                    circle = jObj.getString("circle");
                }
                else
                {
                    circle = "default";
                }
                if (jObj.has("widget"))
                {
                    widget = jObj.getString("widget");
                }
                else
                {
                    widget = "NONE";
                }
                if (jObj.has("digitalType"))
                {
                    digitalType = jObj.getString("digitalType");
                }
                else
                {
                    digitalType = "TYPE1";
                }
                if (jObj.has("digitalColor"))
                {
                    digitalColor = jObj.getInt("digitalColor");
                }
                else
                {
                    digitalColor = Color.BLACK;
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            if (jObj == null)
            {
                loadDefaultConfiguration();
            }
            else
            {
                // Any format other than digital, compared ignoring case, gives the analog face.
                if (format.equalsIgnoreCase("digital"))
                {
                    // The digital face uses only the background image; any value other than
                    // default reads background.png from the shared folder.
                    if (background == null || background.equalsIgnoreCase("default"))
                    {
                        backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.background);
                    }
                    else
                    {
                        backgroundBitmap = BitmapFactory.decodeFile(getOutputMediaFile("background.png").getAbsolutePath());
                    }
                    // decodeFile returns null when the file is missing or is not an image, so the
                    // bundled drawable fills in.
                    if (backgroundBitmap == null)
                    {
                        backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.background);
                    }
                    setWatchFaceStyle(new WatchFaceStyle.Builder(WatchFaceService.this).setCardPeekMode(1).
                            setAmbientPeekMode(1).setBackgroundVisibility(0).
                            setShowSystemUiTime(false).build());
                    isDigital = true;
                    watchFace = DigitalWatchFace.newInstance(WatchFaceService.this);
                }
                else
                {
                    // For each image key, a value other than default means read the matching PNG;
                    // the value itself is never used as a path.
                    if (background.equalsIgnoreCase("default"))
                    {
                        backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.background);
                    }
                    else
                    {
                        backgroundBitmap = BitmapFactory.decodeFile(getOutputMediaFile("background.png").getAbsolutePath());
                    }
                    if (backgroundBitmap == null)
                    {
                        backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.background);
                    }

                    if (sphere.equalsIgnoreCase("default"))
                    {
                        sphereBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sphere);
                    }
                    else
                    {
                        sphereBitmap = BitmapFactory.decodeFile(getOutputMediaFile("sphere.png").getAbsolutePath());
                    }
                    if (sphereBitmap == null)
                    {
                        sphereBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sphere);
                    }

                    // Custom hands are read from three files, but each one falls back to its
                    // drawable on its own, so a missing second.png alone gives custom hour and
                    // minute hands with the default second hand.
                    if (hands.equalsIgnoreCase("default"))
                    {
                        hourBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.hour);
                        minuteBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.minute);
                        secondBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.second);
                    }
                    else
                    {
                        hourBitmap = BitmapFactory.decodeFile(getOutputMediaFile("hour.png").getAbsolutePath());
                        minuteBitmap = BitmapFactory.decodeFile(getOutputMediaFile("minute.png").getAbsolutePath());
                        secondBitmap = BitmapFactory.decodeFile(getOutputMediaFile("second.png").getAbsolutePath());
                    }
                    if (hourBitmap == null)
                    {
                        hourBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.hour);
                    }
                    if (minuteBitmap == null)
                    {
                        minuteBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.minute);
                    }
                    if (secondBitmap == null)
                    {
                        secondBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.second);
                    }

                    if (circle.equalsIgnoreCase("default"))
                    {
                        circleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.circle);
                    }
                    else
                    {
                        circleBitmap = BitmapFactory.decodeFile(getOutputMediaFile("circle.png").getAbsolutePath());
                    }
                    if (circleBitmap == null)
                    {
                        circleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.circle);
                    }
                    setWatchFaceStyle(new WatchFaceStyle.Builder(WatchFaceService.this).setCardPeekMode(1).
                            setAmbientPeekMode(1).setBackgroundVisibility(0).
                            setShowSystemUiTime(false).build());
                    isDigital = false;
                    watchFace = AnalogWatchFace.newInstance(WatchFaceService.this);
                }
                // Same rescale step as in loadDefaultConfiguration.
                needUpdate = true;
                if (width != 0 && height != 0)
                {
                    onSurfaceChanged(null, 0, width, height);
                }
            }
        }

        private String readStringFromFile(String filename)
        {
            // Lines are joined with no separator, which JSON parsing tolerates; any failure
            // returns the empty string.
            String ret = "";

            try
            {
                InputStream inputStream = new FileInputStream(filename);
                if (inputStream != null)
                {
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    StringBuilder stringBuilder = new StringBuilder();
                    String receiveString = "";
                    while ((receiveString = bufferedReader.readLine()) != null)
                    {
                        stringBuilder.append(receiveString);
                    }
                    inputStream.close();
                    ret = stringBuilder.toString();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return ret;
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height)
        {
            if (needUpdate)
            {
                needUpdate = false;
                backgroundScaledBitmap = Bitmap.createScaledBitmap(backgroundBitmap, width, height, true);
                // The ratio is the source background width divided by the surface width: with a
                // 640-pixel background on a 320-pixel screen it is 2.0, so a 40 by 200 hour hand
                // becomes 20 by 100 and keeps its size relative to the background.
                double ratio = (1.0F * backgroundBitmap.getWidth()) / backgroundScaledBitmap.getWidth();

                this.width = width;
                this.height = height;
                this.ratio = ratio;

                // The digital face draws only the background, so the other images are left
                // unscaled.
                if (!isDigital)
                {
                    // The sphere is stretched to the whole surface like the background, while the
                    // hands and circle keep their own aspect ratio.
                    sphereScaledBitmap = Bitmap.createScaledBitmap(sphereBitmap, width, height, true);
                    hourScaledBitmap = Bitmap.createScaledBitmap(hourBitmap, (int) (hourBitmap.getWidth() / ratio), (int) (hourBitmap.getHeight() / ratio), true);
                    minuteScaledBitmap = Bitmap.createScaledBitmap(minuteBitmap, (int) (minuteBitmap.getWidth() / ratio), (int) (minuteBitmap.getHeight() / ratio), true);
                    secondScaledBitmap = Bitmap.createScaledBitmap(secondBitmap, (int) (secondBitmap.getWidth() / ratio), (int) (secondBitmap.getHeight() / ratio), true);
                    circleScaledBitmap = Bitmap.createScaledBitmap(circleBitmap, (int) (circleBitmap.getWidth() / ratio), (int) (circleBitmap.getHeight() / ratio), true);
                }
            }

            super.onSurfaceChanged(holder, format, width, height);
        }

        private void startTimerIfNecessary()
        {
            // Removing first keeps at most one tick pending, whichever path calls this.
            timeTick.removeCallbacks(timeRunnable);
            if (isVisible() && !isInAmbientMode())
            {
                // Posting with no delay draws the first tick immediately; the runnable then aligns
                // the later ticks.
                timeTick.post(timeRunnable);
            }
        }

        private void onSecondTick()
        {
            invalidateIfNecessary();
        }

        private void invalidateIfNecessary()
        {
            // Skipped in ambient mode, where onTimeTick does the redraw.
            if (isVisible() && !isInAmbientMode())
            {
                invalidate();
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible)
        {
            super.onVisibilityChanged(visible);
            startTimerIfNecessary();
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode)
        {
            super.onAmbientModeChanged(inAmbientMode);
            // Applied before invalidate so the redraw already uses the ambient or interactive
            // settings; the timer restart then stops or resumes the per-second loop.
            applyAmbientMode(inAmbientMode);
            invalidate();
            startTimerIfNecessary();
        }

        /**
         * Ambient mode greys the face and drops anti-alias and the seconds; leaving it restores them.
         */
        private void applyAmbientMode(boolean inAmbientMode)
        {
            watchFace.setAntiAlias(!inAmbientMode);
            watchFace.setColor(inAmbientMode ? Color.argb(128, 255, 255, 255) : Color.WHITE);
            watchFace.setShowSeconds(!inAmbientMode);
        }

        @Override
        public void onTimeTick()
        {
            super.onTimeTick();
            // Keeps the face current in ambient mode, where the per-second runnable is not posted.
            invalidate();
        }

        @Override
        public void onDraw(Canvas canvas, Rect bounds)
        {
            // A frame that has just reloaded the configuration draws nothing; a later redraw shows
            // the new face.
            if (!checkUpdateImages())
            {
                super.onDraw(canvas, bounds);
                // The digital and analog faces take different bitmap sets, chosen by isDigital as
                // the last load set it.
                if (isDigital)
                {
                    watchFace.draw(canvas, bounds, backgroundScaledBitmap, widget, widgetManager, digitalManager, digitalType, digitalColor);
                }
                else
                {
                    watchFace.draw(canvas, bounds, backgroundScaledBitmap, sphereScaledBitmap, hourScaledBitmap, minuteScaledBitmap, secondScaledBitmap, circleScaledBitmap, widget, widgetManager);
                }
            }
        }

        private boolean checkUpdateImages()
        {
            boolean updated = false;
            File configurationFile = getOutputMediaFile("configuration.json");
            // The null check covers a folder that could not be created; with no file, nothing is
            // reloaded and the current face stays.
            if (configurationFile != null && configurationFile.exists())
            {
                if (configurationFile.lastModified() != lastModified)
                {
                    configureWatch();
                    // Recording the time keeps later frames from reloading until the file is
                    // written again.
                    lastModified = configurationFile.lastModified();
                    updated = true;
                }
            }

            return updated;
        }

        @Override
        public void onDestroy()
        {
            // Removing the pending tick stops the handler from calling into the engine after it is
            // destroyed.
            timeTick.removeCallbacks(timeRunnable);
            super.onDestroy();
        }

        // Re-posts itself aligned to the start of the next second while interactive.
        private final Runnable timeRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                onSecondTick();
                // Outside this state the loop ends; startTimerIfNecessary restarts it on the next
                // visibility or ambient change.
                if (isVisible() && !isInAmbientMode())
                {
                    long timeMs = System.currentTimeMillis();
                    // With the clock at 12,345,678 ms the remainder is 678, so the next run comes
                    // 322 ms later, on a whole second; exactly on a second the delay is a full
                    // 1000 ms.
                    long delayMs = TICK_PERIOD_MILLIS - (timeMs % TICK_PERIOD_MILLIS);
                    timeTick.postDelayed(this, delayMs);
                }
            }
        };

        private File getOutputMediaFile(String imageName)
        {
            File mediaFile = null;
            // Builds a Files folder under the app's external files directory, with the package
            // name in the path, and returns null if the folder cannot be created; the listener
            // service builds the same path, which is how the files it saves reach this engine.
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
    }
}
