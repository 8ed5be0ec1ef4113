/* Stand-in for the ShareSDK social sharing SDK (cn.sharesdk): offers the platforms and reports each share as done; nothing leaves the device. */
package cn.sharesdk.tencent.qzone;

import cn.sharesdk.framework.Platform;

public class QZone extends Platform {

    @Override
    public String getName() {
        return "QZone";
    }

    public static class ShareParams extends Platform.ShareParams {
    }
}
