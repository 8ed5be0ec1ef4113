/*
 * Runs the app's main screen: a two-page ViewPager that slides up to reveal a bottom menu, a
 * banner announcing new content, and startup of the music service binding, push polling and
 * upgrade check. Worker threads never touch views; they post integer codes to mHandler, which runs
 * them on the main thread. The fold flag and the pager's margin params are the shared state: fold
 * true means the pager sits shifted up by bottomMenuHeight so the menu shows. A vertical drag on
 * the handle area moves the margins live in dispatchTouchEvent, and release goes through
 * startScroll to handUpAnimation, which settles the margins and flips fold. onResume binds the
 * music service and onPause unbinds it, so each bind is paired with one unbind.
 */
package com.obrabex.apps.shiguangbao;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.newxp.controller.ExchangeDataService;
import com.umeng.newxp.view.ExchangeViewManager;
import com.obrabex.apps.shiguangbao.component.Constant;
import com.obrabex.apps.shiguangbao.music.MusicPlayIndexFragment;
import com.obrabex.apps.shiguangbao.push.SGBPushService;
import com.obrabex.apps.shiguangbao.upgrade.SGBBaseUpgradeCallback;
import com.obrabex.apps.shiguangbao.upgrade.SGBUpgradeProxy;
import com.obrabex.apps.shiguangbao.util.FixedSpeedScroller;
import com.obrabex.apps.shiguangbao.util.NetWork;
import com.obrabex.apps.shiguangbao.util.ProjExitApp;
import com.obrabex.apps.shiguangbao.util.ShiGuangUtil;
import com.obrabex.apps.shiguangbao.views.MainFirstView;
import com.obrabex.apps.shiguangbao.views.MainSecondView;
import com.obrabex.libs.common.util.ActivityUtil;
import com.obrabex.libs.common.util.IdUtil;
import com.obrabex.libs.common.util.SwitchLogger;
import com.obrabex.libs.music.MusicService;
import com.obrabex.libs.music.MusicServiceCallback;
import com.obrabex.libs.push.PushParam;
import com.obrabex.libs.push.PushRobot;
import com.obrabex.module.music.SceneMusicService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShiGuangMainActivity extends BaseActivity implements View.OnClickListener{

	private String TAG = ShiGuangMainActivity.class.getSimpleName();

	private ViewPager viewpager;
	private ViewPagerAdapter adapter;
	private LinearLayout bottomMenuLayout;
	private RelativeLayout about,more,exit;
	/**
	 * The pager's own params object, edited and re-set to move it: a negative topMargin with an
	 * equal positive bottomMargin shifts the pager up by that many pixels, uncovering the menu
	 * beneath it.
	 */
	private ViewGroup.MarginLayoutParams viewpagerLayoutParams;
	private LinearLayout main_update_prompt;
	private TextView main_update_content;

	/**
	 * Time of the last back press that showed the exit tip; starting at 0 makes the first press
	 * always show the tip.
	 */
	private long toExitTime = 0;
	private Toast toast = null;

	/**
	 * Menu height in pixels, re-read on resume, on each touch down and in startScroll and
	 * transferMenu; it is 0 until the menu has been laid out.
	 */
	public int bottomMenuHeight = 0;
	public boolean fold = false;
	/**
	 * Animation milliseconds per pixel moved, e.g. a 120 px menu slides in 2 × 120 = 240 ms.
	 */
	private long slideSpeed = 2;
	private Message msg = null;

	/**
	 * Touch-down point, kept so later MOVE events can measure how far the finger has travelled.
	 */
	private float down_coordinateX;
	private float down_coordinateY;
	/**
	 * Absolute vertical travel of the current handle drag, so up and down drags count alike; reset
	 * to 0 on each down and after each settle animation.
	 */
	private int distance_y;
	public boolean move = false;
	public boolean move_bottom = false;
	/**
	 * True when the current gesture began on the menu handle; only such gestures move the pager
	 * vertically.
	 */
	public boolean click_menu = false;
	private String update_time;
	private String prompt_scene = null;

	private SceneMusicService _service = null;

	/**
	 * Handler codes for showing and for hiding the update banner; the other codes handled are
	 * plain literals 2 to 7 and 10 to 12.
	 */
	private final int DISPLAY_COMTENT_UPDATE = 8;
	private final int FLY_CONTENT_UPDATE = 9;

	private SharedPreferences sharedata;
	private FixedSpeedScroller mScroller;
	/**
	 * Reflective handle to ViewPager's private scroller field, kept so the handler can install the
	 * custom scroller again after changing its duration.
	 */
	private Field mField;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SwitchLogger.setPrintLog(true);
		ShiGuangUtil.d(TAG, "oncreat");
		setContentView(R.layout.shiguangviewpager);
		ProjExitApp.getInstance().addActivity(this);
		viewpager = (ViewPager)findViewById(R.id.viewpager);
		viewpagerLayoutParams = (ViewGroup.MarginLayoutParams) viewpager.getLayoutParams();
		main_update_prompt = (LinearLayout)findViewById(R.id.main_update_prompt);

		getViews();

		adapter = new ViewPagerAdapter(this);
		viewpager.setAdapter(adapter);
		ShiGuangUtil.d(TAG, "isFold"+fold);
		try {

			// Swaps ViewPager's private scroller for one with a fixed 300 ms duration; if the
			// field can't be reached, the stack trace is printed and the pager keeps its default
			// scrolling.
			mField = ViewPager.class.getDeclaredField("mScroller");
			mField.setAccessible(true);
			// 设置mScroller变量可访问
			mScroller = new FixedSpeedScroller(viewpager.getContext(), new LinearInterpolator());
			mScroller.setmDuration(300);
			// 设置固定时间
			mField.set(viewpager, mScroller);
			// 设置mScroller为自己定义的
		} catch (Exception e) {
			e.printStackTrace();
		}

		// First launch only: jump without animation to index 2, which ViewPager clamps to the last
		// page (1) since the adapter has two pages, then after 1200 ms scroll back to page 0 so
		// the user sees the pages slide.
		if(ShiGuangApplication.isFirstOpen){
			ShiGuangApplication.isFirstOpen = false;
			viewpager.setCurrentItem(2,false);
			scrollToFirst();
		}

		// bottomMenuLayout must be found here, before onResume and the first touch read its
		// height.
		bottomMenuLayout = (LinearLayout)findViewById(R.id.bottom_menu);
		main_update_content = (TextView)findViewById(R.id.main_update_content);
		about = (RelativeLayout)findViewById(R.id.bottom_menu_about);
		more = (RelativeLayout)findViewById(R.id.bottom_menu_more);
		exit = (RelativeLayout)findViewById(R.id.bottom_menu_exit);

		about.setOnClickListener(this);
		more.setOnClickListener(this);
		exit.setOnClickListener(this);

		// Holds the per-scene update timestamps and the last opened module; getUpdateInfomation
		// reads and writes it on a worker thread.
		sharedata = getSharedPreferences("content_update",0);

		checkUpgrade();
		startPushService();
	}

	private List<View> viewList = null;
	/**
	 * Builds new page views on every call and passes mHandler so the pages can post codes back.
	 * Callers follow it with notifyDataSetChanged, and because getItemPosition returns
	 * POSITION_NONE the pager drops the old pages and inflates these.
	 */
	private void getViews(){
		viewList = new ArrayList<View>();
		MainFirstView firstView = new MainFirstView(this, this,mHandler);
		MainSecondView secondView = new MainSecondView(this,this,mHandler);
		if(viewList.size()>0){

			ShiGuangUtil.d(TAG, "重新设置view");
			viewList.set(0, firstView.getView());
			viewList.set(1, secondView.getView());
		}else{

			viewList.add(firstView.getView());
			viewList.add(secondView.getView());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		ShiGuangUtil.d(TAG, "onStart");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Pages are rebuilt on every resume so they show current content.
		getViews();
		adapter.notifyDataSetChanged();
		ShiGuangUtil.d(TAG, "onResume");
		// Kept false while this screen is in the foreground and set back to true in onStop.
		Constant.canClick = false;
		bindMusicService();
		getUpdateInfomation();
		// This can still be 0 on the first resume if layout hasn't run yet; dispatchTouchEvent
		// reads it again on every touch down.
		bottomMenuHeight = bottomMenuLayout.getHeight();
	}

	@Override
	protected void onPause() {
		super.onPause();
		ShiGuangUtil.d(TAG, "onPause");
		// The bound service is cleaned up before unbinding; binding in onResume and unbinding here
		// keep the two calls balanced.
		if (_service != null)
			_service.cleanUp();
		unbindMusicService();
	}

	@Override
	protected void onStop() {
		super.onStop();
		ShiGuangUtil.d(TAG, "onstop");
		Constant.canClick = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ShiGuangUtil.d(TAG, "onDestroy");
		// Stops the scene music service and clears the music fragment's resources only when the
		// activity is destroyed, not on pause.
		stopMusicService();
	}

	private void bindMusicService() {
		SwitchLogger.d(TAG, "bind music service");
		Intent intent = new Intent(this, SceneMusicService.class);
		bindService(intent,_connection, Context.BIND_AUTO_CREATE);
	}

	private void unbindMusicService(){
		SwitchLogger.d(TAG, "unbind music service");
		unbindService(_connection);
	}

	/**
	 * On connect, casts the binder to get the scene music service and registers a callback; when a
	 * track is prepared it posts code 7, which rebuilds the pages on the main thread.
	 */
	private ServiceConnection _connection = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			SwitchLogger.d(TAG, "onServiceDisconnected");
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			MusicService.MusicBinder binder = (MusicService.MusicBinder) service;
			_service = (SceneMusicService) binder.getService();
			_service.setMusicServiceCallback(new MusicServiceCallback() {

				@Override
				public void onMusicPlaying(MediaPlayer mp) {
					SwitchLogger.d(TAG, TAG + "onMusicPlaying");
				}

				@Override
				public void onMusicPrepared(MediaPlayer mp) {
					SwitchLogger.d(TAG, TAG + "onMusicPrepared");
					mHandler.sendEmptyMessage(7);
				}
			});
			SwitchLogger.d(TAG, TAG + "+onServiceConnected");
		}
	};

	/**
	 * On a worker thread, sends the three stored scene timestamps (0 if never stored) to the
	 * content-update endpoint and picks one scene to announce. The last opened module wins if it
	 * appears in feed.scene; otherwise picture, then joke, then reading. The chosen scene's update
	 * time is saved, so the next request reports it and the same update is not announced twice.
	 */
	private void getUpdateInfomation(){
		ShiGuangUtil.d(TAG, "getUpdateInfomation");
		new Thread(){

			@Override
			public void run() {
				Map<String,String> params = new HashMap<String, String>();
				params.put("reading", String.valueOf(sharedata.getLong("reading_timestamp",0)));
				params.put("picture", String.valueOf(sharedata.getLong("picture_timestamp",0)));
				params.put("joke",String.valueOf(sharedata.getLong("joke_timestamp", 0)));
				String last_open = sharedata.getString("last_open",null);
				ShiGuangUtil.d(TAG, "最近打开模块："+last_open);
				// No request is made until some module has been stored as last opened.
				if(last_open != null ){

					ShiGuangUtil.d(TAG, params.get("reading")+"   "+params.get("picture"));
					NetWork network = new NetWork(ShiGuangMainActivity.this);
					JSONObject object = network.load(Constant.content_update, params);
					ShiGuangUtil.d(TAG, "更新提示信息:"+object);
					SharedPreferences.Editor saveData = getSharedPreferences("content_update",0).edit();//保存数据
					if(object != null){
						try {
							JSONArray scene = object.getJSONObject("feed")
									.getJSONArray("scene");
							ShiGuangUtil.d(TAG,
									"更新提示信息:scene" + scene.toString());

							boolean open_accord = false;
							prompt_scene = null;
							// Every entry is checked, so if ids repeat the last matching entry
							// sets the prompt.
							for(int i=0;i<scene.length();i++){
								if(scene.getJSONObject(i).get("id").equals(last_open)){
									ShiGuangUtil.d(TAG, "符合最近打开模块");
									open_accord = true;
									String update = ShiGuangUtil.judgeTime(scene
											.getJSONObject(i)
											.getLong("update"));
									update_time = update;
									prompt_scene = last_open;
									// Stores e.g. reading_timestamp, the same key the request
									// reads back next time.
									saveData.putLong(last_open+"_timestamp", scene.getJSONObject(i).getLong("update"));
									saveData.commit();
								}
							}
							if(!open_accord){
								// contains() searches the whole JSON text, so the name may match
								// any field; the inner loop still needs an entry whose id equals
								// it, or prompt_scene stays null. Order sets priority: ids joke
								// and reading yield joke.
								String data = scene.toString();
								if(data.contains("picture")){
									for(int i=0;i<scene.length();i++){
										if(scene.getJSONObject(i).get("id").equals("picture")){
											String update = ShiGuangUtil.judgeTime(scene
													.getJSONObject(i)
													.getLong("update"));
											update_time = update;
											prompt_scene = "picture";
											saveData.putLong("picture_timestamp", scene.getJSONObject(i).getLong("update"));
											saveData.commit();
										}
									}
								}else if(data.contains("joke")){
									for(int i=0;i<scene.length();i++){
										if(scene.getJSONObject(i).get("id").equals("joke")){
											String update = ShiGuangUtil.judgeTime(scene
													.getJSONObject(i)
													.getLong("update"));
											update_time = update;
											prompt_scene = "joke";
											saveData.putLong("joke_timestamp", scene.getJSONObject(i).getLong("update"));
											saveData.commit();
										}
									}
								}else if(data.contains("reading")){
									for(int i=0;i<scene.length();i++){
										if(scene.getJSONObject(i).get("id").equals("reading")){
											String update = ShiGuangUtil.judgeTime(scene
													.getJSONObject(i)
													.getLong("update"));
											update_time = update;
											prompt_scene = "reading";
											saveData.putLong("reading_timestamp", scene.getJSONObject(i).getLong("update"));
											saveData.commit();
										}
									}
								}
							}
							ShiGuangUtil.d(TAG, "更新确认模块："+prompt_scene);
							// Posted only when a scene was picked. update_time and prompt_scene
							// are written on this thread and read by the handler on the main
							// thread. A null response or a JSONException shows no prompt.
							if(prompt_scene != null)
								mHandler.sendEmptyMessage(DISPLAY_COMTENT_UPDATE);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

			}

		}.start();
	}

	/**
	 * Configures push polling of HOST/notification.json with device id, install channel and
	 * version name, polling every 1 × 60 × 1000 = 60000 ms (one minute) with the interval limit
	 * turned off.
	 */
	private void startPushService(){
		PushParam pushParam = PushRobot.getPushParam(this);

		String host = String.format("%s/notification.json", Constant.HOST);
		pushParam.setMsgUrl(host);

		Map<String, String> msgUrlParam = pushParam.getMsgUrlParam();

		String installChannel	= String.valueOf(ActivityUtil.getMetaValue(this, "InstallChannel"));
		String version			= ActivityUtil.getCurrentVersionName(this);

		msgUrlParam.put("deviceId", IdUtil.getDeviceUniqueId(this));
		msgUrlParam.put("channel", installChannel);
		msgUrlParam.put("version", version);

		pushParam.setMsgUrlParam(msgUrlParam);
		pushParam.setIgnoreIntervalLimit(true);
		pushParam.setMsgInterval(1 * 60 * 1000);

		PushRobot.run(this, SGBPushService.class, pushParam);
	}

	private void checkUpgrade(){
		String installChannel	= String.valueOf(ShiGuangUtil.getMetaValue(this, "InstallChannel"));

		// Builds e.g. HOST/config.json?key=prod.version.<channel>, so each install channel gets
		// its own version key.
		String configUrl		= String.format("%s/config.json?key=prod.version.%s", Constant.HOST, installChannel);
		SGBUpgradeProxy checker	= new SGBUpgradeProxy(this, configUrl, new SGBEnterUpgradeCallback(this));
		checker.check();
	}

	/**
	 * Passes the upgrade result straight to the base callback, adding no behavior of its own.
	 */
	private class SGBEnterUpgradeCallback extends SGBBaseUpgradeCallback {

		public SGBEnterUpgradeCallback(Context context) {
			super(context);
		}

		@Override
		public void onComplete(int status) {
			super.onComplete(status);
		}
	};

	private void scrollToFirst(){
		ShiGuangUtil.d(TAG, "scrolltofirst");
		// Sleeps on a worker thread so the main thread stays free, then posts code 6 to animate to
		// page 0.
		new Thread(){
			public void run(){
				try {
					sleep(1200);
					mHandler.sendEmptyMessage(6);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Fills the banner text from prompt_scene and update_time, both set by getUpdateInfomation,
	 * then slides the banner down from 60 px above over 800 ms. When the slide ends, a hide is
	 * scheduled 3 s later.
	 */
	private void displayUpdatePrompt(){
		if("reading".equals(prompt_scene)){
			main_update_content.setText("悦读"+update_time+"有更新哦");
		}else if("picture".equals(prompt_scene)){
			main_update_content.setText("精选图片"+update_time+"有更新哦");
		}else if("joke".equals(prompt_scene)){
			main_update_content.setText("笑话"+update_time+"有更新哦");
		}
		TranslateAnimation animation = new TranslateAnimation(0, 0, -60, 0);
		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(800);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				ShiGuangUtil.d(TAG, "onAnimationStart");
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				ShiGuangUtil.d(TAG, "onAnimationRepeat");
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				ShiGuangUtil.d(TAG, "onAnimationEnd");
				moveOutUpdatePrompt();
			}
		});
		main_update_prompt.setVisibility(View.VISIBLE);
		main_update_prompt.startAnimation(animation);
	}

	private void moveOutUpdatePrompt(){
		// Waits 3000 ms off the main thread, then posts the hide code so the banner leaves on the
		// main thread.
		new Thread(){
			public void run(){
				try {
					sleep(3000);
					mHandler.sendEmptyMessage(FLY_CONTENT_UPDATE);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Created on the main thread while the activity is constructed, so messages from the worker
	 * threads here are handled on the main thread.
	 */
	Handler mHandler = new Handler(){

		public void handleMessage(android.os.Message msg) {
			// Codes: 2 animates the menu, 3 follows a drag, 4 snaps the fold state, 6 and 12 go to
			// a page, 7 rebuilds pages, 10 is a tap toggle, 11 settles after a drag; other codes
			// are ignored.
			switch (msg.what) {
			case 2:
				ShiGuangUtil.d(TAG, "handler2");
				startAnimation(fold);
				break;
			case 3:
				ShiGuangUtil.d(TAG, "handler3");
				transferMenu(msg.arg1);
				break;
			case 4:
				// Snaps with no animation to the opposite state, e.g. menu 120 px unfolded gives
				// top -120, bottom 120, then fold flips.
				if(fold){
					viewpagerLayoutParams.topMargin = 0;
					viewpagerLayoutParams.bottomMargin = 0;
				}else{
					viewpagerLayoutParams.topMargin = -bottomMenuHeight;
					viewpagerLayoutParams.bottomMargin = bottomMenuHeight;
				}
				fold = !fold;
				viewpager.setLayoutParams(viewpagerLayoutParams);
				break;
			case 5:
				ShiGuangUtil.d(TAG, "更新内容："+(String)msg.obj);
				break;
			case 6:
				// Posted by scrollToFirst; this page change still uses the 300 ms scroller set in
				// onCreate.
				ShiGuangUtil.d(TAG, "6viewpager切换");
				viewpager.setCurrentItem(0);
				try{
					// Later page changes use 250 ms; the field is set again with the same scroller
					// instance.
					mScroller.setmDuration(250);
					mField.set(viewpager, mScroller);
					// 设置mScroller变量赋值为自己定义的
				}catch(Exception e){
					e.printStackTrace();
				}
				break;
			case 7:
				getViews();
				adapter.notifyDataSetChanged();
				SwitchLogger.d(TAG, "handler7");
				break;
			case DISPLAY_COMTENT_UPDATE:
				displayUpdatePrompt();
				break;
			case FLY_CONTENT_UPDATE:
				ShiGuangUtil.d(TAG, "收回去");
				// Slides the banner 100 px up over 400 ms.
				TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -100);
				animation.setInterpolator(new LinearInterpolator());
				animation.setDuration(400);
				main_update_prompt.setVisibility(View.VISIBLE);
				main_update_prompt.startAnimation(animation);
				main_update_prompt.setVisibility(View.GONE);
				break;
			case 10:
				startTranslateAnimation();
				break;
			case 11:
				handUpAnimation((Map<String,String>)msg.obj);
				break;
			case 12:
				ShiGuangUtil.d(TAG, "12viewpager切换");
				viewpager.setCurrentItem(1);
				try{
					mScroller.setmDuration(250);
					mField.set(viewpager, mScroller);
					// 设置mScroller变量赋值为自己定义的
				}catch(Exception e){
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		};
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// Two back presses within 1500 ms are needed: the first shows the tip and records the
			// time, the second cancels the tip and opens the home screen instead of finishing.
			// toast is always set by then, since the first press takes the first branch while
			// toExitTime is 0.
			if((System.currentTimeMillis()-toExitTime)>1500){
				toast = Toast.makeText(this, getString(R.string.app_exit_tips), Toast.LENGTH_SHORT);
				toast.show();
				toExitTime = System.currentTimeMillis();
			}else{
				toast.cancel();
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				startActivity(intent);
				ProjExitApp.getInstance().addActivity(this);
			}
		}
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch(item.getItemId()){
		case R.id.menu_main_exit:
			displayExitDialog();
			break;
		}
		return true;
	}

	private void about(){
		Intent intent = new Intent(this,AboutActivity.class);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.bottom_menu_about:
			about();
			break;
		case R.id.bottom_menu_more:
			// Shows the exchange view with an empty drawable array and reports a more_pv event
			// carrying the device id.
			ExchangeDataService service = new ExchangeDataService();
			ExchangeViewManager manager = new ExchangeViewManager(this,service);
			manager.addView(7, null, new Drawable[0]);
			Map<String, String> properties = new HashMap<String, String>();
			properties.put("uid", IdUtil.getDeviceUniqueId(this));
			ShiGuangUtil.mtaReportEvent(this, "more_pv", ShiGuangUtil.getProperties(properties));
			break;
		case R.id.bottom_menu_exit:
			ShiGuangUtil.d(TAG, "exit");
			displayExitDialog();
			break;
		}
	}

	/**
	 * Fixed at two pages, taken from viewList by position; returning POSITION_NONE makes each
	 * notifyDataSetChanged destroy and re-create both pages, which is how views rebuilt by
	 * getViews appear.
	 */
	class ViewPagerAdapter extends android.support.v4.view.PagerAdapter{

		private Context context;

		ImageView music_img;

		RelativeLayout layout_music,layout_picture,layout_reading,layout_game;		

		TextView main_update_content;
		LinearLayout main_update_prompt;
		public ViewPagerAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {

			return 2;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view==object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			((ViewPager) container).addView(viewList.get(position), 0);
			return viewList.get(position);
		}

		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView((View) view);

		}

		@Override
		public int getItemPosition(Object object) {
			return PagerAdapter.POSITION_NONE;
		}
	}

	/**
	 * Not folded: the menu grows vertically from 10% to full height around its bottom edge while
	 * fading in from 0.1 alpha. Folded: it shrinks to 10% and fades to 0.5. The duration is
	 * slideSpeed × bottomMenuHeight, e.g. 120 px gives 240 ms.
	 */
	private void startAnimation(boolean fold){
		ShiGuangUtil.d(TAG, "startAnimation:"+fold);
		if(!fold){
			// 缩放动画
			Animation scale = new ScaleAnimation(1, 1, 0.1f, 1f,Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 1f);
			// 透明动画
			AlphaAnimation alpha = new AlphaAnimation(0.1f, 1f);
			scale.setInterpolator(new LinearInterpolator());
			alpha.setInterpolator(new LinearInterpolator());
			// 集合
			AnimationSet animationSet = new AnimationSet(true);
			animationSet.addAnimation(scale);
			animationSet.addAnimation(alpha);
			animationSet.setDuration(slideSpeed*bottomMenuHeight);
			bottomMenuLayout.startAnimation(animationSet);
		}else{
			// 缩放动画
			Animation scale = new ScaleAnimation(1, 1, 1f, 0.1f,Animation.RELATIVE_TO_SELF, 100, Animation.RELATIVE_TO_SELF, 1f);
			// 透明动画
			AlphaAnimation alpha = new AlphaAnimation(1, .5f);
			scale.setInterpolator(new LinearInterpolator());
			alpha.setInterpolator(new LinearInterpolator());
			// 集合
			AnimationSet animationSet = new AnimationSet(true);
			animationSet.addAnimation(scale);
			animationSet.addAnimation(alpha);
			// 动画播放的时间
			animationSet.setDuration(slideSpeed*bottomMenuHeight);
			bottomMenuLayout.startAnimation(animationSet);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			ShiGuangUtil.d(TAG, "down");
			break;
		case MotionEvent.ACTION_UP:
			ShiGuangUtil.d(TAG, "up");
			break;
		case MotionEvent.ACTION_MOVE:
			ShiGuangUtil.d(TAG, "move");
			break;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// On touch down, record the point, re-read the menu height, reset the gesture flags,
			// then test whether the touch hit the handle.
			down_coordinateX = ev.getX();
			down_coordinateY = ev.getY();
			bottomMenuHeight = bottomMenuLayout.getHeight();
			move = false;
			ShiGuangUtil.d(TAG, "distance_y:"+distance_y);
			distance_y = 0;
			move_bottom = false;
			click_menu = false;
			ShiGuangUtil.d(TAG, "fold:"+fold);

			Rect rect = new Rect();
			Window window = getWindow();
			window.getDecorView().getWindowVisibleDisplayFrame(rect);
			int top = rect.top;
			// top是状态栏的高度

			int bottom_height = ShiGuangApplication.screenHeight-viewpager.getHeight()-top;

			ShiGuangUtil.d(TAG, "rect.top:"+rect.top+",viewpager.getHeight():"+viewpager.getHeight()+",down_coordinateX:"+down_coordinateX+",down_coordinateY:"+down_coordinateY);
			// The handle is a 100 px wide strip centred horizontally (screen 720 wide gives x
			// between 310 and 410). It is 70 px tall above the space under the pager, and moves up
			// by bottomMenuHeight when folded, since the pager has moved up too.
			if(!fold&&(down_coordinateX>(ShiGuangApplication.screenWidth/2-50)&&down_coordinateX<(ShiGuangApplication.screenWidth/2+50))&&(down_coordinateY>(ShiGuangApplication.screenHeight-70-bottom_height)&&down_coordinateY<ShiGuangApplication.screenHeight)){
				ShiGuangUtil.d(TAG, "点在菜单上");
				click_menu = true;
			}else if(fold&&(down_coordinateX>(ShiGuangApplication.screenWidth/2-50)&&down_coordinateX<(ShiGuangApplication.screenWidth/2+50))&&(down_coordinateY>(ShiGuangApplication.screenHeight-bottomMenuHeight-70-bottom_height)&&down_coordinateY<(ShiGuangApplication.screenHeight-bottomMenuHeight-bottom_height))){
				ShiGuangUtil.d(TAG, "点在菜单上");
				click_menu = true;
			} 
			break;
		case MotionEvent.ACTION_MOVE:
			ShiGuangUtil.d(TAG, "action_move");
			move = true;
			// Only handle drags move the pager: travel of 5 px or less is ignored, mostly
			// horizontal travel goes to the pager as a page swipe, and vertical travel moves the
			// margins with the finger.
			if(click_menu){
				float x_move = Math.abs(ev.getX()-down_coordinateX);
				float y_move = Math.abs(ev.getY()-down_coordinateY);
				distance_y = (int) y_move;
				if(Math.sqrt(x_move*x_move+y_move*y_move)>5){
					if(x_move>y_move){
						return super.dispatchTouchEvent(ev);
					}else{
						if(y_move<=bottomMenuHeight&&y_move>=0){
							if(!fold){
								ShiGuangUtil.d(TAG, y_move+",bottomMenuHeight:"+bottomMenuHeight);
								// Unfolded, a 50 px drag gives top -50, bottom 50.
								viewpagerLayoutParams.topMargin = -distance_y;
								viewpagerLayoutParams.bottomMargin = distance_y;
								viewpager.setLayoutParams(viewpagerLayoutParams);
							}else{
								ShiGuangUtil.d(TAG, y_move+",bottomMenuHeight:"+bottomMenuHeight);
								// Folded, a 50 px drag with a 120 px menu gives top -70, bottom
								// 70, moving back toward 0.
								viewpagerLayoutParams.topMargin = distance_y-bottomMenuHeight;
								viewpagerLayoutParams.bottomMargin = bottomMenuHeight-distance_y;
								viewpager.setLayoutParams(viewpagerLayoutParams);
							}
						}else{
							// Travel beyond the menu height snaps the margins to the opposite full
							// state; fold itself is flipped on release.
							if(fold){
								viewpagerLayoutParams.topMargin = 0;
								viewpagerLayoutParams.bottomMargin = 0;
								viewpager.setLayoutParams(viewpagerLayoutParams);
							}else{
								viewpagerLayoutParams.topMargin = -bottomMenuHeight;
								viewpagerLayoutParams.bottomMargin = bottomMenuHeight;
								viewpager.setLayoutParams(viewpagerLayoutParams);
							}
						}
						move_bottom = true;
					}
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			ShiGuangUtil.d(TAG, "move:"+move+",click_menu:"+click_menu);
			// A handle tap with no movement passes through unchanged. After a vertical drag
			// shorter than the menu, startScroll animates to a resting state; at full height or
			// more, the margins are already at the other state, so only fold flips.
			if(!move&&click_menu){
				ShiGuangUtil.d(TAG, "手势传下去");
				return super.dispatchTouchEvent(ev);
			}else{
				if(move_bottom&&distance_y!=0){
					if(distance_y<bottomMenuHeight){
						ShiGuangUtil.d(TAG, "开始移动:"+distance_y);
						startScroll(distance_y, false);
					}else{
						fold = !fold;
					}	
				}	
				break;
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	private void stopMusicService(){
		SwitchLogger.d(TAG, "stop music service");
		Intent intent = new Intent(this, SceneMusicService.class);
		stopService(intent);

		MusicPlayIndexFragment.clearMusicRes();
	}

	/**
	 * Runs on a worker thread and only posts codes, so the animations run on the main thread. A
	 * click posts 2 and then 10 to animate the menu and toggle it. A drag compares distance_y with
	 * a third of the menu height: e.g. menu 120 gives a threshold of 40, so an unfolded drag of 50
	 * finishes opening and a drag of 30 springs back.
	 */
	public void startScroll(final int margin,final boolean click) {
		new Thread(){

			@Override
			public void run() {
				int currentMargin = margin;
				// 划入的值
				bottomMenuHeight = bottomMenuLayout.getHeight();
				if(click){
					// 直接点击展开菜单
					mHandler.sendEmptyMessage(2);
					if(currentMargin==0){
						mHandler.sendEmptyMessage(10);
					}else{
						mHandler.sendEmptyMessage(10);
					}
				}else{
					if(!fold&&distance_y>bottomMenuHeight/3){
						ShiGuangUtil.d(TAG, "向上滑出现菜单"+bottomMenuHeight);
						Map<String,String> map = new HashMap<String, String>();
						// fromYDelta and toYDelta are relative; handUpAnimation moves by their
						// difference. Unfolded drag 50: pager at -50 moves by -70 and settles with
						// topMargin -120.
						map.put("fromYDelta", String.valueOf(-currentMargin));
						map.put("toYDelta", String.valueOf(-bottomMenuHeight));
						map.put("stopLocation", String.valueOf(-bottomMenuHeight));
						mHandler.sendMessage(mHandler.obtainMessage(11,map));
					}else if(!fold){
						Map<String,String> map = new HashMap<String, String>();
						map.put("fromYDelta", String.valueOf(-currentMargin));
						map.put("toYDelta", String.valueOf(0));
						map.put("stopLocation", String.valueOf(0));
						mHandler.sendMessage(mHandler.obtainMessage(11,map));
					}else if(fold&&distance_y>bottomMenuHeight/3){
						// Folded drag 50 with menu 120: pager at -70 moves 70 down and settles at
						// 0; a short drag of 30 moves -30 back to -120.
						Map<String,String> map = new HashMap<String, String>();
						map.put("fromYDelta", String.valueOf(currentMargin));
						map.put("toYDelta", String.valueOf(bottomMenuHeight));
						map.put("stopLocation", String.valueOf(0));
						mHandler.sendMessage(mHandler.obtainMessage(11,map));
					}else if(fold){
						Map<String,String> map = new HashMap<String, String>();
						map.put("fromYDelta", String.valueOf(currentMargin));
						map.put("toYDelta", String.valueOf(0));
						map.put("stopLocation", String.valueOf(-bottomMenuHeight));
						mHandler.sendMessage(mHandler.obtainMessage(11,map));
					}
				}
			}
		}.start();
	}

	/**
	 * On the main thread, translates the pager by toYDelta − fromYDelta. When the animation ends
	 * it clears the animation, so the view does not jump twice, sets the margins from
	 * stopLocation, and resets distance_y.
	 */
	private void handUpAnimation(Map<String,String> map){
		float fromYDelta = Float.parseFloat(map.get("fromYDelta"));
		float toYDelta = Float.parseFloat(map.get("toYDelta"));
		final int stopLocation = Integer.valueOf(map.get("stopLocation"));
		ShiGuangUtil.d(TAG, "handUpAnimation------>fromYDelta:"+fromYDelta+",toYDelta:"+toYDelta+",stopLocation:"+stopLocation);
		TranslateAnimation animation = new TranslateAnimation(0, 0, 0, toYDelta-fromYDelta);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				ShiGuangUtil.d(TAG, "onAnimationStart");
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				ShiGuangUtil.d(TAG, "onAnimationRepeat");
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				ShiGuangUtil.d(TAG, "onAnimationEnd====>stopLocation:"+stopLocation);
				viewpager.clearAnimation();
				viewpagerLayoutParams.topMargin = stopLocation;
				viewpagerLayoutParams.bottomMargin = -stopLocation;
				distance_y = 0;
				viewpager.setLayoutParams(viewpagerLayoutParams);
				ShiGuangUtil.d(TAG, viewpagerLayoutParams.topMargin+"  "+viewpagerLayoutParams.bottomMargin);
			}
		});
		// The cast applies to the absolute value before multiplying, e.g. 70 px × 2 gives 140 ms.
		animation.setDuration((long) Math.abs(toYDelta-fromYDelta)*slideSpeed);
		viewpager.startAnimation(animation);
		ShiGuangUtil.d(TAG, "");
		// Only the cases that cross the threshold have a nonzero toYDelta, so fold flips right
		// away for them; spring-back cases keep the old state.
		if(toYDelta!=0){
			fold = !fold;
		}
	}

	/**
	 * Tap toggle: slides the pager down by the menu height if it is shown, or up if it is hidden,
	 * and sets the final margins when the slide ends. fold flips at once, before the slide ends,
	 * so code reading fold during the slide sees the target state.
	 */
	private void startTranslateAnimation(){
		ShiGuangUtil.d(TAG, "startTranslateAnimation");
		if(fold){
			TranslateAnimation animation = new TranslateAnimation(0, 0, 0, bottomMenuHeight);
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					ShiGuangUtil.d(TAG, "onAnimationStart");
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
					ShiGuangUtil.d(TAG, "onAnimationRepeat");
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					ShiGuangUtil.d(TAG, "onAnimationEnd");
					viewpager.clearAnimation();
					viewpagerLayoutParams.topMargin = 0;
					viewpagerLayoutParams.bottomMargin = 0;
					distance_y = 0;
					viewpager.setLayoutParams(viewpagerLayoutParams);
					ShiGuangUtil.d(TAG, viewpagerLayoutParams.topMargin+"  "+viewpagerLayoutParams.bottomMargin);
				}
			});
			animation.setDuration(bottomMenuHeight*slideSpeed);
			viewpager.startAnimation(animation);
		}else{
			TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -bottomMenuHeight);
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override   
				public void onAnimationEnd(Animation animation) {
					viewpager.clearAnimation();
					viewpagerLayoutParams.topMargin = -bottomMenuHeight;
					viewpagerLayoutParams.bottomMargin = bottomMenuHeight;
					distance_y = 0;
					viewpager.setLayoutParams(viewpagerLayoutParams);
				}
			});
			animation.setDuration(bottomMenuHeight*slideSpeed);
			viewpager.startAnimation(animation);
		}
		fold = !fold;
	}

	/**
	 * Converts a drag offset into what=1 messages whose arg1 stays between 0 and the menu height.
	 * Unfolded with a height of 120 and distanceY -150: arg1 is 150, which exceeds 120, so fold
	 * becomes true and arg1 is capped at 120. Folded with distanceY 30: arg1 is 90; with 150 it
	 * would be -30, so fold becomes false and a fresh message with arg1 0 is sent.
	 */
	private void transferMenu(int distanceY){
		ShiGuangUtil.d(TAG, "transferMenu:fold:"+fold+",distanceY:"+distanceY);
		bottomMenuHeight = bottomMenuLayout.getHeight();
		if(!fold&&distanceY<=0){
			msg = mHandler.obtainMessage();
			msg.arg1 = -distanceY;
			msg.what = 1;
			if(Math.abs(msg.arg1)<bottomMenuHeight||Math.abs(msg.arg1)==bottomMenuHeight){
				mHandler.sendMessage(msg);
			}
			if(Math.abs(msg.arg1)>bottomMenuHeight){
				fold = true;
				msg.arg1 = bottomMenuHeight;
				mHandler.sendMessage(msg);
				ShiGuangUtil.d(TAG, "菜单已划出");
			}
		}else if(fold&&distanceY>=0){
			msg = mHandler.obtainMessage();
			msg.arg1 = bottomMenuHeight-distanceY;
			msg.what = 1;
			if(msg.arg1>0||msg.arg1==0){
				mHandler.sendMessage(msg);
			}
			if(msg.arg1<0){
				fold = false;
				msg = mHandler.obtainMessage();
				msg.arg1 = 0;
				msg.what = 1;
				ShiGuangUtil.d(TAG, "菜单已隐藏"+msg.arg1);
				mHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * The dialog has only a confirm button, which reports a quit_click event with the device id,
	 * finishes this screen, calls exit on the activity list and then kills the process.
	 */
	private void displayExitDialog(){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("提示");
		alertDialog.setMessage("磨时光每日更新，无聊记得回来哦~");
		alertDialog.setPositiveButton("好的", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("uid", IdUtil.getDeviceUniqueId(ShiGuangMainActivity.this));
				ShiGuangUtil.mtaReportEvent(ShiGuangMainActivity.this, "quit_click", ShiGuangUtil.getProperties(map));
				ShiGuangMainActivity.this.finish();
				ProjExitApp.getInstance().exit();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
		alertDialog.show();
	}
}
