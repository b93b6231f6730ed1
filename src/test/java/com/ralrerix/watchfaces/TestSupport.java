package com.ralrerix.watchfaces;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.ralrerix.watchfaces.Utils.UserManager;
import com.ralrerix.watchfaces.Utils.WebServices;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Helpers for tests that run the screens against the replacement server (started by .ci/run). */
final class TestSupport {

    private TestSupport() {}

    /** Runs the main looper, where the screens' worker threads post their results, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("condition not met in 20 s");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** A new account on the server, signed in as MainActivity leaves it (stored credentials); returns its alias. */
    static String signIn() {
        String alias = "u" + System.nanoTime();
        assertEquals("SUCCESS", WebServices.getSharedInstance().createAccount(alias + "@test.org", "secret1", alias));
        UserManager user = UserManager.getSharedInstance();
        user.setAlias(alias);
        user.setEmail(alias + "@test.org");
        user.setPassword("secret1");
        user.savePreferences(RuntimeEnvironment.getApplication());
        return alias;
    }

    /** The views of the tree under root that match, breadth first. */
    static List<View> views(View root, Predicate<View> match) {
        List<View> queue = new ArrayList<>(), found = new ArrayList<>();
        queue.add(root);
        for (int i = 0; i < queue.size(); i++) {
            View v = queue.get(i);
            if (match.test(v))
                found.add(v);
            if (v instanceof ViewGroup)
                for (int c = 0; c < ((ViewGroup) v).getChildCount(); c++)
                    queue.add(((ViewGroup) v).getChildAt(c));
        }
        return found;
    }

    /** The first view of the activity's tree, breadth first, that matches; null if none. */
    static View find(Activity activity, Predicate<View> match) {
        List<View> found = views(activity.getWindow().getDecorView(), match);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Lays the activity's window out at the phone's 1080x1920. */
    static void layout(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
    }
}
