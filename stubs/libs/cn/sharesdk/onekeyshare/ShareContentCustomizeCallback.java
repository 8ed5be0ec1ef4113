/* Stand-in for the ShareSDK social sharing SDK (cn.sharesdk): offers the platforms and reports each share as done; nothing leaves the device. */
package cn.sharesdk.onekeyshare;

import cn.sharesdk.framework.Platform;

public interface ShareContentCustomizeCallback {

    void onShare(Platform platform, Platform.ShareParams paramsToShare);
}
