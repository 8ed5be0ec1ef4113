/* Stand-in for the maker's common library (com.obrabex.libs.common): a small working replacement. */
package com.obrabex.libs.common.task;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.obrabex.libs.common.util.SwitchLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads url on a worker thread into savePath (relative to the external storage root, or to
 * the app's files directory when none is mounted), naming the file after the url. The listener
 * is called on the main thread. A file already downloaded succeeds at once.
 */
public class Downloader {
    /** The server answered with an error status. */
    private static final int ERR_HTTP = 1;
    /** Network or file failure. */
    private static final int ERR_IO = 2;

    public interface IDownloadListener {
        void onStart();

        void onProgress(long downloaded, long total);

        void onSuccess(String downloadFile);

        void onError(int errCode);

        void onPause();
    }

    private Context _ctx;
    private String _url;
    private String _savePath;
    private IDownloadListener _listener;
    private Handler _handler = new Handler(Looper.getMainLooper());

    public Downloader(Context ctx, String url, String savePath, IDownloadListener l) {
        _ctx = ctx;
        _url = url;
        _savePath = savePath;
        _listener = l;
    }

    public void run() {
        new Thread() {
            public void run() {
                download();
            }
        }.start();
    }

    private void download() {
        File root = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? Environment.getExternalStorageDirectory() : _ctx.getFilesDir();
        File dir = new File(root, _savePath);
        final File file = new File(dir, _url.substring(_url.lastIndexOf('/') + 1));
        _handler.post(new Runnable() {
            public void run() {
                _listener.onStart();
            }
        });
        if (file.exists()) {
            postSuccess(file);
            return;
        }
        File part = null;
        try {
            dir.mkdirs();
            HttpURLConnection conn = (HttpURLConnection) new URL(_url).openConnection();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                postError(ERR_HTTP);
                return;
            }
            final long total = conn.getContentLength();
            part = File.createTempFile(file.getName(), ".part", dir);
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(part);
            byte[] buf = new byte[16384];
            long done = 0;
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                done += n;
                final long downloaded = done;
                _handler.post(new Runnable() {
                    public void run() {
                        _listener.onProgress(downloaded, total);
                    }
                });
            }
            out.close();
            in.close();
            if (!part.renameTo(file)) {
                throw new IOException("cannot rename " + part + " to " + file);
            }
            postSuccess(file);
        } catch (IOException e) {
            SwitchLogger.e(e);
            if (part != null) {
                part.delete();
            }
            postError(ERR_IO);
        }
    }

    private void postSuccess(final File file) {
        _handler.post(new Runnable() {
            public void run() {
                _listener.onSuccess(file.getAbsolutePath());
            }
        });
    }

    private void postError(final int errCode) {
        _handler.post(new Runnable() {
            public void run() {
                _listener.onError(errCode);
            }
        });
    }
}
