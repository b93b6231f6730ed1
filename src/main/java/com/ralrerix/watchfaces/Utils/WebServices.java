package com.ralrerix.watchfaces.Utils;

import android.graphics.Bitmap;
import android.util.Base64;

import com.ralrerix.watchfaces.Objects.Watch;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of the community server. Calls block, so callers run them off the UI thread. Requests
 * are POSTs of a JSON object (GETs for the public images); any failure, including an answer other
 * than 200, gives null or false.
 */
public class WebServices {

    private static WebServices _sharedInstance;

    /**
     * Base address of the server, ending in '/'.
     */
    private final String server = System.getProperty("watchfaces.server", "http://localhost:8080/");

    public static WebServices getSharedInstance() {
        if (_sharedInstance == null)
            _sharedInstance = new WebServices();
        return _sharedInstance;
    }

    /**
     * Returns the account's alias, or null when the server refuses the credentials.
     */
    public String checkLogin(String email, String password) {
        return text(post("login", false, "email", email, "password", password));
    }

    /**
     * Returns "SUCCESS", "ERROR_EMAIL_EXISTS" or "ERROR_ALIAS_EXISTS".
     */
    public String createAccount(String email, String password, String alias) {
        return text(post("register", false, "email", email, "password", password, "alias", alias));
    }

    /**
     * The server answers the same for unknown addresses.
     */
    public boolean receivePassword(String email) {
        return post("password", false, "email", email) != null;
    }

    public List<Watch> downloadMyWatches() {
        return watches(post("watches/mine", true), true);
    }

    /**
     * type is recent, most_downloaded, random or search; text is used by search only.
     */
    public List<Watch> downloadWatches(String type, String text) {
        return watches(post("watches/public", false, "order", type, "text", text), false);
    }

    public List<String> getPublicSpheres() {
        return names(get("images/spheres"));
    }

    /**
     * hand_hour_X, hand_min_X, hand_sec_X and circle_X for each set X.
     */
    public List<String> getPublicHands() {
        return names(get("images/hands"));
    }

    /**
     * Saves the public image called name into file.
     */
    public boolean downloadFile(File file, String name) {
        return save(get("images/" + name), file);
    }

    /**
     * Saves the "capture", "configuration" or "background" of watch id into file.
     */
    public boolean downloadFile(File file, String type, long id) {
        return save(post("watches/file", true, "id", String.valueOf(id), "type", type), file);
    }

    public boolean deleteWatch(Watch watch) {
        return post("watches/delete", true, "id", String.valueOf(watch.id)) != null;
    }

    public boolean shareWatch(Watch watch) {
        boolean success = post("watches/share", true, "id", String.valueOf(watch.id)) != null;
        if (success)
            watch.isPublic = true;
        return success;
    }

    /**
     * Stores the face being edited in WatchSettings as a new watch of the signed-in user.
     */
    public boolean uploadWatch() {
        WatchSettings settings = WatchSettings.getSharedInstance();
        String capture = png(settings.getCapture());
        String background = png(settings.getBitmapBackground());
        if (capture == null || background == null)
            return false;
        return post("watches/upload", true, "configuration", settings.getJSONData(),
                "capture", capture, "background", background) != null;
    }

    /**
     * keyValues are name, value pairs; signed adds the stored email and password.
     */
    private byte[] post(String path, boolean signed, String... keyValues) {
        try {
            JSONObject body = new JSONObject();
            if (signed) {
                body.put("email", UserManager.getSharedInstance().getEmail());
                body.put("password", UserManager.getSharedInstance().getPassword());
            }
            for (int i = 0; i + 1 < keyValues.length; i += 2)
                body.put(keyValues[i], keyValues[i + 1]);
            return request(path, body.toString());
        } catch (Exception e) {
            return null;
        }
    }

    private byte[] get(String path) {
        return request(path, null);
    }

    /**
     * Returns the answer's body, or null unless the server answered 200.
     */
    private byte[] request(String path, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(server + path).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; )
                data.write(buffer, 0, n);
            in.close();
            return data.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private static String text(byte[] data) {
        try {
            return data == null ? null : new String(data, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    private static List<String> names(byte[] data) {
        try {
            JSONArray array = new JSONArray(text(data));
            List<String> names = new ArrayList<>();
            for (int i = 0; i < array.length(); i++)
                names.add(array.getString(i));
            return names;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Entries carry id, description, propietary (owner alias), factor, type and isPublic. Only
     * the signed-in user's own watches (all when mine) are editable.
     */
    private static List<Watch> watches(byte[] data, boolean mine) {
        try {
            JSONArray array = new JSONArray(text(data));
            List<Watch> watches = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                Watch watch = new Watch();
                watch.id = item.getLong("id");
                watch.description = item.getString("description");
                watch.propietary = item.getString("propietary");
                watch.factor = item.getBoolean("factor");
                watch.type = item.getBoolean("type");
                watch.isPublic = item.getBoolean("isPublic");
                watch.editable = mine || watch.propietary.equals(UserManager.getSharedInstance().getAlias());
                watches.add(watch);
            }
            return watches;
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean save(byte[] data, File file) {
        if (data == null)
            return false;
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The bitmap as PNG in Base64, or null when there is none.
     */
    private static String png(Bitmap bitmap) {
        if (bitmap == null)
            return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
