package com.ralrerix.watchfaces;

import android.app.Activity;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.android.vending.billing.BillingServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Start example (not a test): does the host's part and starts the phone app's launcher, MainActivity,
 * with the replacement server running; writes the screen to target/phone.png.
 * Run: mvn test -Dtest=PhoneStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class PhoneStart {

    @Test
    public void start() throws Exception {
        // The Play Store's part: the gallery's billing bind reaches the billing stand-in.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", BillingServiceStandIn.class.getName()),
                Robolectric.setupService(BillingServiceStandIn.class).onBind(null));
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        screenshot(activity, "target/phone.png");
    }

    static void screenshot(Activity activity, String file) throws Exception {
        TestSupport.layout(activity);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        activity.getWindow().getDecorView().draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
