/*
 * Collects an email, password and alias on a vertically centred form and checks them locally. When
 * they pass, it registers the account on a background thread through WebServices. The reply string
 * picks the outcome. On success, the three values are stored in the UserManager singleton, saved
 * to preferences, and the user moves on to MyWatchfacesActivity. Every other reply, including
 * null, ends in an error dialog. The back key opens MainActivity and closes this screen.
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

public class RegisterActivity extends GenericActivity
{
    /**
     * These fields are read by checkParams, again when the account request is sent, and once more
     * when a successful result is stored.
     */
    private EditText email;
    private EditText password;
    private EditText alias;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        createElements();
    }

    private void createElements()
    {
        // All rows are built inside their own RelativeLayout, with posy as a running cursor. Each
        // field is 60% of the width and horizontally centred. For a 900x1600 screen the rows are
        // 540x160 at x = 180, with a 40 px margin between them.
        int margin = dm.heightPixels / 40;
        int posy = margin;
        RelativeLayout register = new RelativeLayout(this);
        int widthField = (int)(dm.widthPixels * 0.6f);
        int heightField = dm.heightPixels / 10;
        TextView title = ViewUtils.createTextView1(this, R.string.title_register, Color.argb(255, 91, 176, 230), 2);
        ViewUtils.addSubview(title, register, (dm.widthPixels / 2) - (widthField / 2), posy, widthField, heightField);

        // Each step moves the cursor by one margin plus one row. In the 1600 px example the title
        // sits at 40, email at 240, password at 440, alias at 640 and the button at 840.
        posy +=  margin + heightField;
        email = ViewUtils.createEditText(this, R.string.hint_email);
        ViewUtils.addSubview(email, register, (dm.widthPixels / 2) - (widthField / 2), posy, widthField, heightField);

        posy +=  margin + heightField;
        password = ViewUtils.createEditTextPassword(this, R.string.hint_pass);
        ViewUtils.addSubview(password, register, (dm.widthPixels / 2) - (widthField / 2), posy, widthField, heightField);

        posy +=  margin + heightField;
        alias = ViewUtils.createEditText(this, R.string.hint_alias);
        ViewUtils.addSubview(alias, register, (dm.widthPixels / 2) - (widthField / 2), posy, widthField, heightField);

        posy +=  margin + heightField;
        Button create = ViewUtils.createButton(this, R.string.create_account, R.drawable.ok_buton, Color.WHITE);
        create.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                checkParams();
            }
        });
        ViewUtils.addSubview(create, register, (dm.widthPixels / 2) - (widthField / 2), posy, widthField, heightField);

        posy +=  margin + heightField;
        // After the last step, posy equals the form's total height (1040 in the example).
        // Offsetting by half of it centres the block vertically, placing it at y = 800 - 520 =
        // 280.
        ViewUtils.addSubview(register, rl, 0, (dm.heightPixels / 2) - (posy / 2), dm.widthPixels, posy);
    }

    private void checkParams()
    {
        // Every failing check is collected, so the user sees all problems in one dialog instead of
        // one at a time.
        List<String> errors = new ArrayList<>();

        if(!UserManager.getSharedInstance().isEmailValid(email.getText().toString()))
        {
            // Each message ends with a newline, so the joined text shows one error per line.
            errors.add(getString(R.string.error_email) + "\n");
        }

        // Passwords shorter than 6 characters are rejected; exactly 6 passes. Aliases must have at
        // least 4 characters.
        if(password.getText().toString().length() < 6)
        {
            errors.add(getString(R.string.error_pass) + "\n");
        }

        if(alias.getText().toString().length() < 4)
        {
            errors.add(getString(R.string.error_alias) + "\n");
        }

        if(errors.size() > 0)
        {
            StringBuilder sb = new StringBuilder();
            for (String s : errors)
            {
                sb.append(s);
            }

            ViewUtils.createSimpleAlertDialog(this, getString(R.string.error_title_params), sb.toString());
        }
        else
        {
            createAccount();
        }
    }

    private void createAccount()
    {
        // This dialog stays up until one of the result branches below dismisses it on the UI
        // thread.
        progressDialog = ProgressDialog.show(this, getString(R.string.creating_title), getString(R.string.creating_message), true, false);

        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                // The request runs off the UI thread. Its string result is compared
                // case-insensitively, so "success" also counts as success.
                String result = WebServices.getSharedInstance().createAccount(email.getText().toString(), password.getText().toString(), alias.getText().toString());
                // A null result gets the same generic message as an unrecognised reply.
                if(result == null)
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            progressDialog.dismiss();
                            progressDialog = null;

                            ViewUtils.createSimpleAlertDialog(RegisterActivity.this, getString(R.string.created_error_title), getString(R.string.created_error_response));
                        }
                    });
                }
                else
                {
                    if(result.equalsIgnoreCase("SUCCESS"))
                    {
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                progressDialog.dismiss();
                                progressDialog = null;

                                // Credentials are stored only after the server confirms.
                                // savePreferences persists them before the next screen opens.
                                UserManager.getSharedInstance().setEmail(email.getText().toString());
                                UserManager.getSharedInstance().setPassword(password.getText().toString());
                                UserManager.getSharedInstance().setAlias(alias.getText().toString());
                                UserManager.getSharedInstance().savePreferences(RegisterActivity.this);

                                Intent intent = new Intent(RegisterActivity.this, MyWatchfacesActivity.class);
                                startActivity(intent);
                                // The registration screen is closed, so back from the watch list
                                // does not return to the form.
                                finish();
                            }
                        });
                    }
                    else if(result.equalsIgnoreCase("ERROR_EMAIL_EXISTS"))
                    {
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                progressDialog.dismiss();
                                progressDialog = null;

                                ViewUtils.createSimpleAlertDialog(RegisterActivity.this, getString(R.string.created_error_title), getString(R.string.created_error_email));
                            }
                        });
                    }
                    else if(result.equalsIgnoreCase("ERROR_ALIAS_EXISTS"))
                    {
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                progressDialog.dismiss();
                                progressDialog = null;

                                ViewUtils.createSimpleAlertDialog(RegisterActivity.this, getString(R.string.created_error_title), getString(R.string.created_error_alias));
                            }
                        });
                    }
                    else
                    {
                        // Any reply other than the known codes shows the generic response error.
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                progressDialog.dismiss();
                                progressDialog = null;

                                ViewUtils.createSimpleAlertDialog(RegisterActivity.this, getString(R.string.created_error_title), getString(R.string.created_error_response));
                            }
                        });
                    }
                }
            }
        };

        Thread thread = new Thread(runnable);
        thread.start();
    }

    @Override
    public void onBackPressed()
    {
        // Back always opens MainActivity and then closes this screen, rather than just finishing.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }
}
