package com.obrabex.apps.shiguangbao.silentdownload;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.obrabex.apps.shiguangbao.util.ShiGuangUtil;

import java.util.List;

public class AlarmReceiver extends BroadcastReceiver{
	private String TAG = AlarmReceiver.class.getSimpleName();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		ShiGuangUtil.d(TAG, "闹钟启动" + System.currentTimeMillis() + ",intent" + intent);
		// Only the silent-download action proceeds. A null intent or any other action returns
		// before anything is stored.
		if (intent == null || intent.getAction() == null || !intent.getAction().equals("android.intent.action.SILENT_DOWNLOAD")) return;
		ShiGuangUtil.d(TAG,"action正确，开始下载"+System.currentTimeMillis());
		SharedPreferences settings = context.getSharedPreferences("silentdownload", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// The start time is saved before the WiFi and foreground checks, so it is recorded even
		// when no download follows.
		editor.putLong("startAlarmTime",System.currentTimeMillis());
		editor.commit();
		
		//判断网络为WIFI模式
		if(ShiGuangUtil.isWIFIConnected(context)){
			ShiGuangUtil.d(TAG,"处于WIFI模式");
			//判断是否在运行
			ActivityManager mActivityManager =(ActivityManager)context. getSystemService(Context.ACTIVITY_SERVICE);
			// Only the topmost task is checked. If it belongs to this package, the download is
			// skipped while the app is in front.
			List<ActivityManager.RunningTaskInfo> taskList = mActivityManager.getRunningTasks(1);
			if(taskList.size()>0){
				String packageName = context.getPackageName();
				ActivityManager.RunningTaskInfo rti = taskList.get(0);
				ShiGuangUtil.d(TAG,"packageName:"+packageName+"activity:"+rti.topActivity);
				// Current Android lists only the app's own tasks, so its task on top shows the
				// app in front only while the app's own process is in the foreground too.
				boolean foreground = false;
				for(ActivityManager.RunningAppProcessInfo rpi : mActivityManager.getRunningAppProcesses()){
					if(rpi.pid == android.os.Process.myPid())
						foreground = rpi.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				}
				if(foreground && rti.topActivity.getPackageName().equals(packageName)){
					ShiGuangUtil.d(TAG,"磨时光在运行");
					return;
				}else{
					SilentDownload sd = new SilentDownload(context);
					sd.startDownload();
				}
			}else{
				// An empty task list means the app has no task of its own, so it is not in front.
				ShiGuangUtil.d(TAG,"未获取到");
				SilentDownload sd = new SilentDownload(context);
				sd.startDownload();
			}
		}
	}
}
