/*
 * Shows a centered form with a title, an email field and a button that asks the server to send the
 * account's password. Tapping the button validates the email through UserManager. If it is
 * invalid, an alert lists the errors. Otherwise a blocking progress dialog appears while a
 * background thread calls WebServices.receivePassword, and then, back on the UI thread, the dialog
 * is dismissed and a confirmation alert is shown. The layout uses the rl container and dm metrics
 * prepared by GenericActivity.onCreate, and the back button returns to MainActivity and closes
 * this screen.
 */
package com.ralrerix.watchfaces;

import android.app.ProgressDialog;
import android.content.Intent;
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

public class ForgetPassActivity extends GenericActivity{

    private EditText email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must follow super.onCreate, which fills dm and creates rl; both are read while building
        // the form.
        createElements();
    }

    private void createElements(){

        // A local margin of one fortieth of the available height, hiding the inherited margin
        // field (one twentieth); with 1600 px available this gives 40 px.
        int margin = dm.heightPixels/40;

        // posy grows as each view is placed, so its final value is the total height of the form.
        int posy = margin;

        RelativeLayout form = new RelativeLayout(this);

        int widthField = (int)(dm.widthPixels*0.6f);
        int heightField = dm.heightPixels/10;

        int widthTitle = dm.widthPixels - (margin * 2);
        TextView title = ViewUtils.createTextView1(this, R.string.title_forget, Color.argb(255,91,176,230), 4);
        // The title spans the width minus two margins and is twice a field's height, so its x
        // works out to exactly one margin.
        ViewUtils.addSubview(title, form, dm.widthPixels/2 - widthTitle/2, posy, widthTitle, heightField * 2);

        posy += heightField * 2 + margin;

        email = ViewUtils.createEditText(this, R.string.hint_email);
        ViewUtils.addSubview(email, form, dm.widthPixels/2 - widthField/2, posy, widthField, heightField);

        posy += margin + heightField;

        Button receive = ViewUtils.createButton(this, R.string.receive_pass, R.drawable.ok_buton, Color.WHITE);
        receive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkParams();
            }
        });
        ViewUtils.addSubview(receive, form, dm.widthPixels/2 - widthField/2, posy, widthField, heightField);

        posy += margin + heightField;

        // Centers the form vertically inside rl: with 1600 px, margin 40 and field height 160,
        // posy ends at 40 + 360 + 200 + 200 = 800, so the form starts at 800 - 400 = 400.
        ViewUtils.addSubview(form, rl, 0, (dm.heightPixels/2) - posy/2, dm.widthPixels, posy);

    }

    private void checkParams(){

        List<String> errors = new ArrayList<String>();

        // The email format is the only local check before the request is sent.
        if (!UserManager.getSharedInstance().isEmailValid(email.getText().toString())){
            errors.add(getString(R.string.error_email)+"\n");
        }

        // Each error already ends with a newline, so several would stack as lines of one alert.
        if (errors.size() > 0){
            StringBuilder sb = new StringBuilder();
            for (String str : errors) {
                sb.append(str);
            }
            ViewUtils.createSimpleAlertDialog(this, getString(R.string.error_title_params), sb.toString());
        }
        else{
            receivePassword();
        }
    }

    private void receivePassword() {

        // The dialog is indeterminate and not cancelable, and it is stored in the inherited field
        // so GenericActivity.onDestroy can dismiss it if the screen goes away first.
        progressDialog = ProgressDialog.show(ForgetPassActivity.this, getString(R.string.title_receive), getString(R.string.message_receive), true, false);

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Runs off the UI thread; the same confirmation follows whatever this call
                // returns.
                WebServices.getSharedInstance().receivePassword(email.getText().toString());
                // Dialog changes must happen on the UI thread, so they are posted back here.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        progressDialog = null;
                        ViewUtils.createSimpleAlertDialog(ForgetPassActivity.this, getString(R.string.title_sent_password), getString(R.string.message_sent_password));
                    }
                });
            }
        };

        Thread t = new Thread(runnable);
        t.start();
    }

    //region "Overrides"
    @Override
    public void onBackPressed() {
        // Restarts MainActivity explicitly, because MainActivity finished itself when it opened
        // this screen.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }
    //endregion "Overrides"

}
