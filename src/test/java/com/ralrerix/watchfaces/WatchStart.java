package com.ralrerix.watchfaces;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.wearable.watchface.CanvasWatchFaceService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Start example (not a test): does the watch's part for WatchFaceService, creating its engine,
 * giving it a 320x320 surface and drawing one frame into target/watch.png.
 * Run: mvn test -Dtest=WatchStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchStart {

    @Test
    public void start() throws Exception {
        CanvasWatchFaceService.Engine engine = Robolectric.setupService(WatchFaceService.class).onCreateEngine();
        engine.onCreate(null);
        engine.onSurfaceChanged(null, 0, 320, 320);
        engine.onVisibilityChanged(true);
        Bitmap frame = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
        engine.onDraw(new Canvas(frame), new Rect(0, 0, 320, 320));
        try (FileOutputStream out = new FileOutputStream("target/watch.png")) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
