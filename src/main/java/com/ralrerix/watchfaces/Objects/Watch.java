package com.ralrerix.watchfaces.Objects;

import android.content.Context;
import android.graphics.Color;

import com.ralrerix.watchfaces.Utils.DownloaderManager;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.Scanner;

/**
 * One watch face of the community server. The list fields come with the server's list; the
 * configuration fields stay empty until loadConfiguration reads the downloaded configuration.
 */
public class Watch implements Serializable {

    private static final long serialVersionUID = 1L;

    public long id;
    public String description;
    /** Alias of the owner. */
    public String propietary;
    /** true for a square face, false for a round one. */
    public boolean factor;
    /** true for analog, false for digital. */
    public boolean type;
    public boolean isPublic;
    /** Only the owner may delete or share it. */
    public boolean editable;

    public String sphere;
    public String hands;
    public String widget;
    public String digitalType;
    public int digitalColor = Color.BLACK;

    /**
     * Reads a configuration in WatchSettings.getJSONData's format from DownloaderManager's storage.
     * Returns false when the file is missing or is not such a JSON object (factor and type are
     * required); the fields are then left as they were.
     */
    public boolean loadConfiguration(Context context, String filename) {
        try (Scanner scanner = new Scanner(DownloaderManager.getFileInExternalOrInternalStorage(context, filename), "UTF-8")) {
            JSONObject json = new JSONObject(scanner.useDelimiter("\\A").next());
            // Flags are ints: factor 1 is square, type 1 is analog. "public" is left out, since
            // it tells the state at upload and isPublic comes from the server's current list.
            boolean square = json.getInt("factor") == 1;
            type = json.getInt("type") == 1;
            factor = square;
            description = json.optString("description", description);
            sphere = json.optString("sphere", null);
            hands = json.optString("hands", null);
            widget = json.optString("widget", null);
            digitalType = json.optString("digitalType", null);
            digitalColor = json.optInt("digitalColor", Color.BLACK);
            return true;
        } catch (Exception e) {
            // Missing file, empty file or bad JSON.
            return false;
        }
    }
}
