/*
 * Static helpers used across the app: debug-only logging, toasts, statistics reports through
 * StatService, a once-a-day retention report per module, relative time text, network checks,
 * manifest meta-data lookup, WebCache image loading and one-key sharing. retainedReportEvent and
 * judgeDateTime share the private "retained" preferences: each module key holds the millisecond
 * time of that module's last successful report, which judgeDateTime reads and retainedReportEvent
 * writes. Sharing starts in share, which takes a caller bitmap or fetches imgUrl through WebCache,
 * shrinks and compresses it, then passes it to callShareSDK. Logging runs only when
 * Constant.isDebugModel is true, and statistics and retention reports only when it is false.
 */
package com.obrabex.apps.shiguangbao.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.tencent.stat.StatService;
import com.obrabex.apps.shiguangbao.BaseActivity;
import com.obrabex.apps.shiguangbao.component.Constant;
import com.obrabex.libs.common.util.IdUtil;
import com.obrabex.libs.common.util.SwitchLogger;
import com.obrabex.libs.webCache.WebCache;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ShiGuangUtil {
	private static final String TAG = ShiGuangUtil.class.getSimpleName();
	
	/**
	 * Handler created per instance and bound to the creating thread's Looper; a message with what
	 * 1 shows a toast, and msg.obj is cast to Context, so a sender must put a Context there.
	 */
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1:
				makeToast((Context)msg.obj, "分享成功");
				break;
			}
		};
		
	};
	
	/**
	 * mta统计上报事件
	 * @param context
	 * @param eventId
	 * @param properties
	 */
	public static void mtaReportEvent(Context context, String eventId, Properties properties){
		// Skipped in debug mode; any exception thrown by StatService is caught here, so a failing
		// statistics call does not reach the caller.
		if(!Constant.isDebugModel){
			try {
	            StatService.trackCustomKVEvent(context, eventId, properties);
	        } catch (Exception e) {
	        }
		}
	}
	
	/**
	 * mta统计上报异常
	 * @param context
	 * @param e
	 */
	public static void mtaReportException(Context context, Throwable e){
		// Same debug gate and exception catching as mtaReportEvent.
		if(!Constant.isDebugModel){
			try {
	            StatService.reportException(context, e);
	        } catch (Exception ex) {
	        }
		}
	}
	
	/**
	 * 留存上报事件
	 * @param context
	 * @param module - 模块iD
	 */
	public static void retainedReportEvent(final Context context, final String module){
		d(TAG, "retainedReportEvent:module:" + module);
		if(!Constant.isDebugModel){
			// The date check and the request run on a new thread because NetWork.load returns the
			// response directly, which would otherwise hold up the caller's thread.
			new Thread(){
				@Override
				public void run(){
					// Continues only when judgeDateTime finds no report already stored for this
					// module on today's month and day.
					if(judgeDateTime(context, module)){
						d(TAG, "开始上报");
						Map<String, String> map = new HashMap<String, String>();
						map.put("deviceId", IdUtil.getDeviceUniqueId(context));
						// Module names map to ids 1 to 5; any other name leaves moduleId out of
						// the map and the request is still sent without it.
						if(module.equals("reading")){
							map.put("moduleId", "1");
						}else if(module.equals("picture")){
							map.put("moduleId", "2");
						}else if(module.equals("music")){
							map.put("moduleId", "3");
						}else if(module.equals("game")){
							map.put("moduleId", "4");
						}else if(module.equals("joke")){
							map.put("moduleId", "5");
						}
						d(TAG, "上报内容：deviceId:" + map.get("deviceId") + ",moduleId:" + map.get("moduleId"));
						NetWork network = new NetWork(context);
						JSONObject json = network.load(Constant.RETAINED_REPORT, map);
						try {
							// Only ret 0 stores the current time under the module key, which makes
							// judgeDateTime return false for the rest of that day; a null response
							// or any other ret leaves the key as it was, so a later call tries
							// again.
							if (json != null && json.getInt("ret") == 0) {
								d(TAG, "上报成功");
								SharedPreferences.Editor edit = context.getSharedPreferences(
										"retained", context.MODE_PRIVATE)
										.edit();
								edit.putLong(module, System.currentTimeMillis());
								edit.commit();
								return;
							}
							if (json == null) {
								return;
							}
							d(TAG, "上报失败：" + json.toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}.start();
		}
	}
	/**
	 * debug信息输出
	 * @param tag
	 * @param msg
	 */
	public static void d(String tag, String msg) {
        // Logs only in debug mode and drops a null message.
        if (Constant.isDebugModel && null != msg) {
        	Log.d(tag, msg);
        }
	}
	public static void e(String tag, String msg){
		if(Constant.isDebugModel && null != msg){
			Log.e(tag, msg);
		}
	}
	public static void w(String tag, String msg){
		if(Constant.isDebugModel){
			Log.w(tag, msg);
		}
	}
	/**
	 * 封装toast
	 * @param context
	 * @param str
	 */
	public static void makeToast(Context context, String str){
		Toast toast = Toast.makeText(context, str, Toast.LENGTH_SHORT);
		// Anchors the toast at the bottom with a vertical offset of 240 pixels.
		toast.setGravity(Gravity.BOTTOM, 0, 240);
		toast.show();
	}
	
	/**
	 * 转化上报参数信息
	 * 
	 * @param map
	 * @return
	 */
	public static Properties getProperties(Map<String, String> map) {
		// Copies each entry whose value is non-null; null values are skipped because Properties,
		// being a Hashtable, rejects them. A null map yields an empty Properties.
		Properties properties = new Properties();
		if (map != null) {
			Set<String> key = map.keySet();
			Iterator<String> it = key.iterator();
			while (it.hasNext()) {
				String name = it.next();
				String value = map.get(name);
				if(value != null){
					properties.put(name, value);
					d(TAG, "name:" + name + ",value:" + value);
				}
			}
			return properties;
		}
		return properties;
	}
	/**
	 * 判断时间
	 * @param updateTime
	 * @return
	 */
	public static String judgeTime(Long updateTime) {
		// updateTime is in seconds and is multiplied by 1000 for Date; the fields are then cut
		// from fixed positions of the dd/MM/yyyy HH:mm:ss text: day 0-2, month 3-5, year 6-10,
		// hour 11-13, minute 14-16.
		String time = null;
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		String date = formatter.format(new java.util.Date(updateTime * 1000));
		int year = Integer.parseInt(date.subSequence(6, 10).toString());
		int month = Integer.parseInt(date.subSequence(3, 5).toString());
		int day = Integer.parseInt(date.subSequence(0, 2).toString());
		int hour = Integer.parseInt(date.subSequence(11, 13).toString());
		int minute = Integer.parseInt(date.subSequence(14, 16).toString());
		Time t = new Time();
		t.setToNow(); // 取得系统时间
		int Year = t.year;
		// Time.month counts from zero, so adding 1 matches the MM field parsed above.
		int Month = t.month + 1;
		int Day = t.monthDay;
		int Hour = t.hour;
		int Minute = t.minute;
		// A different month gives year-month-day without zero padding (year is not compared); the
		// same month with an earlier day gives the day difference with the days-ago suffix, and a
		// later day gives the just-now text.
		if (month != Month) {
			time = year + "-" + month + "-" + day;
		} else if (day != Day) {
			if (Day > day) {
				time = Day - day + "天前";
			} else {
				time = "刚刚";
			}
		} else {
			// On the same day only hour and minute are compared: now 14:30 and update 14:05 give
			// 25 with the minutes suffix, while now 14:30 and update 12:50 give 2 with the hours
			// suffix, since whole hours are subtracted; any time later than now gives the just-now
			// text.
			if (hour == Hour) {
				if (minute == Minute) {
					time = "刚刚";
				} else if (Minute > minute) {
					time = Minute - minute + "分钟前";
				} else if (Minute < minute) {
					time = "刚刚";
				}
			} else {
				if (Hour > hour) {
					time = Hour - hour + "小时前";
				} else {
					time = "刚刚";
				}
			}
		}
		return time;
	}
	/**
	 * 判断每日上报时间
	 * @param context
	 * @param module
	 * @return
	 */
	public static boolean judgeDateTime(Context context, String module){
		// Returns true when no time is stored for the module (a missing key reads as 0) or when
		// the stored time falls on a different month or day than now; only month and day are
		// compared.
		boolean judgeResult = true;
		SharedPreferences sp = context.getSharedPreferences(
				"retained", context.MODE_PRIVATE);
		// Unlike the input of judgeTime, this value is in milliseconds, as written from
		// System.currentTimeMillis in retainedReportEvent, so it is passed to Date unscaled.
		Long lastReportTime = sp.getLong(module, 0);
		if (lastReportTime != 0) {
			SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			String lastReportDate = formatter.format(new java.util.Date(lastReportTime));
			d(TAG, "lastReportDate:" + lastReportDate);
			int month = Integer.parseInt(lastReportDate.subSequence(3, 5)
					.toString());
			int day = Integer.parseInt(lastReportDate.subSequence(0, 2)
					.toString());
			Time t = new Time();
			t.setToNow(); // 取得系统时间
			int mMonth = t.month + 1;
			int mDay = t.monthDay;
			d(TAG, "mMonth:" + mMonth + ",mDay:" + mDay + ",month:" + month + ",day:" + day);
			if (month != mMonth || day != mDay) {
				judgeResult = true;
			} else {
				judgeResult = false;
			}
		}
		return judgeResult;
	}
	/**
	 * 判断网络是否连接上
	 * @param context
	 * @return
	 */
	public static boolean isNetworkConnected(Context context) {      
		// A null context or no active network gives false; otherwise the result is isAvailable of
		// the active network.
		if (context != null) {      
	        ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);      
	        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();      
	        if (mNetworkInfo != null) {      
	            return mNetworkInfo.isAvailable();      
	        }      
	    }      
	    return false;      
	}
	/**
	 * 判断WIFI网络是否可用    
	 * @param context
	 * @return
	 */
	public static boolean isWIFIConnected(Context context) {
		 // Asks for the Wi-Fi network by type, so the answer reflects Wi-Fi whether or not it is
		 // the active network.
		 ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); 
		 NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI); 
		 return mWifi.isConnected();
    }
	
	/**
	 * 处理请求结果
	 * @param is 从http请求返回的流
	 * @return 请求结果的字符串表示
	 */
	public static String responseValue(InputStream is) {  
	      
	    // Reads with the platform default charset and appends a newline after every line, the last
	    // one included; an IOException part way keeps what was read so far, and the finally block
	    // closes the stream in every case.
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));  
	    StringBuilder sb = new StringBuilder();  
		try {
			try {
				String line = null;  
				while ((line = reader.readLine()) != null) {  
				    sb.append(line + "\n");  
				}  
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}   
		    
		} finally {  
			try {  
		        is.close();  
			} catch (IOException e) {  
		        e.printStackTrace();
			}
		}
	    
	    return sb.toString();  
	}
	
	/**
	 * 获取manifest 的meta 数据，如果key 不存在，返回null
	 * @param context
	 * @param metaKey - meta.name
	 * @return obejct - value 可能为integer、string、float
	 */
	public static Object getMetaValue(Context context, String metaKey){
		// Returns null for a null argument, a failed package lookup or an app without meta-data;
		// otherwise whatever the Bundle holds under metaKey, which is null when the key is absent.
		Object metaValue = null;
		if(context == null || metaKey == null){
			SwitchLogger.e(TAG, "context or metaKey is null");
			return metaValue;
		}
		
		ApplicationInfo ai = null;
		try {
		    ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			SwitchLogger.e(e);
			return metaValue;
		}
		if(ai == null){
			SwitchLogger.e(TAG, "ai is null");
			return metaValue;
		}
		
		Bundle bundle = ai.metaData;
		if(bundle == null){
			SwitchLogger.e(TAG, "ai.metaData is null");
			return metaValue;
		}
		
		return bundle.get(metaKey);
	}
	
	/**
	 * Finds the ImageView in layout whose tag equals url before the fetch starts, so the view must
	 * already carry that tag; when the WebCache instance for type delivers the file, it is decoded
	 * and set on that view.
	 */
	public static void getcache(Context context, String url, View layout, String type){
		WebCache cache = WebCache.getInstance(context, type);
		WebCache.Settings ws = new WebCache.Settings();
		// Capacity 100 is applied on every call, here and in share, before the cache is used.
		ws.capacity = 100;
		cache.setup(ws);
		final ImageView imageView = (ImageView)layout.findViewWithTag(url);
		WebCache.GetCallback listener = new WebCache.GetCallback() {
				
			@Override
			public void onProgress(String requestUrl, int progress, Object extra) {
			}
			@Override
			public void onFail(String requestUrl, int reason, Object extra) {
				d(TAG, new String("NOT FOUND, reason = " + reason));
			}
			@Override
			public void onDone(String requestUrl, File file, Object extra) {
				InputStream is;
				try {
					is = new FileInputStream(file);
					Bitmap bm = BitmapFactory.decodeStream(is);
					is.close();
					// If the file does not decode, decodeStream gives null and
					// setImageBitmap(null) clears the view.
					imageView.setImageBitmap(bm);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};		
		cache.get(url, listener, null, false);
	}
	/**
	 * 压缩质量
	 * @param image
	 * @return
	 */
    private static Bitmap compressImage(Bitmap image) {
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();  
    	// The first pass uses quality 30. If that result exceeds the limit, the loop starts again
    	// at quality 100 and lowers by 10 per pass, down to quality 0.
    	image.compress(Bitmap.CompressFormat.JPEG, 30, baos);//质量压缩方法，把压缩后的数据存放到baos中
    	int options = 100;
    	// Because the size is divided by 1024 in integer math, output up to 103423 bytes counts as
    	// 100 KB and ends the loop; the pass at quality 0 sets options to -10, so its result is
    	// kept whatever its size.
    	while ( baos.toByteArray().length / 1024>100 && options >= 0) {  //循环判断如果压缩后图片是否大于100kb,大于继续压缩
    		baos.reset();//重置baos即清空baos
    		image.compress(Bitmap.CompressFormat.JPEG, options, baos);//这里压缩options%，把压缩后的数据存放到baos中
    		options -= 10;//每次都减少10
    	}
    	ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());//把压缩后的数据baos存放到ByteArrayInputStream中
    	// The returned bitmap is a new object decoded from the JPEG bytes, so it carries the
    	// quality loss of the chosen pass.
    	Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);//把ByteArrayInputStream数据生成图片
    	return bitmap;
    	}
    
    /**
     * 缩小bitmap
     * @param bitmap
     * @param newWidth
     * @param newHeight
     * @return
     */
    private static Bitmap small(Bitmap bitmap, int newWidth, int newHeight ) {  
    	Matrix matrix = new Matrix();  
    	float width = bitmap.getWidth();
    	float height = bitmap.getHeight();
    	d(TAG, "width:" + width + ",height:" + height);
    	// Factors are target over source for each axis, in float so they do not truncate to zero:
    	// 400x200 scaled to 100x50 gives 0.25 on both axes; createBitmap with filter true smooths
    	// the result.
    	matrix.postScale(newWidth / width, newHeight / height);//长和宽放大缩小的比例
    	Bitmap resizeBmp = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);
    	d(TAG, "width:" + resizeBmp.getWidth() + ",height:" + resizeBmp.getHeight());
    	return resizeBmp;
    }
    
    /**
     * 分享资讯
     * @param context
     * @param imgUrl - 分享的图片路径
     * @param content - 新增内容
     * @param title - 分享的标题
     * @param titleUrl - 分享的链接地址
     */
    public static void share(final Context context, final String imgUrl, final String content, final String title, final String titleUrl,
    		final String scenes, final String id, String type, Bitmap imgBitmap) {
    	d(TAG, "type:" + type);
    	// type selects the WebCache instance and defaults when null. A caller bitmap is only
    	// quality-compressed and shared at once; otherwise imgUrl is fetched and sharing happens
    	// later in a WebCache callback, so share returns before the share UI opens.
    	if(type == null){
    		type = "picture_detail_001";
    	}
    	if(imgBitmap != null){
    		Bitmap bitmap = compressImage(imgBitmap);
    		d(TAG, "压缩Bitmap成功：" + System.currentTimeMillis());
    		d(TAG, "开始分享");
			callShareSDK(context, content, titleUrl, title, bitmap, imgUrl, scenes, id);
    	}else{
	    	WebCache cache = WebCache.getInstance(context, type);
			WebCache.Settings ws = new WebCache.Settings();
			ws.capacity = 100;
			ws.timeout = 10000;
			cache.setup(ws);
			WebCache.GetCallback listener = new WebCache.GetCallback() {
				@Override
				public void onProgress(String requestUrl, int progress, Object extra) {
					
				}
				@Override
				public void onFail(String requestUrl, int reason, Object extra) {
					// A failed fetch still shares, passing no bitmap, so platforms that use imgUrl
					// fall back to it.
					callShareSDK(context, content, titleUrl, title, null, imgUrl, scenes, id);
				}
				@Override
				public void onDone(String requestUrl, File file, Object extra) {
					d(TAG, "获取文件成功：" + System.currentTimeMillis());
					Bitmap bitmap = null;
					try {
						InputStream is = new FileInputStream(file);
						bitmap = BitmapFactory.decodeStream(is);
						is.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					// A cached file that is gone or no image shares without a local image, as a failed download does.
					if(bitmap == null){
						callShareSDK(context, content, titleUrl, title, null, imgUrl, scenes, id);
						return;
					}
					int newWidth,newHeight;//缩放后图片大小
					// The longer side becomes 100 px and the shorter one keeps the ratio in
					// integer math: 800x600 gives 100x75, and 600x800 gives 75x100.
					if(bitmap.getHeight() > bitmap.getWidth()){
						newHeight = 100;
						newWidth = (bitmap.getWidth() * 100) / bitmap.getHeight();
					}else{
						newWidth = 100;
						newHeight = (bitmap.getHeight() * 100) / bitmap.getWidth();
					}
					d(TAG, "开始压缩：" + System.currentTimeMillis());
					bitmap = small(bitmap, newWidth, newHeight);//缩小图片
					d(TAG, "结束压缩：" + System.currentTimeMillis());
					d(TAG, "裁剪bitmap成功：" + bitmap.getHeight() + "," + bitmap.getWidth());
					bitmap = compressImage(bitmap);
					d(TAG, "压缩Bitmap成功：" + bitmap.getHeight() + "," + bitmap.getWidth());
					if(bitmap != null){
						d(TAG, "开始分享:");
						callShareSDK(context, content, titleUrl, title, bitmap, imgUrl, scenes, id);
					}
				}
			};		
			cache.get(imgUrl, listener, null, false);
    	}
    }
    /**
     * 调用ShareSDK
     * @param context
     * @param content - 分享的文本
     * @param titleUrl - TitleUrl
     * @param title - 分享的标题
     * @param bitmap - 分享的图片
     * @param imgUrl - 分享图片的链接
     * @param id - 分享的id
     */
    private static void callShareSDK(final Context context, final String content, final String titleUrl, 
    		final String title, final Bitmap bitmap, final String imgUrl, final String scenes, final String id) {
    	d(TAG, "shareInformation:" + System.currentTimeMillis());
    	// The SDK is initialised on every share before OnekeyShare is built; content must be
    	// non-null, and text longer than 100 characters is cut to its first 100.
    	ShareSDK.initSDK(context);
	    final OnekeyShare oks = new OnekeyShare();
	    if(content.length() > 100){
	    	oks.setText(content.substring(0, 100));	//分享文本
	    }else{
	    	oks.setText(content);	//分享文本
	    }
	    oks.setTitle(title);	//分享标题
	    oks.setUrl(titleUrl); //分享链接
	    oks.setSilent(true);
	    // onComplete posts message 1 to BaseActivity.handler and reports share_success_pv with the
	    // platform name, the device id when there is one, scenes, and oid as scenes and id joined
	    // by a colon; onError does nothing and onCancel only logs.
	    PlatformActionListener oneKeyShareCallback = new PlatformActionListener() {
			@Override
			public void onError(Platform platform, int action, Throwable t) {
			}
			@Override
			public void onComplete(Platform platform, int action,HashMap<String, Object> result) {
				d(TAG, "oncomplete:" + platform.toString() + ",result:" + result.toString());
				BaseActivity.handler.sendEmptyMessage(1);
				Properties properties = new Properties();
            	properties.setProperty("platform", platform.getName());
            	if(IdUtil.getDeviceUniqueId(context) != null){
            		properties.setProperty("uid", IdUtil.getDeviceUniqueId(context));
            	}
            	properties.setProperty("scenes", scenes);
            	properties.setProperty("oid", scenes + ":" + id);
            	ShiGuangUtil.mtaReportEvent(context, "share_success_pv",
						properties);
			}
			@Override
			public void onCancel(Platform platform, int action) {
				d(TAG, "onCancel:" + platform.toString() + ",action:" + action);
			}
	    };
	    // Overrides parameters per platform by name: Moments gets a title from title and content,
	    // plus the local bitmap with shareType 4 or else imgUrl; Wechat gets imageData set to
	    // bitmap as given with shareType 4; QZone gets site name, links and imgUrl when non-null.
	    // Other platforms keep the values set on oks.
	    oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
		    @Override
		    public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
		    	if ("WechatMoments".equals(platform.getName())) {
		    		WechatMoments.ShareParams sp = (WechatMoments.ShareParams) paramsToShare;
		    		// For title T and 30 characters of content, the Moments title is T, a colon,
		    		// then the first 20 characters.
		    		if(content.length() > 20){
		    			sp.title = title + ":" + content.substring(0, 20); //朋友圈title标题
		    		}else{
		    			sp.title = title + ":" + content; //朋友圈title标题
		    		}
		    		if(bitmap != null){
		    			d(TAG, "分享本地图片");
		    			sp.imageData = bitmap;
		    			sp.shareType = 4;
		    		}else{
		    			d(TAG, "分享网络图片");
		    			sp.imageUrl = imgUrl;
		    		}
		    		sp.url = titleUrl; 
		    	} else  if ("Wechat".equals(platform.getName())) {
		            Wechat.ShareParams sp=(Wechat.ShareParams) paramsToShare;
		            sp.imageData = bitmap;
		            sp.shareType = 4;
		            sp.url = titleUrl;
		    	} else if ("QZone".equals(platform.getName())) {
		    		d(TAG, "QZone");
		    	    QZone.ShareParams sp=(QZone.ShareParams) paramsToShare;
		            sp.site = "磨时光";			//站点名称
		            sp.titleUrl = titleUrl;			//标题链接
		            sp.siteUrl = Constant.INDEX;		//站点地址
		            if(imgUrl != null){
		            	sp.imageUrl = imgUrl;  			//分享的图片
		            }
		    		d(TAG, sp.title);
		    		d(TAG, sp.titleUrl);
		    		d(TAG, sp.site);
		    		d(TAG, sp.siteUrl);
		    		d(TAG, sp.text);
		    		d(TAG, sp.imageUrl);
		    		d(TAG, sp.comment);
		    	}
		    	d(TAG, "onShare:" + System.currentTimeMillis());
		    }
	    });
		// show is called last, after text, callback and customizer are all set on oks.
		oks.setCallback(oneKeyShareCallback);
		oks.show(context);
    }
}
