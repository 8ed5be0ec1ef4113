/* Stand-in for the ShareSDK social sharing SDK (cn.sharesdk): offers the platforms and reports each share as done; nothing leaves the device. */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

    /** Nothing to set up: the stand-in has no platform accounts or keys. */
    public static void initSDK(Context context) {
    }
}
