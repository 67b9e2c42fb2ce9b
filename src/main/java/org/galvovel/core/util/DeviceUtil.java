/*
 * Device descriptors: a fixed channel name, the model as alias, and the last error passed through
 * from LogUtil.
 */
package org.galvovel.core.util;

import android.content.Context;
import android.os.Build;

import net.ralmero.LogUtil;

public class DeviceUtil {
    public static String getChannel(Context context) {
        // Always the constant "default".
        return "default";
    }

    public static String getAlias(Context context) {
        return Build.MODEL;
    }

    /** The last error that the tunnel recorded through LogUtil, or null. */
    public static String getLastError(Context context) {
        return LogUtil.getLastError();
    }
}
