/*
 * Shows the splash screen, runs start-up work, then moves on after a one-second delay. On create
 * it shows a platform image for the C102 install channel and adds a launcher shortcut once. It
 * also sets display info, configures the statistics SDK and records in shared preferences whether
 * this is the first launch. A delayed message to mHandler then opens the screen named by the
 * "scene" extra, or the main screen when there is none, and finishes the splash. The shortcut
 * check finds the launcher's settings provider by the permission it declares and queries its
 * favorites by app title.
 */
package com.obrabex.apps.shiguangbao;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;

import com.tencent.stat.MtaSDkException;
import com.tencent.stat.StatConfig;
import com.tencent.stat.StatReportStrategy;
import com.tencent.stat.StatService;
import com.obrabex.apps.shiguangbao.component.Constant;
import com.obrabex.apps.shiguangbao.component.NotificationKeeper;
import com.obrabex.apps.shiguangbao.game.GameListActivity;
import com.obrabex.apps.shiguangbao.joke.JokeActivity;
import com.obrabex.apps.shiguangbao.music.MusicMainIndexActivity;
import com.obrabex.apps.shiguangbao.picture.PictureIndexActivity;
import com.obrabex.apps.shiguangbao.reading.ShiGuangReadingDetails;
import com.obrabex.apps.shiguangbao.util.ActivityUtil;
import com.obrabex.apps.shiguangbao.util.ProjExitApp;
import com.obrabex.apps.shiguangbao.util.ShiGuangUtil;
import com.obrabex.libs.common.util.SwitchLogger;

import java.util.List;

/**
 * 欢迎界面
 */
public class ShiGuangWelcomeActivity extends BaseActivity {
	
	/**
	 * Stores whether a shortcut has been created, so the provider query stops running once that
	 * flag is set.
	 */
	private NotificationKeeper keeper = null;
	private Intent intent;
	private ImageView welcome_platform = null;
	private ShiGuangWelcomeActivity self ;
	private final String CREATE_SHORTCUT_ACTION = "com.android.launcher.action.INSTALL_SHORTCUT";
	private final String TAG = ShiGuangWelcomeActivity.class.getSimpleName();
	/**
	 * Delay in milliseconds before the handler forwards to the next screen.
	 */
	private final long LoadingTime = 1000;
	
	SharedPreferences sp = null;
	SharedPreferences.Editor edit = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.shiguangbao);
		
		// Uses the same lookup as the application's getPath and refreshes the shared static root.
		ShiGuangApplication.rootDir = getPath();
		//设置日志打印
		SwitchLogger.setPrintLog(true);
		welcome_platform = (ImageView) findViewById(R.id.welcome_platform);
	    
		/**
		 *如果是C102渠道，则显示平台图片
		 */
		PackageInfo pi;
		try {
			// metaData is filled in only because GET_META_DATA is requested.
			pi = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS|PackageManager.GET_META_DATA);
			if ((pi!= null) && (pi.applicationInfo!=null) && (pi.applicationInfo.metaData!=null)) {
				Bundle bundle = pi.applicationInfo.metaData;
				if(bundle.get("InstallChannel").equals("C102")){
					welcome_platform.setVisibility(View.VISIBLE);
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		self = this;
		keeper = new NotificationKeeper(this);
		
		boolean isExist = keeper.isShortcut();
		
		ShiGuangUtil.d(TAG,"是否创建：" + isExist);
		// The flag is set only after this code creates a shortcut. When the query finds an
		// existing one, the flag stays unset and the query runs again on the next launch.
		if (!isExist) {
			ShiGuangUtil.d(TAG,"执行查询");
			// 判断快捷方式是否存在
			boolean isShort = hasShortCut();
			
			// 如果不存在,创建快捷方式
			if (!isShort) {
				createShortCut();
				keeper.setShortCut(true);
			}
		}
		
		intent = getIntent();
		//初始化显示信息
		ActivityUtil.initDisplay(self);
				
		//初始化MTA
		initMTA();
		
		// The editor and the reader use the same private "firstopen" file (mode 0). The default of
		// true makes a missing key count as a first launch. Committing false means later launches
		// take the else branch.
		edit = getSharedPreferences("firstopen", 0).edit();
		sp = getSharedPreferences("firstopen", 0);
		if(sp.getBoolean("isFirstOpen", true)){
			//第一次登陆
			ShiGuangApplication.isFirstOpen = true;
			ShiGuangUtil.d(TAG,"第一次登陆");
			edit.putBoolean("isFirstOpen", false);
			edit.commit();
		}else{
			ShiGuangUtil.d(TAG,"不是第一次登陆");
		}
		//加载完毕后跳到主页面
		mHandler.sendEmptyMessageDelayed(1, LoadingTime);
	}
	
	
	public static String getPath() {
		String path = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
		path = Environment.getExternalStorageDirectory().toString();
		}
		
		return path;
	}

	
	public void initMTA() {
        initMTAConfig(Constant.isDebugModel);
        // In debug mode only the configuration is applied, and the statistics service is never
        // started.
        if (!Constant.isDebugModel) {
        	initStartStatService();
		}
    }
	
	 /** 
     * 初始化MTA的配置，与StartStatService不同，这里只是初始MTA的配置。
     * 
     * @param isDebugMode
     */
	 private void initMTAConfig(boolean isDebugMode) {  
        // Debug mode sends events instantly and prints debug output. Release mode sends on app
        // launch and still catches exceptions automatically.
        if (isDebugMode) {  
            StatConfig.setDebugEnable(isDebugMode);  
            StatConfig.setAutoExceptionCaught(isDebugMode);  
            StatConfig.setStatSendStrategy(StatReportStrategy.INSTANT);  
        } else {  
            StatConfig.setDebugEnable(isDebugMode);  
            StatConfig.setAutoExceptionCaught(true);
            StatConfig.setStatSendStrategy(StatReportStrategy.APP_LAUNCH);
        }  
    }  
	  
    /** 
     * 启动MTA统计服务
     */  
    private void initStartStatService() {  
        try {  
            // start app init  
            StatService.startStatService(this, Constant.MTA_KEY, "1.1.0"); 
            // Records a custom oncreate event once the service has started; a start failure is
            // only printed.
            StatService.trackCustomEvent(self, "oncreate", "");
        } catch (MtaSDkException e) {  
            e.printStackTrace();  
        }  
    }  
	
  //------------------------------------------------------------------------------------------------------

	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					// Without a scene extra the main screen opens. An unrecognised scene opens
					// nothing, yet the splash still finishes below.
					if(intent!=null && intent.getStringExtra("scene")!=null){		
						String scene = intent.getStringExtra("scene").toString();			
						if(scene.equals("reading")){
							// The push adds imageid and readingid only when it has them, so either
							// may be null.
							String imageid=intent.getStringExtra("imageid");
							String readingid=intent.getStringExtra("readingid");
							// This local intent hides the field, so the launch intent has to be
							// reached as ShiGuangWelcomeActivity.this.intent, as the joke branch
							// does.
							Intent intent = new Intent(ShiGuangWelcomeActivity.this,ShiGuangReadingDetails.class);
							intent.putExtra("imageid", imageid);
							intent.putExtra("readingid", readingid);
							startActivity(intent);
						}else if(scene.equals("joke")){
							Intent intent = new Intent(ShiGuangWelcomeActivity.this,JokeActivity.class);
							if(ShiGuangWelcomeActivity.this.intent.getStringExtra("jokeid")!=null){
								String jokeid = ShiGuangWelcomeActivity.this.intent.getStringExtra("jokeid").toString();
								intent.putExtra("jokeid", jokeid);
							}
							
							// The joke, picture, game and music branches mark their target with
							// frompush=true; the reading and main branches do not.
							intent.putExtra("frompush", "true");
							startActivity(intent);
						}else if(scene.equals("picture")){
							Intent intent = new Intent(ShiGuangWelcomeActivity.this,PictureIndexActivity.class);
							intent.putExtra("frompush", "true");
							startActivity(intent);
						}else if(scene.equals("game")){
							Intent intent = new Intent(ShiGuangWelcomeActivity.this,GameListActivity.class);
							intent.putExtra("frompush", "true");
							startActivity(intent);
						}else if(scene.equals("music")){
							Intent intent = new Intent(ShiGuangWelcomeActivity.this,MusicMainIndexActivity.class);
							intent.putExtra("frompush", "true");
							startActivity(intent);
						}else if(scene.equals("main")){
							Intent intent = new Intent(ShiGuangWelcomeActivity.this,ShiGuangMainActivity.class);
							startActivity(intent);
						}
					}
					else{
						startActivity(new Intent(ShiGuangWelcomeActivity.this, ShiGuangMainActivity.class));
					}
					// Whichever branch ran, the splash finishes and is added to the exit list.
					ShiGuangWelcomeActivity.this.finish();
				
					ProjExitApp.getInstance().addActivity(ShiGuangWelcomeActivity.this);
					break;
				default:
					break;
			}
		}
	};	
//-----------------------------快捷方式功能-----------------------------------------------------	
	
	/**
	 * 判断快捷方式是否存在
	 * 
	 * @return
	 */
	public boolean hasShortCut() {
		boolean isInstallShortcut = false;
		final ContentResolver cr = getContentResolver();
		String str = getAuthorityFromPermission(this,"com.android.launcher.permission.WRITE_SETTINGS");
		ShiGuangUtil.d(TAG,"查询结果：" + str);
		// When no provider declares the permission, the shortcut is treated as present, so none is
		// created.
		if (str == null) {
			isInstallShortcut = true;
		}
		else {
			String url = null;
			if (Build.VERSION.SDK_INT < 8) {
				url = "content://" + str + "/favorites?notify=true";
			}else {
				url = "content://" + str + "/favorites?notify=true";
			}
			Uri uri = Uri.parse(url);
			// Matches favorites whose title equals the app name; any matching row counts as an
			// installed shortcut.
			Cursor cursor = cr.query(uri, null, "title = ?", new String[] { getString(R.string.app_name) }, null);
			if (cursor != null && cursor.getCount() > 0) {
				isInstallShortcut = true;
			}
			if (cursor != null) {
				cursor.close();
			}
		}

		return isInstallShortcut;
	}

	/**
	 * Scans the providers of every installed package and returns the authority of the first one
	 * whose read or write permission equals the given one, or null when none matches.
	 */
	static String getAuthorityFromPermission(Context context,
			String permission) {
		if (permission == null){
			return null;
		}
		List<PackageInfo> packInfos = context.getPackageManager()
				.getInstalledPackages(PackageManager.GET_PROVIDERS);
		if (packInfos != null) {
			for (PackageInfo info : packInfos) {
				ProviderInfo[] providers = info.providers;
				if (providers != null) {
					for (ProviderInfo provider : providers) {
						if (permission.equals(provider.readPermission)) {
							return provider.authority;
						}
						if (permission.equals(provider.writePermission)) {
							return provider.authority;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * 创建快捷方式
	 */
	public void createShortCut() {
		// The install broadcast carries the icon, the name and a launch intent for this activity;
		// duplicate=false asks the launcher not to add a second copy.
		Intent intent = new Intent(CREATE_SHORTCUT_ACTION);
		// 快捷方式的图标
		Parcelable icon = Intent.ShortcutIconResource.fromContext(this,R.drawable.ic_launcher);
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
		// 快捷方式的名称
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
		// 不允许重复创建
		intent.putExtra("duplicate", false);
		Intent myIntent = new Intent(Intent.ACTION_MAIN);
		myIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// The target is taken from getClass(), so calling this from a subclass would point the
		// shortcut at that subclass.
		myIntent.setComponent(new ComponentName(this.getPackageName(), getClass().getName()));
		// 点击快捷方式后的动作
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, myIntent);
		// 发送广播
		sendBroadcast(intent);
	}
}
