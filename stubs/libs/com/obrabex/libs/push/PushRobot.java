/* Stand-in for the maker's push library (com.obrabex.libs.push): a small working replacement. */
package com.obrabex.libs.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Keeps the push parameters in SharedPreferences and starts the push service, which then
 * schedules its own next poll.
 */
public final class PushRobot {

    private static final String PREFS = "com.obrabex.libs.push";
    // One preference per message url parameter; a null value is simply not stored.
    private static final String PARAM_PREFS = "com.obrabex.libs.push.param";

    public static PushParam getPushParam(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        PushParam param = new PushParam();
        param.setMsgUrl(prefs.getString("msgUrl", null));
        param.setMsgInterval(prefs.getLong("msgInterval", param.getMsgInterval()));
        param.setIgnoreIntervalLimit(prefs.getBoolean("ignoreIntervalLimit", false));
        for (Map.Entry<String, ?> entry : context.getSharedPreferences(PARAM_PREFS, Context.MODE_PRIVATE).getAll().entrySet()) {
            param.getMsgUrlParam().put(entry.getKey(), (String) entry.getValue());
        }
        return param;
    }

    public static void run(Context context, Class<? extends PushService> serviceClass, PushParam param) {
        save(context, param);
        context.startService(new Intent(context, serviceClass));
    }

    static void save(Context context, PushParam param) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("msgUrl", param.getMsgUrl())
                .putLong("msgInterval", param.getMsgInterval())
                .putBoolean("ignoreIntervalLimit", param.isIgnoreIntervalLimit())
                .commit();
        SharedPreferences.Editor editor = context.getSharedPreferences(PARAM_PREFS, Context.MODE_PRIVATE).edit().clear();
        for (Map.Entry<String, String> entry : param.getMsgUrlParam().entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.commit();
    }
}
