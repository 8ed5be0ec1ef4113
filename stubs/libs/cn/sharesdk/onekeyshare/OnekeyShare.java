/* Stand-in for the ShareSDK social sharing SDK (cn.sharesdk): offers the platforms and reports each share as done; nothing leaves the device. */
package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

/**
 * Lets the user pick a platform, fills that platform's ShareParams from the text, title and url,
 * passes them through the customize callback and reports the share as complete.
 */
public class OnekeyShare {

    private String _text;
    private String _title;
    private String _url;
    private ShareContentCustomizeCallback _customizeCallback;
    private PlatformActionListener _callback;

    public void setText(String text) {
        _text = text;
    }

    public void setTitle(String title) {
        _title = title;
    }

    public void setUrl(String url) {
        _url = url;
    }

    /** There is no edit page here: every share goes out directly. */
    public void setSilent(boolean silent) {
    }

    public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
        _customizeCallback = callback;
    }

    public void setCallback(PlatformActionListener callback) {
        _callback = callback;
    }

    public void show(Context context) {
        final Platform[] platforms = { new Wechat(), new WechatMoments(), new QZone() };
        final Platform.ShareParams[] params = {
                new Wechat.ShareParams(), new WechatMoments.ShareParams(), new QZone.ShareParams() };
        new AlertDialog.Builder(context)
                .setTitle("分享到")
                .setItems(new String[] { "微信好友", "微信朋友圈", "QQ空间" }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        share(platforms[which], params[which]);
                    }
                })
                .show();
    }

    private void share(Platform platform, Platform.ShareParams sp) {
        sp.text = _text;
        sp.title = _title;
        sp.url = _url;
        sp.titleUrl = _url;
        _customizeCallback.onShare(platform, sp);
        // Only onComplete is ever reached here, with an empty result map. In ShareSDK, a share
        // that fails or is cancelled reports through onError or onCancel instead, but this stub
        // never calls either.
        _callback.onComplete(platform, Platform.ACTION_SHARE, new HashMap<String, Object>());
    }
}
