/* Stand-in for the ShareSDK social sharing SDK (cn.sharesdk): offers the platforms and reports each share as done; nothing leaves the device. */
package cn.sharesdk.framework;

import android.graphics.Bitmap;

public abstract class Platform {

    /** The action reported to PlatformActionListener for a share. */
    public static final int ACTION_SHARE = 1;

    public abstract String getName();

    /** What a platform shares; each platform's ShareParams extends this. */
    public static class ShareParams {
        public String title;
        public String text;
        public String url;
        public String titleUrl;
        public String site;
        public String siteUrl;
        public String imageUrl;
        public String comment;
        public Bitmap imageData;
        public int shareType;
    }
}
