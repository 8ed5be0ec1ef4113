/*
 * Names SGBPushService as the service this push broadcast receiver hands its work to.
 */
package com.obrabex.apps.shiguangbao.push;

import com.obrabex.libs.push.PushBroadcastReceiver;

public class SGBPushBroadcastReceiver extends PushBroadcastReceiver {

    @Override
    protected Class<?> getServiceClass() {
        return SGBPushService.class;
    }

}
