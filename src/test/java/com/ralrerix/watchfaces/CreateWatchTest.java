/*
 * Walks the CreateWatchActivity wizard as a user would. Helpers find a view by a predicate over
 * the decor view, assert a single match, click it and idle the main looper so posted work runs.
 * The analog and digital tests run from My watch faces' Create button through every step, checking
 * the step label and progress dots, then read the stored watch back with WebServices and compare
 * its configuration JSON and the decoded background and capture PNGs pixel by pixel. Other tests
 * cover the refused description, back navigation, failed downloads through a swapped WebServices
 * singleton, and the rules of WatchSettings.addWidget and SelectBackgroundView's crop.
 */
package com.ralrerix.watchfaces;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.ralrerix.watchfaces.Objects.Watch;
import com.ralrerix.watchfaces.Utils.UserManager;
import com.ralrerix.watchfaces.Utils.WatchSettings;
import com.ralrerix.watchfaces.Utils.WebServices;
import com.ralrerix.watchfaces.Views.SelectBackgroundView;
import com.ralrerix.watchfaces.Views.SelectDisplayView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Predicate;

import static com.ralrerix.watchfaces.TestSupport.layout;
import static com.ralrerix.watchfaces.TestSupport.views;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Creating a watch face: the CreateWatchActivity wizard from My watch faces' "Create" to the
 * stored watch, analog and digital, against the replacement server; then its error paths and rules.
 * Screens go to target/create-*.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = CreateWatchTest.ShadowImagesMedia.class)
public class CreateWatchTest {

    /** The platform's MediaStore reads the picked image from the content resolver (Robolectric's gives a blank 100x100). */
    @Implements(MediaStore.Images.Media.class)
    public static class ShadowImagesMedia {
        /**
         * Robolectric runs this in place of MediaStore.Images.Media.getBitmap, so the wizard
         * decodes the PNG that pickImage registered for the Uri; the stream is closed by
         * try-with-resources.
         */
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    @Test
    public void analogFaceFromMyWatchfacesToTheStoredWatch() throws Exception {
        CreateWatchActivity a = openWizard();
        // step checks the info text and how many of the dots are filled; before the type is chosen
        // the wizard shows seven.
        step(a, "Choose the shape", 1, 7);
        click(a, v -> "SQUARE".equals(v.getTag()));
        step(a, "Choose the type", 2, 7);
        click(a, v -> "ANALOG".equals(v.getTag()));
        step(a, "Choose the background", 3, 7);
        pickImage(a);
        drag(a, -150); // the finger moves left: the crop goes to the photo's right edge
        // The crop is 512 wide. Dragged to the right end, it starts at photo x 300 and spans 600
        // columns: pixel 5 maps to about 306 (green), and pixel 506 maps to 300 + 506*600/512 ≈
        // 893 (blue).
        assertEquals(Color.GREEN, WatchSettings.getSharedInstance().getBitmapBackground().getPixel(5, 5));
        assertEquals(Color.BLUE, WatchSettings.getSharedInstance().getBitmapBackground().getPixel(506, 5));
        shot(a, "target/create-analog-3-background.png");

        next(a);
        // The ProgressDialog is taken before it closes, so its max and progress can still be read
        // once a.progressDialog is null.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        TestSupport.waitFor(() -> a.progressDialog == null);
        assertEquals(2, progress.getMax()); // both public spheres fetched
        assertEquals(2, progress.getProgress());
        step(a, "Choose the sphere", 4, 7);
        // The first public sphere is chosen without a tap; tapping position 1 switches to the
        // second.
        assertEquals("sphere_1.png", WatchSettings.getSharedInstance().getSphereName());
        tapItem(a, 1);
        assertEquals("sphere_2.png", WatchSettings.getSharedInstance().getSphereName());
        shot(a, "target/create-analog-4-sphere.png");

        next(a);
        progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        TestSupport.waitFor(() -> a.progressDialog == null);
        assertEquals(2, progress.getProgress()); // one snapshot built per hand set
        step(a, "Choose the hands", 5, 7);
        // The first hand set is chosen on arrival, and the list holds one entry per set.
        assertEquals("1.png", WatchSettings.getSharedInstance().getHandsName());
        assertEquals(2, recycler(a).getAdapter().getItemCount());
        tapItem(a, 1);
        assertEquals("2.png", WatchSettings.getSharedInstance().getHandsName());
        shot(a, "target/create-analog-5-hands.png");

        next(a);
        step(a, "Choose the widgets", 6, 7);
        // Going back to the hands step keeps the downloaded hand sets, so no progress dialog opens
        // again.
        back(a);
        step(a, "Choose the hands", 5, 7); // kept, no new download
        assertNull(a.progressDialog);
        next(a);
        assertEquals(13, recycler(a).getAdapter().getItemCount());
        positions(a).get(0).performClick(); // WEST
        // A position is picked first, then the item at adapter position 5 is placed there; the
        // stored string keeps NONE:EAST ahead of the new DATE:WEST entry.
        tapItem(a, 5); // DATE
        assertEquals("NONE:EAST|DATE:WEST", WatchSettings.getSharedInstance().getWidget());
        shot(a, "target/create-analog-6-widgets.png");

        next(a);
        step(a, "Describe your watch face", 7, 7);
        shot(a, "target/create-analog-7-description.png");
        describeAndSave(a, "Green and blue analog", true);

        Watch w = myOnlyWatch();
        // factor true is square, type true is analog, and isPublic follows the share switch turned
        // on in describeAndSave.
        assertTrue(w.factor && w.type && w.isPublic);
        // Compared as a string, so key order counts as well as values; -16777216 is Color.BLACK,
        // the default colour an analog face still carries.
        assertEquals("{\"description\":\"Green and blue analog\",\"factor\":1,\"public\":1,\"type\":1,\"sphere\":\"sphere_2.png\","
                + "\"hands\":\"2.png\",\"digitalColor\":-16777216,\"widget\":\"NONE:EAST|DATE:WEST\"}", configuration(w));
        Bitmap background = image(w, "background"), capture = image(w, "capture");
        assertEquals(Color.GREEN, background.getPixel(5, 5));
        assertEquals(Color.BLUE, background.getPixel(506, 5));
        // The capture's corners show the background, so the face is drawn over the cropped photo;
        // width minus 3 stays just inside the right edge.
        assertEquals(Color.GREEN, capture.getPixel(2, 2));
        assertEquals(Color.BLUE, capture.getPixel(capture.getWidth() - 3, 2));
        assertTrue(has(capture, 0xFFFFC83C)); // sphere 2's marks and hand set 2's hands
        assertTrue(has(capture, 0xFF3CAAFF)); // hand set 2's circle
        showsInMyWatchfaces(a, w, "target/create-analog-8-mywatchfaces.png");
    }

    @Test
    public void digitalFaceFromMyWatchfacesToTheStoredWatch() throws Exception {
        CreateWatchActivity a = openWizard();
        // Choosing the shape and the type moves the wizard on by itself, with no Next.
        click(a, v -> "ROUNDED".equals(v.getTag()));
        click(a, v -> "DIGITAL".equals(v.getTag()));
        // A digital face has six steps: one display step takes the place of the sphere and hands
        // steps.
        step(a, "Choose the background", 3, 6);
        pickImage(a);

        next(a);
        step(a, "Choose the display", 4, 6);
        assertEquals(16, recycler(a).getAdapter().getItemCount()); // 15 styles and three lines
        assertEquals("TYPE1", WatchSettings.getSharedInstance().getDigitalType());
        shot(a, "target/create-digital-4-display.png");
        tapItem(a, 6);
        assertEquals("TYPE7", WatchSettings.getSharedInstance().getDigitalType());
        // The colour button is the Button whose grandparent is SelectDisplayView.
        click(a, v -> v instanceof Button && v.getParent().getParent() instanceof SelectDisplayView);
        shot(a, "target/create-digital-4-colours.png");
        // Colour swatches are clickable views with a ColorDrawable background; the yellow one is
        // picked.
        click(a, v -> v.getBackground() instanceof ColorDrawable && v.hasOnClickListeners()
                && ((ColorDrawable) v.getBackground()).getColor() == Color.YELLOW);
        assertEquals(Color.YELLOW, WatchSettings.getSharedInstance().getDigitalColor());
        shot(a, "target/create-digital-4-display-yellow.png");

        next(a);
        step(a, "Choose the widgets", 5, 6);
        positions(a).get(2).performClick(); // SOUTH
        tapItem(a, 4); // DAY_OF_MONTH2
        shot(a, "target/create-digital-5-widgets.png");

        next(a);
        step(a, "Describe your watch face", 6, 6);
        shot(a, "target/create-digital-6-description.png");
        describeAndSave(a, "Yellow digits", false);

        Watch w = myOnlyWatch();
        // A round, digital face saved with the share switch off.
        assertFalse(w.factor || w.type || w.isPublic);
        // A digital configuration carries digitalType and the chosen colour, with no sphere or
        // hands keys.
        assertEquals("{\"description\":\"Yellow digits\",\"factor\":0,\"public\":0,\"type\":0,\"digitalType\":\"TYPE7\","
                + "\"digitalColor\":" + Color.YELLOW + ",\"widget\":\"NONE:EAST|DAY_OF_MONTH2:SOUTH\"}", configuration(w));
        Bitmap background = image(w, "background"), capture = image(w, "capture");
        // With no drag the crop stays centred at photo x 150: pixel 5 maps to about 156 (red), and
        // pixel 506 maps to 150 + 593 = 743 (blue).
        assertEquals(Color.RED, background.getPixel(5, 5));
        assertEquals(Color.BLUE, background.getPixel(506, 5));
        assertEquals(Color.RED, capture.getPixel(2, 2));
        assertTrue(has(capture, Color.YELLOW)); // the digits in the chosen colour
        showsInMyWatchfaces(a, w, "target/create-digital-7-mywatchfaces.png");
    }

    @Test
    public void emptyDescriptionIsRefusedBackGoesStepByStepAndLeavingClearsTheWatch() throws Exception {
        CreateWatchActivity a = openWizard();
        click(a, v -> "SQUARE".equals(v.getTag()));
        click(a, v -> "DIGITAL".equals(v.getTag()));
        pickImage(a);
        // Three Nexts lead from the background step through display and widgets to the description
        // step.
        next(a);
        next(a);
        next(a);
        // Save with the description still empty.
        click(a, v -> v instanceof Button && "Save".equals(((Button) v).getText().toString()));
        assertEquals("Please write a description.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(a.progressDialog);
        // The refusal happens before any upload, so the server still holds no watch for this new
        // user.
        assertEquals(0, WebServices.getSharedInstance().downloadMyWatches().size());

        back(a);
        step(a, "Choose the widgets", 5, 6);
        back(a);
        step(a, "Choose the display", 4, 6);
        back(a);
        step(a, "Choose the background", 3, 6);
        back(a);
        // Back at the type step the dot count returns to seven, since the chosen type no longer
        // shortens the wizard.
        step(a, "Choose the type", 2, 7);
        back(a);
        step(a, "Choose the shape", 1, 7);
        // The first step has no visible Back button, so only the system back key can leave it.
        assertEquals(0, views(a.getWindow().getDecorView(), v -> v instanceof Button && v.isShown()
                && "Back".equals(((Button) v).getText().toString())).size());

        // The system back key is sent as a down and up pair, which opens the Leave dialog.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); // the system's back
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog leave = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Leave", shadowOf(leave).getTitle().toString());
        // Confirming finishes the wizard, returns to My watch faces and resets WatchSettings to a
        // round analog face with no background.
        leave.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        assertEquals(MyWatchfacesActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertFalse(WatchSettings.getSharedInstance().isSquare() || WatchSettings.getSharedInstance().isDigital());
        assertNull(WatchSettings.getSharedInstance().getBitmapBackground());
    }

    @Test
    public void failedSphereAndHandDownloadsOfferRetryAndCancelGoesOneStepBack() throws Exception {
        CreateWatchActivity a = openWizard();
        click(a, v -> "SQUARE".equals(v.getTag()));
        click(a, v -> "ANALOG".equals(v.getTag()));
        pickImage(a);
        // The shared instance is kept so the finally block can restore it; other tests depend on
        // the singleton pointing at the live server.
        WebServices live = WebServices.getSharedInstance();
        try {
            serverAt("http://localhost:1/"); // nothing answers there
            next(a);
            AlertDialog error = downloadError(a);
            // The negative button cancels the failed sphere download and leaves the wizard on the
            // background step.
            error.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            step(a, "Choose the background", 3, 7);

            setServer(live);
            // With the live server back, the spheres download and the first sphere is chosen on
            // arrival.
            next(a);
            TestSupport.waitFor(() -> a.progressDialog == null);
            assertEquals("sphere_1.png", WatchSettings.getSharedInstance().getSphereName());
            serverAt("http://localhost:1/");
            next(a);
            error = downloadError(a);
            error.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // retry: it fails again
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog again = downloadError(a);
            // Each failure opens a new dialog instead of reusing the last one.
            assertNotSame(error, again);
            again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            step(a, "Choose the sphere", 4, 7);
            // Cancelling the hands download goes back to the sphere step without choosing a hand
            // set.
            assertNull(WatchSettings.getSharedInstance().getHandsName());
        } finally {
            setServer(live);
        }
    }

    @Test
    public void addWidgetKeepsOneWidgetPerPosition() {
        WatchSettings settings = WatchSettings.getSharedInstance();
        // Each case starts from no widgets at all.
        settings.setWidget(null);
        settings.addWidget("DATE:WEST");
        settings.addWidget("MONTH:EAST");
        settings.addWidget("24H:WEST"); // takes the west place, goes last
        assertEquals("MONTH:EAST|24H:WEST", settings.getWidget());
        // Entries without exactly a name and a non-empty position are ignored, so the string stays
        // unchanged.
        settings.addWidget("DATE");
        settings.addWidget("DATE:WEST:X");
        settings.addWidget("DATE:");
        assertEquals("MONTH:EAST|24H:WEST", settings.getWidget());
        settings.setWidget("junk|NONE:EAST");
        settings.addWidget("DATE:EAST"); // a malformed stored entry is dropped too
        assertEquals("DATE:EAST", settings.getWidget());
    }

    @Test
    public void dragKeepsTheSquareCropInsideThePhoto() {
        // The page is built directly, outside the wizard, with a 1080x1329 size and a null last
        // argument.
        SelectBackgroundView page = new SelectBackgroundView(RuntimeEnvironment.getApplication(), 1080, 1329, null);
        page.changeBackground(photo()); // 900x600: the centred square starts at x 150
        // At the left end the crop spans photo columns 0 to 600: pixel 5 is red, and pixel 506
        // maps to about 593, which is green.
        page.changeCropImage(-1000, 999); // left end; the short side can't move
        Bitmap crop = WatchSettings.getSharedInstance().getBitmapBackground();
        assertEquals(Color.RED, crop.getPixel(5, 5));
        assertEquals(Color.GREEN, crop.getPixel(506, 506));
        // At x 300, pixel 5 maps to about 306 (green), and pixel 506 maps to about 893 (blue).
        page.changeCropImage(1000, 0); // right end, x 300
        crop = WatchSettings.getSharedInstance().getBitmapBackground();
        assertEquals(Color.GREEN, crop.getPixel(5, 5));
        assertEquals(Color.BLUE, crop.getPixel(506, 506));
    }

    @Test
    public void leavingTheBackgroundPageKeepsASquarePhotosCrop() {
        SelectBackgroundView page = new SelectBackgroundView(RuntimeEnvironment.getApplication(), 1080, 1329, null);
        Bitmap square = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888); // the settings' own size
        square.eraseColor(Color.GREEN);
        page.changeBackground(square.copy(Bitmap.Config.ARGB_8888, false)); // decoded photos are immutable
        // Leaving the page must keep a square photo as the background crop, not drop it.
        page.clear();
        assertEquals(Color.GREEN, WatchSettings.getSharedInstance().getBitmapBackground().getPixel(5, 5));
    }

    // ---------------------------------------------------------------- helpers

    /** A new user in My watch faces, storage granted, presses "Create". */
    static CreateWatchActivity openWizard() throws Exception {
        // A fresh signed-in user means the server holds no watches for this account yet.
        TestSupport.signIn();
        // Granting both storage permissions lets UserManager report external storage as readable.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MyWatchfacesActivity mine = Robolectric.buildActivity(MyWatchfacesActivity.class).setup().get();
        // My watch faces loads its list first; Create is clicked only once that progress dialog is
        // gone.
        TestSupport.waitFor(() -> mine.progressDialog == null);
        assertTrue(UserManager.getSharedInstance().isReadExternalStorageEnabled());
        click(mine, v -> v instanceof Button && "Create".equals(((Button) v).getText().toString()));
        Intent intent = shadowOf(mine).getNextStartedActivity();
        assertEquals(CreateWatchActivity.class.getName(), intent.getComponent().getClassName());
        // The wizard is built from the captured Intent so that it gets whatever extras My watch
        // faces passed.
        return Robolectric.buildActivity(CreateWatchActivity.class, intent).setup().get();
    }

    /** The user's own 900x600 photo: red, green and blue upright thirds. */
    static Bitmap photo() {
        Bitmap photo = Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(photo);
        c.drawColor(Color.RED);
        // Each clip narrows the drawable area, leaving red at x 0 to 300, green at 300 to 600 and
        // blue at 600 to 900.
        c.clipRect(300, 0, 900, 600);
        c.drawColor(Color.GREEN);
        c.clipRect(600, 0, 900, 600);
        c.drawColor(Color.BLUE);
        return photo;
    }

    /** Taps the image button and picks the photo in the system's chooser, which answers with a content Uri. */
    static void pickImage(CreateWatchActivity a) {
        click(a, v -> v instanceof Button && v.getParent() instanceof SelectBackgroundView);
        // The request's Intent is kept so that receiveResult can answer it.
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        // The same launch must also be an ACTION_CHOOSER intent.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo().compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/42");
        // The content resolver shadow serves the photo's PNG bytes for this Uri, which
        // ShadowImagesMedia then decodes.
        shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        // receiveResult delivers the picked Uri to the activity's onActivityResult.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** A horizontal finger drag across the background page (above the image button). */
    static void drag(Activity a, int dx) {
        View page = view(a, v -> v instanceof SelectBackgroundView);
        long t = SystemClock.uptimeMillis();
        // The touch is at x 540, half of the 1080 px width, and y 300; the events are 50 ms apart
        // and dx is the whole move.
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 540, 300, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 540 + dx, 300, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 540 + dx, 300, 0));
    }

    static void next(Activity a) {
        click(a, v -> v instanceof Button && "Next".equals(((Button) v).getText().toString()));
    }

    static void back(Activity a) {
        click(a, v -> v instanceof Button && "Back".equals(((Button) v).getText().toString()));
    }

    /** The step shown: its info text, and filled of total dots. */
    static void step(Activity a, String info, int filled, int total) {
        // Layout must run before the checks so that text and backgrounds reflect the current step.
        layout(a);
        View root = a.getWindow().getDecorView();
        assertEquals(1, views(root, v -> v instanceof TextView && info.equals(((TextView) v).getText().toString())).size());
        // Dots are plain View instances with a GradientDrawable and no click listener; filled ones
        // have the colour argb(255, 91, 176, 230).
        List<View> dots = views(root, v -> v.getClass() == View.class && !v.hasOnClickListeners()
                && v.getBackground() instanceof GradientDrawable);
        assertEquals(total, dots.size());
        assertEquals(filled, views(root, v -> dots.contains(v) && ((GradientDrawable) v.getBackground()).getColor()
                .getDefaultColor() == Color.argb(255, 91, 176, 230)).size());
    }

    static RecyclerView recycler(Activity a) {
        return (RecyclerView) view(a, v -> v instanceof RecyclerView);
    }

    /** Taps the list item at position, scrolling it into view first. */
    static void tapItem(Activity a, int position) {
        RecyclerView list = recycler(a);
        // Only bound rows have a view holder, so the list is scrolled and laid out before the
        // holder is looked up.
        list.scrollToPosition(position);
        layout(a);
        assertTrue(list.findViewHolderForAdapterPosition(position).itemView.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The widget page's position circles: west, east, south. */
    static List<View> positions(Activity a) {
        layout(a);
        // Plain View instances with click listeners, returned in view-tree order.
        return views(a.getWindow().getDecorView(), v -> v.getClass() == View.class && v.hasOnClickListeners());
    }

    static void describeAndSave(CreateWatchActivity a, String description, boolean share) throws Exception {
        ((EditText) view(a, v -> v instanceof EditText)).setText(description);
        Switch shareSwitch = (Switch) view(a, v -> v instanceof Switch);
        // The switch is toggled only when it differs, so both starting states work.
        if (shareSwitch.isChecked() != share) shareSwitch.performClick();
        click(a, v -> v instanceof Button && "Save".equals(((Button) v).getText().toString()));
        // The activity finishes once the upload completes, so waiting on isFinishing also waits
        // for the server.
        TestSupport.waitFor(a::isFinishing);
    }

    static AlertDialog downloadError(CreateWatchActivity a) throws Exception {
        // The error dialog appears only after the progress dialog closes.
        TestSupport.waitFor(() -> a.progressDialog == null);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Download error", shadowOf(error).getTitle().toString());
        assertTrue(error.isShowing());
        return error;
    }

    static void serverAt(String address) throws Exception {
        String live = System.getProperty("watchfaces.server");
        // WebServices reads the property once, when an instance is created, so the other address
        // is set only for that construction and the earlier value is restored at once.
        System.setProperty("watchfaces.server", address);
        WebServices elsewhere = new WebServices();
        if (live == null) System.clearProperty("watchfaces.server");
        else System.setProperty("watchfaces.server", live);
        setServer(elsewhere);
    }

    static void setServer(WebServices services) throws Exception {
        // The singleton is private, so reflection swaps it; every later getSharedInstance call
        // returns this instance until it is swapped back.
        Field shared = WebServices.class.getDeclaredField("_sharedInstance");
        shared.setAccessible(true);
        shared.set(null, services);
    }

    /** The signed-in user's watches as the server keeps them: this new user's one. */
    static Watch myOnlyWatch() {
        List<Watch> mine = WebServices.getSharedInstance().downloadMyWatches();
        // openWizard signs in a new user, so exactly one stored watch means exactly one upload.
        assertEquals(1, mine.size());
        return mine.get(0);
    }

    static byte[] file(Watch w, String type) throws Exception {
        // A temp file receives the server's copy through downloadFile, which must succeed.
        File f = File.createTempFile(type, ".bin");
        assertTrue(WebServices.getSharedInstance().downloadFile(f, type, w.id));
        return Files.readAllBytes(f.toPath());
    }

    static String configuration(Watch w) throws Exception {
        // Parsing and then printing the JSON again gives the compact form that the expected
        // strings use.
        return new JSONObject(new String(file(w, "configuration"), "UTF-8")).toString();
    }

    static Bitmap image(Watch w, String type) throws Exception {
        byte[] png = file(w, type);
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    static boolean has(Bitmap b, int color) {
        // Scans every pixel and stops at the first exact ARGB match.
        for (int x = 0; x < b.getWidth(); x++)
            for (int y = 0; y < b.getHeight(); y++)
                if (b.getPixel(x, y) == color) return true;
        return false;
    }

    /** The wizard went back to My watch faces, which lists the new watch with its description and capture. */
    static void showsInMyWatchfaces(CreateWatchActivity a, Watch w, String png) throws Exception {
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(MyWatchfacesActivity.class.getName(), intent.getComponent().getClassName());
        // A new My watch faces is built from the wizard's Intent to show the list a user would
        // land on.
        MyWatchfacesActivity mine = Robolectric.buildActivity(MyWatchfacesActivity.class, intent).setup().get();
        // The capture loads after the list, so the wait lasts until the view tagged "ID" plus the
        // watch id holds a drawable.
        TestSupport.waitFor(() -> {
            layout(mine);
            List<View> capture = views(mine.getWindow().getDecorView(), v -> ("ID" + w.id).equals(v.getTag()));
            return capture.size() == 1 && ((ImageView) capture.get(0)).getDrawable() != null;
        });
        assertEquals(1, views(mine.getWindow().getDecorView(),
                v -> v instanceof TextView && w.description.equals(((TextView) v).getText().toString())).size());
        shot(mine, png);
    }

    static View view(Activity a, Predicate<View> p) {
        layout(a);
        List<View> found = views(a.getWindow().getDecorView(), p);
        // Exactly one match is required, so an ambiguous predicate fails the test rather than
        // picking a view.
        assertEquals(1, found.size());
        return found.get(0);
    }

    /** Clicks the one view matching p, as the user can: shown and enabled. */
    static void click(Activity a, Predicate<View> p) {
        View v = view(a, p);
        // Hidden or disabled views fail here, since a user could not click them.
        assertTrue(v.isShown() && v.isEnabled());
        assertTrue(v.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void shot(Activity a, String file) throws Exception {
        PhoneStart.screenshot(a, file);
    }
}
