/*
 * A version record with JSON conversion both ways. fromJson defaults a missing versionCode to 0
 * and missing strings to empty text, and toJson writes the same four keys, so AppSettings can
 * store the record and read it back.
 */
package org.galvovel.core.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The newest version that the server knows, and where to download it.
 */
public class VersionInfo {
    public int versionCode;
    public String versionName;
    public String description;
    public String url;

    public static VersionInfo fromJson(JSONObject json) {
        VersionInfo info = new VersionInfo();
        info.versionCode = json.optInt("versionCode");
        info.versionName = json.optString("versionName", "");
        info.description = json.optString("description", "");
        info.url = json.optString("url", "");
        return info;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("versionCode", versionCode).put("versionName", versionName)
                .put("description", description).put("url", url);
    }
}
