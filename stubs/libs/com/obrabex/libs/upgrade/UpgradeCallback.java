/* Stand-in for the maker's upgrade library (com.obrabex.libs.upgrade): a small working replacement. */
package com.obrabex.libs.upgrade;

import android.content.Context;

/**
 * Receives the steps of an upgrade check and download. Every call arrives on the main thread.
 */
public abstract class UpgradeCallback {

    /** onComplete status: the download finished. */
    public static final int STATUS_SUCCESS = 0;
    /** onComplete status: the upgrade info or the download failed. */
    public static final int STATUS_FAILED = 1;

    private Context _context;

    public UpgradeCallback(Context context) {
        _context = context;
    }

    public Context getContext() {
        return _context;
    }

    /** Turns the body of the config url into the upgrade parameters; null when it cannot. */
    public abstract UpgradeParam onUpgradeInfoResponse(String json);

    public void onLatestVersion() {
    }

    public void onDownloadStarted() {
    }

    public void onDownloadProgress(long downloaded, long size) {
    }

    public void onComplete(int status) {
    }

    public void exitApp() {
    }
}
