/* Stand-in for the Tencent MTA statistics SDK (com.tencent.stat): records every call in the log, sends nothing. */
package com.tencent.stat;

import android.util.Log;

public class StatConfig {

    private static final String LOG_TAG = "StatConfig";

    public static void setDebugEnable(boolean enable) {
        Log.i(LOG_TAG, "debug " + enable);
    }

    public static void setAutoExceptionCaught(boolean caught) {
        Log.i(LOG_TAG, "auto exception caught " + caught);
    }

    public static void setStatSendStrategy(StatReportStrategy strategy) {
        Log.i(LOG_TAG, "send strategy " + strategy);
    }
}
