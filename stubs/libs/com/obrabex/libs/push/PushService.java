/* Stand-in for the maker's push library (com.obrabex.libs.push): a small working replacement. */
package com.obrabex.libs.push;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Iterator;

import com.obrabex.libs.common.util.NetUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Polling push service. Every plain start polls the message url once (off the main thread) and
 * sets an alarm that starts the service again after the interval. A start by a notification tap
 * calls onNotificationClick instead.
 *
 * The message object returned by parseMsgResponse has "id", "type", "title", "text" and
 * "extras" (an object of strings).
 */
public abstract class PushService extends Service {

    private static final String ACTION_CLICK = "com.obrabex.libs.push.NOTIFICATION_CLICK";
    private static final String EXTRA_TYPE = "msgType";
    private static final String EXTRA_EXTRAS = "msgExtra";
    private static final String CHANNEL_ID = "push";
    // Ids of the messages already shown, one preference each.
    private static final String SHOWN_PREFS = "com.obrabex.libs.push.shown";

    private Handler _handler = new Handler(Looper.getMainLooper());

    protected abstract int getNotificationIcon(int msgType);

    protected abstract JSONObject parseMsgResponse(String response) throws JSONException;

    protected abstract void onNotificationClick(int msgType, Bundle msgExtra);

    protected void onPopUp() {
    }

    protected void putMsgUrlParam(String key, String value) {
        PushParam param = PushRobot.getPushParam(this);
        param.getMsgUrlParam().put(key, value);
        PushRobot.save(this, param);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (intent != null && ACTION_CLICK.equals(intent.getAction())) {
            onNotificationClick(intent.getIntExtra(EXTRA_TYPE, 0), intent.getBundleExtra(EXTRA_EXTRAS));
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        final PushParam param = PushRobot.getPushParam(this);
        scheduleNextPoll(param);
        new Thread() {
            @Override
            public void run() {
                final String body = NetUtil.httpPostRequest(param.getMsgUrl(), param.getMsgUrlParam(), 1);
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (body != null) {
                            try {
                                showMessage(parseMsgResponse(body));
                            } catch (JSONException e) {
                                // no message in this response
                            }
                        }
                        stopSelf(startId);
                    }
                });
            }
        }.start();
        return START_NOT_STICKY;
    }

    private void scheduleNextPoll(PushParam param) {
        long interval = param.getMsgInterval();
        if (!param.isIgnoreIntervalLimit()) {
            interval = Math.max(interval, PushParam.MIN_INTERVAL);
        }
        PendingIntent next = PendingIntent.getService(this, 0, new Intent(this, getClass()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, next);
    }

    private void showMessage(JSONObject msg) throws JSONException {
        String id = msg.getString("id");
        SharedPreferences shown = getSharedPreferences(SHOWN_PREFS, MODE_PRIVATE);
        if (shown.contains(id)) {
            return;
        }
        int type = msg.getInt("type");
        Bundle extras = new Bundle();
        JSONObject extrasJson = msg.optJSONObject("extras");
        if (extrasJson != null) {
            Iterator<String> keys = extrasJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                extras.putString(key, extrasJson.getString(key));
            }
        }

        Intent click = new Intent(this, getClass()).setAction(ACTION_CLICK)
                .putExtra(EXTRA_TYPE, type).putExtra(EXTRA_EXTRAS, extras);
        PendingIntent pendingClick = PendingIntent.getService(this, id.hashCode(), click,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(getNotificationIcon(type))
                .setContentTitle(msg.getString("title"))
                .setContentText(msg.getString("text"))
                .setContentIntent(pendingClick)
                .setAutoCancel(true);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "推送消息",
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder.setChannelId(CHANNEL_ID);
        }
        manager.notify(id.hashCode(), builder.build());
        shown.edit().putBoolean(id, true).commit();
        onPopUp();
    }
}
