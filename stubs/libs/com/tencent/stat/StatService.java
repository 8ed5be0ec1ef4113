/* Stand-in for the Tencent MTA statistics SDK (com.tencent.stat): records every call in the log, sends nothing. */
package com.tencent.stat;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.Properties;

public class StatService {

    private static final String LOG_TAG = "StatService";

    /**
     * Never throws here, unlike the MTA SDK, which throws MtaSDkException when it cannot start.
     */
    public static void startStatService(Context context, String appKey, String sdkVersion) throws MtaSDkException {
        Log.i(LOG_TAG, "start, appKey " + appKey + ", version " + sdkVersion);
    }

    public static void onResume(Context context) {
        Log.i(LOG_TAG, "resume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.i(LOG_TAG, "pause " + context.getClass().getSimpleName());
    }

    public static void trackCustomEvent(Context context, String eventId, String... args) {
        Log.i(LOG_TAG, "event " + eventId + " " + Arrays.toString(args));
    }

    public static void trackCustomKVEvent(Context context, String eventId, Properties properties) {
        Log.i(LOG_TAG, "event " + eventId + " " + properties);
    }

    public static void reportException(Context context, Throwable t) {
        Log.e(LOG_TAG, "exception", t);
    }
}
