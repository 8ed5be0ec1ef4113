/*
 * Holds process-wide static state for the app and, on start, records the external storage root, or
 * null when no card is mounted.
 */
package com.obrabex.apps.shiguangbao;

import android.app.Application;
import android.os.Environment;

import com.obrabex.apps.shiguangbao.util.ShiGuangUtil;

public class ShiGuangApplication extends Application {
	
	/**
	 * app更新状态
	 */
	public static int updateState = -1;
	public static String rootDir = null; 						//sdcard根目录
	public static float density = 0;                   
	public static int densityDpi = 0;                  
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	public static int stateHeight = 0;							//application中存放的常量全部初始化为0
	public static int redioImage = 0;	
	public static boolean isFirstOpen = false;					//是否是第一次登录应用
	
	final public String TAG=ShiGuangApplication.class.getSimpleName();
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		rootDir = getPath();
		ShiGuangUtil.d(TAG, "rootDir" + rootDir);
		
	}
	
	/**
	 * Resets only updateState to -1; all other static fields keep their values.
	 */
	public void destory() {
		updateState = -1;
	}
	
	public static String getPath() {
		String path = null;
		// Any state other than MEDIA_MOUNTED, including a read-only mount, leaves the path null.
		boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
		path = Environment.getExternalStorageDirectory().toString();
		}
		
		return path;
	}
}
