/* Stand-in for the maker's common library (com.obrabex.libs.common): a small working replacement. */
package com.obrabex.libs.common.util;

import android.util.Log;

/**
 * Log wrapper over android.util.Log that prints only after setPrintLog(true).
 */
public final class SwitchLogger {
    private static final String TAG = "SwitchLogger";
    private static volatile boolean printLog = false;

    public static void setPrintLog(boolean enable) {
        printLog = enable;
    }

    public static void d(String tag, String msg) {
        if (printLog) {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (printLog) {
            Log.e(tag, msg);
        }
    }

    public static void e(Throwable t) {
        if (printLog) {
            Log.e(TAG, Log.getStackTraceString(t));
        }
    }
}
