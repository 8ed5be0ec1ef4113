/*
 * Reacts to the device being unlocked by scheduling a wake-up alarm that repeats every two hours
 * and broadcasts SILENT_DOWNLOAD to AlarmReceiver. A start time kept in the silentdownload
 * preferences anchors the schedule, so unlocks within two hours keep the earlier alarm time
 * instead of pushing it back.
 */
package com.obrabex.apps.shiguangbao.silentdownload;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.obrabex.apps.shiguangbao.util.ShiGuangUtil;

public class WakeUpReceiver extends BroadcastReceiver {
	private String TAG = WakeUpReceiver.class.getSimpleName();
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		ShiGuangUtil.d(TAG, "接收到action:"+action);		
		if(android.content.Intent.ACTION_USER_PRESENT.endsWith(action)){
			ShiGuangUtil.d(TAG, "receve user_present action,start alarmmanager");
		
			AlarmManager alarmMgr;
			// 通过 AlarmManager 定时启动
			alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			//意图的执行者变为广播接收者， 设定action
			Intent intent1 = new Intent(context,AlarmReceiver.class);
			intent1.setAction("android.intent.action.SILENT_DOWNLOAD");
			// Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent on each unlock,
			// so setRepeating below replaces the earlier alarm rather than adding another.
			PendingIntent pendIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent1,
                    PendingIntent.FLAG_UPDATE_CURRENT);
			

			SharedPreferences sp = context.getSharedPreferences("silentdownload", 0);
			long lastTime = sp.getLong("startAlarmTime", 0);
			// 0 is the default for an absent key, so the first unlock stores the current time as
			// the anchor.
			if(lastTime == 0){
				ShiGuangUtil.d(TAG, "没保存上，以现在时刻为起始时刻");
				SharedPreferences.Editor et = context.getSharedPreferences("silentdownload", 0).edit();
				et.putLong("startAlarmTime", System.currentTimeMillis());
				et.commit();
				lastTime = System.currentTimeMillis();
			}
			ShiGuangUtil.d(TAG, "lastTime:"+lastTime);
			long twoHours = 2 * 60 * 60 * 1000;
			//开启闹钟的时刻 默认是现在时刻+两小时
			long startTime = System.currentTimeMillis() + twoHours;
			//如果 现在时刻-上次起始时刻>两小时，则以现在时刻+两小时为闹钟开启时刻，并保存现在时刻为起始时刻
			//如果不大于 则以 上次起始时刻+两小时为闹钟开启时刻
			if(System.currentTimeMillis() - lastTime <= twoHours){
				ShiGuangUtil.d(TAG, "System.currentTimeMillis():"+System.currentTimeMillis()+"tenMinutes:"+twoHours+",lastTime"+lastTime);
				// The terms reduce to lastTime + twoHours. Worked example: an anchor 30 minutes
				// ago gives an alarm in 90 minutes. An anchor 3 hours ago takes the else branch,
				// which sets the alarm 2 hours out and moves the anchor to now.
				startTime = System.currentTimeMillis() + twoHours +lastTime - System.currentTimeMillis();
			}else{
				ShiGuangUtil.d(TAG, "没保存上，以现在时刻为起始时刻");
				SharedPreferences.Editor et = context.getSharedPreferences("silentdownload", 0).edit();
				et.putLong("startAlarmTime", System.currentTimeMillis());
				boolean success= et.commit();
				ShiGuangUtil.d(TAG, "是否保存成功"+success);
			}
			
			// RTC_WAKEUP fires at wall-clock time and wakes the device, then repeats every
			// twoHours.
			alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, startTime, twoHours, pendIntent);
			ShiGuangUtil.d(TAG, "设置闹钟"+(startTime - System.currentTimeMillis())+"毫秒后开启");
		}	
	}

}
