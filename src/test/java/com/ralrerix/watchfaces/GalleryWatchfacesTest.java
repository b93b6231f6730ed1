/*
 * Checks the watch face gallery under Robolectric: the order icons, the search, opening a face and
 * the tab to the user's own faces, plus the premium overlay in its text, product list, error and
 * hidden states. Faces are put on the server with share() through WatchSettings and WebServices
 * before the activity exists. start() then registers a billing binder for the gallery's bind
 * intent, builds the activity and waits until its progress dialog is gone and its private watches
 * list is set. The helpers walk the window's view tree, find icons by bitmap identity and read the
 * order state from which drawable is present, plain or _sel. Each billing test picks the binder
 * that steers the overlay: the unpaid BillingServiceStandIn, PaidStandIn, or an inline binder with
 * a failing or empty product list.
 */
package com.ralrerix.watchfaces;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.android.vending.billing.IInAppBillingService;
import com.ralrerix.watchfaces.Objects.Watch;
import com.ralrerix.watchfaces.Utils.CacheManager;
import com.ralrerix.watchfaces.Utils.WatchSettings;
import com.ralrerix.watchfaces.Utils.WebServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The gallery's lists (orders, search, detail, tab) and its premium gate. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class GalleryWatchfacesTest {

    /**
     * The SKU that PaidStandIn reports as owned.
     */
    static final String PREMIUM = "com.ralrerix.mywatchfaces.premium";

    /** Only here is the stand-in paid: the premium subscription is owned. */
    public static class PaidStandIn extends BillingServiceStandIn {
        @Override
        protected List<String> ownedSkus() { return Collections.singletonList(PREMIUM); }
    }

    @Test
    public void listsTwoUsersFacesInEachOrderAndBySearchAndOpensOne() throws Exception {
        // The nanoTime suffix makes both descriptions unique to this run, so searching for the
        // word returns exactly these two faces, as the size check after the search expects.
        String word = "gal" + System.nanoTime();
        // The returned name is later looked up as the owner text shown in each row.
        String oldOwner = TestSupport.signIn();
        long older = share(word + " older", true, Color.RED);
        String newOwner = TestSupport.signIn();
        long newer = share(word + " newer", false, Color.GREEN);
        for (int i = 0; i < 2; i++) // downloads make the older face the most downloaded of the two
            assertTrue(WebServices.getSharedInstance().downloadFile(File.createTempFile("cfg", ".json"), "configuration", older));

        // The first list comes in the recent order, so the newer face comes before the older one.
        GalleryWatchfacesActivity a = start(billing(BillingServiceStandIn.class));
        // mine keeps only these two ids, so other faces on the server do not affect the order
        // check.
        assertEquals(Arrays.asList(newer, older), mine(a, older, newer));
        assertTrue(marked(a, R.drawable.recent));

        // click waits for the reload behind the progress dialog, so the list and icons are read
        // after the new order has arrived.
        click(icon(a, R.drawable.most_downloaded), a);
        assertEquals(Arrays.asList(older, newer), mine(a, older, newer));
        assertTrue(marked(a, R.drawable.most_downloaded));
        assertFalse(marked(a, R.drawable.recent));

        // Only the count is checked for the random order, since the order of the two is not fixed.
        click(icon(a, R.drawable.random), a);
        assertEquals(2, mine(a, older, newer).size());
        assertTrue(marked(a, R.drawable.random));

        // With null text, find returns the first EditText in the window, which is the search
        // field.
        find(a, EditText.class, null).setText(word);
        click(icon(a, R.drawable.search), a);
        assertEquals(2, list(a).size());
        assertEquals(Arrays.asList(newer, older), mine(a, older, newer));
        PhoneStart.screenshot(a, "target/gallery-search.png"); // lays the rows out
        View list = find(a, RecyclerView.class, null);
        // Description and owner alias are looked up inside the list only, so matching text
        // elsewhere in the window is ignored.
        TextView newDesc = find(list, TextView.class, word + " newer"), newAlias = find(list, TextView.class, newOwner);
        // Both must sit in the same row layout, with the alias drawn below the description.
        assertSame(newDesc.getParent(), newAlias.getParent());
        assertTrue(newAlias.getTop() > newDesc.getTop());
        assertNotNull(find(list, TextView.class, oldOwner));
        // captures counts row images that have a tag and a drawable, so this waits until both rows
        // have loaded their pictures.
        TestSupport.waitFor(() -> captures(list) == 2);
        PhoneStart.screenshot(a, "target/gallery-search.png");

        ((View) newDesc.getParent()).performClick();
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(SendWatchFaceActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(newer, ((Watch) detail.getSerializableExtra("watch")).id);

        // The My watch faces tab starts MyWatchfacesActivity and also finishes the gallery.
        find(a, TextView.class, a.getString(R.string.mywatchfaces)).performClick();
        assertEquals(MyWatchfacesActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void searchWithEmptyTextKeepsTheCurrentList() throws Exception {
        // The unpaid binder is enough here; the test only looks at the list, not the overlay.
        GalleryWatchfacesActivity a = start(billing(BillingServiceStandIn.class));
        Object shown = list(a);
        find(a, EditText.class, null).setText("");
        // performClick is used instead of click, because click asserts that a progress dialog
        // appears and an empty search must not show one.
        icon(a, R.drawable.search).performClick();
        assertTrue(a.progressDialog == null);
        // The same list object proves the empty search loaded nothing new.
        assertSame(shown, list(a));
    }

    @Test
    public void unpaidOverlayOffersTheSubscriptionAndTheBuyEndsInTheErrorView() throws Exception {
        GalleryWatchfacesActivity a = start(billing(BillingServiceStandIn.class));
        // Without an owned subscription, the overlay opens on its info text.
        TestSupport.waitFor(() -> shown(a, R.string.purchase_text));
        assertNotNull(list(a)); // the list loads behind the overlay
        PhoneStart.screenshot(a, "target/gallery-info.png");

        // Try it asks the binder for product details and switches the overlay to the product list.
        find(a, TextView.class, a.getString(R.string.try_it)).performClick();
        TestSupport.waitFor(() -> shown(a, R.string.purchase_list));
        assertTrue(find(a, TextView.class, "Premium").isShown());
        assertTrue(find(a, TextView.class, "All public watch faces").isShown());
        // Title, description and price are the strings the unpaid binder's product details
        // contain.
        assertTrue(find(a, TextView.class, "$0.99").isShown());
        PhoneStart.screenshot(a, "target/gallery-products.png");

        // Buy makes the gallery start the store's intent sender, which the shadow records instead
        // of launching.
        find(a, TextView.class, a.getString(R.string.buy)).performClick();
        TestSupport.waitFor(() -> shadowOf(a).getLastIntentSenderRequest() != null);
        // The stand-in's buy intent carries no purchase: the store answers cancelled, without data.
        a.onActivityResult(shadowOf(a).getLastIntentSenderRequest().requestCode, Activity.RESULT_CANCELED, new Intent());
        TestSupport.waitFor(() -> shown(a, R.string.purchase_error));
        assertFalse(shown(a, R.string.purchase_list));
        PhoneStart.screenshot(a, "target/gallery-error.png");

        // Retry goes back from the error view to the info text, and the overlay stays visible.
        find(a, TextView.class, a.getString(R.string.retry)).performClick();
        TestSupport.waitFor(() -> shown(a, R.string.purchase_text));
        assertFalse(shown(a, R.string.purchase_error));
        assertEquals(View.VISIBLE, overlay(a).getVisibility());
    }

    @Test
    public void failingOrEmptyProductListShowsTheErrorView() throws Exception {
        // Runs twice: first getSkuDetails throws a RemoteException, then it returns an empty
        // DETAILS_LIST. The overlay must reach the error view in both cases.
        for (final boolean fail : new boolean[]{true, false}) {
            // Purchases and the buy intent are forwarded to the unpaid binder, so only the product
            // details differ between the two runs.
            final IInAppBillingService unpaid = IInAppBillingService.Stub.asInterface(billing(BillingServiceStandIn.class));
            GalleryWatchfacesActivity a = start(new IInAppBillingService.Stub() {
                public Bundle getPurchases(int v, String p, String t, String c) throws RemoteException {
                    return unpaid.getPurchases(v, p, t, c);
                }

                public Bundle getSkuDetails(int v, String p, String t, Bundle skus) throws RemoteException {
                    if (fail) throw new RemoteException("store gone");
                    Bundle b = new Bundle();
                    b.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
                    return b;
                }

                public Bundle getBuyIntent(int v, String p, String s, String t, String d) throws RemoteException {
                    return unpaid.getBuyIntent(v, p, s, t, d);
                }
            });
            TestSupport.waitFor(() -> shown(a, R.string.purchase_text));
            find(a, TextView.class, a.getString(R.string.try_it)).performClick();
            TestSupport.waitFor(() -> shown(a, R.string.purchase_error));
        }
    }

    @Test
    public void paidSubscriptionRemovesTheOverlay() throws Exception {
        // PaidStandIn owns PREMIUM, so the overlay must end up INVISIBLE, not GONE, with its info
        // text no longer shown.
        GalleryWatchfacesActivity a = start(billing(PaidStandIn.class));
        TestSupport.waitFor(() -> overlay(a).getVisibility() == View.INVISIBLE);
        assertFalse(shown(a, R.string.purchase_text));
        PhoneStart.screenshot(a, "target/gallery-paid.png");
    }

    // --- helpers ---

    /** The host's part: the gallery's bind to the Play Store reaches this binder; then the gallery with its first list. */
    static GalleryWatchfacesActivity start(IBinder binder) throws InterruptedException {
        // The binder is registered for this exact intent, action and package, so the gallery's
        // bindService call receives it.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", BillingServiceStandIn.class.getName()), binder);
        // setup() takes the activity through create, start and resume, which starts both the
        // billing bind and the first list load.
        GalleryWatchfacesActivity a = Robolectric.buildActivity(GalleryWatchfacesActivity.class).setup().get();
        TestSupport.waitFor(() -> a.progressDialog == null && list(a) != null);
        return a;
    }

    static IBinder billing(Class<? extends BillingServiceStandIn> standIn) {
        // setupService creates the billing service, and onBind hands back its binder, which start
        // passes on to the gallery.
        return Robolectric.setupService(standIn).onBind(null);
    }

    /** A shared face of the signed-in user; returns its id. */
    static long share(String description, boolean square, int color) {
        WatchSettings s = WatchSettings.getSharedInstance();
        // WatchSettings is a shared instance, so clearing it first keeps settings from an earlier
        // face out of this upload.
        s.clearWatch();
        s.setDescription(description);
        s.setShared(true);
        s.setSquare(square);
        s.setDigital(true);
        s.setDigitalType("digital2");
        s.setWidget("widget1:1");
        Bitmap b = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        s.setBitmapBackground(b);
        // The same bitmap serves as both background and capture, filled with the given color.
        s.setCapture(b);
        assertTrue(WebServices.getSharedInstance().uploadWatch());
        // Takes the first entry of the signed-in user's list as the new face's id. This depends on
        // that entry being the face just uploaded.
        return WebServices.getSharedInstance().downloadMyWatches().get(0).id;
    }

    static List<Watch> list(GalleryWatchfacesActivity a) {
        // Reads the activity's private watches field by reflection; start waits until it is
        // non-null.
        return ReflectionHelpers.getField(a, "watches");
    }

    /** The ids of the given faces in the order the gallery lists them. */
    static List<Long> mine(GalleryWatchfacesActivity a, long... ids) {
        // The outer loop follows the gallery's list, so the result keeps the gallery's order. Ids
        // not in the list are dropped, and a face listed twice appears twice.
        List<Long> found = new ArrayList<>();
        for (Watch w : list(a))
            for (long id : ids)
                if (w.id == id) found.add(id);
        return found;
    }

    static void click(View view, GalleryWatchfacesActivity a) throws InterruptedException {
        view.performClick();
        assertNotNull(a.progressDialog);
        TestSupport.waitFor(() -> a.progressDialog == null);
    }

    static Bitmap bitmap(int drawable) {
        // icon compares bitmaps with ==, so a view is found only when CacheManager returns the
        // same Bitmap object it gave the icon row for the same drawable and size.
        return CacheManager.getSharedInstance().loadBitmapFromResource(RuntimeEnvironment.getApplication().getResources(), drawable, 128, 128, 1);
    }

    /** The icon row's ImageView now showing this drawable. */
    static ImageView icon(Activity a, int drawable) {
        // Returns the first ImageView whose bitmap matches, or null when none does.
        for (ImageView v : all(a.getWindow().getDecorView(), ImageView.class)) {
            Drawable d = v.getDrawable();
            if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() == bitmap(drawable)) return v;
        }
        return null;
    }

    /** Whether the order icon shows its selected (_sel) state. */
    static boolean marked(Activity a, int drawable) {
        // Any drawable other than recent or most_downloaded maps to random_sel. For example,
        // marked(a, R.drawable.recent) is true only when recent_sel is on screen and plain recent
        // is not.
        int sel = drawable == R.drawable.recent ? R.drawable.recent_sel
                : drawable == R.drawable.most_downloaded ? R.drawable.most_downloaded_sel : R.drawable.random_sel;
        return icon(a, sel) != null && icon(a, drawable) == null;
    }

    static boolean shown(Activity a, int text) {
        TextView v = find(a, TextView.class, a.getString(text));
        // isShown also needs every ancestor to be visible, so text under a hidden overlay counts
        // as not shown.
        return v != null && v.isShown();
    }

    /** The premium overlay: the layer holding the billing progress bar. */
    static View overlay(Activity a) {
        // Takes the first ProgressBar in the window and returns its parent as the overlay.
        return (View) find(a, ProgressBar.class, null).getParent();
    }

    static int captures(View list) {
        int n = 0;
        for (ImageView v : all(list, ImageView.class))
            if (v.getTag() != null && v.getDrawable() != null) n++;
        return n;
    }

    static <T extends View> T find(Activity a, Class<T> type, String text) {
        return find(a.getWindow().getDecorView(), type, text);
    }

    /** First view of the type (with this text, for a TextView) in the tree. */
    static <T extends View> T find(View root, Class<T> type, String text) {
        for (T v : all(root, type))
            if (text == null || text.equals(((TextView) v).getText().toString())) return v;
        return null;
    }

    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // TestSupport.views filters by type, and the cast here only turns the result into a typed
        // list.
        for (View v : TestSupport.views(root, type::isInstance))
            found.add(type.cast(v));
        return found;
    }
}
