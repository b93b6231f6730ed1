/* Stand-in for the Wear watch-face framework's WatchFaceStyle: keeps the values, no system UI reads them. */
package android.support.wearable.watchface;

import android.app.Service;

public class WatchFaceStyle {
    private int cardPeekMode, ambientPeekMode, backgroundVisibility;
    private boolean showSystemUiTime;

    public static class Builder {
        private final WatchFaceStyle style = new WatchFaceStyle();

        public Builder(Service service) {}

        public Builder setCardPeekMode(int mode) { style.cardPeekMode = mode; return this; }

        public Builder setAmbientPeekMode(int mode) { style.ambientPeekMode = mode; return this; }

        public Builder setBackgroundVisibility(int visibility) { style.backgroundVisibility = visibility; return this; }

        public Builder setShowSystemUiTime(boolean show) { style.showSystemUiTime = show; return this; }

        public WatchFaceStyle build() { return style; }
    }
}
