/*
 * Hosts the music screen: a top area that switches between a play fragment and a model fragment,
 * two menu buttons that swap them, and back and share handling. onCreate stores the activity,
 * fragment manager and buttons in static fields and starts SceneMusicService. Because of that, the
 * static switch methods can be called from other classes, but they only work after onCreate has
 * run. The static isModelView flag records which fragment is shown and decides what back does.
 * Each switch replaces the top fragment and is added to the back stack.
 */
package com.obrabex.apps.shiguangbao.music;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import com.obrabex.apps.shiguangbao.BaseActivity;
import com.obrabex.apps.shiguangbao.R;
import com.obrabex.apps.shiguangbao.ShiGuangMainActivity;
import com.obrabex.apps.shiguangbao.util.ShiGuangUtil;
import com.obrabex.libs.common.util.IdUtil;
import com.obrabex.libs.common.util.SwitchLogger;
import com.obrabex.module.music.SceneMusicService;

import java.util.HashMap;
import java.util.Map;

public class MusicMainIndexActivity extends BaseActivity implements View.OnClickListener{
	
	/**
	 * Static so that the static fragment-switching methods can reach it; it is null until onCreate
	 * runs.
	 */
	public static FragmentManager fm = null;
	private static ImageButton layoutMenuToModel = null;
	private static ImageButton layoutMenuToPlay = null;
	private static ImageButton btnShare = null;
	private static ImageButton btnBack = null;
	public static Activity activity = null;
	/**
	 * True while the model fragment is shown; it is static, so it outlives the instance and is
	 * reset in onDestroy.
	 */
	private static boolean isModelView = false;
	private static Context context = null;
	private static Handler handler = new Handler();
	private final String TAG = MusicMainIndexActivity.class.getSimpleName();
	private boolean isFromPush = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.music_main_index);
		
		// Any non-null frompush extra marks a launch from a push, which makes back open the main
		// screen first.
		if(getIntent().getStringExtra("frompush") != null){
			isFromPush = true;
		}
		
		// activity must be set before startMusicService, which builds its intent from it.
		activity = MusicMainIndexActivity.this;
		context = getBaseContext();
		fm = getSupportFragmentManager();
		
		layoutMenuToModel = (ImageButton)findViewById(R.id.layout_music_menu_to_model);
		layoutMenuToPlay = (ImageButton)findViewById(R.id.layout_music_menu_to_play);
		btnBack = (ImageButton)findViewById(R.id.sgb_bottom_back_btn);
		btnShare = (ImageButton)findViewById(R.id.sgb_bottom_share_btn);
		
		layoutMenuToModel.setOnClickListener(this);
		layoutMenuToPlay.setOnClickListener(this);
		
		startMusicService();
		// The first fragment is shown without a custom animation.
		initPlayFragment();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		isModelView = false;
	}
	
	public static void initPlayFragment() {
		initFragment(new MusicPlayIndexFragment());
	}
	
	public static void changeModelFragment() {
		isModelView = true;
		// Shows only the return-to-play button, hides share and back, and brings in the model
		// fragment with the slide-down-in and slide-up-out animation.
		layoutMenuToModel.setVisibility(View.GONE);
		layoutMenuToPlay.setVisibility(View.VISIBLE);
		hideMenu();
		changeFragment(new MusicModelIndexFragment(), false);
	}
	
	public static void changePlayFragment() {
		isModelView = false;
		// The reverse of changeModelFragment, using the slide-up-in and slide-down-out pair.
		layoutMenuToModel.setVisibility(View.VISIBLE);
		layoutMenuToPlay.setVisibility(View.GONE);
		showMenu();
		changeFragment(new MusicPlayIndexFragment(), true);
	}

	private void startMusicService() {
		SwitchLogger.d(TAG, "start music service");
		Intent i = new Intent(activity, SceneMusicService.class);
		startService(i);;
	}
	
	public static void changeFragment(Fragment f, boolean back) {
		ShiGuangUtil.d("MusicMainIndexActivity", "changeFragment");
		changeFragment(f, false, back);
	}
	
	public static void initFragment(Fragment f) {
		changeFragment(f, true, false);
	}
	
	/**
	 * When initFragment is true, custom animations are skipped; otherwise back selects which
	 * animation pair is used.
	 */
	private static void changeFragment(Fragment f, boolean initFragment, boolean back) {
		FragmentTransaction ft = fm.beginTransaction();
		if (!initFragment) {
			if (back) {
				ft.setCustomAnimations(R.anim.slide_up_in, R.anim.slide_down_out);
			} else {
				ft.setCustomAnimations(R.anim.slide_down_in, R.anim.slide_up_out);
			}
		} 
		ft.replace(R.id.layout_music_main_top, f);
		
		// Every switch, including the first one, goes onto the back stack with no name.
		ft.addToBackStack(null);
		
		ft.commit();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_music_menu_to_model:
			// The model view opens only once MusicPlayIndexFragment reports that its model setup
			// succeeded; otherwise the tap does nothing. A click event carrying the device id as
			// uid is reported before switching.
			if(MusicPlayIndexFragment.isInitModelSucc){
				Map<String,String> map = new HashMap<String,String> ();
				String deviceId = IdUtil.getDeviceUniqueId(activity);
				map.put("uid", deviceId);
				ShiGuangUtil.mtaReportEvent(activity,"radio_menu_click",ShiGuangUtil.getProperties(map));
				changeModelFragment();
				ShiGuangUtil.d(TAG,"layout_music_menu_to_model");
			}
			break;
		case R.id.layout_music_menu_to_play:
			changePlayFragment();
			break;
		default:
			break;
		}
	}
	
	private static void hideMenu() {
		btnShare.setVisibility(View.GONE);
		btnBack.setVisibility(View.GONE);
	}
	
	private static void showMenu() {
		btnShare.setVisibility(View.VISIBLE);
		btnBack.setVisibility(View.VISIBLE);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Handles back itself. In model view backFinish only returns to the play fragment.
		// Otherwise backBtnClick runs first, and for a push launch it opens the main screen, and
		// then the base backFinish closes this screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ShiGuangUtil.d(TAG,"点击返回键");
			if (!isModelView) {
				backBtnClick();
			}
			backFinish();
			// The base onKeyDown is not called for back, so only the steps above run.
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	public void backFinish() {
		// In model view, back returns to the play fragment instead of closing the screen.
		if (isModelView) {
			changePlayFragment();
		} else {
			super.backFinish();
		}
	}
	
	@Override
	protected void backBtnClick() {
		if(isFromPush){
			ShiGuangUtil.d(TAG, "返回到首页");
			startActivity(new Intent(this,ShiGuangMainActivity.class));
		}
		super.backBtnClick();
	}
	
	@Override
	protected void share() {
		// The play fragment's static share runs before the base share.
		MusicPlayIndexFragment.share();
		super.share();
	}

}
