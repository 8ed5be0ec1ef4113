/*
 * Shows the games the caller passed in the "collected_entities" intent extra and lets the user
 * share the game list. initView builds the adapter over that same list object, so rows that
 * initDate appends from the collected_game table appear once MyHandler receives message 1 and
 * calls notifyDataSetChanged. initDate depends on initView having run first, because it uses
 * entities, mListView and mHandler. MyHandler turns message codes into UI work: 1 refreshes the
 * list and hides the loading overlay, 2 and NETWORK_FAIL show toasts.
 */
package com.obrabex.apps.shiguangbao.game;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.obrabex.apps.shiguangbao.BaseActivity;
import com.obrabex.apps.shiguangbao.DBHelper.DBHelper;
import com.obrabex.apps.shiguangbao.R;
import com.obrabex.apps.shiguangbao.adapter.GameListAdapter;
import com.obrabex.apps.shiguangbao.component.Constant;
import com.obrabex.apps.shiguangbao.util.ShiGuangUtil;

import java.lang.ref.WeakReference;
import java.util.List;

public class CollectedGameActivity extends BaseActivity{
	private String  TAG =CollectedGameActivity.class.getSimpleName();
	private ListView mListView;
	private List<GameListEntities> entities;
	private DBHelper dbHelper;
	private GameListAdapter gameAdapter;
	private GameListEntities entity;
	private CollectedGameActivity.MyHandler mHandler;
	private RelativeLayout layout_loading=null;
	private ImageView image_loading=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_list);
		dbHelper=new DBHelper(this);
		initView();
	}
	
	/**
	 * Picks a game for the share image: when the first entry has no game id the second entry is
	 * used, otherwise the first. The image URL follows the thumbnail pattern CDN + game_image + id
	 * + ".jpg", and the link is Constant.INDEX. Nothing is shared when the list is empty.
	 */
	@Override
	protected void share() {
		ShiGuangUtil.d(TAG, entities.size()+"");
		super.share();
		//組建分享地址
		if (entities.size()>0) {
		GameListEntities entity;
		if (entities.get(0).getGameId()==null) {
			 entity=entities.get(1);
		}else {
			 entity=entities.get(0);			
		}
		
		String imageUrl=Constant.CDN+Constant.game_image+entity.getGameId()+".jpg";
		String titleUrl=Constant.INDEX;
		String title=getString(R.string.share_title);
		String content=getString(R.string.game_share_content);
		ShiGuangUtil.share(this, imageUrl, content,title, titleUrl, "game", "index", Constant.GAME_LIST_IMG,null);
		}
	}

	
private void initView() {
	entities=getIntent().getParcelableArrayListExtra("collected_entities");
	// The adapter holds the same list instance as entities, so later entities.add calls show up
	// after a notify.
	gameAdapter=new GameListAdapter(this, entities, null, true);
	mHandler=new MyHandler(gameAdapter,this);
	mListView=(ListView) findViewById(R.id.game_listview);
	image_loading=(ImageView) findViewById(R.id.game_list_loading);
	layout_loading=(RelativeLayout) findViewById(R.id.layout_game_list_loading);
	// The overlay starts hidden because the list arrives complete in the intent.
	layout_loading.setVisibility(View.GONE);
	// With an empty list only a toast is shown and no adapter is attached, so the ListView stays
	// blank.
	if(entities.size()<1){
		ShiGuangUtil.makeToast(this, "您没有收藏任何游戏");
	}else{
		mListView.setAdapter(gameAdapter);
	}
	
	
	
}

/**
 * Appends every row of collected_game to entities, marking each one collected, then posts message
 * 1 to refresh. When the table is empty it posts 2 first and then still posts 1, so the toast and
 * the refresh both happen.
 */
private void initDate() {
	SQLiteDatabase db=dbHelper.getReadableDatabase();
	Cursor c=db.query("collected_game", null, null, null, null, null, null);
	if (c.moveToFirst()) {
		ShiGuangUtil.d(TAG, "有数据");			
		// With a single row there is nothing to separate, so the divider is removed.
		if(c.getCount()<2){
			mListView.setDivider(null);
		}
		// Iterates getCount() times and advances the cursor once per pass; it starts on the first
		// row because moveToFirst succeeded above.
		for (int i = 0; i < c.getCount(); i++) {
			ShiGuangUtil.d(TAG, "条目:"+c.getCount());
			entity=new GameListEntities();
			entity.setGameId(c.getString(c.getColumnIndex("gameId")));
			entity.setImage(c.getString(c.getColumnIndex("image")));
			entity.setGameName(c.getString(c.getColumnIndex("gamename")));
			entity.setGameintroduce(c.getString(c.getColumnIndex("gameintroduce")));
			entity.setOrientation(c.getString(c.getColumnIndex("orientation")));
			entity.setVersion(c.getString(c.getColumnIndex("version")));
			entity.setWeight(c.getInt(c.getColumnIndex("weight")));
			entity.setCollected("yes");
			entities.add(entity);
			c.moveToNext();
		}
	}else {
		mHandler.sendEmptyMessage(2);
	}
	// The cursor is closed before the refresh is posted; the entities already hold copied strings,
	// so the adapter never reads from the cursor.
	c.close();
	mHandler.sendEmptyMessage(1);
}

/**
 * true shows the overlay and starts the frame animation set as the ImageView's background; false
 * only hides the overlay.
 */
private void loadingView(boolean loading) {
	if (loading) {
		layout_loading.setVisibility(View.VISIBLE);
		image_loading.setBackgroundResource(R.anim.loading_animation);
		AnimationDrawable ad=(AnimationDrawable) image_loading.getBackground();
		ad.start();
	}else {
		layout_loading.setVisibility(View.GONE);
	}
	
}

/**
 * Static nested handler; it ignores every message once the weak reference to the activity has been
 * cleared.
 */
private static class MyHandler extends Handler {
    private final WeakReference<Activity> mActivity;
    private final GameListAdapter gameAdapter;
    private final CollectedGameActivity activity;
    
    public MyHandler(GameListAdapter gameAdapter,CollectedGameActivity activity) {
    	mActivity = new WeakReference<Activity>(activity);
    	this.gameAdapter=gameAdapter;
    	this.activity=activity;
    }
    @Override
    public void handleMessage(Message msg) {
    	// Prints every message, including the ones that are ignored, to standard output.
    	System.out.println(msg);
        if (mActivity.get() != null) {
            switch (msg.what) {		
            case 1:
            	 ShiGuangUtil.d(activity.TAG, "gameAdapter"+gameAdapter);
            	 gameAdapter.notifyDataSetChanged();
            	 activity.loadingView(false);
				break;
				
            case 2:
            	ShiGuangUtil.makeToast(activity, "对不起，您没有收藏游戏");
            	break;
			
            // Shares the network-failure code defined in Constant, so any sender using that
            // constant gets this toast.
            case Constant.NETWORK_FAIL:
            	ShiGuangUtil.makeToast(activity, "网络不给力啊~");
    			break;

            default:
				break;
			}

        }
    }
}
}
