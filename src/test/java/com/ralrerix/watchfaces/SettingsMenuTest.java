/*
 * Checks the settings menu of MyWatchfacesActivity: its top-bar button toggles the menu, clearing
 * the cache deletes only .png and .json files in both the external and internal files folders and
 * closes the menu, and closing the session empties the stored preferences and returns to
 * MainActivity's login form. Each test signs in a new account first and waits for the screen's
 * loading dialog to go.
 */
package com.ralrerix.watchfaces;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import static com.ralrerix.watchfaces.GalleryWatchfacesTest.all;
import static com.ralrerix.watchfaces.GalleryWatchfacesTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings menu of My watch faces. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class SettingsMenuTest {

    @Test
    public void clearCacheDeletesCachedFilesOfBothFoldersAndClosesTheMenu() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // else only the internal folder is in use
        MyWatchfacesActivity a = start();
        // Two cache files in each folder, so both locations must be cleared.
        File[] cached = {new File(a.getExternalFilesDir(null), "capture_1.png"), new File(a.getExternalFilesDir(null), "configuration.json"),
                new File(a.getFilesDir(), "capture_2.png"), new File(a.getFilesDir(), "background.json")};
        // A file of another type that must survive the clear.
        File other = new File(a.getFilesDir(), "notes.txt");
        for (File f : cached) assertTrue(f.createNewFile());
        assertTrue(other.createNewFile());

        View settings = settingsButton(a);
        TextView clear = find(a, TextView.class, a.getString(R.string.clear_cache));
        // The menu starts closed.
        assertFalse(clear.isShown());
        settings.performClick();
        assertTrue(clear.isShown());
        PhoneStart.screenshot(a, "target/settings-menu.png");
        settings.performClick(); // the same button closes it
        assertFalse(clear.isShown());

        settings.performClick();
        clear.performClick();
        // Every cached file in both folders is gone.
        for (File f : cached) assertFalse(f.getName(), f.exists());
        assertTrue(other.exists()); // only .png and .json files are cache
        // Clearing also closes the menu.
        assertFalse(clear.isShown());
    }

    @Test
    public void closeSessionForgetsCredentialsAndReturnsToTheLoginForm() throws Exception {
        MyWatchfacesActivity a = start();
        settingsButton(a).performClick();
        find(a, TextView.class, a.getString(R.string.close_session)).performClick();

        // The preferences file must hold nothing after the session closes.
        assertTrue(a.getSharedPreferences("watchfaces.pref", Context.MODE_PRIVATE).getAll().isEmpty());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());

        // The login form, now and at the next start of the app.
        for (int start = 0; start < 2; start++) {
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            // The login form has exactly two text fields.
            assertEquals(2, all(main.getWindow().getDecorView(), EditText.class).size());
            assertNotNull(find(main, Button.class, main.getString(R.string.access)));
            PhoneStart.screenshot(main, "target/settings-login.png");
            next = new Intent(Intent.ACTION_MAIN);
        }
    }

    static MyWatchfacesActivity start() throws InterruptedException {
        TestSupport.signIn();
        MyWatchfacesActivity a = Robolectric.buildActivity(MyWatchfacesActivity.class).setup().get();
        // Waits until the screen's loading finishes and its progress dialog is cleared.
        TestSupport.waitFor(() -> a.progressDialog == null);
        return a;
    }

    /** The top bar's button: the one whose click toggles the menu. */
    static View settingsButton(MyWatchfacesActivity a) {
        for (Button b : all(a.getWindow().getDecorView(), Button.class))
            if (shadowOf(b).getOnClickListener() == a.onClickSettings) return b;
        return null;
    }
}
