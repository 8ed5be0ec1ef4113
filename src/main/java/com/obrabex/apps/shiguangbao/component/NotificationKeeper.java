/*
 * Wraps a private SharedPreferences file that stores the next push message id and whether a
 * shortcut has already been created. Each setter opens an editor and commits synchronously, and
 * each getter supplies a default ("0" or false) when the key has never been written.
 */
package com.obrabex.apps.shiguangbao.component;

import android.content.Context;
import android.content.SharedPreferences;

public class NotificationKeeper {
    /** 保存推送管理的文件名 */
    private final String PUSH_PREFERENCE = "NOTIFICATION_INFO";

    /** 推送管理的偏好存储 */
    private SharedPreferences preferences = null;

    /** 是否已创建快捷方式的键名 */
    private final String createShortCutFlag = "isCreateShortCut";

    public NotificationKeeper(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app; all methods share this one
        // preferences instance.
        preferences = context.getSharedPreferences(PUSH_PREFERENCE, Context.MODE_PRIVATE);
    }

    /**
     * 保存下一条推送消息的id
     * @param nextNotificationId
     */
    public void setConfiguration(String nextNotificationId) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("nextId", nextNotificationId);
        // commit() writes synchronously and returns only after the change is persisted, so a
        // following getPushInfo sees it.
        editor.commit();
    }

    public String getPushInfo() {
        // Returns "0" until setConfiguration has stored an id.
        return preferences.getString("nextId", "0");
    }

    /** 设置是否已经创建快捷方式 **/
    public void setShortCut(boolean cutString) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(createShortCutFlag, cutString);
        editor.commit();
    }

    public boolean isShortcut() {
        return preferences.getBoolean(createShortCutFlag, false);
    }
}
