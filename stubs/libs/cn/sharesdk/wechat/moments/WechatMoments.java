/* Stand-in for the ShareSDK social sharing SDK (cn.sharesdk): offers the platforms and reports each share as done; nothing leaves the device. */
package cn.sharesdk.wechat.moments;

import cn.sharesdk.framework.Platform;

public class WechatMoments extends Platform {

    @Override
    public String getName() {
        return "WechatMoments";
    }

    public static class ShareParams extends Platform.ShareParams {
    }
}
