package com.ralrerix.watchfaces;

import android.os.Looper;

import com.ralrerix.watchfaces.Utils.UserManager;
import com.ralrerix.watchfaces.Utils.WebServices;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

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
}
