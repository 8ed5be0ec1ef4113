/*
 * Connects the upgrade library to this app by turning the server's upgrade-info JSON into an
 * UpgradeParam and showing download progress in a progress dialog. The dialog is horizontal and
 * can't be cancelled. It is built in the constructor, shown when the download starts, updated with
 * a percentage and kilobyte counts, and dismissed on completion whatever the status. exitApp ends
 * the app by killing its own process.
 */
package com.obrabex.apps.shiguangbao.upgrade;

import android.app.ProgressDialog;
import android.content.Context;

import com.obrabex.apps.shiguangbao.component.Constant;
import com.obrabex.libs.common.util.ActivityUtil;
import com.obrabex.libs.common.util.SwitchLogger;
import com.obrabex.libs.upgrade.UpgradeCallback;
import com.obrabex.libs.upgrade.UpgradeParam;

import org.json.JSONException;
import org.json.JSONObject;

public class SGBBaseUpgradeCallback extends UpgradeCallback {

    private static final String LOG_TAG = SGBBaseUpgradeCallback.class.getSimpleName();
    
    private ProgressDialog  _progressDialog;
    
    public SGBBaseUpgradeCallback(Context context) {
        super(context);
        
        // The dialog is created here, before any callback can run, so the download callbacks can
        // always use _progressDialog without a null check.
        initProgressDialog();
    }

    private void initProgressDialog() {
        _progressDialog = new ProgressDialog(getContext());
        _progressDialog.setCancelable(false);
        _progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        _progressDialog.setMax(100);
        _progressDialog.setTitle("下载进度");
        _progressDialog.setMessage("正在准备下载安装包");
    }
    
    @Override
    public void onDownloadStarted() {
        _progressDialog.show();
    }

    @Override
    public void onDownloadProgress(long downloaded, long size) {
        // Multiplying before dividing keeps long precision: 512000 of 1024000 bytes gives 100 *
        // 512000 / 1024000 = 50, which fits the max of 100.
        _progressDialog.setProgress((int)(100 * downloaded / size));
        String format   = "正在下载安装包...\n"
                        + "已下载: %d K\n"
                        + "总大小: %d K";
        // Integer division truncates, so 1535 bytes shows as 1 K.
        String msg      = String.format(format, (int)(downloaded / 1024), (int)(size / 1024));
        _progressDialog.setMessage(msg);
    }
    
    @Override
    public void onComplete(int status) {
        _progressDialog.dismiss();
    }

    @Override
    public void exitApp() {
        SwitchLogger.d(LOG_TAG, "implement exitApp");
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public UpgradeParam onUpgradeInfoResponse(String json) {
        // Any missing key or malformed JSON throws JSONException, which makes this method return
        // null, so callers must handle a null result.
        UpgradeParam ret;
        
        try {
            JSONObject jsonObject   = new JSONObject(json);
            JSONObject data         = jsonObject.getJSONObject("data");
            String lowestVersion    = data.getString("lowest");
            String highestVersion   = data.getString("highest");
            String apkUrl           = data.getString("apkUrl");
            String detail           = data.getString("detail");

            SwitchLogger.d(LOG_TAG, "receive info, lowest version:" + lowestVersion 
                    + ", highest version: " + highestVersion);
            
            SwitchLogger.d(LOG_TAG, "receive info, apkUrl: " + apkUrl + ", detail: " + detail);
            
            String currentVersion   = ActivityUtil.getCurrentVersionName(getContext());
            SwitchLogger.d(LOG_TAG, "current version: " + currentVersion);
            ret = new UpgradeParam(
                            currentVersion, 
                            lowestVersion, 
                            highestVersion, 
                            Constant.CDN + "/"  + apkUrl, 
                            detail);
        } catch (JSONException e) {
            SwitchLogger.e(e);
            ret = null;
        }
        
        return ret;
    }

}
