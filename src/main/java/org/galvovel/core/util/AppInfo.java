/*
 * Static helpers for install identity: a device id created on first use and stored in AppSettings'
 * preferences, the manufacturer text, and the installed version code.
 */
package org.galvovel.core.util;

import android.content.Context;
import android.os.Build;

import org.galvovel.core.model.AppSettings;

import java.util.UUID;

public class AppInfo {
    /** A stable id for this install, made once and kept in the settings. */
    public static String getDeviceId(Context context) {
        AppSettings settings = AppSettings.getInstance(context);
        String id = settings.preferences.getString("KEY_DEVICE_ID", null);
        if (id == null) {
            // Gives 32 hex characters: a random UUID with its dashes removed.
            id = UUID.randomUUID().toString().replace("-", "");
            settings.preferences.edit().putString("KEY_DEVICE_ID", id).commit();
        }
        return id;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }
}
