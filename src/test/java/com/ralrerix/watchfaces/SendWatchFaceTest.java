/*
 * Runs the phone-to-watch path end to end: the phone side uploads a face to the server, opens
 * SendWatchFaceActivity on it and taps send, and the watch side hands the data layer's changed
 * events to WatchfaceListenerService, drives a WatchFaceService engine at 320x320 and checks
 * pixels of the frames it draws. Tests share singletons (WebServices, WatchSettings, UserManager),
 * the data layer's kept items and the folder that watchFile points at. The order matters: signIn
 * before upload, the engine created before receive so it must reload, sentItem before receive, and
 * frame after the files change. Other tests cover status text, delete and share, and error
 * handling on the detail screen.
 */
package com.ralrerix.watchfaces;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.ralrerix.watchfaces.Objects.Watch;
import com.ralrerix.watchfaces.Utils.UserManager;
import com.ralrerix.watchfaces.Utils.WatchSettings;
import com.ralrerix.watchfaces.Utils.WebServices;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import static com.ralrerix.watchfaces.TestSupport.signIn;
import static com.ralrerix.watchfaces.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 9-11: the detail screen sends a face on "/WatchFaces", the watch's listener stores it, the
 * watch face draws it. The host's part (delivering the put item, giving the engine a surface and
 * asking for frames) is done here, as the watch would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class SendWatchFaceTest {

    /**
     * Colours chosen far apart so each can be told apart in a drawn frame with a small tolerance;
     * WIDGET is the colour the received widget is expected to show.
     */
    static final int ANALOG_BG = Color.rgb(40, 160, 60), DIGITAL_BG = Color.rgb(30, 60, 200),
            CAPTURE = Color.rgb(230, 120, 20), DIGITS = Color.rgb(255, 220, 0), WIDGET = Color.rgb(239, 194, 179);

    @Before
    public void setUp() {
        // Drops items kept by earlier tests, so sentItem sees exactly the one event this test
        // sends.
        DataApi.clearItems();
        // Screenshots and frames are written here; FileOutputStream fails if the folder is
        // missing.
        new File("target/send").mkdirs();
    }

    @Test
    public void analogFaceIsSentReceivedAndDrawn() throws Exception {
        signIn();
        Watch watch = upload(false, ANALOG_BG, "analog " + System.nanoTime());
        // Created before anything is received, so the engine must pick up the new files through
        // its reload check rather than at start.
        CanvasWatchFaceService.Engine engine = engine();
        SendWatchFaceActivity activity = sendFromDetailScreen(watch);
        DataMap item = sentItem();
        JSONObject configuration = new JSONObject(item.getString("configuration"));
        assertEquals("analog", configuration.getString("format"));
        // Each face part chosen on the server counts as "other", meaning its image comes in the
        // item as an asset.
        for (String key : new String[]{"background", "sphere", "hands", "circle"})
            assertEquals(key, "other", configuration.getString(key));
        assertEquals("DAY_OF_MONTH1:WEST", configuration.getString("widget"));
        // The six assets an analog face carries: one per image the watch stores.
        for (String asset : new String[]{"background", "sphere", "hour", "minute", "second", "circle"})
            assertNotNull(asset, item.getAsset(asset));
        // The capture was shown on the detail screen.
        assertNotNull(TestSupport.find(activity, v -> v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable
                && centre(((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap()) == CAPTURE));

        receive();
        // The listener stores the configuration string byte for byte.
        assertEquals(item.getString("configuration"), new String(Files.readAllBytes(watchFile("configuration.json").toPath()), "UTF-8"));
        // PNG is lossless, so the pixel must match ANALOG_BG exactly.
        assertEquals(ANALOG_BG, BitmapFactory.decodeFile(watchFile("background.png").getPath()).getPixel(10, 10));
        // The server's sphere and first hand set: hour 18x140, minute 12x200, second 4x230, circle 28x28.
        int[][] sizes = {{512, 512}, {18, 140}, {12, 200}, {4, 230}, {28, 28}};
        // The names line up by index with sizes, e.g. index 1 is hour and must decode as 18x140.
        String[] names = {"sphere", "hour", "minute", "second", "circle"};
        for (int i = 0; i < names.length; i++) {
            Bitmap b = BitmapFactory.decodeFile(watchFile(names[i] + ".png").getPath());
            assertEquals(names[i], sizes[i][0] + "x" + sizes[i][1], b.getWidth() + "x" + b.getHeight());
        }

        // frame draws twice and keeps the second, because the first frame after the change only
        // reloads.
        Bitmap frame = frame(engine, "analog");
        assertNear(ANALOG_BG, frame.getPixel(4, 4), 6);
        // At the centre the circle image covers the hands' pivot.
        assertNear(Color.RED, frame.getPixel(160, 160), 30); // the received circle (the bundled one is yellow)
        // Radius 141.5 lies past the bundled second hand's length per the message, so red there
        // can only come from the received 230-pixel hand.
        assertTrue("received second hand (longer than the bundled one)", any(ring(frame, 141.5), c -> near(c, Color.RED, 60)));
        assertTrue("received dark grey minute hand (the bundled one is blue)", any(ring(frame, 100), c -> near(c, Color.DKGRAY, 25)));
        assertTrue("received widget at west", any(area(frame, 40, 136, 88, 184), c -> near(c, WIDGET, 12)));

        // Ambient mode greys the face and hides the second hand.
        engine.onAmbientModeChanged(true);
        Bitmap ambient = frame(engine, "analog-ambient");
        int grey = ambient.getPixel(4, 4);
        // The whole 320x320 frame must have channels within 3 of each other.
        assertTrue(all(area(ambient, 0, 0, 320, 320), SendWatchFaceTest::isGrey));
        assertNear(Color.rgb(127, 127, 127), grey, 4);
        // One pixel on the received sphere's ring, expected greyed to about 96.
        assertTrue("received sphere's ring, greyed", near(ambient.getPixel(261, 58), Color.rgb(96, 96, 96), 20));
        // All 1440 samples at radius 137 must match the background grey, so no second hand crosses
        // it.
        assertTrue("no second hand in ambient mode", all(ring(ambient, 137), c -> near(c, grey, 10)));
        engine.onAmbientModeChanged(false);
        // Leaving ambient brings the red second hand back; null skips saving the frame.
        assertTrue(any(ring(frame(engine, null), 141.5), c -> near(c, Color.RED, 60)));
    }

    @Test
    public void digitalFaceIsSentReceivedAndDrawn() throws Exception {
        signIn();
        Watch watch = upload(true, DIGITAL_BG, "digital " + System.nanoTime());
        CanvasWatchFaceService.Engine engine = engine();
        sendFromDetailScreen(watch);
        DataMap item = sentItem();
        JSONObject configuration = new JSONObject(item.getString("configuration"));
        assertEquals("digital", configuration.getString("format"));
        assertEquals("other", configuration.getString("background"));
        assertEquals("DAY_OF_MONTH1:SOUTH", configuration.getString("widget"));
        assertEquals("TYPE1", configuration.getString("digitalType"));
        assertEquals(DIGITS, configuration.getInt("digitalColor"));
        assertNotNull(item.getAsset("background"));
        // A digital item carries only the background asset; no sphere, hand or circle.
        assertFalse(item.containsKey("sphere") || item.containsKey("hour") || item.containsKey("circle"));

        receive();
        assertEquals(DIGITAL_BG, BitmapFactory.decodeFile(watchFile("background.png").getPath()).getPixel(10, 10));

        Bitmap frame = frame(engine, "digital");
        assertNear(DIGITAL_BG, frame.getPixel(4, 4), 6);
        // More than 200 pixels in the middle band y 100 to 220 near DIGITS show the digits drawn
        // in the received colour.
        assertTrue("digits in the received colour", count(area(frame, 0, 100, 320, 220), c -> near(c, DIGITS, 30)) > 200);
        // The south slot is the 48x48 square centred at (160, 256).
        assertTrue("received widget at south", any(area(frame, 136, 232, 184, 280), c -> near(c, WIDGET, 12)));

        engine.onAmbientModeChanged(true);
        Bitmap ambient = frame(engine, "digital-ambient");
        assertTrue(all(area(ambient, 0, 0, 320, 320), SendWatchFaceTest::isGrey));
        // In ambient mode digits turn black, counted over the same band.
        assertTrue("digits drawn black", count(area(ambient, 0, 100, 320, 220), c -> near(c, Color.BLACK, 12)) > 200);
    }

    /** The watch face's rules: defaults for missing keys, reload only on a changed configuration file. */
    @Test
    public void watchFaceDefaultsMissingKeysAndReloadsOnChangedFile() throws Exception {
        // No configuration file has been received yet; the engine starts from the bundled face.
        CanvasWatchFaceService.Engine engine = engine();
        // An empty object tests that every missing key falls back to its default.
        write("configuration.json", "{}");
        Bitmap frame = frame(engine, null);
        // Bundled background colour, drawn since "{}" names none.
        assertNear(Color.rgb(16, 40, 74), frame.getPixel(4, 4), 6); // bundled background
        assertNear(Color.rgb(221, 230, 240), frame.getPixel(266, 53), 20); // bundled sphere's ring at 45 degrees

        // Digital without type, colour or widget: TYPE1 in black on the received background.
        writeBitmap("background.png", Color.WHITE);
        // Digital with a received background but no digitalType, digitalColor or widget.
        write("configuration.json", "{\"format\":\"digital\",\"background\":\"other\"}");
        // Sets a modification time different from the one the file was just written with, so the
        // engine reloads.
        touch(+2000);
        frame = frame(engine, "digital-defaults");
        // Tolerance 0: the white background PNG is drawn unscaled in colour.
        assertNear(Color.WHITE, frame.getPixel(4, 4), 0);
        assertTrue(count(area(frame, 0, 100, 320, 220), c -> near(c, Color.BLACK, 12)) > 200);

        // Same modification time: the running face keeps what it loaded, and every frame draws.
        writeBitmap("background.png", Color.RED);
        touch(+2000);
        // A single draw with no reload pending already shows the face.
        Bitmap next = draw(engine);
        assertNear(Color.WHITE, next.getPixel(4, 4), 0);
        // Changed time: one frame goes to the reload, the next shows the new face.
        touch(+4000);
        // With a changed time the first draw only reloads and leaves the fresh transparent bitmap
        // untouched, so the pixel reads 0.
        assertEquals(0, draw(engine).getPixel(4, 4));
        assertNear(Color.RED, draw(engine).getPixel(4, 4), 0);
        // Digital whose received background file is missing: the bundled one, as the analog path does.
        assertTrue(watchFile("background.png").delete());
        touch(+6000);
        // frame skips the reload frame and the bundled background shows again.
        assertNear(Color.rgb(16, 40, 74), frame(engine, null).getPixel(4, 4), 6);
    }

    /** Status text and send button follow the data-layer connection. */
    @Test
    public void statusFollowsTheConnection() throws Exception {
        // Send needs a signed-in user, since the screen downloads the watch from the server.
        signIn();
        ActivityController<SendWatchFaceActivity> controller = open(upload(true, DIGITAL_BG, "status " + System.nanoTime()));
        SendWatchFaceActivity activity = controller.get();
        // Both buttons are found by their visible text; the casts assume they are Buttons.
        Button send = (Button) text(activity, R.string.watch_send_watchface), retry = (Button) text(activity, R.string.watch_retry);
        // Send enables only once the downloads finish and the data layer is connected.
        waitFor(send::isEnabled);
        assertNotNull(text(activity, R.string.watch_connected));

        // Pausing the activity drops the connection: send off, retry on.
        controller.pause();
        assertNotNull(text(activity, R.string.watch_disconnected));
        assertFalse(send.isEnabled());
        assertTrue(retry.isEnabled());
        // Resuming reconnects in the background, hence the wait.
        controller.resume();
        waitFor(() -> text(activity, R.string.watch_connected) != null);
        assertTrue(send.isEnabled());

        // Simulates the data layer suspending the connection; the cause value 0 is not checked
        // here.
        activity.onConnectionSuspended(0);
        assertNotNull(text(activity, R.string.watch_suspended));
        assertFalse(send.isEnabled());
        // Retry reconnects; the connected text and enabled send are checked with no wait.
        retry.performClick();
        assertNotNull(text(activity, R.string.watch_connected));
        assertTrue(send.isEnabled());
    }

    /** Delete and share: only on the user's own watches, after a confirm dialog, acting on the server. */
    @Test
    public void deleteAndShareOnlyForOwnWatchesAfterConfirm() throws Exception {
        // The alias is kept so the owner can be restored later.
        String owner = signIn();
        String description = "mine " + System.nanoTime();
        Watch watch = upload(true, DIGITAL_BG, description);
        SendWatchFaceActivity activity = open(watch).get();
        // The delete and share views are found by their click listener being the activity's own
        // field, not by text or id.
        View delete = TestSupport.find(activity, v -> shadowOf(v).getOnClickListener() == activity.onClickDelete);
        View share = TestSupport.find(activity, v -> shadowOf(v).getOnClickListener() == activity.onClickShare);
        assertEquals(View.VISIBLE, delete.getVisibility());

        delete.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.delete_watch_title), shadowOf(dialog).getTitle().toString());
        // The negative button cancels, so the watch must still be listed at 231.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        share.performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.share_watch_title), shadowOf(dialog).getTitle().toString());
        // Confirming share publishes the watch; it then turns up in the public search for its
        // unique description.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> find(WebServices.getSharedInstance().downloadWatches("search", description), watch.id) != null);
        assertNotNull("cancelled delete left it", find(WebServices.getSharedInstance().downloadMyWatches(), watch.id));

        // Another user opens it from the gallery: no delete or share.
        signIn();
        // The other user can reach the watch only through the public search, which works because
        // it was shared above.
        Watch other = find(WebServices.getSharedInstance().downloadWatches("search", description), watch.id);
        SendWatchFaceActivity otherScreen = open(other).get();
        assertEquals(View.INVISIBLE, TestSupport.find(otherScreen, v -> shadowOf(v).getOnClickListener() == otherScreen.onClickDelete).getVisibility());
        assertEquals(View.INVISIBLE, TestSupport.find(otherScreen, v -> shadowOf(v).getOnClickListener() == otherScreen.onClickShare).getVisibility());

        // Restores the owner in UserManager; both accounts share the password "secret1", so the
        // first screen's delete acts as the owner.
        UserManager.getSharedInstance().setAlias(owner);
        UserManager.getSharedInstance().setEmail(owner + "@test.org");
        // The first screen is still open and its delete button still visible.
        delete.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deleting removes the watch from the owner's list and from the public search.
        waitFor(() -> find(WebServices.getSharedInstance().downloadMyWatches(), watch.id) == null);
        assertNull(find(WebServices.getSharedInstance().downloadWatches("search", description), watch.id));
    }

    @Test
    public void errorTextWithoutWatchAndErrorDialogOnFailedDownload() throws Exception {
        // Opened with no "watch" extra: an error text shows and there is no send button.
        SendWatchFaceActivity empty = Robolectric.buildActivity(SendWatchFaceActivity.class).setup().get();
        assertNotNull(text(empty, R.string.error_watch));
        assertNull(text(empty, R.string.watch_send_watchface));

        signIn();
        Watch missing = new Watch();
        // A very large id that no uploaded watch is expected to have, so the download fails.
        missing.id = Long.MAX_VALUE - System.nanoTime();
        SendWatchFaceActivity activity = open(missing).get();
        // The download runs off the main thread; waitFor idles the looper until its error dialog
        // appears.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.downloading_error_title), shadowOf(dialog).getTitle().toString());
        // Send stays disabled, since there is nothing to send.
        assertFalse(text(activity, R.string.watch_send_watchface).isEnabled());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the finish posted by the dialog's button before checking it.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    // ---- phone side

    /** Puts a face of the signed-in user on the server, as the create wizard leaves it, and returns it from "my watches". */
    static Watch upload(boolean digital, int background, String description) {
        WebServices server = WebServices.getSharedInstance();
        WatchSettings settings = WatchSettings.getSharedInstance();
        // WatchSettings is a shared singleton; clearing it keeps earlier uploads' choices out of
        // this face.
        settings.clearWatch();
        // Digital faces are uploaded as square, analog as round.
        settings.setSquare(digital);
        settings.setDigital(digital);
        settings.setDescription(description);
        settings.setBitmapBackground(solid(background, 512));
        settings.setCapture(solid(CAPTURE, 512));
        if (digital) {
            settings.setDigitalType("TYPE1");
            settings.setDigitalColor(DIGITS);
            settings.setWidget("DAY_OF_MONTH1:SOUTH");
        } else {
            // Uses the first public sphere the server lists.
            settings.setSphereName(server.getPublicSpheres().get(0));
            // Takes the first hand set whose name starts with "circle_", stored without that
            // prefix; the null check keeps the first match.
            for (String name : server.getPublicHands())
                if (settings.getHandsName() == null && name.startsWith("circle_"))
                    settings.setHandsName(name.substring("circle_".length()));
            settings.setWidget("DAY_OF_MONTH1:WEST");
        }
        // Upload is checked, then the face is found again by its description, which nanoTime makes
        // unique.
        assertTrue(server.uploadWatch());
        for (Watch watch : server.downloadMyWatches())
            if (watch.description.equals(description))
                return watch;
        throw new AssertionError("uploaded watch not listed");
    }

    static ActivityController<SendWatchFaceActivity> open(Watch watch) {
        // setup runs create, start and resume on the activity built with the watch as its "watch"
        // extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SendWatchFaceActivity.class).putExtra("watch", watch);
        return Robolectric.buildActivity(SendWatchFaceActivity.class, intent).setup();
    }

    /** Opens the detail screen, waits for the downloads and the connection, and taps send. */
    static SendWatchFaceActivity sendFromDetailScreen(Watch watch) throws Exception {
        SendWatchFaceActivity activity = open(watch).get();
        Button send = (Button) text(activity, R.string.watch_send_watchface);
        // Waits for the downloads and the connection before tapping.
        waitFor(send::isEnabled);
        send.performClick();
        // Right after the tap the status reads sending and send is disabled until the send
        // completes.
        assertNotNull(text(activity, R.string.watch_sending));
        assertFalse(send.isEnabled());
        // The watch_send text marks the end of the send.
        waitFor(() -> text(activity, R.string.watch_send) != null);
        // watch.type true names the screenshot "analog".
        PhoneStart.screenshot(activity, "target/send/detail-" + (watch.type ? "analog" : "digital") + ".png");
        return activity;
    }

    static DataMap sentItem() {
        // changedEvents is only iterated, so it is copied into a list to count and index it.
        List<DataEvent> events = new ArrayList<>();
        for (DataEvent event : DataApi.changedEvents())
            events.add(event);
        // Exactly one item must have changed, which setUp's clearItems makes possible.
        assertEquals(1, events.size());
        assertEquals("/WatchFaces", events.get(0).getDataItem().getUri().getPath());
        return DataMapItem.fromDataItem(events.get(0).getDataItem()).getDataMap();
    }

    // ---- watch side

    /** The data layer hands the kept item to the watch's listener service. */
    static void receive() {
        // A freshly set up listener service gets every changed event the data layer holds, as the
        // watch would.
        Robolectric.setupService(WatchfaceListenerService.class).onDataChanged(DataApi.changedEvents());
    }

    static CanvasWatchFaceService.Engine engine() {
        // Does the host's steps in order: create the engine, give it a 320x320 surface, make it
        // visible.
        CanvasWatchFaceService.Engine engine = Robolectric.setupService(WatchFaceService.class).onCreateEngine();
        // The holder stays null, so invalidate draws nothing; frames come only from draw.
        engine.onCreate(null);
        engine.onSurfaceChanged(null, 0, 320, 320);
        engine.onVisibilityChanged(true);
        return engine;
    }

    static Bitmap draw(CanvasWatchFaceService.Engine engine) {
        // A fresh transparent bitmap each call, so a frame the engine leaves undrawn reads 0, as
        // at 177.
        Bitmap frame = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
        engine.onDraw(new Canvas(frame), new Rect(0, 0, 320, 320));
        return frame;
    }

    /** The frame a user sees: the first after a changed configuration goes to the reload. */
    static Bitmap frame(CanvasWatchFaceService.Engine engine, String png) throws Exception {
        // The first frame is thrown away in case it only reloads.
        draw(engine);
        Bitmap frame = draw(engine);
        // A null name skips writing the PNG.
        if (png != null)
            try (FileOutputStream out = new FileOutputStream("target/send/watch-" + png + ".png")) {
                frame.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        return frame;
    }

    static File watchFile(String name) {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // The folder under the external files dir where the listener stores and the face reads the
        // received files.
        File dir = new File(app.getExternalFilesDir(null) + "/Android/data/" + app.getPackageName() + "/Files");
        // Created here so write and writeBitmap succeed before anything was received.
        dir.mkdirs();
        return new File(dir, name);
    }

    static void write(String name, String text) throws Exception {
        Files.write(watchFile(name).toPath(), text.getBytes("UTF-8"));
    }

    static void writeBitmap(String name, int color) throws Exception {
        try (FileOutputStream out = new FileOutputStream(watchFile(name))) {
            solid(color, 512).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Sets configuration.json's modification time relative to a fixed base. */
    static void touch(long offset) {
        // setLastModified returns false on failure; the fixed base keeps offsets comparable across
        // calls.
        assertTrue(watchFile("configuration.json").setLastModified(1700000000000L + offset));
    }

    // ---- small helpers

    static Bitmap solid(int color, int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    static int centre(Bitmap bitmap) {
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    static Watch find(List<Watch> watches, long id) {
        for (Watch watch : watches)
            if (watch.id == id)
                return watch;
        return null;
    }

    static TextView text(android.app.Activity activity, int string) {
        return (TextView) TestSupport.find(activity, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(activity.getString(string)));
    }

    /** Pixels on the circle of radius r around the frame's centre. */
    static List<Integer> ring(Bitmap frame, double r) {
        // Assumes a 320x320 frame centred at (160, 160).
        int[] all = new int[320 * 320];
        frame.getPixels(all, 0, 320, 0, 0, 320, 320);
        List<Integer> pixels = new ArrayList<>();
        // Steps of pi/720 give 1440 samples per circle.
        for (double a = 0; a < 2 * Math.PI; a += Math.PI / 720)
            pixels.add(all[(int) (160 - r * Math.cos(a)) * 320 + (int) (160 + r * Math.sin(a))]);
        return pixels;
    }

    static List<Integer> area(Bitmap frame, int left, int top, int right, int bottom) {
        // The rectangle is half-open; e.g. (40, 136, 88, 184) reads 48x48 = 2304 pixels, with
        // stride equal to the width.
        int[] all = new int[(right - left) * (bottom - top)];
        frame.getPixels(all, 0, right - left, left, top, right - left, bottom - top);
        List<Integer> pixels = new ArrayList<>();
        for (int c : all)
            pixels.add(c);
        return pixels;
    }

    static boolean any(List<Integer> pixels, Predicate<Integer> test) {
        return count(pixels, test) > 0;
    }

    static boolean all(List<Integer> pixels, Predicate<Integer> test) {
        // True for an empty list, since 0 equals 0.
        return count(pixels, test) == pixels.size();
    }

    static int count(List<Integer> pixels, Predicate<Integer> test) {
        int n = 0;
        for (int c : pixels)
            if (test.test(c))
                n++;
        return n;
    }

    static boolean near(int c, int ref, int tolerance) {
        // Each channel must be within tolerance, and alpha must be exactly 255, so an undrawn
        // transparent pixel never matches.
        return Math.abs(Color.red(c) - Color.red(ref)) <= tolerance && Math.abs(Color.green(c) - Color.green(ref)) <= tolerance
                && Math.abs(Color.blue(c) - Color.blue(ref)) <= tolerance && Color.alpha(c) == 255;
    }

    static boolean isGrey(int c) {
        // Alpha is ignored; only the three colour channels must agree within 3.
        return Math.abs(Color.red(c) - Color.green(c)) <= 3 && Math.abs(Color.green(c) - Color.blue(c)) <= 3;
    }

    static void assertNear(int expected, int actual, int tolerance) {
        // The message prints both colours as 8-digit hex ARGB.
        assertTrue(String.format("expected #%08x, got #%08x", expected, actual), near(actual, expected, tolerance));
    }
}
