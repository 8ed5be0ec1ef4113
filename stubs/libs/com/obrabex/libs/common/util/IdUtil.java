/* Stand-in for the maker's common library (com.obrabex.libs.common): a small working replacement. */
package com.obrabex.libs.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A per-install device id: generated once, then kept in the app's SharedPreferences.
 */
public final class IdUtil {

    public static synchronized String getDeviceUniqueId(Context ctx) {
        SharedPreferences pref = ctx.getSharedPreferences("device_unique_id", Context.MODE_PRIVATE);
        String id = pref.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            pref.edit().putString("id", id).commit();
        }
        return id;
    }
}
