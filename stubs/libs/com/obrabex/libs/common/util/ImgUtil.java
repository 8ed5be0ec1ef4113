/* Stand-in for the maker's common library (com.obrabex.libs.common): a small working replacement. */
package com.obrabex.libs.common.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.Charset;

public class ImgUtil {
    private Context _ctx;

    public ImgUtil(Context ctx) {
        _ctx = ctx;
    }

    /**
     * Returns at once the local path kept for url (one file per url). In the background the file
     * is downloaded if it is not there yet, then shown in view (which may be null) on the main
     * thread.
     */
    public String asyncSetImg(final ImageView view, final String url) {
        final File file = new File(_ctx.getDir("img", Context.MODE_PRIVATE), StringUtil.md5sum(url));
        new Thread() {
            public void run() {
                if (!file.exists() && !download(url, file)) {
                    return;
                }
                if (view != null) {
                    final Bitmap bm = getSuitableBitmap(file);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            view.setImageBitmap(bm);
                        }
                    });
                }
            }
        }.start();
        return file.getAbsolutePath();
    }

    /**
     * Decodes file, sampled down until it fits the screen. Null if it cannot be decoded.
     */
    public static Bitmap getSuitableBitmap(File file) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), opts);
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        int sample = 1;
        while (opts.outWidth / sample > dm.widthPixels || opts.outHeight / sample > dm.heightPixels) {
            sample *= 2;
        }
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        return BitmapFactory.decodeFile(file.getPath(), opts);
    }

    /**
     * The image type from the file's magic bytes: the constants "GIF", "JPG", "PNG", "BMP" or
     * "WEBP"; null if unknown or unreadable.
     */
    public static String getImgTypeFromFile(File file) {
        byte[] b = new byte[12];
        int n;
        try {
            InputStream in = new FileInputStream(file);
            n = in.read(b);
            in.close();
        } catch (IOException e) {
            return null;
        }
        String head = new String(b, 0, Math.max(n, 0), Charset.forName("ISO-8859-1"));
        if (head.startsWith("GIF8")) {
            return "GIF";
        } else if (head.startsWith("\u00ff\u00d8")) {
            return "JPG";
        } else if (head.startsWith("\u0089PNG")) {
            return "PNG";
        } else if (head.startsWith("BM")) {
            return "BMP";
        } else if (head.startsWith("RIFF") && head.startsWith("WEBP", 8)) {
            return "WEBP";
        }
        return null;
    }

    private static boolean download(String url, File file) {
        File tmp = null;
        try {
            tmp = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
            InputStream in = new URL(url).openConnection().getInputStream();
            OutputStream out = new FileOutputStream(tmp);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            out.close();
            in.close();
            return tmp.renameTo(file);
        } catch (IOException e) {
            SwitchLogger.e(e);
            if (tmp != null) {
                tmp.delete();
            }
            return false;
        }
    }
}
