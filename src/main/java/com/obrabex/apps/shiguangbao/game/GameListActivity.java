package com.obrabex.apps.shiguangbao.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.obrabex.apps.shiguangbao.BaseActivity;
import com.obrabex.apps.shiguangbao.R;
import com.obrabex.apps.shiguangbao.ShiGuangMainActivity;
import com.obrabex.apps.shiguangbao.adapter.GameListAdapter;
import com.obrabex.apps.shiguangbao.component.Constant;
import com.obrabex.apps.shiguangbao.util.ActivityUtil;
import com.obrabex.apps.shiguangbao.util.ShiGuangUtil;
import com.obrabex.libs.webCache.WebCache;
import com.obrabex.libs.webServer.FileServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameListActivity extends BaseActivity {

	private String TAG = GameListActivity.class.getSimpleName();

	/**
	 * The same list instance the adapter is built with; it is only cleared and refilled in place,
	 * so the adapter sees the changes after notifyDataSetChanged.
	 */
	private List<GameListEntities> entities;
	/**
	 * Staging list that analyticData appends parsed games to and integrateDate inserts marker rows
	 * into; onResume clears it before each refetch so one load does not stack on the last.
	 */
	private List<GameListEntities> entitiesBackUp;
	/**
	 * Games whose stored favourite value is "yes"; cleared at the start of each successful parse
	 * and shared with the adapter.
	 */
	private ArrayList<GameListEntities> collected_entities;

	private RelativeLayout layout_loading = null;
	private GameListAdapter gameAdapter;
	private MyHandler mHandler;

	private ImageView image_loading = null;
	private ListView mListView;
	private static final int REFRESH = 1;
	/**
	 * Starts true and is set false only when the parsed setting has no "more" key; nothing sets it
	 * back.
	 */
	private boolean hasMoreGame = true;
	/**
	 * Index in entitiesBackUp for the "collect" marker row, taken from setting.positions; stays 0
	 * if no setting has been parsed.
	 */
	private int collect_position;
	/**
	 * Index for the "more" marker row, counted after the collect marker is in place, since
	 * integrateDate inserts collect first.
	 */
	private int more_position;
	private boolean isFromPush = false;
	/**
	 * True from onCreate until the first onResume, so that first resume skips a second fetch.
	 */
	private boolean isOncreat;

	// key是游戏ID，value表示是否收藏（"yes"/"no"）
	private SharedPreferences sharedata = null;
	/**
	 * Started in onCreate and stopped in onDestroy, so it serves files only while this activity
	 * exists.
	 */
	private FileServer _fileServer = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_list);

		ShiGuangUtil.d(TAG, "oncreat");
		
		isOncreat = true;
		// 判断是否是从消息推送进来的
		if (this.getIntent().getStringExtra("frompush") != null) {
			isFromPush = true;
		}
		collected_entities = new ArrayList<GameListEntities>();
		// 从本地获取收藏的游戏
		sharedata = GameListActivity.this.getSharedPreferences("game_list", 0);
		initView();
		
		// The online state is handed to WebCache.get as its last argument.
		if (ShiGuangUtil.isNetworkConnected(this)) {
			getcache(true);
		} else {
			getcache(false);
		}
		
		String unzipPath = getDir(Constant.DIR_GAME_LOAD,
				Context.MODE_PRIVATE) + "/";

		_fileServer = new FileServer("127.0.0.1", Constant.GAME_PORT);
		_fileServer.setRoot(unzipPath);
		// A failed start is only logged; the list still loads without the server.
		try {
			ShiGuangUtil.d(TAG, "start webserver");
			_fileServer.start();
		} catch (IOException e) {
			e.printStackTrace();
			ShiGuangUtil.d(TAG, e.toString() + "/n" + e.getLocalizedMessage() + "/n" + e.getMessage());
		}
		// The adapter receives the same entities and collected_entities objects that later parsing
		// and refreshes change in place.
		gameAdapter = new GameListAdapter(this, entities, collected_entities, false);

		mHandler = new MyHandler(gameAdapter, this);
		// The footer is added before setAdapter, which older Android versions require for
		// addFooterView.
		mListView.addFooterView(loadFootView());
		mListView.setAdapter(gameAdapter);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (_fileServer != null) {
			ShiGuangUtil.d(TAG, "stop webserver");
			_fileServer.stop();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared before the refetch; entities keeps showing the old rows until the next REFRESH
		// replaces them.
		if (entitiesBackUp != null)
			entitiesBackUp.clear();
		// 首次创建时onCreate里已经请求过，这里只在重新回到页面时请求
		if(isOncreat ==false)
		{
	
			if (ShiGuangUtil.isNetworkConnected(GameListActivity.this)) {
				getcache(true);
			} else {
				getcache(false);
			}
		}
		isOncreat = false;

	}

	@Override
	protected void share() {
		super.share();
		// Shares the first real game: marker rows have no game id, so when the collect marker sits
		// at index 0, the entry at index 1 is used. Until a fetch completes the list is empty and
		// nothing is shared.
		if (entitiesBackUp.size() > 0) {

			GameListEntities entitie;
			if (entitiesBackUp.get(0).getGameId() == null) {
				entitie = entitiesBackUp.get(1);

			} else {
				entitie = entitiesBackUp.get(0);
			}
			String imagepath = Constant.CDN + Constant.game_image + entitie.getGameId() + ".jpg";
			String url = Constant.INDEX;
			String title = getString(R.string.share_title);
			String text = getString(R.string.game_share_content);

			ShiGuangUtil.share(this, imagepath, text, title, url, "game", "index", Constant.GAME_LIST_IMG, null);
		}

	}

	private void initView() {
		ActivityUtil.initDisplay(this);
		entities = new ArrayList<GameListEntities>();
		entitiesBackUp = new ArrayList<GameListEntities>();
		mListView = (ListView) this.findViewById(R.id.game_listview);

		image_loading = (ImageView) this.findViewById(R.id.game_list_loading);
		layout_loading = (RelativeLayout) this.findViewById(R.id.layout_game_list_loading);
		loadingView(true);

	}

	/**
	 * 这里实现获取游戏列表的逻辑
	 */
	private void getcache(boolean netStatus) {
		@SuppressWarnings("deprecation")
		WebCache cache = WebCache.getInstance(this, "game_list");
		// Each call applies capacity 100 to the "game_list" cache before the get.
		WebCache.Settings settings = new WebCache.Settings();
		settings.capacity = 100;
		cache.setup(settings);
		WebCache.GetCallback listener = new WebCache.GetCallback() {
			@Override
			public void onDone(String url, File file, Object context) {
				ShiGuangUtil.d(TAG, "DONE");

				FileInputStream input;
				try {
					input = new FileInputStream(file);
					byte[] buffer = new byte[1024]; // 将数据读取到缓冲区中
					ByteArrayOutputStream sb = new ByteArrayOutputStream();
					while (true) {
						int read = input.read(buffer);
						if (read == -1) {
							break;
						}
						sb.write(buffer, 0, read);
					}
					input.close();
					// 读完整个文件再按UTF-8解码，避免多字节字符被缓冲区截断
					String result = sb.toString("UTF-8");
					JSONObject json = new JSONObject(result);
					// If reading or parsing throws, the catch below only logs it, no REFRESH is
					// sent, and the loading animation stays on screen.
					analyticData(json);

					mHandler.sendEmptyMessage(REFRESH);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFail(String url, int reason, Object context) {
				ShiGuangUtil.d(TAG, new String("NOT FOUND, reason = " + reason));

				// Only reason code 2 shows the network toast; other failures are just logged.
				if (reason == 2) {
					mHandler.sendEmptyMessage(Constant.NETWORK_FAIL);
				}
			}

			@Override
			public void onProgress(String url, int percentage, Object context) {

			}
		};
		cache.get(Constant.HOST + Constant.game_list, listener, null, netStatus);
	}

	/**
	 * 这里是解析数据
	 */
	private void analyticData(JSONObject json) {
		// The key checks below search this whole serialized text, so a key found anywhere counts
		// for every item. An item lacking a key that another item has makes getString throw, and
		// parsing stops there with the earlier items already added.
		String result = json.toString();

		try {
			if (result.contains("ret")) {
				int ret = json.getInt("ret");
				// Any ret other than 0 leaves the lists and positions untouched.
				if (ret == 0) {
					if (result.contains("infos")) {
						collected_entities.clear();
						HashMap<String, String> vertionMap = new HashMap<String, String>();
						JSONArray infos = json.getJSONArray("infos");
						for (int i = 0; i < infos.length(); i++) {
							GameListEntities entitie = new GameListEntities();

							JSONObject idObject = infos.getJSONObject(i);

							String id = idObject.getString("id");
							entitie.setGameId(idObject.getString("id"));
							if (result.contains("name")) {

								entitie.setGameName(idObject.getString("name"));

							}
							if (result.contains("desc")) {

								entitie.setGameintroduce(idObject.getString("desc"));

							}
							if (result.contains("orientation")) {
								entitie.setOrientation(idObject.getString("orientation"));

							}
							if (result.contains("version")) {
								entitie.setVersion(idObject.getString("version"));
								vertionMap.put(id, idObject.getString("version"));

							}

							if (result.contains("weight")) {

								entitie.setWeight(idObject.getInt("weight"));
							}
							// Ids missing from the preferences read as "no", so games never
							// toggled count as not collected.
							entitie.setCollected(sharedata.getString(id, "no"));
							// 判断当前游戏是否有被收藏过,并把收藏过的游戏添加到collected_entities里
							if (sharedata.getString(id, "no").equals("yes")) {
								collected_entities.add(entitie);
							}

							entitiesBackUp.add(entitie);
						}

					}
					if (result.contains("setting")) {
						JSONObject setting_jsonObject = json.getJSONObject("setting");
						JSONObject s = new JSONObject(setting_jsonObject.toString());
						JSONObject position_jsonObject = s.getJSONObject("positions");
						JSONObject position = new JSONObject(position_jsonObject.toString());
						// Without a "more" key no more row is added; a response without "setting"
						// keeps the earlier positions and flag.
						if (result.contains("more")) {
							more_position = position.getInt("more");
						} else {
							hasMoreGame = false;
						}
						if (result.contains("collect")) {
							collect_position = position.getInt("collect");
						}
					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置加载中的图片是否隐藏和播放
	 * 
	 * @param loadingflag
	 */
	private void loadingView(boolean loadingflag) {
		if (loadingflag) {
			layout_loading.setVisibility(View.VISIBLE);
			image_loading.setBackgroundResource(R.anim.loading_animation);
			AnimationDrawable ad = (AnimationDrawable) image_loading.getBackground();
			ad.start();

		} else {
			layout_loading.setVisibility(View.GONE);

		}
	}

	/* 处理获取的数据类 */
	private static class MyHandler extends Handler {
		private final WeakReference<Activity> mActivity;
		private final GameListAdapter gameAdapter;
		private final GameListActivity gameList;

		public MyHandler(GameListAdapter gameAdapter, GameListActivity gameList) {
			mActivity = new WeakReference<Activity>(gameList);
			this.gameAdapter = gameAdapter;
			this.gameList = gameList;
		}

		@Override
		public void handleMessage(Message msg) {
			System.out.println(msg);
			if (mActivity.get() == null) {
				return;
			}

			// REFRESH empties entities, lets integrateDate add marker rows to entitiesBackUp, then
			// copies it all across, so the markers land in the shown list.
			switch (msg.what) {

			case REFRESH:
				if (gameList.entities.size() > 0) {
					gameList.entities.clear();

				}
				gameList.integrateDate();

				gameList.entities.addAll(gameList.entitiesBackUp);
				ShiGuangUtil.d(gameList.TAG, "entities:" + gameList.entities.size() + ",entitiesBackUp:"
						+ gameList.entitiesBackUp.size());

				gameAdapter.notifyDataSetChanged();
				// The loading view is hidden only here, after a successful parse.
				gameList.loadingView(false);
				break;

			case Constant.NETWORK_FAIL:
				ShiGuangUtil.makeToast(gameList, "网络不给力啊~");
				break;

			default:
				break;
			}
		}
	}

	/**
	 * 将更多和收藏的位置进行处理
	 */
	private void integrateDate() {
		// more和collect位置重复的处理
		if (collect_position == more_position) {
			collect_position = 0;
			more_position = entitiesBackUp.size() + 1;

		}
		// 将更多和收藏的标志位插入列表中
		GameListEntities collect_entity = new GameListEntities();
		// Marker rows carry only a scense value and no game id.
		collect_entity.setScense("collect");
		// List.add throws IndexOutOfBoundsException if a position exceeds the current size.
		entitiesBackUp.add(collect_position, collect_entity);
		if (hasMoreGame) {
			GameListEntities more_entity = new GameListEntities();
			more_entity.setScense("more");
			entitiesBackUp.add(more_position, more_entity);
		}
	}

	private View loadFootView() {

		ImageView game_list_foot_divider = new ImageView(this, null);
		game_list_foot_divider.setBackgroundResource(R.drawable.game_list_divider);
		return game_list_foot_divider;
	}

	@Override
	protected void backBtnClick() {
		// When opened from a push, back starts the main screen and finishes this one before the
		// usual back handling.
		if (isFromPush) {
			startActivity((new Intent(this, ShiGuangMainActivity.class)));
			finish();
		}
		super.backBtnClick();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back from a push runs backBtnClick, and the key is then still passed to the default
			// handling.
			if (isFromPush) {
				backBtnClick();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

}
