/* Stand-in for the maker's upgrade library (com.obrabex.libs.upgrade): a small working replacement. */
package com.obrabex.libs.upgrade;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Shows the upgrade dialog made by the subclass. Upgrading downloads the package in the background,
 * reporting to the callback on the main thread, then opens the package installer. A forced upgrade
 * that is skipped or whose download fails ends the app through the callback.
 */
public abstract class UpgradeManager {

    private static final String LOG_TAG = UpgradeManager.class.getSimpleName();

    private Context _context;
    private UpgradeParam _param;
    private UpgradeCallback _callback;
    private Dialog _dialog;
    private Handler _handler = new Handler(Looper.getMainLooper());

    public UpgradeManager(Context context, UpgradeParam param, UpgradeCallback callback) {
        _context = context;
        _param = param;
        _callback = callback;
    }

    public void show() {
        _dialog = createDetailDialog();
        _dialog.show();
    }

    protected abstract Dialog createDetailDialog();

    protected Context getContext() {
        return _context;
    }

    protected UpgradeParam getParam() {
        return _param;
    }

    protected void chooseToUpgrade() {
        _dialog.dismiss();
        _callback.onDownloadStarted();
        new Thread() {
            @Override
            public void run() {
                try {
                    final File apk = download();
                    _handler.post(new Runnable() {
                        @Override
                        public void run() {
                            _callback.onComplete(UpgradeCallback.STATUS_SUCCESS);
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            _context.startActivity(intent);
                        }
                    });
                } catch (IOException e) {
                    Log.w(LOG_TAG, "download failed: " + e);
                    _handler.post(new Runnable() {
                        @Override
                        public void run() {
                            _callback.onComplete(UpgradeCallback.STATUS_FAILED);
                            if (_param.getUpgradeType() == UpgradeParam.UPGRADE_FORCED) {
                                _callback.exitApp();
                            }
                        }
                    });
                }
            }
        }.start();
    }

    protected void choosetToSkip() {
        _dialog.dismiss();
        if (_param.getUpgradeType() == UpgradeParam.UPGRADE_FORCED) {
            _callback.exitApp();
        }
    }

    private File download() throws IOException {
        String url = _param.getApkUrl();
        File apk = new File(_context.getExternalFilesDir(null), url.substring(url.lastIndexOf('/') + 1));
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            final long size = conn.getContentLength();
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(apk);
            byte[] buffer = new byte[8192];
            long downloaded = 0;
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                downloaded += n;
                final long done = downloaded;
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        _callback.onDownloadProgress(done, size);
                    }
                });
            }
            out.close();
            in.close();
        } finally {
            conn.disconnect();
        }
        return apk;
    }
}
