/*
 * Writes info and error lines to the Android log under one tag. The error method also records the
 * throwable's text, which getLastError returns until the next error replaces it.
 */
package net.ralmero;

import android.util.Log;

/**
 * The tunnel's log. The last error it logs is kept for DeviceUtil.getLastError.
 */
public class LogUtil {
    private static final String TAG = "Tunnel";
    private static volatile String lastError;

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void error(Throwable e) {
        lastError = String.valueOf(e);
        Log.e(TAG, lastError, e);
    }

    public static String getLastError() {
        return lastError;
    }
}
