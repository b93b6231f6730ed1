/*
 * Holds the user's alias, email and password, plus two storage-permission flags, in one
 * process-wide instance created on first use. savePreferences writes the three credentials to the
 * private watchfaces.pref file, and closeSession removes the same keys from it while leaving the
 * in-memory fields as they are.
 */
package com.ralrerix.watchfaces.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Patterns;

public class UserManager {

    private static UserManager _sharedInstance;

    private String alias;
    private String email;
    private String password;
    private boolean isReadExternalStorageEnabled = false;
    private boolean isWriteExternalStorageEnabled = false;

    public static UserManager getSharedInstance() {
        // Created on the first call and never reset, so every caller shares the same fields for
        // the life of the process.
        if (_sharedInstance == null)
            _sharedInstance = new UserManager();
        return _sharedInstance;
    }

    public void setAlias(String pAlias) {
        alias = pAlias;
    }

    public String getAlias() {
        return alias;
    }

    public void setEmail(String pEmail) {
        email = pEmail;
    }

    public String getEmail() {
        return email;
    }

    public void setPassword(String pPassword) {
        password = pPassword;
    }

    public String getPassword() {
        return password;
    }

    public boolean isEmailValid(String email) {
        // The whole string must match Android's email pattern; a match on only part of it fails.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public void savePreferences(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("watchfaces.pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("alias", alias);
        editor.putString("email", email);
        editor.putString("password", password);
        // commit writes synchronously, so the values are on disk by the time this returns.
        editor.commit();
    }

    public void closeSession(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("watchfaces.pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Removes only the keys savePreferences writes; other entries in the file stay.
        editor.remove("alias");
        editor.remove("email");
        editor.remove("password");
        editor.commit();
    }

    /**
     * Both flags start false and are never saved to preferences, so they have to be set again in
     * each new process.
     */
    public boolean isReadExternalStorageEnabled() {
        return isReadExternalStorageEnabled;
    }

    public void setReadExternalStorageEnabled(boolean value) {
        isReadExternalStorageEnabled = value;
    }

    public boolean isWriteExternalStorageEnabled() {
        return isWriteExternalStorageEnabled;
    }

    public void setWriteExternalStorageEnabled(boolean value) {
        isWriteExternalStorageEnabled = value;
    }
}
