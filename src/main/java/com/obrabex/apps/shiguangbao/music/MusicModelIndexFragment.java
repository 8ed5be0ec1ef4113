/*
 * Lists the music scenes held by the scene music service, keeps that list ordered around the
 * current scene and network type, and switches the playing scene when a row is tapped. The list
 * object is shared with MusicPlayIndexFragment.sceneList and with the adapter, so every reorder
 * happens in place and ends in notifyDataSetChanged. onResume re-sorts and binds the service. On
 * connect the fragment registers a player callback and starts scene-manager init, and both route
 * their updates through the handler or one-second delayed runnables into changeModelData.
 */
package com.obrabex.apps.shiguangbao.music;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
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
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.obrabex.apps.shiguangbao.R;
import com.obrabex.apps.shiguangbao.component.Constant;
import com.obrabex.apps.shiguangbao.util.MusicUtil;
import com.obrabex.apps.shiguangbao.util.ShiGuangUtil;
import com.obrabex.apps.shiguangbao.views.MusicChangeNetworkDialog;
import com.obrabex.libs.common.util.IdUtil;
import com.obrabex.libs.common.util.NetUtil;
import com.obrabex.libs.common.util.SwitchLogger;
import com.obrabex.libs.music.MusicService;
import com.obrabex.libs.music.MusicServiceCallback;
import com.obrabex.module.music.MusicScene;
import com.obrabex.module.music.MusicSceneInfo;
import com.obrabex.module.music.SceneMusicService;
import com.obrabex.module.music.SceneMusicService.InitMusicSceneMgrCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MusicModelIndexFragment extends Fragment implements OnItemClickListener{
	private final String TAG = MusicModelIndexFragment.class.getSimpleName();
	
	/**
	 * Address passed to initMusicSceneMgr each time the service connects.
	 */
	private final String musicModelUrl = Constant.HOST + Constant.music_model_url;
	
	private ListView modelListView = null;
	private MusicModelAdapter modelAdapter = null;
	/**
	 * Replaced in onCreateView by the list object of MusicPlayIndexFragment.sceneList; later code
	 * mutates that shared object instead of reassigning the field.
	 */
	private List<MusicSceneInfo> musicModelList = new ArrayList<MusicSceneInfo>();
	
	private Context context = null;
	/**
	 * Static and shared: onCreateView copies the play fragment's service, onServiceConnected
	 * overwrites it, and onServiceDisconnected nulls it, after which onResume redirects to the
	 * play fragment.
	 */
	public static SceneMusicService _service = null;
	/**
	 * Raised as soon as a bind is requested; onPause unbinds only when this is true and _service
	 * is non-null.
	 */
	private boolean _serviceBound = false;
	private MusicUtil musicUtil = null;
	
	private Activity activity = null;
	
	// arg1 marker: the player left smart mode, so the list is re-sorted for offline use
	private final int netchangeArg1 = 2;
	/**
	 * Handler what codes; msg_album_loadinmg_change_net_2G3G has the same value 2 as
	 * netchangeArg1, but one is read from msg.what and the other from msg.arg1, so they do not
	 * collide.
	 */
	private final int msg_album_loadinmg = 1;
	private final int msg_album_loadinmg_change_net_2G3G = 2;
    private final int msg_player_setting_net = 4;
	
	/**
	 * isItemClick is set by a row tap and consumed by the next changeModelData that finds pos
	 * above 0; pos is the first visible row recorded when scrolling stops.
	 */
	private boolean isItemClick = false;
	private int pos = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Taken from the play fragment before any bind here, and may be null, which onResume
		// handles.
		_service = MusicPlayIndexFragment._service;
		musicUtil = new MusicUtil();
		activity = getActivity();
		context = inflater.getContext();
		View view = inflater.inflate(R.layout.music_model_index, container,false);
		// Assigns the reference, not a copy, so reorders done here also change the play fragment's
		// list.
		musicModelList = MusicPlayIndexFragment.sceneList;
		modelListView = (ListView) view.findViewById(R.id.music_model_list);
		modelAdapter = new MusicModelAdapter(musicModelList, context);
		modelListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		modelListView.setOnScrollListener(new OnScroll_Layout());
		modelListView.setOnItemClickListener(this);
		modelListView.setAdapter(modelAdapter);
		modelAdapter.notifyDataSetChanged();
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// With no service yet, the activity is asked to show the play fragment instead of binding
		// here.
		if(_service == null){
			MusicMainIndexActivity.changePlayFragment();
		}else{
			if (null != _service) {
				// Re-sorts around the current scene before binding, so the rows are ordered even
				// before the connection callback arrives.
				int type = _service.getCurrentSceneType();
				changeModelData(type,musicModelList);
			}
			bindService();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (_serviceBound && null != _service) { 
			unbindService();
		}
	}
	
	private void bindService(){
		SwitchLogger.d(TAG,"bind music service");
		// The flag is set before the asynchronous bind completes; onServiceConnected sets it
		// again.
		_serviceBound = true;
		Intent intent = new Intent(context,SceneMusicService.class);
		context.bindService(intent, _connection, Context.BIND_AUTO_CREATE);
	}
	
	private void unbindService(){
		SwitchLogger.d(TAG,"unbind music service");
		_serviceBound = false;
		context.unbindService(_connection);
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
			// The binder must be a MusicService.MusicBinder whose service is a SceneMusicService,
			// or these casts throw ClassCastException.
			MusicService.MusicBinder binder = (MusicService.MusicBinder) service;
			_serviceBound = true;
			_service = (SceneMusicService)binder.getService();
			
			// Registered again on every connect; each player event ends in a list refresh on the
			// handler's thread.
			_service.setMusicServiceCallback(new MusicServiceCallback(){
				
				@Override
				public void onMusicPlaying(MediaPlayer mp) {
					SwitchLogger.d(TAG,TAG + "onMusicPlaying");
				}
				@Override
				public void onMusicPrepared(MediaPlayer mp) {
					SwitchLogger.e(TAG, TAG + "onMusicPrepared");
					// sendEmptyMessage leaves arg1 at 0, so this only refreshes the adapter
					// without the cache regrouping.
					handler.sendEmptyMessage(msg_album_loadinmg);
				}
				@Override
				public void onPlayerModeChange(int currentPlayerMode) {
					super.onPlayerModeChange(currentPlayerMode);
					SwitchLogger.e(TAG, TAG + "onPlayerModeChange---currentPlayerMode--->"+currentPlayerMode);
					handler.sendEmptyMessage(msg_album_loadinmg);
				}
				@Override
				public void onPlayerDetailModeChange(int currentPlayerDetailMode) {
					SwitchLogger.e(TAG, TAG + "onPlayerDetailModeChange---currentPlayerDetailMode--->"+currentPlayerDetailMode);
					super.onPlayerDetailModeChange(currentPlayerDetailMode);
					Message msg = new Message();
					// Any detail mode other than 1 tags the message with netchangeArg1 so the
					// handler regroups the rows before refreshing; mode 1 refreshes only.
					if( 1 != currentPlayerDetailMode){
						msg.arg1 = netchangeArg1;
					}
					msg.what = msg_album_loadinmg;
					handler.sendMessage(msg);
				}
				@Override
				public void onError(int errCode) {
					super.onError(errCode);
					SwitchLogger.e(TAG, "MusicServiceCallback.onError------onError----->"+ errCode);
					// Codes 1, 3 and 4 have their own toasts, and code 4 also re-sorts from the
					// service's scene list one second later; every other code gets the default
					// error toast.
					switch(errCode){
	    				case 1:
	    					ShiGuangUtil.makeToast(activity, activity.getString(R.string.music_offline_err));
	    					break;
	    				case 3:
	    					ShiGuangUtil.makeToast(activity, activity.getString(R.string.music_default_err));
	    					break;
	    				case 4:
	    					ShiGuangUtil.makeToast(activity, "获取数据失败，请检查网络~!");
	    					handler.postDelayed(new Runnable(){
	    						@Override
	    						public void run() {
	    							changeModelData(_service.getCurrentSceneType(), _service.getMusicSceneList());
	    						}
	    			        }, 1000);
	    					
	    					break;
	    				default:
	    					ShiGuangUtil.makeToast(activity, activity.getString(R.string.music_default_err));
	                        break;
					}
				}
				
			});
			// Runs scene-manager init on every connect; its callbacks keep the rows in step with
			// download queues and preload state.
			_service.initMusicSceneMgr(musicModelUrl,new InitMusicSceneMgrCallback(){
	
				@Override
				public void onQueueSizeChanged(MusicScene ms, int currentQueueSize) {
					ShiGuangUtil.e(TAG, TAG + "--当前下载的进度--getSceneType--》"+ms.getSceneType()+"--currentQueueSize--》"+currentQueueSize);
					// A queue size change re-sorts at once from the service's own scene list.
					changeModelData(_service.getCurrentSceneType(), _service.getMusicSceneList());
				}

				@Override
				public void onPreloadStatusChanged(MusicScene ms,
						int currentStatus) {
					SwitchLogger.e(TAG, TAG + "onPreloadStatusChanged,type="+ms.getSceneType()+",status="+currentStatus);
					// Preload status changes are applied after a one-second delay rather than at
					// once.
					handler.postDelayed(new Runnable(){
						@Override
						public void run() {
							changeModelData(_service.getCurrentSceneType(), _service.getMusicSceneList());
						}
			        }, 1000);
				}

				@Override
				public void onMusicSceneInit(boolean succ, List<MusicSceneInfo> list) {
					ShiGuangUtil.e(TAG, TAG + "--succ--->"+succ);
					// On success an empty list leaves the current rows untouched; on failure the
					// fragment toasts and finishes the whole activity.
					if(succ){
						if(list.size() > 0){
							if(musicModelList != null){
								musicModelList.clear();
							}
							changeModelData(_service.getCurrentSceneType(), list);
						}
					}else{
						ShiGuangUtil.makeToast(context, "初始化音乐场景失败");
						activity.finish();
					}
				}
	
			});
		}
		
	};
	
	/**
	 * Created on the thread that builds the fragment, so service callbacks that post here get
	 * their adapter and view updates run on that thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case msg_album_loadinmg:
				// Only messages tagged with netchangeArg1 regroup the rows; passing -1 keeps the
				// cached group in its current order.
				if (msg.arg1 == netchangeArg1) {
					changeDataNotWIFI(-1);
				}
				modelAdapter.notifyDataSetChanged();
				break;
			case msg_album_loadinmg_change_net_2G3G:
				// arg1 carries the scene type chosen in the network dialog, and true makes
				// changeItemData start online playback.
				changeItemData(msg.arg1, true);
				break;
            case msg_player_setting_net:
                startActivity(new Intent(Settings.ACTION_SETTINGS));
                break;
			}
		}
	};
	
	/**
	 * Rebuilds musicModelList in place: copies the input, orders it with MusicUtil.changeModelList
	 * around the given scene type, then for network type 0 moves scenes without cache behind those
	 * with cache.
	 */
	public void changeModelData(int type,List<MusicSceneInfo> list){
		int netType = NetUtil.getNetworkType(context);
		// Network type 1 clears the global flag that musicOnMobileLine sets.
		if (netType == 1) {
			Constant.music_network_2G3G = false;
		}
		// The input is copied first because changeItemData passes musicModelList itself, which the
		// clear below would otherwise empty before it is read.
		List<MusicSceneInfo> listMusicSceneInfos = new ArrayList<MusicSceneInfo>();
		listMusicSceneInfos.addAll(list);
		musicModelList.clear();
		musicModelList.addAll(musicUtil.changeModelList(type, listMusicSceneInfos));
		
		// Only network type 0 triggers the cache regrouping; any other type keeps the
		// changeModelList order.
		if(netType != 1){
			if(netType == 0){
				changeDataNotWIFI(type);
			}
		}
		
		// After a tap, setting the adapter again sends the list back to its top; when pos is 0 the
		// flag stays set until a later refresh finds pos above 0.
		if (isItemClick) {
			if(pos > 0){
				modelListView.setAdapter(modelAdapter);
				isItemClick = false;
			}
		}
		ShiGuangUtil.d(TAG,TAG + "----musicmodelSize--->"+musicModelList.size());
		modelAdapter.notifyDataSetChanged();
		modelListView.requestFocusFromTouch();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		MusicSceneInfo modelEntity = musicModelList.get(position);
		Map<String, String>map = new HashMap<String, String>();
		// The tap is reported with the device id and scene type before any check, so blocked taps
		// are counted too.
		map.put("uid", IdUtil.getDeviceUniqueId(activity));
		map.put("sceneid", modelEntity.getType()+"");
		ShiGuangUtil.mtaReportEvent(activity, "radio_scene_click",ShiGuangUtil.getProperties(map));
		// scene 3 plays the favourite songs
		if (modelEntity.getType() == 3) {
			int favoriteNum = _service.getFavoriteMusicNum();
			if (favoriteNum <= 0) {
				ShiGuangUtil.makeToast(context, "你还没添加红心歌曲,不能播放哦！");
				return;
			}
		}
		int netType = NetUtil.getNetworkType(context);
		// Holds only for network type 0, where a scene whose max queue size is 0 has nothing
		// cached and is refused.
		if (netType != 1 && netType == 0) {
			int queueSize = MusicPlayIndexFragment._service.getMaxQueueSize(modelEntity.getType());
			if (queueSize == 0) {
				ShiGuangUtil.makeToast(context, "此场景没有缓存音乐，不能离线播放！");
				return;
			}
		}
		// Set before the dialog too, so the refresh that follows a later dialog choice still
		// resets the adapter.
		isItemClick = true;
		// Types 2 and 3 go through MusicChangeNetworkDialog with this scene type; every other type
		// switches at once in smart mode.
		if (netType == 2 || netType ==3) {
			MusicChangeNetworkDialog networkDialog = new MusicChangeNetworkDialog(context,new MusicModelSettingNet(modelEntity.getType()));
			networkDialog.show();
		}else {
			changeItemData(modelEntity.getType(),false);
		}
	}
	
	/**
	 * Dialog callback bound to one scene type; its choices reach the fragment through the handler.
	 */
	class MusicModelSettingNet implements MusicSettingNetCallback{
		
		private int type = -1;
		
		public MusicModelSettingNet(int type) {
			this.type = type;
		}
		
		@Override
		public boolean isMusicModel() {
			return true;
		}

		@Override
		public void musicSettingNet() {
		    // Goes through the handler so startActivity runs on the handler's thread.
		    handler.sendEmptyMessage(msg_player_setting_net);
		}

		@Override
		public void musicOnMobileLine() {
			//手机在线播放
	          ShiGuangUtil.d(TAG, TAG + " MusicSettingNet musicOnMobileLine -open 2G || 3G ");
	          // The flag is set before the network check, so it stays true even when the toast
	          // path is taken.
	          Constant.music_network_2G3G = true;
	          int netType = getNetType();
	          // Type 0 only toasts; types 2 and 3 post this scene type, which ends in
	          // changeItemData(type, true); other types do nothing further.
	          if (netType == 0) {
	        	  ShiGuangUtil.makeToast(activity, "您还没有打开移动网络哦!请先打开！");
			  }else if(netType == 2 || netType == 3){
				  Message msg = new Message();
				  msg.arg1 = type;
				  msg.what = msg_album_loadinmg_change_net_2G3G;
				  handler.sendMessage(msg);
			  }
		}

		@Override
		public void musicOffLine() {
			//手机离线播放
		}
	}

	/**
	 * Switches the service to the given scene and restarts playback, online when is2G3G is true
	 * and smart otherwise; choosing the scene that is already current does nothing, not even a
	 * re-sort.
	 */
	public void changeItemData(int type,boolean is2G3G){
		int currentType = _service.getCurrentSceneType();
		if (currentType == type) {
			return;
		}
		_service.setCurrentSceneType(type);
		if (is2G3G) {
			_service.playOnlineMusic();
		}else {
			_service.playSmartMusic();
		}
		
		// Passes musicModelList itself, which changeModelData copies before clearing.
		changeModelData(_service.getCurrentSceneType(), musicModelList);
	}
	
	
	/**
	 * Keeps cached or preloading scenes ahead and sorts the rest with ListComparator; for example
	 * A (queue 5), B (queue 0, not preloading) and C (queue 0, preloading) come out as A, C, then
	 * B. The first group is reordered with changeModelList only when type is above 0, and an empty
	 * list is left alone.
	 */
	public void changeDataNotWIFI(int type){
		List<MusicSceneInfo> fristList = new ArrayList<MusicSceneInfo>();
		List<MusicSceneInfo> lastList = new ArrayList<MusicSceneInfo>();
		if (musicModelList.size()>0) {
			for (int i = 0; i < musicModelList.size(); i++) {
				MusicSceneInfo modelEntity = musicModelList.get(i);
				// A scene counts as uncached when its max queue size or its queue size is 0,
				// unless it is still preloading.
				if ((modelEntity.getMaxQueueSize() == 0 || modelEntity.getQueueSize() == 0) && !modelEntity.isPreloading()) {
					lastList.add(modelEntity);
				}else {
					fristList.add(modelEntity);
				}
			}
			if(type > 0){
				fristList = musicUtil.changeModelList(type, fristList);
			}
			Collections.sort(lastList, new ListComparator());
			// Removing the list from itself empties it while keeping the same object shared with
			// the adapter.
			musicModelList.removeAll(musicModelList);
			musicModelList.addAll(fristList);
			musicModelList.addAll(lastList);
		}
	}
	
	public int getNetType() {
		return NetUtil.getNetworkType(activity);
	}
	
	/**
	 * Records where the list rested before a tap, so changeModelData can decide whether to reset
	 * the adapter.
	 */
	private class OnScroll_Layout implements OnScrollListener{

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			//滚动停止
			if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				pos = view.getFirstVisiblePosition();//点击item前滑动的条目
			}
		}
		
	}

	
	
	
}
