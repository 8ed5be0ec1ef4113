/*
 * check() starts one thread per call that reads the whole config URL into a string, then posts the
 * text, or null on an I/O error, to the main-thread handler. onResponse hands the text to the
 * callback to parse and, from the result, chooses between failure, latest version and the upgrade
 * dialog.
 */
package com.obrabex.apps.shiguangbao.upgrade;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obrabex.apps.shiguangbao.util.ShiGuangUtil;
import com.obrabex.libs.common.util.SwitchLogger;
import com.obrabex.libs.upgrade.UpgradeCallback;
import com.obrabex.libs.upgrade.UpgradeParam;

import java.io.IOException;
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
    /**
     * Bound to the main looper, which is what moves onResponse off the fetch thread.
     */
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
                    response = ShiGuangUtil.responseValue(new URL(_configUrl).openStream());
                } catch (IOException e) {
                    SwitchLogger.e(e);
                }
                // A final copy is needed for the anonymous Runnable to capture the result.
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
        // The callback parses only a non-null body; a null from either step reports STATUS_FAILED,
        // UPGRADE_NONE reports the latest version, and any other type opens SGBUpgradeManager.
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
}
