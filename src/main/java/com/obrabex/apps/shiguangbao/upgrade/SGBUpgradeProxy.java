package com.obrabex.apps.shiguangbao.upgrade;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obrabex.libs.common.util.SwitchLogger;
import com.obrabex.libs.upgrade.UpgradeCallback;
import com.obrabex.libs.upgrade.UpgradeParam;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks the upgrade config: fetches configUrl in the background, lets the callback parse it and,
 * when an upgrade is due, shows the upgrade dialog. All callback calls run on the main thread.
 */
public class SGBUpgradeProxy {

    private static final String LOG_TAG = SGBUpgradeProxy.class.getSimpleName();

    private Context _context;
    private String _configUrl;
    private UpgradeCallback _callback;
    private Handler _handler = new Handler(Looper.getMainLooper());

    public SGBUpgradeProxy(Context context, String configUrl, UpgradeCallback callback) {
        _context = context;
        _configUrl = configUrl;
        _callback = callback;
    }

    public void check() {
        new Thread() {
            @Override
            public void run() {
                String response = null;
                try {
                    response = get(_configUrl);
                } catch (IOException e) {
                    SwitchLogger.e(e);
                }
                final String body = response;
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onResponse(body);
                    }
                });
            }
        }.start();
    }

    private void onResponse(String body) {
        UpgradeParam param = (body == null) ? null : _callback.onUpgradeInfoResponse(body);
        if (param == null) {
            _callback.onComplete(UpgradeCallback.STATUS_FAILED);
        } else if (param.getUpgradeType() == UpgradeParam.UPGRADE_NONE) {
            SwitchLogger.d(LOG_TAG, "latest version: " + param.getCurrentVersionName());
            _callback.onLatestVersion();
        } else {
            new SGBUpgradeManager(_context, param, _callback).show();
        }
    }

    private static String get(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
