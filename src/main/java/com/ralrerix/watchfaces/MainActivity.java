/*
 * Entry screen that shows either a login form or a welcome message, depending on credentials saved
 * in the watchfaces.pref preferences. When all three saved values are non-empty, it loads them
 * into UserManager and shows the alias, and onStart starts a thread that opens
 * MyWatchfacesActivity after three seconds unless onStop interrupts it first. Otherwise the login
 * form checks the email format and password length locally, then verifies them with WebServices on
 * a background thread. A returned alias is stored and saved before moving on, while null brings up
 * an error alert. The register and forgot-password links replace this screen with their
 * activities.
 */
package com.ralrerix.watchfaces;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrerix.watchfaces.Utils.UserManager;
import com.ralrerix.watchfaces.Utils.ViewUtils;
import com.ralrerix.watchfaces.Utils.WebServices;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends GenericActivity {

    /**
     * Set once in onCreate by checkRegistered and read again in onStart.
     */
    private boolean isRegistered;
    private EditText email;
    private EditText password;
    /**
     * Stays null for users without saved credentials; onStop interrupts it when set.
     */
    private Thread welcomeThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before building the layout because it decides which of the two screens is
        // built.
        checkRegistered();
        if (!isRegistered) {
            createLoginElements();
        }
        else{
            createWelcomeElements();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Each onStart creates a new thread, so coming back to this screen restarts the
        // three-second wait.
        if (isRegistered) {
            //Timer task/Thread, interrupted when the screen stops so nothing opens over another screen
            welcomeThread = new Thread(new Runnable() {
                public void run() {
                    // An interrupt during the sleep returns without navigating; an interrupt after
                    // the sleep has ended does not stop the navigation.
                    try {Thread.sleep(3000);} catch (InterruptedException e) {return;}
                    Intent intent = new Intent(MainActivity.this, MyWatchfacesActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
            welcomeThread.start();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregistered users never create the thread, hence the null check.
        if (welcomeThread != null)
            welcomeThread.interrupt();
    }

    private void checkRegistered(){
        // Mode 0 is MODE_PRIVATE; a missing key falls back to an empty string.
        SharedPreferences sharedPreferences = getSharedPreferences("watchfaces.pref", 0);
        String alias = sharedPreferences.getString("alias", "");
        String email = sharedPreferences.getString("email", "");
        String password = sharedPreferences.getString("password", "");

        // All three values must be non-empty; comparing with "" ignoring case is just an emptiness
        // test.
        if (!alias.equalsIgnoreCase("") && !email.equalsIgnoreCase("") && !password.equalsIgnoreCase("")){
            isRegistered = true;
            UserManager.getSharedInstance().setAlias(alias);
            UserManager.getSharedInstance().setEmail(email);
            UserManager.getSharedInstance().setPassword(password);
        }
        else{
            isRegistered = false;
        }
    }

    private void createLoginElements(){

        // A local margin of one fortieth of rl's height, hiding the inherited margin field.
        int margin = dm.heightPixels/40;

        int posy = margin;

        RelativeLayout login = new RelativeLayout(this);

        int widthField = (int)(dm.widthPixels*0.6f);
        int heightField = dm.heightPixels/10;

        int widthHR = (int)(dm.widthPixels*0.8f);
        int heightHR = margin/2;

        TextView titleAcceder = ViewUtils.createTextView1(this, R.string.access_info, Color.argb(255,91,176,230), 2);
        ViewUtils.addSubview(titleAcceder, login, dm.widthPixels/2 - widthField/2, posy, widthField, heightField);

        posy += margin + heightField;

        email = ViewUtils.createEditText(this, R.string.hint_email);
        ViewUtils.addSubview(email, login, dm.widthPixels/2 - widthField/2, posy, widthField, heightField);

        posy += margin + heightField;

        password = ViewUtils.createEditTextPassword(this, R.string.hint_pass);
        ViewUtils.addSubview(password, login, dm.widthPixels/2 - widthField/2, posy, widthField, heightField);

        posy += margin + heightField;

        Button acceder = ViewUtils.createButton(this, R.string.access, R.drawable.ok_buton, Color.WHITE);
        acceder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkParams();
            }
        });
        ViewUtils.addSubview(acceder, login, dm.widthPixels/2 - widthField/2, posy, widthField, heightField);

        posy += margin + heightField;

        View hr = ViewUtils.createHR(this);
        ViewUtils.addSubview(hr, login, dm.widthPixels/2 - widthHR/2, posy, widthHR, heightHR);

        posy += margin + heightHR;

        TextView titleRegistrar = ViewUtils.createTextView1(this, R.string.register_info, Color.argb(255,191,4,17), 2);
        ViewUtils.addSubview(titleRegistrar, login, dm.widthPixels/2 - widthField/2, posy, widthField, heightField);

        posy += margin + heightField;

        Button registrar = ViewUtils.createButton(this, R.string.register, R.drawable.cancel_button, Color.WHITE);

        registrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                register();
            }
        });
        ViewUtils.addSubview(registrar, login, dm.widthPixels/2 - widthField/2, posy, widthField, heightField);
        posy += margin + heightField;

        TextView titleOlvide = ViewUtils.createTextView2(this, R.string.forget, Color.BLUE);
        titleOlvide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                forgetPassword();
            }
        });
        ViewUtils.addSubview(titleOlvide, login, dm.widthPixels/2 - widthField/2, posy, widthField, heightField/2);

        posy += (heightField/2) + margin;

        // Centers the form vertically: with 1440 px, margin 36, field 144 and rule 18, posy ends
        // at 1278, so the form starts at 720 - 639 = 81.
        ViewUtils.addSubview(login, rl, 0, (dm.heightPixels/2) - posy/2, dm.widthPixels, posy);

    }

    private void checkParams(){

        List<String> errors = new ArrayList<String>();

        if (!UserManager.getSharedInstance().isEmailValid(email.getText().toString())){
            errors.add(getString(R.string.error_email)+"\n");
        }

        // Passwords shorter than six characters are rejected before any network call.
        if (password.getText().toString().length() < 6){
            errors.add(getString(R.string.error_pass)+"\n");
        }

        // A bad email and a short password can both be listed in one alert.
        if (errors.size() > 0){
            StringBuilder sb = new StringBuilder();
            for (String str : errors) {
                sb.append(str);
            }
            ViewUtils.createSimpleAlertDialog(this, getString(R.string.error_title_params), sb.toString());
        }
        else{
            checkOnlineCredentials();
        }
    }

    private void checkOnlineCredentials(){

        // Not cancelable, so the form cannot be used again until the background check answers.
        progressDialog = ProgressDialog.show(MainActivity.this, getString(R.string.checking_title), getString(R.string.checking_message), true, false);

        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                // Runs off the UI thread; a non-null alias is treated as a successful login.
                String alias = WebServices.getSharedInstance().checkLogin(email.getText().toString(), password.getText().toString());

                if (alias != null){

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //Stop waitDialog.
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    });

                    // Keeps the verified values and the server alias in UserManager, then asks it
                    // to save them for the next launch's checkRegistered.
                    UserManager.getSharedInstance().setEmail(email.getText().toString());
                    UserManager.getSharedInstance().setPassword(password.getText().toString());
                    UserManager.getSharedInstance().setAlias(alias);
                    UserManager.getSharedInstance().savePreferences(MainActivity.this);

                    //Start myWatchfacesActivity and close this activity.
                    Intent intent = new Intent(MainActivity.this, MyWatchfacesActivity.class);
                    // Called from the background thread, so the dismiss posted above may still be
                    // pending when this runs.
                    startActivity(intent);
                    finish();
                }
                else{
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //Stop waitDialog.
                            progressDialog.dismiss();
                            progressDialog = null;
                            ViewUtils.createSimpleAlertDialog(MainActivity.this, getString(R.string.checked_title), getString(R.string.checked_message));
                        }
                    });
                }
            }
        };

        Thread t = new Thread(runnable);
        t.start();
    }

    private void register(){
        // Finishing here means the back button on the next screen has no login screen beneath it.
        Intent intent = new Intent(this, RegisterActivity.class);
        startActivity(intent);
        finish();
    }

    private void forgetPassword(){
        // ForgetPassActivity restarts MainActivity on back, since this screen is finished.
        Intent intent = new Intent(this, ForgetPassActivity.class);
        startActivity(intent);
        finish();
    }

    private void createWelcomeElements() {

        int margin = dm.heightPixels/40;

        int posy = margin;

        RelativeLayout login = new RelativeLayout(this);

        int widthField = (int)(dm.widthPixels*0.6f);
        // The welcome text is twice as tall as the login fields, one fifth of rl's height.
        int heightField = dm.heightPixels/5;

        int widthHR = (int)(dm.widthPixels*0.8f);
        int heightHR = margin/2;

        View hr1 = ViewUtils.createHR(this);
        ViewUtils.addSubview(hr1, login, dm.widthPixels/2 - widthHR/2, posy, widthHR, heightHR);

        posy += margin + heightHR;

        // The welcome string and the stored alias are shown on two lines.
        TextView titleRegistrar = ViewUtils.createTextView1(
                this, getString(R.string.welcome) + "\n" + UserManager.getSharedInstance().getAlias(),
                Color.argb(255,91,176,230));
        ViewUtils.addSubview(titleRegistrar, login, dm.widthPixels/2 - widthField/2, posy, widthField, heightField);

        posy += margin + heightField;

        View hr2 = ViewUtils.createHR(this);
        ViewUtils.addSubview(hr2, login, dm.widthPixels/2 - widthHR/2, posy, widthHR, heightHR);

        posy += margin + heightHR;

        // Centered vertically the same way as the login form, using the accumulated posy as its
        // height.
        ViewUtils.addSubview(login, rl, 0, (dm.heightPixels/2) - posy/2, dm.widthPixels, posy);

    }
}
