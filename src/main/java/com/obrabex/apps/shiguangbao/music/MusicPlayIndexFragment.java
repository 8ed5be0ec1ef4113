/*
 * Drives the music playback screen: a spinning CD image, play, pause and next buttons, a like
 * toggle, a remaining-time label and scrolling lyrics, all backed by a bound SceneMusicService.
 * onStart builds the views and the image cache, onResume binds the service and onPause cleans it
 * up and unbinds, so the connection follows the fragment's foreground time. Once connected, the
 * service's scene manager is initialised, and its success starts or reflects playback and then
 * loads the current track's lyrics and cover. Service and dialog callbacks post Messages to one
 * Handler, which does every view update. Static fields hold the current track, lyrics, first-open
 * flags and timing across fragment instances, which lets the static share() read them.
 */
package com.obrabex.apps.shiguangbao.music;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrabex.apps.shiguangbao.R;
import com.obrabex.apps.shiguangbao.component.Constant;
import com.obrabex.apps.shiguangbao.picture.PictureUtil;
import com.obrabex.apps.shiguangbao.util.ActivityUtil;
import com.obrabex.apps.shiguangbao.util.MusicLrcUtil;
import com.obrabex.apps.shiguangbao.util.MusicUtil;
import com.obrabex.apps.shiguangbao.util.ShiGuangUtil;
import com.obrabex.apps.shiguangbao.views.MusicChangeNetworkDialog;
import com.obrabex.apps.shiguangbao.views.MusicIndexLrcTextView;
import com.obrabex.libs.common.util.IdUtil;
import com.obrabex.libs.common.util.ImgUtil;
import com.obrabex.libs.common.util.NetUtil;
import com.obrabex.libs.common.util.SwitchLogger;
import com.obrabex.libs.music.MusicService;
import com.obrabex.libs.music.MusicServiceCallback;
import com.obrabex.libs.webCache.WebCache;
import com.obrabex.module.music.MusicData;
import com.obrabex.module.music.MusicScene;
import com.obrabex.module.music.MusicSceneInfo;
import com.obrabex.module.music.SceneMusicService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Implements OnClickListener itself, so every button wired in initView goes through the single
 * onClick switch keyed on the view id.
 */
@SuppressLint({ "NewApi", "ValidFragment" })
public class MusicPlayIndexFragment extends Fragment implements View.OnClickListener{
	
	private static final String TAG = MusicPlayIndexFragment.class.getSimpleName();
	// Given to the service with setRequestUrl on each connection.
	private static final String REQUEST_URL = Constant.HOST + Constant.music_request_url;
	
	// Scene-list API address passed to initMusicSceneMgr when the service connects.
	private final String musicModelUrl = Constant.HOST+Constant.music_model_url;
	
	// Held statically, like md, imgPath, musicName and activity, so the static share() can read
	// the current lyrics and track without an instance; initView reassigns it on every start.
	private static MusicIndexLrcTextView textMusicLrcShow = null;//音乐歌词播放区域
	private static MusicData md = null;
	private static LrcEntity lrcEntity = null;
	// Set in onServiceConnected and set to null in onServiceDisconnected; play, next and pause
	// skip their work while it is null.
	public static SceneMusicService _service = null;//音乐引擎
	public static MediaPlayer mediaPlayer = null;//播放器
	private static String imgPath = null;
	// Reset to true in onDestroy; initFirstPlay sets it to false, so the mirrored-lyrics intro in
	// musicLrcView runs once per fragment lifetime.
	private static boolean isFirstShow = true;
	// Trimmed lyric URL or path last given to the parser; initPlayPrepare compares the new track's
	// source with it to choose between parsing again and reusing lrcEntity. clearMusicRes sets it
	// back to empty.
	public static String savelrcPath = "";//保存歌词URL
	// Stays true until the first onMusicPlaying; it drives auto-play in initFirstPlay, the
	// first-loading overlay and the play PV event. onDestroy sets it false and clearMusicRes sets
	// it true.
	public static boolean isFirstOpen = true;
	private static String musicName = null;//歌曲名称
	
	public static List<MusicSceneInfo> sceneList = new ArrayList<MusicSceneInfo>();
	// Milliseconds read from the MediaPlayer; updateTextData subtracts mediaCurrent from
	// mediaDuration to show the remaining time.
	public static int mediaDuration = 0;
	public static int mediaCurrent = 0;
	// Last known favourite state of the track; initView uses it to choose which heart button is
	// visible.
	public static boolean isRedMusic = false;
	
	private static Activity activity = null;
	public static boolean isInitModelSucc = false;
	//动画效果
	private Animation rotateAnimation = null;
	private Animation nextAnimation = null;
	
	private RelativeLayout topLayout = null;//顶部网络显示
	private TextView topTextLeft = null;//网络内容提示
	private TextView textMusicName = null;//歌曲名称
	private MusicIndexLrcTextView textMusicLrcSecond = null;//歌词镜像区域
	
	private ImageView imgCd = null;
	private FrameLayout layoutFirstLoading = null;
	private ImageButton imgBtnStop;//暂停按钮
	private ImageButton imgBtnStart;//开始播放按钮
	private ImageButton imgBtnLike;
	private ImageButton imgBtnDislike;
	private TextView textMusicTime;//歌曲播放时间
	private ImageButton imgBtnNext;//播放下一首
	private FrameLayout layoutAbove = null; // 加载遮罩
	private ImageView imgMusicLoading = null;//加载图标
	private ImageView imgMusicFirstPlay = null;//第一次进入加载图标
	//滚动歌词
	private MusicLrcUtil lrcUtil = null;
	private MusicDrawLrcListner drawLrcListner;
	
	// bindMusicService sets it true before the connection arrives, so onPause also unbinds a
	// binding that has not yet connected.
	private boolean _serviceBound = false;
	
	// startLrcMusicUrl and startLrcMusicFile parse only while this is false; it is cleared on
	// next, on completion and when the lyric source changes.
	private boolean isInitLrc = false; // 是否初始化了歌词
	// Set by the stop and next buttons so the next onMusicPlaying posts service_playing_music
	// again to restart the CD spin and the buttons.
	private boolean isPause = false;//是否调用pause
	// Set when the loading overlay is tapped away; the start button then shows the overlay again
	// while playback resumes.
	private boolean isPress = false;//是否点击了加载遮罩
	//音乐图片加载
	private WebCache webCache = null;
	private WebCache.GetCallback webcacheCallback = null;
	
	// Message codes for the handler's what field; each selects one branch of handleMessage.
	private final int service_playing_music = 1;
	private final int service_network_change = 2;
	private final int service_play_completed = 3;
	private final int music_setting_net = 4;
	private final int music_playing_time = 5;
	private final int music_first_loading = 6;
	
	private final int music_play_type = 7;
	private final int music_init_fail = 8;
	
	private SceneMusicServiceCallback serviceCallback = null;
	private MusicSettingNet settingNet = null;
	
    // Frame animation of the first-entry loading image; it is stopped when music_first_loading is
    // handled.
    private AnimationDrawable animationDrawable = null;
    // Makes currentModelType run once per prepared track; it is cleared when onPause cleans up the
    // service, so the scene type is read again after the next binding.
    public boolean isGetModelType = false;
	
    public void setLrcEntity(LrcEntity lrcEntity) {
    	MusicPlayIndexFragment.lrcEntity = lrcEntity;
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept statically because binding, toasts, network checks and share() all go through it.
        activity = getActivity();
        ActivityUtil.initDisplay(activity);
		//初始化列表加载进度条动画
		nextAnimation = new RotateAnimation(0,360,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
		nextAnimation.setDuration(500);//设置动画持续时间
		nextAnimation.setRepeatCount(Animation.INFINITE);//动画重复次数
		nextAnimation.setInterpolator(new LinearInterpolator());
		//初始化首页CD旋转动画
		rotateAnimation = new RotateAnimation(0,360,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
		rotateAnimation.setDuration(10000);//设置动画持续时间
		rotateAnimation.setRepeatCount(Animation.INFINITE);//动画重复次数
		rotateAnimation.setInterpolator(new LinearInterpolator());
        View view = inflater.inflate(R.layout.music_index,container,false);
        return view;
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);	
    }
	
    @Override
    public void onStart() {
        super.onStart();
        // The view inflated in onCreateView exists here, and views, listeners and callbacks are
        // rebuilt on every start, before onResume binds the service and uses serviceCallback.
        if( isAdded() ){
        	initView(getView());
        	initWebcache();
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        initService();
    }
    
    @Override
    public void onPause() {
		// The service is cleaned up before unbinding, and isGetModelType is cleared so the scene
		// type is fetched again on the next connection.
		if( _serviceBound){
			if(_service != null){
				_service.cleanUp();		
				isGetModelType = false;
			}
			unbindMusicService();
		}				
        super.onPause();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();	
    	// With isFirstOpen false, a later entry neither auto-plays nor shows the first-loading
    	// overlay; isFirstShow is reset so the lyrics intro runs again.
    	isFirstOpen = false;
    	isFirstShow = true;
    	if(drawLrcListner!=null){
    		// exitLrc sets the static MusicLrcUtil.isStop flag.
    		drawLrcListner.exitLrc();
    	}
    	stopIndexAnimation();
    }
    
	private void initService() {
		bindMusicService();
	}
	
    private ServiceConnection _connection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			_service = null;
			_serviceBound = false;
			SwitchLogger.d(TAG,"onServiceDisconnected");
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast requires the binder to be a MusicService.MusicBinder whose service is a
			// SceneMusicService; anything else throws ClassCastException.
			MusicService.MusicBinder binder = (MusicService.MusicBinder)service;
			_serviceBound = true;
                
			_service = (SceneMusicService)binder.getService();
                
			mediaPlayer = _service.getMediaPlayer();
			
			//初始化音乐歌词生成
			lrcUtil = new MusicLrcUtil(mediaPlayer, textMusicLrcShow, drawLrcListner);
			
			lrcUtil.init();
			
			_service.setRequestUrl(REQUEST_URL);
			
			// serviceCallback was built in initView during onStart, which runs before onResume
			// binds, so it is set by this point.
			_service.setMusicServiceCallback(serviceCallback); // 设置监听回调类
    		
    		// 初始化音乐模式列表Api地址
			_service.initMusicSceneMgr(musicModelUrl, new SceneMusicService.InitMusicSceneMgrCallback() {

				@Override
				public void onPreloadStatusChanged(MusicScene ms, int currentStatus) {
					switch (currentStatus) {
						default:
							SwitchLogger.d(TAG, "onPreloadStatusChanged,type=" + ms.getSceneType() + ",status=" + currentStatus);
							break;
					}
				}

				@Override
				public void onMusicSceneInit(boolean succ,
						List<MusicSceneInfo> list) {
					// On success, initFirstPlay starts or reflects playback first, then
					// initPlayPrepare loads the current track's lyrics and cover.
					if (succ) {
						isInitModelSucc = true;
						SwitchLogger.e(TAG, "music scene init succ" + list.size());
						if(sceneList != null){
							// Empties the old list object before the field is pointed at the
							// service's list, so any other holder of the old list sees it empty.
							sceneList.removeAll(sceneList);
						}
						sceneList = list;
						initFirstPlay();
						initPlayPrepare();
					} else {
						// On failure the list is emptied, and the handler shows a toast and
						// finishes the activity.
						isInitModelSucc = false;
						sceneList = new ArrayList<MusicSceneInfo>();
						handler.sendEmptyMessage(music_init_fail);
						SwitchLogger.e(TAG, "music scene init fail");
					}
				}
				
				@Override
				public void onQueueSizeChanged(MusicScene ms, int currentQueueSize) {
					
				}
			});
    		
		}
		
	};
	
	// BIND_AUTO_CREATE creates the service if it is not already running; the result arrives later
	// in _connection.
	private void bindMusicService() {
		SwitchLogger.d(TAG,"bind music service");
		
		_serviceBound = true;
		Intent intent = new Intent(activity, SceneMusicService.class);
		activity.bindService(intent, this._connection, Service.BIND_AUTO_CREATE);
	}
	
	private void unbindMusicService() {
		SwitchLogger.d(TAG,"unbind music service");
		_serviceBound = false;
		activity.unbindService(_connection);
	}
	
	/**
     * 当前播放模式
     */
	public void currentModelType(){
		int type = _service.getCurrentSceneType();
		Message msg = new Message();
		msg.arg1 = type;
		msg.what = music_play_type;
		handler.sendMessage(msg);
	}
	
    private void initView(View view){
    	drawLrcListner = new MusicDrawLrcListner();
    	serviceCallback = new SceneMusicServiceCallback();
    	settingNet = new MusicSettingNet();
    	
    	imgCd = (ImageView)view.findViewById(R.id.music_index_img_cd);
    	topLayout = (RelativeLayout)view.findViewById(R.id.music_top_index);
    	topTextLeft = (TextView)view.findViewById(R.id.music_index_top_left);
    	
    	textMusicLrcShow = (MusicIndexLrcTextView) view.findViewById(R.id.music_index_lrc);
    	textMusicLrcSecond = (MusicIndexLrcTextView)view.findViewById(R.id.music_index_lrc_second);
    	layoutFirstLoading = (FrameLayout)view.findViewById(R.id.layout_first_loading);
    	
    	imgBtnStop = (ImageButton)view.findViewById(R.id.imgbtn_music_stop_play);
    	imgBtnStart = (ImageButton)view.findViewById(R.id.imgbtn_music_start_play);
    	imgBtnNext = (ImageButton)view.findViewById(R.id.imgbtn_music_next);
    	textMusicName = (TextView)view.findViewById(R.id.music_index_music_name);
    	textMusicTime = (TextView)view.findViewById(R.id.music_index_music_time);
    	layoutAbove = (FrameLayout)view.findViewById(R.id.music_index_above_bg);
    	imgMusicLoading= (ImageView)view.findViewById(R.id.music_index_loading);
    	imgMusicFirstPlay = (ImageView)view.findViewById(R.id.img_first_play);
    	
    	//喜欢按钮
    	imgBtnLike = (ImageButton)view.findViewById(R.id.imgbtn_music_like);
    	imgBtnDislike = (ImageButton)view.findViewById(R.id.imgbtn_music_dislike);
    	
    	// On first open, the loading frame animation runs until onMusicPlaying posts
    	// music_first_loading.
    	if(!isFirstOpen){
    		layoutFirstLoading.setVisibility(View.GONE);
    	}else{
    		layoutFirstLoading.setVisibility(View.VISIBLE);
    		animationDrawable = (AnimationDrawable)imgMusicFirstPlay.getBackground();
    		animationDrawable.start();
    	}
    	// 初始喜欢按钮显示状态
    	if(isRedMusic){
        	likeMusic();
        }else{
        	dislikeMusic();
        }
    	
    	// Both mobile types, 2 and 3, are folded to 2, so showTopInitView shows the mobile tip
    	// only when music_network_2G3G is set; for example, 3 becomes 2 and, with the flag false,
    	// the banner is left as it is.
    	int netType = getNetType();
		if(netType == 2 || netType == 3){//移动网络
			netType = 2;
		}
		showTopInitView(netType);
    	
    	topLayout.setOnClickListener(this);
    	imgBtnStop.setOnClickListener(this);
    	imgBtnNext.setOnClickListener(this);
    	imgBtnStart.setOnClickListener(this);
    	layoutAbove.setOnClickListener(this);
    	imgBtnDislike.setOnClickListener(this);
    	imgBtnLike.setOnClickListener(this);
	}
    // Passing true stops the CD spin, shows the overlay and spins the loading icon; false hides
    // the overlay and stops the icon only if the overlay is visible.
    private void showMusicLoading(boolean isLoading) {
    	if (isLoading) {
    		stopIndexAnimation();
    		layoutAbove.setVisibility(View.VISIBLE);
        	imgMusicLoading.startAnimation(rotateAnimation);
		}else {
			if (layoutAbove.getVisibility() == View.VISIBLE) {
				layoutAbove.setVisibility(View.GONE);
				imgMusicLoading.clearAnimation();
			}
		}
    }
	//重置音乐相关数据
	public static void clearMusicRes(){
		md = null;
		lrcEntity = null;
		isFirstOpen = true;
		savelrcPath = "";
		isInitModelSucc = false;
		Constant.music_network_2G3G = false;
	}
	//初始化播放
	private void initPlayPrepare() {
		// With no service, md keeps the previous static track.
		if(_service != null){
			md = _service.getCurrentMusicData();
		}
		String lrcPath = null;
		if (md != null) {
			// A null image URL becomes empty, and that empty key is still passed to the web cache.
			imgPath = md.getImgUrl() == null ? "":md.getImgUrl();
			// Player mode 1 reads the URL fields; any other mode reads the local path fields.
			if(md.getPlayerMode() == 1){//在线音乐
				ShiGuangUtil.d(TAG, "-img->" + md.getImgUrl() + ",-audio-->" + md.getAudioUrl() + ",lrcUrl>" + md.getLyricUrl());
				lrcPath = md.getLyricUrl() == null ? "":md.getLyricUrl();
				
				// Example: if the new track's lyric source trims to the saved value, the stored
				// entity is shown again and updateLrc is called; if it differs, the flag is
				// cleared and the new source is parsed.
				if (!savelrcPath.trim().equals(lrcPath.trim())) {
					isInitLrc = false;
					savelrcPath = lrcPath.trim();
					startLrcMusicUrl(lrcPath);
		        }else{
		        	// Creates an empty entity so updateTextData can call getLrcMaps without a null
		        	// check.
		        	if(lrcEntity == null){
		        		lrcEntity = new LrcEntity();
		        	}
		        	updateTextData(lrcEntity);
		        	lrcUtil.updateLrc();
		        }
			}else{//离线音乐
				ShiGuangUtil.d(TAG, "img->" + md.getImgUrl() + ",audioPath-->" + md.getAudioPath() + ",lrcpath:" + md.getLyricPath());
				lrcPath = md.getLyricPath() == null ? "":md.getLyricPath();
				
				if (!savelrcPath.trim().equals(lrcPath.trim())) {
					isInitLrc = false;
					savelrcPath = lrcPath.trim();
					startLrcMusicFile(lrcPath);
		        }else{
		        	if(lrcEntity == null){
		        		lrcEntity = new LrcEntity();
		        	}
		        	updateTextData(lrcEntity);
		        	lrcUtil.updateLrc();
		        }
			}
			
        }else{
        	imgPath = "";
        }
		
		setCDimgae(imgPath);
	}
	
	//初始化第一次播放
	private void initFirstPlay() {
		if(isFirstShow){
			isFirstShow = false;
			//加载歌词动画效果
			musicLrcView();
		}		
		if(isFirstOpen){//首次播放状态判断
			// On first open, play is started only if the player is not already running; the
			// playing callback later updates the buttons.
			if(!mediaPlayer.isPlaying()){
				play(); // 是第一次进入
			}
			
		}else{
			// On later opens, the buttons show the player's actual state without starting
			// playback.
			if (!mediaPlayer.isPlaying()) {
				pauseMusicView();
			}else {
				startMusicView();
			}
		}
	}
	//动画第一次显示  
	public void musicLrcView(){
		// Shows the mirrored lyric view for 1000 ms, then swaps it for the main one.
		textMusicLrcSecond.setVisibility(View.VISIBLE);
		textMusicLrcShow.setVisibility(View.INVISIBLE);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				textMusicLrcSecond.setVisibility(View.INVISIBLE);
				textMusicLrcShow.setVisibility(View.VISIBLE);
			}
		}, 1000);
	}
	
	/**
	 * 初始化CD图片加载
	 */
	private void initWebcache(){
		webCache = WebCache.getInstance(activity, "music_index");
		WebCache.Settings settings = new WebCache.Settings();
		// The cache named music_index holds up to 100 entries, with a timeout setting of 10000.
		settings.capacity = 100;
		settings.timeout = 10000;
		webCache.setup(settings);
		webcacheCallback = new WebCache.GetCallback() {

			@Override
			public void onProgress(String url, int progress, Object param) {
			}

			@Override
			public void onDone(String url, File file, Object param) {
				Bitmap bitmap = null;
				// If the file is missing or cannot be decoded, the default CD is used; otherwise
				// the bitmap is cropped round.
				if (file == null
						|| (bitmap = ImgUtil.getSuitableBitmap(file)) == null) {
					bitmap = getDefaultBitmap();
				}else {
					bitmap =  MusicUtil.toRoundBitmap(bitmap);
				}
				imgCd.setImageBitmap(bitmap);
			}

			@Override
			public void onFail(String url, int reason, Object param) {
				// getDefaultBitmap returns null once the fragment is detached, so the image is
				// left unchanged then.
				Bitmap bitmap = getDefaultBitmap();
				if(bitmap != null){
					imgCd.setImageBitmap(bitmap);
				}
			}
		};
	}
	
	private Bitmap getDefaultBitmap() {
		Bitmap bitmap = null;
		if(isAdded()){
			bitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.music_default_cd);
			bitmap =  MusicUtil.toRoundBitmap(bitmap);
		}
		return bitmap;
	}
	
	public void setCDimgae(String imgPath){
		// imgCd is passed as the callback's param; the image is set in onDone or onFail.
		webCache.get(imgPath, webcacheCallback, imgCd, false);
	}
	
	
	/**
	 * 设置音频2g3g提醒显示模式
	 */
	public void showTopInitView(int type){
		// Type 1 hides the banner; type 2 shows the mobile tip only if the user opted in, and
		// otherwise leaves the banner as it is; any other value, such as 0 or 3, shows the offline
		// tip.
		if(1 == type){//wifi显示
			topLayout.setVisibility(View.GONE);
		}else if(2 == type){//正常情况
			// 用户选择直接使用2g/3g进行听歌
			if (Constant.music_network_2G3G){
				topLayout.setVisibility(View.VISIBLE);
				topTextLeft.setText(getString(R.string.music_2g3g_tips));
			} 
		}else{//离线
			topLayout.setVisibility(View.VISIBLE);
			topTextLeft.setText(getString(R.string.music_top_offline_tips));
		}
	}

	@Override
	public void onClick(View v) {
    	switch (v.getId()) {
    	//设置音频播放模式
		case R.id.music_top_index:
			MusicChangeNetworkDialog dialog = new MusicChangeNetworkDialog(activity, settingNet);
			dialog.show();
			break;
		// Clicks on either heart button within 1500 ms of the last accepted one are ignored,
		// because saveCurrentTime is shared; for example, a click at 1000 ms followed by one at
		// 2000 ms drops the second, since 1000 < 1500.
		case R.id.imgbtn_music_dislike:
			// The visible dislike button marks the track liked: the like button is shown and the
			// service records the like.
			long time = System.currentTimeMillis();
			if(time - saveCurrentTime >= waitTime && _service != null){
				saveCurrentTime = time;
				likeMusic();
				_service.likeMusic();
				Map<String, String> map = new HashMap<String, String>();
				map.put("uid", IdUtil.getDeviceUniqueId(activity));
				//mta事件
				ShiGuangUtil.mtaReportEvent(activity, "radio_love_add", ShiGuangUtil.getProperties(map));
				ShiGuangUtil.makeToast(activity, "成功添加红心歌曲");
			}
			break;
		case R.id.imgbtn_music_like:
			// The visible like button removes the like: the dislike button is shown again and the
			// service records the removal.
			long nowTime = System.currentTimeMillis();
			if(nowTime - saveCurrentTime >= waitTime && _service != null){
				saveCurrentTime = nowTime;
				dislikeMusic();
				_service.dislikeMusic();
				Map<String, String> map = new HashMap<String, String>();
				map.put("uid", IdUtil.getDeviceUniqueId(activity));
				//mta事件
				ShiGuangUtil.mtaReportEvent(activity, "radio_love_cancel", ShiGuangUtil.getProperties(map));
				ShiGuangUtil.makeToast(activity, "成功删除红心歌曲");
			}
			break;
		case R.id.imgbtn_music_stop_play:
			// isPause makes the next playing callback restore the CD spin and the buttons.
			isPause = true;
			pause();
			break;
		case R.id.imgbtn_music_start_play:
			// If the overlay was tapped away earlier, it is shown again while playback resumes.
			if (isPress) {
				showMusicLoading(true);
			}
			play();
			break;
		case R.id.imgbtn_music_next:
			// Clearing isInitLrc lets the next track's lyrics be parsed; isPause makes its first
			// playing event restart the views.
			isInitLrc = false;
			isPause = true;
			stopIndexAnimation();
			showMusicLoading(true);
			next();
			break;
		case R.id.music_index_above_bg:
			// Tapping the overlay hides it and shows the start button; isPress records the tap for
			// the next start.
			pauseMusicView();
			isPress = true;
			showMusicLoading(false);
			break;
		default:
			break;
		}
	}
	// Time of the last accepted heart click, shared by both heart buttons.
	private long saveCurrentTime = 0;
	private final long waitTime = 1500;
	/**
	 * 喜欢当前歌曲
	 */
	public void likeMusic(){
		imgBtnDislike.setVisibility(View.GONE);
		imgBtnLike.setVisibility(View.VISIBLE);
	}
	/**
	 * 取消喜欢当前歌曲
	 */
	public void dislikeMusic(){
		imgBtnDislike.setVisibility(View.VISIBLE);
		imgBtnLike.setVisibility(View.GONE);
	}
	//显示歌词、音乐名称、音乐时间
	private void updateTextData(LrcEntity lrcEntity) {
		// The title is "Name - Artist", with the artist only when the name is non-blank; a blank
		// result falls back to the default name string.
		StringBuffer lrcBase = new StringBuffer();
		//显示歌曲、歌手名
		if(md != null){
			if(md.getName() != null && !md.getName().trim().equals("")){
				lrcBase.append(md.getName());
				if(md.getArtist() != null && !md.getArtist().trim().equals("")){
					lrcBase.append(" - "+md.getArtist());
				}
			}
		}
		if(lrcBase.toString().trim().equals("")){
			lrcBase.append(getString(R.string.music_default_name));
		}
		textMusicName.setText(lrcBase.toString());
		musicName = lrcBase.toString();
		//显示剩余播放时间
		Message msg = new Message();
		// Example: a duration of 240000 and a position of 60000 post 180000, which the handler
		// formats.
		int currTime = mediaDuration - mediaCurrent;
		msg.arg1 = currTime;
		msg.what = music_playing_time;
		handler.sendMessage(msg);
		
		// lrcEntity must not be null here; initPlayPrepare and onDrawLrc both ensure that.
		textMusicLrcShow.setMapsMap(lrcEntity.getLrcMaps());
	}
	
	// 滚动歌词
	private class MusicDrawLrcListner implements MusicRefreshLrcCallback{
		@Override
		public void onDrawLrc(LrcEntity lrcEntity) {
			if (lrcEntity != null) {
				setLrcEntity(lrcEntity);
				updateTextData(lrcEntity);
			}
		}

		@Override
		public void exitLrc() {
			MusicLrcUtil.isStop = true;
		}
	}
	//音乐服务回调：更新动画、按钮及剩余时间显示
	private class SceneMusicServiceCallback extends MusicServiceCallback{
		/**
		 * viewStarted belongs to this callback instance; it is cleared on completion so each new
		 * track's first playing event restarts the views.
		 */
		private boolean viewStarted = false;
		private Message msg = null;
	
		@Override
		public void onMusicPrepared(MediaPlayer mp) {
			super.onMusicPrepared(mp);
			// Each prepared track reloads its lyrics and cover through initPlayPrepare.
			initPlayPrepare();
			Map<String, String> map = new HashMap<String, String>();
			map.put("uid", IdUtil.getDeviceUniqueId(activity));
			//mta事件 广播播放的数量
			ShiGuangUtil.mtaReportEvent(activity, "radio_song_num", ShiGuangUtil.getProperties(map));
			// The position is reset so the remaining time starts at the full duration.
			mediaCurrent = 0;
			mediaDuration = mp.getDuration();
			currentModelType();
			// Marks the scene type as fetched so onMusicPlaying does not fetch it again for this
			// track.
			isGetModelType = true;
		}

		@Override
		public void onMusicBuffering(MediaPlayer mp, int percent) {
			super.onMusicBuffering(mp, percent);
		}

		@Override
		public void onMusicPlaying(MediaPlayer mp) {
            super.onMusicPlaying(mp);
            
            if(!isGetModelType){
            	//model type
            	currentModelType();
            	isGetModelType = true;
            }
            
            // The first playing event reports the PV event once, clears isFirstOpen and hides the
            // first-loading overlay.
            if(isFirstOpen){
            	Map<String, String> map = new HashMap<String, String>();
    			map.put("uid", IdUtil.getDeviceUniqueId(activity));
    			//mta事件 总播放的次数PV
    			ShiGuangUtil.mtaReportEvent(activity, "radio_play_pv", ShiGuangUtil.getProperties(map));
            	isFirstOpen = false;
        		handler.sendEmptyMessage(music_first_loading);
            }
            
            // The start message is posted only on the first playing event of a track or after a
            // pause or an overlay tap, so repeated playing callbacks do not repost it.
            if(!viewStarted || isPause || isPress){
            	handler.sendEmptyMessage(service_playing_music);
            	viewStarted = true;
            	isPause = false;
            	isPress = false;
            }
            // 显示剩余播放时间
            msg = new Message();
    		mediaCurrent = mp.getCurrentPosition();
    		// A negative duration, or a position past the duration, gives 0, which the handler
    		// shows as "0:00"; for example, 200000 and 50000 give 150000.
    		if(mp.getDuration() < 0){
    			msg.arg1 = 0;
    		}else if (mp.getDuration() < mp.getCurrentPosition()) {
    			msg.arg1 = 0;
			}else {
				msg.arg1 = mp.getDuration()-mp.getCurrentPosition();
			}
            msg.what = music_playing_time;
            handler.sendMessage(msg);
		}

		@Override
		public void onMusicCompletion(MediaPlayer mp) {
			super.onMusicCompletion(mp);
			SwitchLogger.d(TAG, "SceneMusicServiceCallback.onMusicCompletion");
    		// Per-track flags are reset so the next track's first playing event restarts the views
    		// and its lyrics are parsed.
    		viewStarted = false;
    		isPause = false;
    		isInitLrc = false;
    		mediaCurrent = 0;
    		boolean isHavaNext = _service.isMusicAvailable();
    		
			int netType = getNetType();
			Message msg = new Message();

			// Same network mapping as in initView: 2 and 3 become 2, and other types pass through.
			if(netType != 2 && netType != 3){
				msg.arg1 = netType;
			}else{//移动网络
				msg.arg1 = 2;
			}
			stopIndexAnimation();
			msg.what = service_network_change;
			handler.sendMessage(msg);
			
    		// If another track is available and this is not the first open, the loading overlay
    		// shows until the next playing event hides it; otherwise the completion message stops
    		// the CD.
    		if(isHavaNext){
    			if(!isFirstOpen){
    				showMusicLoading(true);
    			}
    		}else {
    			handler.sendEmptyMessage(service_play_completed);
			}
		}

		@Override
		public void onPlayerDetailModeChange(int currentPlayerDetailMode) {			
			super.onPlayerDetailModeChange(currentPlayerDetailMode);
			SwitchLogger.d(TAG , "SceneMusicServiceCallback.onPlayerDetailModeChange---currentPlayerDetailMode-" + currentPlayerDetailMode);

			// Mode 1 clears the mobile-network opt-in; the mode itself is forwarded to
			// showTopInitView as the network type.
			if(currentPlayerDetailMode == 1){
				Constant.music_network_2G3G = false;
			}
			Message msg = new Message();
			msg.what = service_network_change;
			msg.arg1 = currentPlayerDetailMode;
			
			handler.sendMessage(msg);
		}


		@Override
		public void onError(int errCode) {
			SwitchLogger.e(TAG, "SceneMusicServiceCallback.onError------onError----->" + errCode);
			// Code 1 shows the offline error, code 4 a network message, and 3 or any other code
			// the default error.
			switch (errCode) {
				case 1:
					ShiGuangUtil.makeToast(activity, getString(R.string.music_offline_err));
					break;
				case 3:
					ShiGuangUtil.makeToast(activity, getString(R.string.music_default_err));
					break;
				case 4:
					ShiGuangUtil.makeToast(activity, "获取网络数据失败，请检查网络");
					break;
				default:
					ShiGuangUtil.makeToast(activity, getString(R.string.music_default_err));
					break;
			}
			
			// If the player stopped after the error, the CD stops spinning and the start button is
			// shown.
			if (!mediaPlayer.isPlaying()) {
				stopIndexAnimation();
    			pauseMusicView();
			}
		}
	}
	
	//网络设置回调
	private class MusicSettingNet implements MusicSettingNetCallback{
        @Override
        public boolean isMusicModel() {
        	return false;
        }
		//去设置网络
		@Override
		public void musicSettingNet() {
			// Goes through the handler, which opens the system settings screen.
			handler.sendEmptyMessage(music_setting_net);
		}

        //支持移动网络播放音乐
        @Override
        public void musicOnMobileLine() {
        	ShiGuangUtil.d(TAG, TAG + " MusicSettingNet musicOnMobileLine " + "-open 2G || 3G "); 
        	// The opt-in is set first so play and next choose the online path; on network type 0
        	// only a toast is shown, on 2 or 3 the mobile tip is posted, and on other types
        	// nothing is shown.
        	Constant.music_network_2G3G = true;
			int netType = getNetType();
			
			if(netType == 0){//没有网络
				ShiGuangUtil.makeToast(activity, "您还没有打开移动网络哦!请先打开！");
			}else if(netType == 2 || netType == 3 ){//正常情况
				//顶部提醒显示
				Message msg = new Message();
				msg.what = service_network_change;
				msg.arg1 = 2;
				handler.sendMessage(msg);
			}
        }

        @Override
        public void musicOffLine() {
        	ShiGuangUtil.d(TAG, TAG + " MusicSettingNet musicOffLine " + "--music off line");
        	// Clears the opt-in and posts type 3, which makes showTopInitView show the offline
        	// tip.
        	Constant.music_network_2G3G = false;
			//顶部提醒显示
			Message msg = new Message();
			msg.what = service_network_change;
			msg.arg1 = 3;
			handler.sendMessage(msg);
        }
	}
    
    @SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case service_playing_music:     
                    	startIndexAnimation();
                    	showMusicLoading(false);
                    	startMusicView();
                        break;
                    case service_network_change:
                    	showTopInitView(msg.arg1);
                        break;
                    case service_play_completed:
                    	stopIndexAnimation();
                    	break;
                    case music_setting_net:
                    	startActivity(new Intent(Settings.ACTION_SETTINGS));
                    	break;
                    case music_playing_time:// 显示剩余播放时间
                    	// The value is in milliseconds; zero or less shows "0:00".
                    	int time = msg.arg1;
                    	String showTime = "0:00";
                    	if(time > 0){
                    		showTime = MusicUtil.getMusicLong(time);
                    	}
                    	textMusicTime.setText(showTime);
                    	
                    	break;
                    case music_first_loading:
                    	layoutFirstLoading.setVisibility(View.GONE);
                    	if(animationDrawable!=null && animationDrawable.isRunning()){
                    		animationDrawable.stop();
                    	}
                    	break;
                    case music_play_type:
                    	//更新音频喜欢显示状态
                    	boolean isFavorite = _service.isFavoriteMusic();
                    	if (msg.arg1 == 3 && isFavorite) {
							likeMusic();
							isRedMusic = true;
                    	}else {
							if(isFavorite){
								likeMusic();
								isRedMusic = true;
							}else {
								dislikeMusic();
								isRedMusic = false;
							}
						}
                    	break;
                    case music_init_fail:
                    	ShiGuangUtil.makeToast(activity, "网络不给力，初始化失败");
                    	// A failed scene initialisation closes the hosting activity.
                    	activity.finish();
                    	break;
                    default:
                        break;
                }
            }
        };
    
    //开始旋转  CD图片
    private void startIndexAnimation(){
    	imgCd.startAnimation(rotateAnimation);
    }
    //停止旋转CD图片
    private void stopIndexAnimation(){
    	// imgCd is null until initView runs, and onDestroy or onMusicCompletion may call this
    	// before or after that.
    	if(imgCd!=null){
    		imgCd.clearAnimation();
    	}
    }
    //显示播放按钮
    private void pauseMusicView(){
    	imgBtnStart.setVisibility(View.VISIBLE);
		imgBtnStop.setVisibility(View.GONE);
    }
    //显示暂停按钮
    private void startMusicView(){
    	imgBtnStart.setVisibility(View.GONE);
		imgBtnStop.setVisibility(View.VISIBLE);
    }
	//音频播放
	private void play() {
		if(_service == null){
			return;
		}
		int netType = getNetType();
		if((netType == 2 || netType == 3) && Constant.music_network_2G3G){//手机网络  2g 3g
			_service.playOnlineMusic();
		}else{//离线、WiFi
			_service.playSmartMusic();
		}
	}
	
	public int getNetType(){
		return NetUtil.getNetworkType(activity);
	}
	
	// Uses the same network choice as play, with the next-track service methods.
	private void next() {
		if(_service == null){
			return;
		}
		int netType = getNetType();
		if((netType == 2 || netType == 3) && Constant.music_network_2G3G){//手机网络  2g 3g
			_service.nextOnlineMusic();
		}else{//离线、WiFi
			_service.nextSmartMusic();
		}
	}
	
	// The views switch to paused even when no service is bound.
	private void pause() {
		if(_service != null){
			_service.pauseMusic();
		}	
		stopIndexAnimation();
		pauseMusicView();
	}
	
	//歌词播放
	//播放在线歌词
	private void startLrcMusicUrl(String lrcPath){
		if (!isInitLrc) {
			lrcUtil.parseLrcUrl(lrcPath);
			isInitLrc = true;
		} 
	}
	//播放离线歌词
	private void startLrcMusicFile(String lrcPath){
		if (!isInitLrc) {
			lrcUtil.parseLrcFilePath(lrcPath);
			isInitLrc = true;
		} 
	}
	
	/**
	 * 分享
	 */
	protected static void share(){
		if (md != null) {
			String content = null;
			if(textMusicLrcShow != null && textMusicLrcShow.getMapsMap().size()>0){
				int size = textMusicLrcShow.getMapsMap().size();
				Random random = new Random();
				ShiGuangUtil.d(TAG, "size:"+size);
				// 随机选取第5行以后的歌词，歌词不足时从第一行开始
				int row = 1;
				if(size > 5){
					row = 0;
					while(row < 5){
						row = random.nextInt(size);
					}
				}
				Set<Long> key = textMusicLrcShow.getMapsMap().keySet();
				Iterator<Long> iterator = key.iterator();
	        	Long s;
	        	int i = 0;
	        	while (iterator.hasNext()) {
	        		i++;
	        		s = iterator.next();
					if(i == row){
						content = textMusicLrcShow.getMapsMap().get(s).getLrc();
					}else if(i == row+1){
						content = content+","+textMusicLrcShow.getMapsMap().get(s).getLrc();
					}else if(i == row+2){
						content = content+","+textMusicLrcShow.getMapsMap().get(s).getLrc();
					}
				}       	
	        	System.out.println("content:"+content);
			}else{
				content = activity.getString(R.string.music_share);
			}
			
			// The cover URL is converted from original size to small size for the share card.
			String imgUrl = PictureUtil.changeSizeUrl(imgPath, PictureUtil.SIZE_TYPE_ORIGINAL, PictureUtil.SIZE_TYPE_SMALL);
			
			// The share link is Constant.HOST plus music_h5 plus the track id.
			ShiGuangUtil.share(activity, imgUrl, content, musicName ,(Constant.HOST + Constant.music_h5 + md.getId()),
					"music",md.getId(), "music_index",null);
		} else {
			// With no current track, the user is asked to start playback first.
			ShiGuangUtil.makeToast(activity, "请先点击播放！");
		}
			
	}
}
