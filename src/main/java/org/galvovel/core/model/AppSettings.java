/*
 * Gives typed access to one private preferences file through a process-wide singleton. Scalar
 * settings are read with defaults. The user, the version info and the location list are stored as
 * JSON strings that the model classes convert in both directions. Writes use commit, so they are
 * on disk when the setter returns. A stored string that is missing or does not parse reads as
 * null, or as an empty list for locations, and never throws.
 */
package org.galvovel.core.model;

import android.content.Context;
import android.content.SharedPreferences;

import net.pellafen.flashvpn.activity.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Everything the app keeps about the user, the locations and the server, in one preferences file.
 */
public class AppSettings {
    private static AppSettings instance;

    private final Context context;
    public final SharedPreferences preferences;

    private AppSettings(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    /**
     * Only the application context is kept, so the singleton never holds an activity; a different
     * application context replaces the instance.
     */
    public static synchronized AppSettings getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new AppSettings(app);
        }
        return instance;
    }

    public UserVo getUser() {
        JSONObject json = readJson("KEY_USER");
        return json == null ? null : UserVo.fromJson(json);
    }

    public void setUser(UserVo user) {
        try {
            // toJson declares the checked JSONException, which is rethrown unchecked.
            preferences.edit().putString("KEY_USER", user.toJson().toString()).commit();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public List<LocationItem> getLocations() {
        try {
            // Reads the array format that LocationItem.serialize produces, and defaults to an
            // empty array.
            return LocationItem.parse(new JSONArray(preferences.getString("KEY_LOCATION_LIST", "[]")));
        } catch (JSONException e) {
            return new ArrayList<>();
        }
    }

    public String getSelectedLocationId() {
        return preferences.getString("KEY_SELECTED_LOCATION_ID", null);
    }

    public String getSelectedLocationName() {
        return preferences.getString("KEY_SELECTED_LOCATION_NAME", null);
    }

    public void setSelectedLocation(String id, String name) {
        preferences.edit().putString("KEY_SELECTED_LOCATION_ID", id)
                .putString("KEY_SELECTED_LOCATION_NAME", name).commit();
    }

    public String getServerUrl() {
        // A stored URL overrides the server_url resource, which serves as the default.
        return preferences.getString("KEY_SERVER_URL", context.getString(R.string.server_url));
    }

    public VersionInfo getVersionInfo() {
        JSONObject json = readJson("KEY_VERSION_INFO");
        return json == null ? null : VersionInfo.fromJson(json);
    }

    public void setVersionInfo(VersionInfo info) {
        try {
            preferences.edit().putString("KEY_VERSION_INFO", info.toJson().toString()).commit();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean isSmartRouteOn() {
        return preferences.getBoolean("KEY_SMART_ROUTE", false);
    }

    public void setSmartRouteOn(boolean on) {
        preferences.edit().putBoolean("KEY_SMART_ROUTE", on).commit();
    }

    public boolean isInterstitialEnabled() {
        return preferences.getBoolean("KEY_INTERSTITIAL", true);
    }

    public int getSessionLimitSeconds() {
        // Each session limit falls back to its built-in default when no value is stored.
        return preferences.getInt("KEY_SESSION_LIMIT_SECONDS", 1500);
    }

    public int getSessionLimitMinutes() {
        return preferences.getInt("KEY_SESSION_LIMIT_MINUTES", 10);
    }

    public String getPhotoUrl() {
        return preferences.getString("KEY_PHOTO_URL", null);
    }

    public void setPhotoUrl(String url) {
        preferences.edit().putString("KEY_PHOTO_URL", url).commit();
    }

    /**
     * Older installs kept their values in the default preferences file: each value that this file
     * does not hold yet is carried over.
     */
    public void migrateOldData() {
        // Packagename_preferences is the file name that PreferenceManager uses for its default
        // preferences.
        SharedPreferences old = context.getSharedPreferences(context.getPackageName() + "_preferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        for (Map.Entry<String, ?> e : old.getAll().entrySet()) {
            Object v = e.getValue();
            // Values already in the new file win, so running the migration again changes nothing.
            if (preferences.contains(e.getKey())) {
                continue;
            }
            // Only string, boolean, int and long values are copied; other types are skipped.
            if (v instanceof String) editor.putString(e.getKey(), (String) v);
            else if (v instanceof Boolean) editor.putBoolean(e.getKey(), (Boolean) v);
            else if (v instanceof Integer) editor.putInt(e.getKey(), (Integer) v);
            else if (v instanceof Long) editor.putLong(e.getKey(), (Long) v);
        }
        editor.commit();
    }

    private JSONObject readJson(String key) {
        String s = preferences.getString(key, null);
        try {
            return s == null ? null : new JSONObject(s);
        } catch (JSONException e) {
            return null;
        }
    }
}
