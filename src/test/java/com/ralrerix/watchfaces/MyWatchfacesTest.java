/*
 * Checks MyWatchfacesActivity under Robolectric: the signed-in user's list in two columns, the
 * empty list, the refused download with its retry dialog, and a denied storage request that is not
 * asked again. Before each test, device() grants both storage permissions and registers free
 * space, so the activity goes straight to loading. upload() puts faces on the server through
 * WatchSettings and WebServices before the activity starts. The tests poll with waitFor, because
 * the list and the row images arrive on worker threads.
 */
package com.ralrerix.watchfaces;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrerix.watchfaces.Objects.Watch;
import com.ralrerix.watchfaces.Utils.UserManager;
import com.ralrerix.watchfaces.Utils.WatchSettings;
import com.ralrerix.watchfaces.Utils.WebServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import static com.ralrerix.watchfaces.TestSupport.find;
import static com.ralrerix.watchfaces.TestSupport.layout;
import static com.ralrerix.watchfaces.AccountTest.started;
import static com.ralrerix.watchfaces.AccountTest.str;
import static com.ralrerix.watchfaces.AccountTest.title;
import static com.ralrerix.watchfaces.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** My watch faces: the signed-in user's list from the replacement server, and its download error. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class MyWatchfacesTest {

    @Before
    public void device() {
        Application app = RuntimeEnvironment.getApplication();
        // Granting both permissions up front lets the activity skip the permission request. The
        // denial test revokes them again.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A device with room to spare, so the once-only low-space warning stays away.
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 1 << 20, 1 << 19, 1 << 19);
        ShadowStatFs.registerStats(app.getFilesDir(), 1 << 20, 1 << 19, 1 << 19);
    }

    @Test
    public void listsSignedInUsersWatchesInTwoColumns_tapOpensSendWatchFace() throws Exception {
        TestSupport.signIn();
        upload("Blue morning");
        upload("Red evening");
        MyWatchfacesActivity activity = Robolectric.buildActivity(MyWatchfacesActivity.class).setup().get();
        RecyclerView list = (RecyclerView) find(activity, v -> v instanceof RecyclerView);
        waitFor(() -> list.getAdapter() != null);
        // Two uploads for this user give two adapter items.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(2, ((StaggeredGridLayoutManager) list.getLayoutManager()).getSpanCount());
        // Captures come from the server on worker threads: wait until both rows show theirs.
        waitFor(() -> {
            // Each poll lays the views out again, so rows exist before they are counted.
            layout(activity);
            // Done when both rows are attached and no ImageView whose tag starts with "ID" is
            // still without a bitmap.
            return list.getChildCount() == 2 && find(activity, v -> "ID".equals(tagPrefix(v))
                    && !(((ImageView) v).getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap() != null)) == null;
        });
        PhoneStart.screenshot(activity, "target/mywatchfaces.png");

        TextView description = (TextView) find(activity, v -> v instanceof TextView && ((TextView) v).getText().toString().equals("Red evening"));
        ((View) description.getParent()).performClick();
        Intent intent = started(activity);
        assertEquals(SendWatchFaceActivity.class.getName(), intent.getComponent().getClassName());
        Watch watch = (Watch) intent.getSerializableExtra("watch");
        assertEquals("Red evening", watch.description);
    }

    @Test
    public void userWithoutWatchesSeesAnEmptyList() throws Exception {
        // Relies on a freshly signed-in user having no faces, so the adapter has zero items.
        TestSupport.signIn();
        MyWatchfacesActivity activity = Robolectric.buildActivity(MyWatchfacesActivity.class).setup().get();
        RecyclerView list = (RecyclerView) find(activity, v -> v instanceof RecyclerView);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(0, list.getAdapter().getItemCount());
        PhoneStart.screenshot(activity, "target/mywatchfaces-empty.png");
    }

    @Test
    public void refusedListShowsRetryDialog_retryDownloadsAgain() throws Exception {
        // An unused email with a wrong password makes the download fail, which raises the error
        // dialog.
        UserManager.getSharedInstance().setEmail("nobody" + System.nanoTime() + "@test.org");
        UserManager.getSharedInstance().setPassword("unknown");
        MyWatchfacesActivity activity = Robolectric.buildActivity(MyWatchfacesActivity.class).setup().get();
        waitFor(() -> str(R.string.downloading_error_title).equals(title()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(str(R.string.downloading_error_message), shadowOf(dialog).getMessage().toString());

        // Signing in before the positive button is pressed makes the retried download succeed, and
        // that new user's list is empty.
        TestSupport.signIn();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RecyclerView list = (RecyclerView) find(activity, v -> v instanceof RecyclerView);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void refusedStoragePermissionIsNotAskedAgainAtOnce() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MyWatchfacesActivity activity = Robolectric.buildActivity(MyWatchfacesActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Both storage permissions are requested together in one request.
        assertEquals(2, asked.requestedPermissions.length);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // The same request object afterwards shows the denied answer did not lead to a new
        // request.
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        assertFalse(UserManager.getSharedInstance().isReadExternalStorageEnabled());
    }

    /** Puts a square digital face with the given description on the server as the signed-in user's. */
    static void upload(String description) {
        WatchSettings settings = WatchSettings.getSharedInstance();
        // Clears the shared settings so each upload starts from a blank face.
        settings.clearWatch();
        settings.setSquare(true);
        settings.setDigital(true);
        settings.setDescription(description);
        Bitmap capture = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        // The capture color depends on the prefix: descriptions starting with "Red" get red, all
        // others blue.
        capture.eraseColor(description.startsWith("Red") ? Color.RED : Color.BLUE);
        settings.setCapture(capture);
        // The background is an immutable copy, so capture and background are separate bitmaps.
        settings.setBitmapBackground(capture.copy(Bitmap.Config.ARGB_8888, false));
        assertEquals(true, WebServices.getSharedInstance().uploadWatch());
    }

    static String tagPrefix(View v) {
        // Returns the tag's first two characters, or null when the tag is not a String. Any String
        // tag in the searched tree must be at least two characters long.
        return v.getTag() instanceof String ? ((String) v.getTag()).substring(0, 2) : null;
    }
}
