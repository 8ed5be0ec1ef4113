/*
 * Builds the first home page and routes its taps. getView inflates the layout, sends the four
 * section tiles to this onClick, posts empty message 12 to the supplied handler when the page
 * number is tapped, and toggles the bottom menu through the main activity's scroll state. onClick
 * opens the matching activity and reports a page-view event tagged with the device id, plus a
 * retention event. The music icon is animated only when the shared media player exists and reports
 * that it is playing. Each getView call inflates a fresh view and replaces the stored child
 * references.
 */
package com.obrabex.apps.shiguangbao.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrabex.apps.shiguangbao.R;
import com.obrabex.apps.shiguangbao.ShiGuangMainActivity;
import com.obrabex.apps.shiguangbao.game.GameListActivity;
import com.obrabex.apps.shiguangbao.joke.JokeActivity;
import com.obrabex.apps.shiguangbao.music.MusicMainIndexActivity;
import com.obrabex.apps.shiguangbao.music.MusicPlayIndexFragment;
import com.obrabex.apps.shiguangbao.picture.PictureIndexActivity;
import com.obrabex.apps.shiguangbao.util.ShiGuangUtil;
import com.obrabex.libs.common.util.IdUtil;

import java.util.HashMap;
import java.util.Map;

public class MainFirstView implements View.OnClickListener{
	private String TAG = MainFirstView.class.getSimpleName();
	private Context context;
	RelativeLayout layout_joke;
	RelativeLayout layout_picture;
	RelativeLayout layout_music;
	RelativeLayout layout_game;
	RelativeLayout pageNum;
	TextView main_update_content;
	ImageView music_img;
	/**
	 * The bottom-menu handler reads this activity's move_bottom, fold and bottomMenuHeight fields
	 * and calls its startScroll method.
	 */
	ShiGuangMainActivity main;
	Handler mHandler;
	public MainFirstView(Context context,ShiGuangMainActivity main,Handler handler) {
		this.context = context;
		this.main = main;
		this.mHandler = handler;
	}
	public View getView(){
		ShiGuangUtil.d(TAG, "GETVIEW");
		// The layout is inflated with a null parent, so the root's XML layout params are not
		// applied until the returned view is attached somewhere.
		View view = LayoutInflater.from(context).inflate(R.layout.shiguang, null);
		layout_joke = (RelativeLayout)view.findViewById(R.id.layout_joke);
		layout_picture = (RelativeLayout)view.findViewById(R.id.layout_picture);
		layout_music = (RelativeLayout)view.findViewById(R.id.layout_music);
		layout_game = (RelativeLayout)view.findViewById(R.id.layout_game);
		music_img = (ImageView)view.findViewById(R.id.main_music_img);
		main_update_content = (TextView)view.findViewById(R.id.main_update_content);
		pageNum = (RelativeLayout)view.findViewById(R.id.main_page_number);
		// The page number gets its own anonymous listener rather than this class, so its taps post
		// message 12 directly.
		pageNum.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ShiGuangUtil.d(TAG, "点钟第一页");
				mHandler.sendEmptyMessage(12);
				
			}
		});
		layout_joke.setOnClickListener(this);
		layout_picture.setOnClickListener(this);
		layout_music.setOnClickListener(this);
		layout_game.setOnClickListener(this);
		
		RelativeLayout bottom_menu = (RelativeLayout) view.findViewById(R.id.main_bottom_menu);
        int[] location = new int[2];
        bottom_menu.getLocationOnScreen(location);
        ShiGuangUtil.d(TAG, "菜单坐标："//
                +bottom_menu.getLeft()//
                +"Right："+bottom_menu.getRight()//
                +"Top："+bottom_menu.getTop()//
                +"Bottom："+bottom_menu.getBottom());
        // While main.move_bottom is set, a tap does nothing. Otherwise it scrolls to
        // bottomMenuHeight when main.fold is true and to 0 when it is false, passing true as the
        // second argument in both cases.
        bottom_menu.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                ShiGuangUtil.d(TAG, "点击底部菜单:"+main.move_bottom);
                if(!main.move_bottom){
                    ShiGuangUtil.d(TAG, "onclick,fold:"+main.fold);
                    if(main.fold){
                        main.startScroll(main.bottomMenuHeight, true);
                    }
                    else{
                        main.startScroll(0,true);
                    }
                }
            }
        });
		
		// The media player is a static field shared with the music fragment. MediaPlayer.isPlaying
		// throws IllegalStateException in some player states, so the exception is caught and the
		// flag stays false. In that case the icon keeps whatever visibility the layout gives it.
		if(MusicPlayIndexFragment.mediaPlayer!=null){
	        boolean isPlaying = false;
	        try{
	             isPlaying = MusicPlayIndexFragment.mediaPlayer.isPlaying();    
	        }
	        catch(Exception e){
	             ShiGuangUtil.d(TAG, "异常状态");
	        }
	        //判断是否在播放
	        if(isPlaying)
	        {
	        	music_img.setVisibility(View.VISIBLE);
	        	// The animation list has to become the background before getBackground can be cast
	        	// to AnimationDrawable and started.
	        	music_img.setBackgroundResource(R.anim.main_music_anim);
	    		AnimationDrawable ad = (AnimationDrawable) music_img.getBackground();
	    		ad.start();
	    		ShiGuangUtil.d(TAG, "音乐动画开始111");
	        }
	    	}
	    else
	    {
	    	ShiGuangUtil.d(TAG, "音乐动画消失");
	    	// A null player hides the icon completely. A player that exists but is not playing
	    	// leaves the icon as the layout sets it.
	    	music_img.setVisibility(View.GONE);
	    }
		

		return view;
	}
	@Override
	public void onClick(View v) {
		// A new map is built on every tap, so each report carries the current device id under the
		// uid key.
		Map<String,String> map = new HashMap<>();
		map.put("uid", IdUtil.getDeviceUniqueId(context));
		switch (v.getId()) {
		case R.id.main_page_number:
			ShiGuangUtil.d(TAG, "点钟第一页");
			mHandler.sendEmptyMessage(12);
			break;
		// Each section case starts its activity from the stored context, then sends a page-view
		// event with the uid properties and a retention event named after the section.
		case R.id.layout_joke:
			Intent intent_joke = new Intent(context, JokeActivity.class);
			context.startActivity(intent_joke);
			ShiGuangUtil.mtaReportEvent(context,"joke_pv",ShiGuangUtil.getProperties(map));
			ShiGuangUtil.retainedReportEvent(context, "joke");
			break;
		case R.id.layout_picture:
			Intent intent_picture = new Intent(context, PictureIndexActivity.class);
			context.startActivity(intent_picture);
			ShiGuangUtil.mtaReportEvent(context,"picture_pv",ShiGuangUtil.getProperties(map));
			ShiGuangUtil.retainedReportEvent(context, "picture");
			break;
		case R.id.layout_music:
			Intent intent_music = new Intent(context, MusicMainIndexActivity.class);
			context.startActivity(intent_music);
			ShiGuangUtil.mtaReportEvent(context,"radio_pv",ShiGuangUtil.getProperties(map));
			ShiGuangUtil.retainedReportEvent(context, "music");
			break;
		case R.id.layout_game:
			Intent intent_game = new Intent(context, GameListActivity.class);
			context.startActivity(intent_game);
			ShiGuangUtil.mtaReportEvent(context,"game_pv",ShiGuangUtil.getProperties(map));
			ShiGuangUtil.retainedReportEvent(context, "game");
			break;
		}
	}

}
