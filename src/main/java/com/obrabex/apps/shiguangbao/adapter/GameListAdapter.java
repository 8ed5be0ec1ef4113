/*
 * Lays out games two per list row, where each entity is either a game tile or, when its scense is
 * set, a label tile for more games or for the collection. getView binds both halves of a recycled
 * row. It then attaches touch listeners that choose the action from the tile's current label text,
 * and click listeners on the star icons that flip an entity's collected flag. A flip is written to
 * the entity and to the game_list SharedPreferences under the game id. Unless the adapter is
 * showing the collection itself, it is also written to the shared collected_entities list that the
 * collection screen receives.
 */
package com.obrabex.apps.shiguangbao.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obrabex.apps.shiguangbao.DBHelper.DBUtil;
import com.obrabex.apps.shiguangbao.R;
import com.obrabex.apps.shiguangbao.component.Constant;
import com.obrabex.apps.shiguangbao.game.CollectedGameActivity;
import com.obrabex.apps.shiguangbao.game.GameDownloadActivity;
import com.obrabex.apps.shiguangbao.game.GameListEntities;
import com.obrabex.apps.shiguangbao.game.GameListItemView;
import com.obrabex.apps.shiguangbao.util.IconUtil;
import com.obrabex.apps.shiguangbao.util.ShiGuangUtil;
import com.obrabex.libs.common.util.IdUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameListAdapter extends BaseAdapter{
	private  String TAG=GameListAdapter.class.getSimpleName();
	private Context context;
	private List<GameListEntities> entities;
	private IconUtil imageLoader;
	/**
	 * Editor for the private game_list preferences. Each star toggle puts the game id with "yes"
	 * or "no" and then commits.
	 */
	private SharedPreferences.Editor sharedata =null;
	private DBUtil dbUtil;
	/**
	 * True when this adapter lists the collection itself. In that case star toggles leave
	 * collected_entities untouched.
	 */
	private boolean isCollected=false;
	/**
	 * The same list object the caller passed in. Star toggles edit it, and it is handed to
	 * CollectedGameActivity when the collection tile is tapped.
	 */
	private ArrayList<GameListEntities> collected_entities;
	
	public GameListAdapter(Context context,List<GameListEntities> entities,ArrayList<GameListEntities> collected_entities,boolean isCollected) {
		this.context = context;
		this.entities = entities;
		this.imageLoader = new IconUtil(context);
		sharedata = context.getSharedPreferences("game_list", 0).edit();  
		dbUtil = new DBUtil(context);
		this.collected_entities=collected_entities;
		this.isCollected=isCollected;
	}

	@Override
	public int getCount() {

		// Two entities per row, rounded up: 5 entities give ceil(2.5) = 3 rows, and the last row
		// holds only a left tile.
		return (int) Math.ceil(entities.size() / 2.0);
	}

	@Override
	public Object getItem(int position) {
		
		// Returns only the row's left entity; the right one sits at position * 2 + 1.
		return entities.get(position * 2);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final GameListItemView itemView;
		// The tag holds the GameListItemView, so a recycled row reuses its child views instead of
		// building new ones.
		if (convertView == null) {
			itemView = new GameListItemView(context);
			convertView = itemView.getView();
			convertView.setTag(itemView);
		} else {

			itemView = (GameListItemView) convertView.getTag();
		}

			// A recycled view may come from a last row whose right half was hidden, so both right
			// views are made visible again before binding.
			itemView.getGame_layout_textview_right().setVisibility(View.VISIBLE);
			itemView.getGame_image_right().setVisibility(View.VISIBLE);
			
		// each row shows two games: left at position*2, right at position*2+1
		for (int i = 0; i < 2; i++) {
			
			if (i == 0) {
				final GameListEntities leftEntity = entities.get(position*2);
				// A non-null scense marks a label tile. The game details are hidden and text1
				// shows the label, which the touch listener later reads to decide what a tap does.
				if(leftEntity.getScense()!=null){
					itemView.getGame_list_gamedate_left().setVisibility(View.GONE);
					itemView.getGame_text1().setVisibility(View.VISIBLE);
					if(leftEntity.getScense().equals("more")){
						itemView.getGame_text1().setText("更多游戏");
						itemView.getGame_layout_left().setBackgroundColor(context.getResources().getColor(R.color.game_indext_moregame));
					}else{
						ShiGuangUtil.d(TAG, "position:"+position+"收藏啊");
						itemView.getGame_text1().setText("我的收藏");
						itemView.getGame_layout_left().setBackgroundColor(context.getResources().getColor(R.color.game_indext_collect));
					}
				}else{
					// The label text is cleared because the touch listener treats any tile whose
					// text is neither label as a game tile.
					itemView.getGame_text1().setText("");
					itemView.getGame_list_gamedate_left().setVisibility(View.VISIBLE);
					// 复用的行可能还带着标签块的底色
					itemView.getGame_layout_left().setBackgroundResource(0);
					// Only the exact value "yes" shows the filled star; any other value shows the
					// empty one.
					if(leftEntity.getCollected().equals("yes")){
						itemView.getIsCollect_left().setImageResource(R.drawable.game_collected);
					}else{
						itemView.getIsCollect_left().setImageResource(R.drawable.game_collect);
					}
					String url = Constant.CDN + Constant.game_image
							+ leftEntity.getGameId() + ".jpg";
					// The computed URL is written back into the entity, so the entity sent to the
					// download screen or added to the collection carries it.
					entities.get(position * 2).setImage(url);
					itemView.getGame_image_left().setTag(url);
					itemView.getGame_introduce_left().setText(leftEntity.getGameintroduce());
					itemView.getGame_name_left().setText(leftEntity.getGameName());
					ShiGuangUtil.d(TAG, "imageurl:"+url);
					// 下载图片
					imageLoader.AsyncSetImg(convertView, itemView.getGame_image_left(), url,
							R.drawable.game_list_default, Constant.GAME_LIST_IMG);
				}
				
			} else {
				ShiGuangUtil.d(TAG, "entities.size():"+entities.size()+"," +
						"position:"+position);
				// With 5 entities at position 2, the right index would be 5, which is not below
				// the size. In that case the right half is hidden instead.
				if (entities.size() > (position * 2 + 1)) {
					final GameListEntities rightEntity = entities.get(position * 2	+ 1);
					if(rightEntity.getScense()!=null){
						itemView.getGame_list_gamedate_right().setVisibility(View.GONE);
						itemView.getGame_text2().setVisibility(View.VISIBLE);
						if(rightEntity.getScense().equals("more")){
							itemView.getGame_text2().setText("更多游戏");
							itemView.getGame_layout_right().setBackgroundColor(context.getResources().getColor(R.color.game_indext_moregame));
						}else{
							itemView.getGame_text2().setText("我的收藏");
							itemView.getGame_layout_right().setBackgroundColor(context.getResources().getColor(R.color.game_indext_collect));
						}
					}else{
						itemView.getGame_text2().setText("");
						itemView.getGame_list_gamedate_right().setVisibility(View.VISIBLE);
						itemView.getGame_layout_right().setBackgroundResource(0);
						if(rightEntity.getCollected().equals("yes")){
							itemView.getIsCollect_right().setImageResource(R.drawable.game_collected);
						}else{
							itemView.getIsCollect_right().setImageResource(R.drawable.game_collect);
						}
						String url = Constant.CDN
								+ Constant.game_image + rightEntity.getGameId()
								+ ".jpg";
						entities.get(position * 2 + 1).setImage(url);
						itemView.getGame_image_right().setTag(url);
						itemView.getGame_introduce_right().setText(rightEntity.getGameintroduce());
						itemView.getGame_name_right().setText(rightEntity.getGameName());
						// 下载图片
						imageLoader.AsyncSetImg(convertView,  itemView.getGame_image_right(), url,
								R.drawable.game_list_default, Constant.GAME_LIST_IMG);
					}
				}else{
					itemView.getGame_layout_textview_right().setVisibility(View.GONE);
					itemView.getGame_image_right().setVisibility(View.GONE);
				}
			}
			// The listeners capture this row's final position and entities. A recycled view gets
			// new listeners on every bind, so it never acts on the entities it showed before.
			final GameListEntities leftEntity = entities.get(position * 2);
			itemView.getGame_layout_left().setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					Map<String, String> map = new HashMap<String, String>();
					// Returning true consumes the gesture so that ACTION_UP is delivered here.
					// DOWN shows the pressed colour for tiles, and UP or CANCEL restores it.
					switch(event.getAction()){
					// Only label tiles change colour on press. A game tile's text is empty, so
					// neither branch matches it.
					case MotionEvent.ACTION_DOWN:
						 if(itemView.getGame_text1().getText().equals("更多游戏")){
							 itemView.getGame_layout_left().setBackgroundColor(context.getResources().getColor(R.color.game_indext_moregame_press));
						 }else if(itemView.getGame_text1().getText().equals("我的收藏")){
							 itemView.getGame_layout_left().setBackgroundColor(context.getResources().getColor(R.color.game_indext_collect_press));
						 }
						break;
					case MotionEvent.ACTION_CANCEL:
						 if(itemView.getGame_text1().getText().equals("更多游戏")){
							 itemView.getGame_layout_left().setBackgroundColor(context.getResources().getColor(R.color.game_indext_moregame));
						 }else if(itemView.getGame_text1().getText().equals("我的收藏")){
							 itemView.getGame_layout_left().setBackgroundColor(context.getResources().getColor(R.color.game_indext_collect));
						 }
						break;
					// Release decides the action. The more tile only restores its colour and
					// reports more_pv. The collection tile opens CollectedGameActivity with the
					// collected list. A game tile opens GameDownloadActivity with its entity and
					// reports game_play_pv with the device id and game id.
					case MotionEvent.ACTION_UP:
						
						if(itemView.getGame_text1().getText().equals("更多游戏")){
							itemView.getGame_layout_left().setBackgroundColor(context.getResources().getColor(R.color.game_indext_moregame));
							map.clear();
							map.put("uid", IdUtil.getDeviceUniqueId(context));
							ShiGuangUtil.mtaReportEvent(context, "more_pv", ShiGuangUtil.getProperties(map));
						}else if(itemView.getGame_text1().getText().equals("我的收藏")){
							itemView.getGame_layout_left().setBackgroundColor(context.getResources().getColor(R.color.game_indext_collect));
							Intent intent =new Intent(context,CollectedGameActivity.class);
							// The list is passed as a parcelable extra, so the entity type must be
							// Parcelable for this intent to carry it.
							intent.putParcelableArrayListExtra("collected_entities", collected_entities);
							context.startActivity(intent);
						}else{
							Intent intent = new Intent();
							intent.putExtra("game_entity", leftEntity);
							intent.setClass(context, GameDownloadActivity.class);
							context.startActivity(intent);
							map.clear();
							map.put("uid", IdUtil.getDeviceUniqueId(context));
							map.put("gid", leftEntity.getGameId());
							ShiGuangUtil.mtaReportEvent(context, "game_play_pv", ShiGuangUtil.getProperties(map));
						}
						break;
					}
					return true;
				}
			});
			if (entities.size() > (position * 2 + 1)) {
				final GameListEntities rightEntity = entities.get(position * 2
						+ 1);
				itemView.getGame_layout_right().setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						Map<String, String> map = new HashMap<String, String>();
						switch(event.getAction()){
						case MotionEvent.ACTION_DOWN:
							 if(itemView.getGame_text2().getText().equals("更多游戏")){
								 itemView.getGame_layout_right().setBackgroundColor(context.getResources().getColor(R.color.game_indext_moregame_press));
							 }else if(itemView.getGame_text2().getText().equals("我的收藏")){
								 itemView.getGame_layout_right().setBackgroundColor(context.getResources().getColor(R.color.game_indext_collect_press));
							 }
							break;
						case MotionEvent.ACTION_CANCEL:
							 if(itemView.getGame_text2().getText().equals("更多游戏")){
								 itemView.getGame_layout_right().setBackgroundColor(context.getResources().getColor(R.color.game_indext_moregame));
							 }else if(itemView.getGame_text2().getText().equals("我的收藏")){
								 itemView.getGame_layout_right().setBackgroundColor(context.getResources().getColor(R.color.game_indext_collect));
							 }
							break;
						case MotionEvent.ACTION_UP:
							
							
							if(itemView.getGame_text2().getText().equals("更多游戏")){
								itemView.getGame_layout_right().setBackgroundColor(context.getResources().getColor(R.color.game_indext_moregame));
								map.clear();
								map.put("uid", IdUtil.getDeviceUniqueId(context));
								ShiGuangUtil.mtaReportEvent(context, "more_pv", ShiGuangUtil.getProperties(map));
							}else if(itemView.getGame_text2().getText().equals("我的收藏")){
								itemView.getGame_layout_right().setBackgroundColor(context.getResources().getColor(R.color.game_indext_collect));
								Intent intent =new Intent(context,CollectedGameActivity.class);
								intent.putParcelableArrayListExtra("collected_entities", collected_entities);
								context.startActivity(intent);
							}else{
								Intent intent = new Intent();
								intent.setClass(context, GameDownloadActivity.class);
								// A right game tile opens only when its entity has a game id;
								// without one, the release does nothing.
								if(rightEntity.getGameId()!=null){
									intent.putExtra("game_entity", rightEntity);
									context.startActivity(intent);
									map.clear();
									map.put("uid", IdUtil.getDeviceUniqueId(context));
									map.put("gid", rightEntity.getGameId());
									ShiGuangUtil.mtaReportEvent(context, "game_play_pv", ShiGuangUtil.getProperties(map));
								}
								
							}
							break;
						}
						return true;
					}
				});
				
			}
			// The star reads the current state from the entity, not from the icon. It then updates
			// the icon, the entity, the preferences and the collected list together, so all four
			// agree after each tap.
			itemView.getIsCollect_left().setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					GameListEntities left_entities= entities.get(position * 2 );
					if(left_entities.getCollected().equals("yes")){
						itemView.getIsCollect_left().setImageResource(R.drawable.game_collect);
						entities.get(position * 2 ).setCollected("no");
						sharedata.putString(left_entities.getGameId(), "no");
						deleteIsCollect(left_entities);
					}else{
						itemView.getIsCollect_left().setImageResource(R.drawable.game_collected);
						sharedata.putString(left_entities.getGameId(), "yes");
						entities.get(position * 2 ).setCollected("yes");
						saveIsCollect(left_entities);
					}
					
					// commit writes synchronously, so the flag is stored before the click handler
					// returns.
					sharedata.commit();
				}
			});
			
			itemView.getIsCollect_right().setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					GameListEntities right_entities= entities.get(position * 2 + 1);
					if(right_entities.getCollected().equals("yes")){
						itemView.getIsCollect_right().setImageResource(R.drawable.game_collect);
						sharedata.putString(right_entities.getGameId(), "no");
						entities.get(position * 2+1 ).setCollected("no");
						deleteIsCollect(right_entities);
					}else{
						itemView.getIsCollect_right().setImageResource(R.drawable.game_collected);
						sharedata.putString(right_entities.getGameId(), "yes");
						entities.get(position * 2+1 ).setCollected("yes");
						saveIsCollect(right_entities);
					}
					sharedata.commit();
				}
				
			});
			
		}
		return convertView;
	}
	/**
	 * Adds the entity object itself to the shared list. This is skipped when the adapter is
	 * showing the collection.
	 */
	private void saveIsCollect(GameListEntities entities){
		if(!isCollected){
			collected_entities.add(entities);
		}
	}
	private void deleteIsCollect(GameListEntities entities){
		if(!isCollected){
			// Removes every entry with the same game id, matched by id rather than by object. i--
			// keeps the loop on the index the next entry has shifted into. For [A, B, B] and B,
			// index 1 is removed, i returns to 1, and the second B is removed too.
			for(int i=0;i<collected_entities.size();i++){
				if(collected_entities.get(i).getGameId().equals(entities.getGameId())){
					collected_entities.remove(i);
					i--;
				}
			}
		}
		
		
	}

}
