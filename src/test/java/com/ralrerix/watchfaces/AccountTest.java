/*
 * Drives the sign-in screens through Robolectric against a running server. Each test builds an
 * activity, fills EditTexts found by their hint strings and clicks the TextView whose text matches
 * a string resource. It then checks the AlertDialog shown, the next started Intent and the
 * "watchfaces.pref" SharedPreferences. Server answers arrive later, so they are awaited with
 * waitFor on the latest dialog's title or message, or on the next started Intent. Aliases built
 * from System.nanoTime keep each run's accounts apart from emails and aliases already registered
 * on the server.
 */
package com.ralrerix.watchfaces;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrerix.watchfaces.Utils.UserManager;
import com.ralrerix.watchfaces.Utils.WebServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import static com.ralrerix.watchfaces.TestSupport.find;
import static com.ralrerix.watchfaces.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Welcome back, log in, register and forgotten password against the replacement server, and their checks. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AccountTest {

    @Test
    public void welcomeBackShowsAliasThenOpensMyWatchfaces() throws Exception {
        String alias = TestSupport.signIn();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The tests treat the alias returned by signIn as a signed-in account, so MainActivity
        // must greet it on a second line under "Welcome".
        assertNotNull(find(main, v -> v instanceof TextView && ((TextView) v).getText().toString().equals("Welcome\n" + alias)));
        PhoneStart.screenshot(main, "target/welcome.png");
        // The switch to MyWatchfacesActivity may come after a delay, so started waits for it; the
        // test then waits until MainActivity finishes.
        assertEquals(MyWatchfacesActivity.class.getName(), started(main).getComponent().getClassName());
        waitFor(main::isFinishing);
    }

    @Test
    public void logInSavesServersAliasAndOpensMyWatchfaces() throws Exception {
        String alias = "l" + System.nanoTime();
        // The account is made straight through WebServices so that only the login form is
        // exercised; the fresh nanoTime alias keeps the registration from clashing.
        WebServices.getSharedInstance().createAccount(alias + "@test.org", "secret1", alias);
        // With no alias stored, MainActivity shows the login form instead of the welcome.
        UserManager.getSharedInstance().setAlias(null); // a new start: nobody signed in
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        type(main, R.string.hint_email, alias + "@test.org");
        type(main, R.string.hint_pass, "secret1");
        PhoneStart.screenshot(main, "target/login.png");
        click(main, R.string.access);
        assertEquals(MyWatchfacesActivity.class.getName(), started(main).getComponent().getClassName());
        // A successful login must leave the alias, password and email in the preferences, under
        // exactly these keys.
        assertEquals(alias, prefs().getString("alias", null));
        assertEquals("secret1", prefs().getString("password", null));
        assertEquals(alias + "@test.org", prefs().getString("email", null));
    }

    @Test
    public void registerSavesCredentialsAndOpensMyWatchfaces_backReturnsToMain() throws Exception {
        String alias = "r" + System.nanoTime();
        UserManager.getSharedInstance().setAlias(null);
        Activity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        fill(register, alias + "@test.org", "secret1", alias);
        PhoneStart.screenshot(register, "target/register.png");
        click(register, R.string.create_account);
        assertEquals(MyWatchfacesActivity.class.getName(), started(register).getComponent().getClassName());
        assertTrue(register.isFinishing());
        assertEquals(alias, prefs().getString("alias", null));
        assertEquals(alias + "@test.org", prefs().getString("email", null));
        // The server must hold the new account with this password and answer checkLogin with the
        // alias.
        assertEquals(alias, WebServices.getSharedInstance().checkLogin(alias + "@test.org", "secret1"));

        Activity again = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Back from registering does not just pop the activity: it starts MainActivity and
        // finishes itself.
        again.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void forgottenPasswordChecksEmailThenAsksServerAndShowsSent() throws Exception {
        Activity forget = Robolectric.buildActivity(ForgetPassActivity.class).setup().get();
        // An address without the email shape is refused by the screen's own check, so the error
        // dialog is already up when the click returns; each error line in the message ends in
        // "\n".
        type(forget, R.string.hint_email, "not-an-email");
        click(forget, R.string.receive_pass);
        assertDialog(R.string.error_title_params, str(R.string.error_email) + "\n");

        type(forget, R.string.hint_email, TestSupport.signIn() + "@test.org");
        click(forget, R.string.receive_pass);
        // A valid address goes to the server, so only the title change shows that receivePassword
        // has answered.
        waitFor(() -> str(R.string.title_sent_password).equals(title()));
        assertDialog(R.string.title_sent_password, str(R.string.message_sent_password));
    }

    @Test
    public void fieldChecksListEveryErrorInOneDialog_refusedLoginShowsChecked() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        type(main, R.string.hint_email, "nobody@");
        type(main, R.string.hint_pass, "12345");
        click(main, R.string.access);
        // Every failed field check goes into one message, one line each, email before password.
        assertDialog(R.string.error_title_params, str(R.string.error_email) + "\n" + str(R.string.error_pass) + "\n");

        Activity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        fill(register, "nobody@", "12345", "abc");
        click(register, R.string.create_account);
        // The register form adds the alias error last, after email and password.
        assertDialog(R.string.error_title_params,
                str(R.string.error_email) + "\n" + str(R.string.error_pass) + "\n" + str(R.string.error_alias) + "\n");

        String alias = TestSupport.signIn();
        type(main, R.string.hint_email, alias + "@test.org");
        type(main, R.string.hint_pass, "wrong-password");
        click(main, R.string.access);
        // A refused login comes back later as the checked dialog, and neither a finish nor a
        // started activity may follow.
        waitFor(() -> str(R.string.checked_title).equals(title()));
        assertDialog(R.string.checked_title, str(R.string.checked_message));
        assertTrue(!main.isFinishing() && shadowOf(main).getNextStartedActivity() == null);
    }

    @Test
    public void eachRegisterAnswerHasItsDialog() throws Exception {
        String alias = TestSupport.signIn();
        // Cleared preferences let the end of the test prove that no refused registration stored an
        // alias.
        prefs().edit().clear().commit();
        Activity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // ERROR_EMAIL_EXISTS, ERROR_ALIAS_EXISTS, and null: the server trims the alias and refuses one shorter than 4.
        String[][] cases = {{alias + "@test.org", "n" + System.nanoTime(), "created_error_email"},
                {"n" + System.nanoTime() + "@test.org", alias.toUpperCase(), "created_error_alias"},
                {"n" + System.nanoTime() + "@test.org", " ab ", "created_error_response"}};
        // All three refusals share created_error_title, so each case waits for its own message
        // rather than for the title.
        for (String[] c : cases) {
            fill(register, c[0], "secret1", c[1]);
            click(register, R.string.create_account);
            // The case holds a resource name, which getIdentifier turns into the string id.
            int message = register.getResources().getIdentifier(c[2], "string", register.getPackageName());
            waitFor(() -> str(message).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
            assertEquals(str(R.string.created_error_title), title());
        }
        assertTrue(!register.isFinishing() && shadowOf(register).getNextStartedActivity() == null);
        assertEquals(null, prefs().getString("alias", null));
    }

    /**
     * The preferences file the assertions read; mode 0 is MODE_PRIVATE.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("watchfaces.pref", 0);
    }

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static String title() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog was shown or the latest one is dismissed, so a waitFor on the title
        // stays false until the expected dialog is up.
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getTitle().toString();
    }

    static void assertDialog(int title, String message) {
        assertEquals(str(title), title());
        assertEquals(message, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** The next activity the given one starts, waiting for it on the main looper. */
    static Intent started(Activity activity) throws InterruptedException {
        // A one-slot array lets the lambda keep the Intent, since getNextStartedActivity hands
        // each Intent out only once.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    static void fill(Activity register, String email, String password, String alias) {
        type(register, R.string.hint_email, email);
        type(register, R.string.hint_pass, password);
        type(register, R.string.hint_alias, alias);
    }

    /**
     * Fields are told apart by their hint text, so this depends on the hints matching the string
     * resources.
     */
    static void type(Activity activity, int hint, String text) {
        ((EditText) find(activity, v -> v instanceof EditText && str(hint).equals(String.valueOf(((EditText) v).getHint())))).setText(text);
    }

    static void click(Activity activity, int text) {
        // Buttons are matched by their visible text and clicked with performClick.
        find(activity, v -> v instanceof TextView && str(text).equals(((TextView) v).getText().toString())).performClick();
    }
}
