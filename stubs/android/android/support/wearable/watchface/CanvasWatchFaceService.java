/* Stand-in for the Wear watch-face framework's CanvasWatchFaceService: the host drives the engine, see README. */
package android.support.wearable.watchface;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public abstract class CanvasWatchFaceService extends WallpaperService {
    @Override
    public abstract Engine onCreateEngine();

    /** The host calls onCreate, onSurfaceChanged, onVisibilityChanged, onAmbientModeChanged, onTimeTick, onDestroy. */
    public class Engine extends WallpaperService.Engine {
        private SurfaceHolder holder;
        private boolean visible, ambient;

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            holder = surfaceHolder;
            super.onCreate(surfaceHolder);
        }

        /** A null holder keeps the one already known. */
        @Override
        public void onSurfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            if (surfaceHolder != null) holder = surfaceHolder;
            super.onSurfaceChanged(surfaceHolder, format, width, height);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
            super.onVisibilityChanged(visible);
        }

        @Override
        public boolean isVisible() { return visible; }

        public void onAmbientModeChanged(boolean inAmbientMode) { ambient = inAmbientMode; }

        public boolean isInAmbientMode() { return ambient; }

        public void onTimeTick() {}

        public void onDraw(Canvas canvas, Rect bounds) {}

        /** No system UI here to apply it to. */
        public void setWatchFaceStyle(WatchFaceStyle style) {}

        /** Draws one frame now onto the holder's surface; does nothing without a holder or canvas. */
        public void invalidate() {
            SurfaceHolder h = holder;
            Canvas canvas = h == null ? null : h.lockCanvas();
            if (canvas == null) return;
            try {
                onDraw(canvas, h.getSurfaceFrame());
            } finally {
                h.unlockCanvasAndPost(canvas);
            }
        }
    }
}
