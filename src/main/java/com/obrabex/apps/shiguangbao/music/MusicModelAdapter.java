/*
 * Builds the rows of a list of music scenes, where each row shows the scene name, a play animation
 * on the first row, and a cache panel that slides out to choose 0, 30 or 60 minutes of preloading.
 * getView binds each recycled MusicModelItemView, and changeCacheState draws the progress state
 * from the queue sizes held in MusicSceneInfo. Clicking a row slides the panel in or out through
 * rightOrLeftView and hideGroupCache, which share the canClick flag so only one one-second slide
 * runs at a time. Choosing a duration calls modelPreload on the static
 * MusicModelIndexFragment._service and then replaces the list through changeModel.
 */
package com.obrabex.apps.shiguangbao.music;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;

import com.obrabex.apps.shiguangbao.R;
import com.obrabex.apps.shiguangbao.util.MusicUtil;
import com.obrabex.apps.shiguangbao.util.ShiGuangUtil;
import com.obrabex.libs.common.util.IdUtil;
import com.obrabex.libs.common.util.NetUtil;
import com.obrabex.module.music.MusicSceneInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MusicModelAdapter extends BaseAdapter{
	private final String TAG = MusicModelAdapter.class.getSimpleName();
	private List<MusicSceneInfo> musicModelList = null;
	private Context context = null;
	/**
	 * Static, so it is shared by every adapter instance, and the constructor overwrites it from
	 * the display metrics.
	 */
	private static float density = 1.0f;
	/**
	 * Holds only the animation of the most recently bound first row, and the handler starts that
	 * one when the delay_time message arrives.
	 */
	private AnimationDrawable frameAnimation = null;
	private MusicUtil musicUtil = new MusicUtil();
	/**
	 * False while a slide animation runs and true again when its one-second runnable fires; it
	 * blocks new slides and stops getView from resetting the panel mid-animation.
	 */
	private boolean canClick = true;
	private final int defaultBigSize = 30;
	private final int defaultMiddleSize = 22;
	private final int defaultSmallSize = 12;
	private int defaultTextSize = 12;
	/**
	 * Static and chosen from the screen width in the constructor: above 480 px it is 30, from 321
	 * to 480 px it is 22, otherwise 12.
	 */
	private static float nameTextSize = 10.0f;
	private int width = 480;
	/**
	 * The three message codes, 1, 2 and 3, that getView and the row click post to the handler
	 * below.
	 */
	private final int delay_time = 1;
	private final int itemNoNet = 2;
	private final int favoriteNoNum = 3;
	/**
	 * Runs on the looper of the thread that built the adapter; code 1 starts the play animation,
	 * and codes 2 and 3 each show a toast with a fixed message.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case delay_time:
				frameAnimation.start();
				break;
			case itemNoNet:
				ShiGuangUtil.makeToast(context, "\u79bb\u7ebf\u4e2d\uff0c\u4e0d\u80fd\u8bbe\u7f6e\u7f13\u5b58\uff0c\u8bf7\u8054\u7f51\u540e\u518d\u8bd5\uff01");
				break;
			case favoriteNoNum:
				ShiGuangUtil.makeToast(context, "\u4f60\u8fd8\u6ca1\u6dfb\u52a0\u7ea2\u5fc3\u6b4c\u66f2\uff0c\u65e0\u6cd5\u7f13\u5b58\u54e6\uff01");
				break;
			default:
				break;
			}
		};
	};
	
	/**
	 * Keeps a reference to the caller's list rather than a copy, so changes the caller makes to it
	 * show up in the rows.
	 */
	public MusicModelAdapter(List<MusicSceneInfo> sceneList,Context context) {
		this.musicModelList = sceneList;
		this.context = context;
		this.density = context.getResources().getDisplayMetrics().density;
		this.width = context.getResources().getDisplayMetrics().widthPixels;
		if(width > 480)
			nameTextSize = defaultBigSize;
		else if(width <=480 && width >320)
				nameTextSize = defaultMiddleSize;
		else 
			nameTextSize = defaultSmallSize;
	}
	
	@Override
	public int getCount() {
		return this.musicModelList.size();
	}

	@Override
	public Object getItem(int location) {
		return this.musicModelList.get(location);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The final local is captured by the layout-left click listener, so that listener checks
		// the scene bound at this moment, while the radio listeners reread the list at click time.
		final MusicSceneInfo musicModel = musicModelList.get(position);
		final MusicModelItemView itemView;
		if(convertView == null){
			itemView = new MusicModelItemView(context);
			convertView = itemView.getView();
			// The item view is stored as the tag so a recycled row reuses its child views instead
			// of creating new ones.
			convertView.setTag(itemView);
		}else{
			itemView = (MusicModelItemView) convertView.getTag();
		}
		changeCacheState(itemView, musicModel);
		// Skipped while a slide is running so a rebind does not cut short the panel the user just
		// opened or closed.
		if(canClick)
			hideMenu(itemView);
		itemView.getTextMusicModelName().setText(musicModel.getName());
		// Only the first row gets the full-size name and, while the shared media player is
		// playing, the frame animation.
		if(position == 0){
			itemView.getTextMusicModelName().setTextSize(TypedValue.COMPLEX_UNIT_SP, nameTextSize);
			if(MusicPlayIndexFragment.mediaPlayer != null && MusicPlayIndexFragment.mediaPlayer.isPlaying()){
				itemView.getImgModelPlay().setVisibility(View.VISIBLE);
				itemView.getImgModelPlay().setBackgroundResource(R.drawable.music_model_anim);
				frameAnimation = (AnimationDrawable) itemView.getImgModelPlay().getBackground();
				// Starting is queued on the handler instead of called here, so it runs after
				// getView returns and the row is in place.
				handler.sendEmptyMessage(delay_time);
			}else
				itemView.getImgModelPlay().setVisibility(View.GONE);
		}else{
			itemView.getImgModelPlay().setVisibility(View.GONE);
			float textSize;
			// Smaller text for other rows: a base size of 12 gives 10, 22 gives 17 and 30 gives
			// 22.
			if(nameTextSize == defaultSmallSize)
				textSize = defaultSmallSize - 2.0f;
			else if(nameTextSize == defaultMiddleSize)
				textSize = nameTextSize - 5.0f;
			else 
				textSize = nameTextSize - 8.0f;
			itemView.getTextMusicModelName().setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		}
		
		// Type 2 and type 3 scenes get their own colours; type 3 also appends the favourite count
		// from the service, shown as 0 when the service returns a negative number.
		if(musicModel.getType() == 2){
			itemView.getTextMusicModelName().setTextColor(Color.parseColor(context.getString(R.color.music_model_random)));
		}else if (musicModel.getType() == 3) {
			int favoriteNum = MusicModelIndexFragment._service.getFavoriteMusicNum();
			if(favoriteNum < 0)
				favoriteNum = 0;
			itemView.getTextMusicModelName().setText(musicModel.getName() +"("+favoriteNum+"\u9996)");
			itemView.getTextMusicModelName().setTextColor(Color.parseColor(context.getString(R.color.music_model_red_heart)));
		}else{
			itemView.getTextMusicModelName().setTextColor(Color.parseColor(context.getString(R.color.music_model_default)));
		}
		
		itemView.getRadioCacheZero().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				itemView.getImgModelUnselect().setVisibility(View.VISIBLE);
				itemView.getTextMusicModelValue().setVisibility(View.GONE);
				// The bound position is checked against the current list, since changeModel may
				// have replaced it with one of a different size since this row was bound.
				if(position < musicModelList.size()){
					MusicSceneInfo musicModel = musicModelList.get(position);
					modelPreload(musicModel.getType(), 0);
				}
				// Order matters: the preload is requested first, then the open panel is slid shut,
				// then the list is rebuilt from the service.
				rightOrLeftView(itemView, position);
				changeModel();
			}
		});
		itemView.getRadioCacheThirty().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				itemView.getImgModelUnselect().setVisibility(View.GONE);
				itemView.getTextMusicModelValue().setVisibility(View.VISIBLE);
				itemView.getTextMusicModelValue().setBackgroundResource(R.drawable.music_cache_wait);
				if(position < musicModelList.size()){
					MusicSceneInfo musicModel = musicModelList.get(position);
					modelPreload(musicModel.getType(), 30);
				}
				rightOrLeftView(itemView, position);
				changeModel();
			}
		});
		itemView.getRadioCacheSixty().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				itemView.getImgModelUnselect().setVisibility(View.GONE);
				itemView.getTextMusicModelValue().setVisibility(View.VISIBLE);
				itemView.getTextMusicModelValue().setBackgroundResource(R.drawable.music_cache_wait);
				if(position < musicModelList.size()){
					MusicSceneInfo musicModel = musicModelList.get(position);
					modelPreload(musicModel.getType(), 60);
				}
				rightOrLeftView(itemView, position);
				changeModel();
			}
		});
		itemView.getLayoutLeft().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A type 3 scene with no favourites cannot be cached, so a toast is posted and the
				// panel stays closed.
				if(musicModel.getType() == 3){
					int favornum = MusicModelIndexFragment._service.getFavoriteMusicNum();
					if(favornum <= 0){
						handler.sendEmptyMessage(favoriteNoNum);
						return;
					}
				}
				// Network type 0 blocks the panel with a toast; every other value, type 1
				// included, toggles the panel.
				int networktype = NetUtil.getNetworkType(context);
				if(networktype == 1){
					rightOrLeftView(itemView, position);
				}else if (networktype == 0) {
					handler.sendEmptyMessage(itemNoNet);
				}else{
					rightOrLeftView(itemView, position);
				}
			}
		});
		return convertView;
	}

	public void rightOrLeftView(final MusicModelItemView itemView,final int position){
		// Opens the panel only when it is closed, meaning the right image is visible, and no slide
		// is running; otherwise the call is passed to hideGroupCache.
		if(itemView.getLayoutImgRight().getVisibility() == View.VISIBLE && canClick){
			itemView.getLayoutImgRight().setVisibility(View.GONE);
			itemView.getLayoutImgLeft().setVisibility(View.VISIBLE);
			itemView.getGroupCache().setVisibility(View.VISIBLE);
			
			// Both views move left by the panel's current width over 1000 ms, so a panel 200 px
			// wide slides from 0 to -200.
			TranslateAnimation txtAnim = new TranslateAnimation(0, 0 - itemView.getGroupCache().getWidth(), 0, 0);
			TranslateAnimation groupAnim =new TranslateAnimation(0, 0 - itemView.getGroupCache().getWidth(), 0, 0);
			txtAnim.setDuration(1000);
			groupAnim.setDuration(1000);
			itemView.getLayoutLeft().setBackgroundColor(Color.WHITE);
			itemView.getGroupCache().startAnimation(groupAnim);
			itemView.getLayoutLeft().startAnimation(txtAnim);
			canClick = false;
			// Fires after the same 1000 ms as the animation; the right margin is set to 0 so the
			// panel stays open once the animation is cleared.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					ShiGuangUtil.d(TAG, "animation end");
					canClick = true;
					MarginLayoutParams lp =(MarginLayoutParams) itemView.getGroupCache().getLayoutParams();
					lp.rightMargin = 0;
					itemView.getGroupCache().setLayoutParams(lp);
					itemView.getGroupCache().clearAnimation();
					itemView.getGroupCache().setVisibility(View.VISIBLE);
					itemView.getLayoutLeft().clearAnimation();
				}
			}, 1000);
		}else{
			hideGroupCache(itemView,position);
		}
	}
	
	public void hideGroupCache(final MusicModelItemView itemView,final int position){
		// Does nothing unless no slide is running and the panel is visible, so a second tap during
		// an animation is ignored.
		if(canClick && itemView.getGroupCache().getVisibility() == View.VISIBLE){
			Animation txtAnim = new TranslateAnimation(0, itemView.getGroupCache().getWidth(), 0, 0);
			Animation groupAnim = new TranslateAnimation(0, itemView.getGroupCache().getWidth(), 0, 0);
			txtAnim.setDuration(1000);
			groupAnim.setDuration(1000);
			itemView.getGroupCache().startAnimation(groupAnim);
			itemView.getLayoutLeft().startAnimation(txtAnim);
			canClick = false;
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					canClick = true;
					MarginLayoutParams lp =(MarginLayoutParams) itemView.getGroupCache().getLayoutParams();
					// A negative right margin equal to the panel width pushes it past the row's
					// right edge, the closed position that rightOrLeftView slides it back from.
					lp.rightMargin = 0 - itemView.getGroupCache().getWidth();
					itemView.getGroupCache().setLayoutParams(lp);
					itemView.getLayoutImgRight().setVisibility(View.VISIBLE);
					itemView.getLayoutImgLeft().setVisibility(View.GONE);
					itemView.getGroupCache().setVisibility(View.INVISIBLE);
					itemView.getGroupCache().clearAnimation();
					itemView.getLayoutLeft().clearAnimation();
					itemView.getLayoutLeft().setBackgroundColor(Color.alpha(0));
				}
			}, 1000);
		}
	}
	
	/**
	 * Closes the panel at once, without animation, so a recycled row never shows the panel still
	 * open from the row it was bound to before.
	 */
	public void hideMenu(MusicModelItemView itemView){
		if(itemView.getGroupCache().getVisibility() == View.VISIBLE){
			MarginLayoutParams lp =(MarginLayoutParams) itemView.getGroupCache().getLayoutParams();
			lp.rightMargin = 0 - itemView.getGroupCache().getWidth();
			itemView.getGroupCache().setLayoutParams(lp);
			itemView.getLayoutImgRight().setVisibility(View.VISIBLE);
			itemView.getLayoutImgLeft().setVisibility(View.GONE);
			itemView.getGroupCache().setVisibility(View.INVISIBLE);
			itemView.getLayoutLeft().setBackgroundColor(Color.alpha(0));
		}
	}
	
	/**
	 * 设置模版缓存状态
	 * @param itemView
	 * @param musicModel
	 */
	private void changeCacheState(MusicModelItemView itemView,MusicSceneInfo musicModel){
		// Both clauses reduce to a maximum queue size of 0, whatever the preloading flag says, and
		// that case shows the "unselected" state with the zero option checked.
		if((musicModel.isPreloading() == false && musicModel.getMaxQueueSize() == 0) ||
				(musicModel.isPreloading() == true && musicModel.getMaxQueueSize() == 0)){
			itemView.getImgModelUnselect().setVisibility(View.VISIBLE);
			itemView.getTextMusicModelValue().setVisibility(View.GONE);
			itemView.getRadioCacheZero().setChecked(true);
		}else{
			itemView.getImgModelUnselect().setVisibility(View.GONE);
			itemView.getTextMusicModelValue().setVisibility(View.VISIBLE);
			// The service's queue sizes of 10 and 20 are shown as 30 and 60 minutes; any other
			// non-zero size leaves the label and radio buttons unchanged.
			if(musicModel.getMaxQueueSize() == 10){
				itemView.getTextMusicModelValue().setText("30\u2032");
				itemView.getRadioCacheThirty().setChecked(true);
			}else if(musicModel.getMaxQueueSize() == 20){
				itemView.getTextMusicModelValue().setText("60\u2032");
				itemView.getRadioCacheSixty().setChecked(true);
			}
			// Read before the checks below: a preload in progress for another scene type leaves
			// this row in the waiting state.
			int preType = MusicModelIndexFragment._service.getCurrentPreloadingType();
			// A scene that is not preloading and whose queue is not yet full is asked to preload
			// again.
			if(musicModel.isPreloading() == false && 
					musicModel.getMaxQueueSize() !=0 && musicModel.getMaxQueueSize() != musicModel.getQueueSize()){
				// For type 3 the queue counts as full when it equals the favourite count, so the
				// done icon is shown and no preload is requested.
				if(musicModel.getType() ==3){
					int num = MusicModelIndexFragment._service.getFavoriteMusicNum();
					if(num == musicModel.getQueueSize()){
						itemView.getTextMusicModelValue().setBackgroundResource(R.drawable.music_cache_select);
						return ;
					}
				}
				// Multiplying by 3 turns a queue size back into minutes for modelPreload: 10 gives
				// 30 and 20 gives 60, which modelPreload maps back to 10 and 20.
				modelPreload(musicModel.getType(), musicModel.getMaxQueueSize() * 3);
			}
			
			// Waiting state with the label cleared: preloading with an empty queue, or while the
			// service preloads a different scene type.
			if((musicModel.isPreloading() == true && musicModel.getMaxQueueSize() !=0 ) && 
					(musicModel.getQueueSize() == 0 || preType != musicModel.getType())){
				itemView.getTextMusicModelValue().setBackgroundResource(R.drawable.music_cache_wait);
				itemView.getTextMusicModelValue().setText("");
			}else{
				float per = 0.0f;
				if(musicModel.getType() == 3){
					int num = MusicModelIndexFragment._service.getFavoriteMusicNum();
					if(num == musicModel.getQueueSize()){
						itemView.getTextMusicModelValue().setBackgroundResource(R.drawable.music_cache_select);
						return ;
					}
				}
				
				if(musicModel.getQueueSize() == 0 && musicModel.getMaxQueueSize() !=0 && musicModel.getMaxQueueSize() != musicModel.getQueueSize()){
					itemView.getTextMusicModelValue().setBackgroundResource(R.drawable.music_cache_wait);
					itemView.getTextMusicModelValue().setText("");
				}else{
					// Progress in percent in 5 point steps; for example a queue of 7 out of 20
					// gives 35, which selects music_cache_35, and a full queue selects the done
					// icon. Below 5 no branch matches, so the background set earlier stays.
					per = musicModel.getQueueSize() / (float)musicModel.getMaxQueueSize() * 100;
					if(musicModel.getQueueSize() == musicModel.getMaxQueueSize()){
						itemView.getTextMusicModelValue().setBackgroundResource(R.drawable.music_cache_select);
					}else if(per >= 5 && per < 10)
						itemView.getTextMusicModelValue().setBackgroundResource(R.drawable.music_cache_5);
					else if(per >= 10 && per < 15)
						itemView.getTextMusicModelValue().setBackgroundResource(R.drawable.music_cache_10);
					else if(per >= 15 && per < 20)
						itemView.getTextMusicModelValue().setBackgroundResource(R.drawable.music_cache_15);
					else if(per >= 20 && per < 25)
						itemView.getTextMusicModelValue().setBackgroundResource(R.drawable.music_cache_20);
					else if(per >= 25 && per < 30)
						itemView.getTextMusicModelValue().setBackgroundResource(R.drawable.music_cache_25);
					else if(per >= 30 && per < 35)
						itemView.getTextMusicModelValue().setBackgroundResource(R.drawable.music_cache_30);
					else if(per >= 35 && per < 40)
						itemView.getTextMusicModelValue().setBackgroundResource(R.drawable.music_cache_35);
					else if(per >= 40 && per < 45)
						itemView.getTextMusicModelValue().setBackgroundResource(R.drawable.music_cache_40);
					else if(per >= 45 && per < 50)
						itemView.getTextMusicModelValue().setBackgroundResource(R.drawable.music_cache_45);
					else if(per >= 50 && per < 55)
						itemView.getTextMusicModelValue().setBackgroundResource(R.drawable.music_cache_50);
					else if(per >= 55 && per < 60)
						itemView.getTextMusicModelValue().setBackgroundResource(R.drawable.music_cache_55);
					else if(per >= 60 && per < 65)
						itemView.getTextMusicModelValue().setBackgroundResource(R.drawable.music_cache_60);
					else if(per >= 65 && per < 70)
						itemView.getTextMusicModelValue().setBackgroundResource(R.drawable.music_cache_65);
					else if(per >= 70 && per < 75)
						itemView.getTextMusicModelValue().setBackgroundResource(R.drawable.music_cache_70);
					else if(per >= 75 && per < 80)
						itemView.getTextMusicModelValue().setBackgroundResource(R.drawable.music_cache_75);
					else if(per >= 80 && per < 85)
						itemView.getTextMusicModelValue().setBackgroundResource(R.drawable.music_cache_80);
					else if(per >= 85 && per < 90)
						itemView.getTextMusicModelValue().setBackgroundResource(R.drawable.music_cache_85);
					else if(per >= 90 && per < 95)
						itemView.getTextMusicModelValue().setBackgroundResource(R.drawable.music_cache_90);
					else if(per >= 95 && per < 100)
						itemView.getTextMusicModelValue().setBackgroundResource(R.drawable.music_cache_95);
				}
			}
		}
	}
	
	/**
	 * 模版缓存
	 * @param musicSceneType
	 * @param minute
	 */
	private void modelPreload(int musicSceneType,int minute){
		// The event report is sent before the service null check, so a click is recorded even when
		// no preload can be requested.
		Map<String, String> map = new HashMap<String, String>();
		map.put("uid", IdUtil.getDeviceUniqueId(MusicModelAdapter.this.context));
		map.put("sceneid", musicSceneType + "");
		map.put("time",minute + "");
		ShiGuangUtil.mtaReportEvent(context, "radio_cache_click", ShiGuangUtil.getProperties(map));
		if(MusicModelIndexFragment._service != null){
			int num = 0;
			// Minutes map to queue sizes 0 to 0, 30 to 10 and 60 to 20; any other value leaves num
			// at 0, which asks for no preloading.
			if (minute == 0) {
				num = 0;
			}
			else if (minute == 30) {
				num = 10;
			}
			else if (minute == 60) {
				num = 20;
			}
			MusicModelIndexFragment._service.preload(musicSceneType, num);
		}
	}
	
	/**
	 * Only replaces the list reference from the service's current scene type and scene list; the
	 * rows show the new list the next time they are bound.
	 */
	private void changeModel(){
		musicModelList = 
				musicUtil.changeModelList(MusicModelIndexFragment._service.getCurrentSceneType(),
											MusicModelIndexFragment._service.getMusicSceneList());
	}
}
