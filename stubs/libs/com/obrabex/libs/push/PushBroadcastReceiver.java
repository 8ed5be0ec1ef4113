/* Stand-in for the maker's push library (com.obrabex.libs.push): a small working replacement. */
package com.obrabex.libs.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the push service on any broadcast it is registered for (e.g. BOOT_COMPLETED); the
 * service polls once and schedules its next poll.
 */
public abstract class PushBroadcastReceiver extends BroadcastReceiver {

    protected abstract Class<?> getServiceClass();

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, getServiceClass()));
    }
}
