/* Stand-in for the maker's common library (com.obrabex.libs.common): a small working replacement. */
package com.obrabex.libs.common.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.Map;

public final class ActivityUtil {

    /**
     * The application's manifest meta-data value for key, or null.
     */
    public static Object getMetaValue(Context ctx, String key) {
        try {
            Bundle metaData = ctx.getPackageManager().getApplicationInfo(
                    ctx.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? null : metaData.get(key);
        } catch (PackageManager.NameNotFoundException e) {
            SwitchLogger.e(e);
            return null;
        }
    }

    public static String getCurrentVersionName(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            SwitchLogger.e(e);
            return null;
        }
    }

    /**
     * Starts the activity in a new task, so a Service may call it.
     */
    public static void startApp(Context ctx, Class<?> activityClass) {
        Intent intent = new Intent(ctx, activityClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    /**
     * Starts packageName/className in a new task with every map entry as a String extra.
     */
    public static void startApp(Context ctx, String packageName, String className, Map<String, String> extras) {
        Intent intent = new Intent();
        intent.setClassName(packageName, className);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        for (Map.Entry<String, String> entry : extras.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        ctx.startActivity(intent);
    }
}
