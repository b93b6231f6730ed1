/* Stand-in for the Wear watch-face framework's WatchFaceStyle: no system UI here reads a style, so it keeps none. */
package android.support.wearable.watchface;

import android.app.Service;

public class WatchFaceStyle {
    public static class Builder {
        public Builder(Service service) {}

        public Builder setCardPeekMode(int mode) { return this; }

        public Builder setAmbientPeekMode(int mode) { return this; }

        public Builder setBackgroundVisibility(int visibility) { return this; }

        public Builder setShowSystemUiTime(boolean show) { return this; }

        public WatchFaceStyle build() { return new WatchFaceStyle(); }
    }
}
