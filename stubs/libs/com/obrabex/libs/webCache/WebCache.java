/* Stand-in for the maker's web cache library (com.obrabex.libs.webCache): a small working replacement. */
package com.obrabex.libs.webCache;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obrabex.libs.common.util.StringUtil;
import com.obrabex.libs.common.util.SwitchLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * A named disk cache of URLs: one directory per name, one file per url (named by the url's md5).
 * At most Settings.capacity files are kept; the least recently used go first. Callbacks run on
 * the main thread.
 */
public class WebCache {
    /** The server answered with an error status. */
    private static final int FAIL_HTTP = 1;
    /** The network failed. */
    private static final int FAIL_NETWORK = 2;

    private static final Map<String, WebCache> INSTANCES = new HashMap<String, WebCache>();

    public static class Settings {
        public int capacity = 100;
        /** Connect and read timeout in ms. */
        public int timeout = 10000;
    }

    public interface GetCallback {
        void onProgress(String url, int progressPercent, Object param);

        void onFail(String url, int reason, Object param);

        void onDone(String url, File file, Object param);
    }

    private File _dir;
    private Settings _settings = new Settings();

    private WebCache(File dir) {
        _dir = dir;
    }

    public static synchronized WebCache getInstance(Context ctx, String name) {
        File dir = new File(ctx.getCacheDir(), "webcache/" + name);
        WebCache cache = INSTANCES.get(dir.getPath());
        if (cache == null) {
            cache = new WebCache(dir);
            INSTANCES.put(dir.getPath(), cache);
        }
        return cache;
    }

    public void setup(Settings s) {
        _settings = s;
    }

    /**
     * Answers with the cached file unless skipCache is set or there is none; otherwise downloads
     * url, reporting progress in percent. cb may be null; param is handed back unchanged.
     */
    public void get(final String url, final GetCallback cb, final Object param, final boolean skipCache) {
        new Thread() {
            public void run() {
                File file = new File(_dir, StringUtil.md5sum(url));
                if (!skipCache && file.exists()) {
                    file.setLastModified(System.currentTimeMillis());
                    postDone(cb, url, file, param);
                } else {
                    download(url, file, cb, param);
                }
            }
        }.start();
    }

    private void download(final String url, File file, final GetCallback cb, final Object param) {
        int reason = FAIL_NETWORK;
        File tmp = null;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(_settings.timeout);
            conn.setReadTimeout(_settings.timeout);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                reason = FAIL_HTTP;
            } else {
                _dir.mkdirs();
                tmp = File.createTempFile("get", ".tmp", _dir.getParentFile());
                long total = conn.getContentLength();
                InputStream in = conn.getInputStream();
                OutputStream out = new FileOutputStream(tmp);
                byte[] buf = new byte[8192];
                long done = 0;
                int lastPercent = -1;
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    done += n;
                    final int percent = total > 0 ? (int) (done * 100 / total) : -1;
                    if (percent != lastPercent && cb != null) {
                        lastPercent = percent;
                        post(new Runnable() {
                            public void run() {
                                cb.onProgress(url, percent, param);
                            }
                        });
                    }
                }
                out.close();
                in.close();
                if (tmp.renameTo(file)) {
                    evict();
                    postDone(cb, url, file, param);
                    return;
                }
            }
        } catch (IOException e) {
            SwitchLogger.e(e);
        }
        if (tmp != null) {
            tmp.delete();
        }
        final int failReason = reason;
        if (cb != null) {
            post(new Runnable() {
                public void run() {
                    cb.onFail(url, failReason, param);
                }
            });
        }
    }

    /**
     * Deletes the least recently used files past capacity.
     */
    private synchronized void evict() {
        File[] files = _dir.listFiles();
        if (files == null || files.length <= _settings.capacity) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (int i = 0; i < files.length - _settings.capacity; i++) {
            files[i].delete();
        }
    }

    private static void postDone(final GetCallback cb, final String url, final File file, final Object param) {
        if (cb != null) {
            post(new Runnable() {
                public void run() {
                    cb.onDone(url, file, param);
                }
            });
        }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
