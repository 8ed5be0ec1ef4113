/*
 * Prefetches content into local caches in the background: three pages of the reading list with
 * each article's detail and images, up to six pages of jokes, and the game list with its zip
 * packages and icons. startDownload starts the reading and joke chains side by side. Each network
 * callback parses its reply and posts a message to mHandler. The handler counts pages and failures
 * and decides whether to fetch the next page, retry the same cursor or move on. Pages are chained
 * by sending the last article id of one page as the id of the next request, and the counters live
 * in fields that only startDownload resets.
 */
package com.obrabex.apps.shiguangbao.silentdownload;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.obrabex.apps.shiguangbao.component.Constant;
import com.obrabex.apps.shiguangbao.entities.ReadingListEntities;
import com.obrabex.apps.shiguangbao.game.GameListEntities;
import com.obrabex.apps.shiguangbao.joke.JokeEntities;
import com.obrabex.apps.shiguangbao.util.IconUtil;
import com.obrabex.apps.shiguangbao.util.ShiGuangUtil;
import com.obrabex.libs.common.task.Downloader;
import com.obrabex.libs.common.util.IdUtil;
import com.obrabex.libs.webCache.WebCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SilentDownload {
	private String TAG = SilentDownload.class.getSimpleName();
	private Context context;
	private String TAG_JOKE = TAG + "_JOKE";
	private String TAG_READING = TAG + "_READING";
	/**
	 * Counts joke pages parsed with a result in this run; mHandler stops chaining pages once it
	 * reaches 6.
	 */
	private int jokeNum = 0;
	/**
	 * Counts failures for the whole run rather than per page, and only startDownload resets it.
	 */
	private int joke_fail_request = 0;
	/**
	 * Counts reading pages handled; at 3 the handler stops paging and hands off to
	 * DownloadPicture.
	 */
	private int readingNum = 0;
	private int reading_fail_request = 0;
	/**
	 * These are msg.what values that mHandler switches on. Callbacks and parsers post them, so
	 * follow-up requests start from handleMessage instead of inside a network callback.
	 */
	private final int READING_DONE = 0;
	private final int REQUEST_DETAIL_SUCC = 1;
	private final int JOKE_DOWNLOAD_DONE = 2;
	private final int JOKE_DOWNLOAD_FAIL = 3;
	private final int READING_FAIL = 4;
	private final int DOWNLOAD_FAILPIC = 5;
	/**
	 * Holds the image id from the latest reading page that had a banner. downloadReadingDate
	 * builds the banner URL from whatever value the field holds at that moment. The field is null
	 * until a page sets it, and string concatenation turns null into the text "null".
	 */
	private String bannerImageId_new;
	public SilentDownload(Context context) {
		this.context = context;
	}
	
	/**
	 * Resets all four counters first, so a second call starts both chains afresh. Both first
	 * requests pass a null id, which string concatenation appends to the list URL as the text
	 * "null".
	 */
	public void startDownload() {
		Map<String,String> map = new HashMap<String,String>();
		map.put("uid", IdUtil.getDeviceUniqueId(context));
		ShiGuangUtil.mtaReportEvent(context, "silent_download", ShiGuangUtil.getProperties(map));
		joke_fail_request = 0;
		jokeNum = 0;
		readingNum = 0;
		reading_fail_request = 0;
		Log.e(TAG, "开始下载");
		requestReadingList(null);
		downloadJoke(null);
	}
	
	private void requestReadingList(final String id){
		ShiGuangUtil.d(TAG, "getcache");
		// The cache gets capacity 3, the same as the number of reading pages one run fetches, and
		// setup is repeated on every page request.
		WebCache cache = WebCache.getInstance(context, Constant.silentdownload_type);
		WebCache.Settings settings = new WebCache.Settings();
		settings.capacity = 3;
		cache.setup(settings);
		
		
		WebCache.GetCallback listener = new WebCache.GetCallback() {

			@Override
			public void onDone(String url, File file, Object obj) {
				ShiGuangUtil.d(TAG, new String( "DONE"));
				// The whole cached file is read into memory, and each 1024-byte chunk is decoded
				// with the platform default charset before JSON parsing. An IO or JSON error is
				// only printed, so that page posts no message and the reading chain stops.
				try {
					FileInputStream fis = new FileInputStream(file);
					byte[] buffer = new byte[1024];
					int count;

					StringBuffer stringBuffer = new StringBuffer();
					while ((count = fis.read(buffer)) != -1) {
						stringBuffer.append(new String(buffer, 0, count));
					}
					
					fis.close();
					String result = stringBuffer.toString();
				
					JSONObject json = new JSONObject(result);
					analyticReadingData(id,json);
				} catch (IOException e) {
					e.printStackTrace();
				}catch (JSONException e) {
					e.printStackTrace();
				}
				
			}

			@Override
			public void onFail(String url, int reason, Object obj) {
				ShiGuangUtil.d(TAG, new String("NOT FOUND, reason = " + reason));
				// A retry is posted only while on Wi-Fi, carrying the same id so the same page is
				// requested again. Without Wi-Fi the reading chain ends here.
				if(ShiGuangUtil.isWIFIConnected(context)){
				Message msg = mHandler.obtainMessage();
				msg.what = READING_FAIL;
				msg.obj = id;
				mHandler.sendMessage(msg);
				}
			}

			@Override
			public void onProgress(String url, int progress, Object obj) {
			}
		};
		ShiGuangUtil.d(TAG, Constant.HOST + Constant.reading_list + id);
		// id is the page cursor: null for the first page, then the last article id of the previous
		// page.
		cache.get(Constant.HOST + Constant.reading_list + id, listener, null, true);
	}
	/**
	 * Turns one list reply into ReadingListEntities and posts READING_DONE, or posts READING_FAIL
	 * when the text has no "ret". A ret other than 0, no "articles", or an empty array posts
	 * nothing. The "ret" and "articles" checks search the whole serialized JSON text, so they pass
	 * when that substring appears anywhere, such as inside a value.
	 */
	private void analyticReadingData(String id,JSONObject json){
		String string = json.toString();
		try {
			if(string.contains("ret")){
				int ret = json.getInt("ret");
				if (ret == 0) {
					if(string.contains("articles")){
						JSONArray array = json.getJSONArray("articles");
						if (array.length() > 0) {
							List<ReadingListEntities> reading_entities_new = new ArrayList<ReadingListEntities>();
							for (int i = 0; i < array.length(); i++) {
								ReadingListEntities entity = new ReadingListEntities();
								JSONObject articles = array.getJSONObject(i);
								// Each key is read only if this article has it, so an article
								// lacking one keeps its other fields and the page goes on.
								if(articles.has("img")){
									entity.setImage(articles.getString("img"));
								}
								if(articles.has("abstract")){
									entity.setContent(articles.getString("abstract")); 
								}
								if(articles.has("id")){
									entity.setId(articles.getString("id"));  
								}
								if(articles.has("title")){
									entity.setTitle(articles.getString("title"));  
								}
								if(articles.has("prevId")){
									entity.setPrevId(articles.getString("prevId"));  
								}
								if(articles.has("time")){
									entity.setUpdateTime(articles.getLong("time"));  
								}
								reading_entities_new.add(entity);
							}
							Message msg = mHandler.obtainMessage();
							msg.what = READING_DONE;
							// The list travels as msg.obj; the handler uses its last entry's id as
							// the next page cursor.
							msg.obj = reading_entities_new;
							mHandler.sendMessage(msg);
						}
					}
					if(string.contains("banner")){
						// If "banner" appears only as text but not as an object, getJSONObject
						// throws after READING_DONE was already posted, and the catch below just
						// prints it.
						bannerImageId_new = json.getJSONObject("banner").getString("img");
					}
					
				}
			}else{
				Message msg = mHandler.obtainMessage();
				msg.what = READING_FAIL;
				msg.obj = id;
				mHandler.sendMessage(msg);				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	/**
	 * 下载无缓存的阅读模块的内容详情
	 */
	private void downloadReadingDate(List<ReadingListEntities> reading_entities_new){
		// For each article this warms three entries: the detail JSON in the reading_details cache,
		// fetched with no callback so its result is not checked, plus the full image and the
		// thumbnail through IconUtil.
		ShiGuangUtil.d(TAG, "reading_entities_new.size():"+reading_entities_new.size());
		IconUtil iconUtil = new IconUtil(context);
		for(int i =0;i<reading_entities_new.size();i++){
			ShiGuangUtil.d(TAG, "reading_entities_new"+reading_entities_new.get(i).getId());
			String readingId = reading_entities_new.get(i).getId();
			ShiGuangUtil.d(TAG, "更新数据id:"+readingId);
			// With image id "a1" this gives CDN + reading_list_image + "a1.jpg"; the thumbnail
			// below ends in "a1.thumb.jpg" instead.
			String imageUrl = Constant.CDN+Constant.reading_list_image+reading_entities_new.get(i).getImage()+".jpg";
			WebCache cache = WebCache.getInstance(context, "reading_details");
		 	WebCache.Settings settings = new WebCache.Settings();
			settings.capacity = 100;
			cache.setup(settings);
			ShiGuangUtil.d(TAG, "url:"+Constant.HOST+Constant.reading_details_content+readingId); 
			cache.get(Constant.HOST+Constant.reading_details_content+readingId, null, null, false);
			iconUtil.AsyncSetImg(imageUrl, Constant.READING_DETAIL_IMG);
			imageUrl = Constant.CDN+Constant.reading_list_image+reading_entities_new.get(i).getImage()+".thumb.jpg";
			iconUtil.AsyncSetImg(imageUrl, Constant.READING_LIST_IMG  );
		}
		// Runs once per page after the loop, using the banner id held at this moment.
		String bannImageUrl = Constant.CDN+Constant.reading_list_image+bannerImageId_new+".jpg";
		iconUtil.AsyncSetImg(bannImageUrl, Constant.READING_LIST_IMG );
	
	}
	
	
	/**
	 * Fetches the game list into the game_list cache and, on success, parses it and starts a
	 * download for every listed game.
	 */
	private void requestGameList(){
		ShiGuangUtil.d(TAG, "请求游戏列表");
		WebCache cache = WebCache.getInstance(context, "game_list");
		WebCache.Settings settings = new WebCache.Settings();
		settings.capacity = 100;
		cache.setup(settings);	
		WebCache.GetCallback listener = new WebCache.GetCallback() {

			@Override
			public void onDone(String url, File file, Object obj) {
				ShiGuangUtil.d(TAG, "DONE");
				
				try {
					FileInputStream fis = new FileInputStream(file);
					byte[] buffer = new byte[1024];
					int count;

					StringBuffer stringBuffer = new StringBuffer();
					while ((count = fis.read(buffer)) != -1) {
						stringBuffer.append(new String(buffer, 0, count));
						ShiGuangUtil.d(TAG, "stringBuffer:"+new String(buffer, 0, count));
					}
					fis.close();
					String result = stringBuffer.toString();
					ShiGuangUtil.d(TAG, "返回数据："+result);
					JSONObject json = new JSONObject(result);
					ShiGuangUtil.d(TAG, "json:"+json.toString());
					// analyticGameListData returns null on a bad reply. downloadGame then throws
					// NullPointerException on size(), and the catch below prints it.
					List<GameListEntities> gameEntities = analyticGameListData(json);
					downloadGame(gameEntities);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFail(String url, int reason, Object obj) {
				ShiGuangUtil.d(TAG, new String("NOT FOUND, reason = " + reason));
				if(ShiGuangUtil.isWIFIConnected(context)&&reason==2){
				   // NETWORK_FAIL matches no case in mHandler, so it falls to the default branch and does
				   // nothing.
				   mHandler.sendEmptyMessage(Constant.NETWORK_FAIL);
	
				}
			}

			@Override
			public void onProgress(String url, int progress, Object obj) {
			}
		};
		cache.get(Constant.HOST+Constant.game_list, listener, null, true);
	}
	/**
	 * 解析游戏列表数据，version保存到map 其余数据保存到list
	 * @param json
	 */
	private List<GameListEntities> analyticGameListData(JSONObject json){
		// Returns a list only when ret is 0 and "infos" is present; every other path returns null,
		// including a JSONException from any entry. Each entry must have "id". The other fields
		// are read whenever their key text appears anywhere in the reply, so one entry lacking
		// such a key throws and loses the whole list.
		String result = json.toString();
		List<GameListEntities> entitiesBackUp = new ArrayList<GameListEntities>();
		try {
			if(result.contains("ret")){
				int ret = json.getInt("ret");	
				if(ret == 0){
					if(result.contains("infos")){
						HashMap<String, String> vertionMap = new HashMap<String, String>();
						JSONArray array = json.getJSONArray("infos");
						for(int i = 0;i < array.length();i++){
							
							GameListEntities entity = new GameListEntities();
							JSONObject idObject = array.getJSONObject(i);
							String id = idObject.getString("id");
							entity.setGameId(idObject.getString("id"));
						    if(result.contains("name")){
								entity.setGameName(idObject.getString("name"));
							}
							if(result.contains("desc")){
								entity.setGameintroduce(idObject.getString("desc"));
							}
							if(result.contains("orientation")){
								entity.setOrientation(idObject.getString("orientation"));
							}
							if(result.contains("version")){
								entity.setVersion(idObject.getString("version"));
								vertionMap.put(id, idObject.getString("version"));
							}
							if(result.contains("weight")){
								entity.setWeight(idObject.getInt("weight"));
							}
							
							entitiesBackUp.add(entity);
						}
						return entitiesBackUp;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Names each zip from id and version: id "g7" with version "2" gives CDN + game_download +
	 * "g7_2.zip". It is saved under packageName/game/game_zip and the game's icon is fetched
	 * alongside. run() is called directly, so the download starts on the calling thread.
	 */
	private void downloadGame(List<GameListEntities> gameEntities){
		for(int i =0;i<gameEntities.size();i++){
			String fileName = gameEntities.get(i).getGameId()+"_"+gameEntities.get(i).getVersion();	
			String url = Constant.CDN + Constant.game_download + fileName + ".zip";
			String savePath = context.getPackageName()+"/game/game_zip";
			new Downloader(context, url, savePath, new UpgradeDownloadListener()).run();
			IconUtil iconUtil = new IconUtil(context);
			String imageUrl = Constant.CDN+Constant.game_image+gameEntities.get(i).getGameId()+".jpg";
			iconUtil.AsyncSetImg(imageUrl, Constant.GAME_LIST_IMG);
		}
	}
	/**
	 * Only logs success and errors; nothing in this run waits for or reacts to a game download
	 * result.
	 */
	private class UpgradeDownloadListener implements Downloader.IDownloadListener{

		@Override
		public void onStart() {
			
		}

		@Override
		public void onProgress(long downloaded, long total) {
			
		}

		@Override
		public void onSuccess(String downloadFile) {
		 
			ShiGuangUtil.d(TAG, "下载游戏成功");
		}

		@Override
		public void onError(int errCode) {
			ShiGuangUtil.d(TAG, "onError");
		}

		@Override
		public void onPause() {
			
		}

	}
	/**
	 * Uses the same read-and-parse pattern as the reading list, but with capacity 100 and a
	 * timeout of 10000. id is the cursor, null for the first page.
	 */
	private void downloadJoke(final String id){
		ShiGuangUtil.d(TAG, "开始下载笑话");
		WebCache webCache = WebCache.getInstance(context, Constant.joke_webcache);
		WebCache.Settings settings = new WebCache.Settings();
		settings.capacity = 100;
		settings.timeout = 10000;
		webCache.setup(settings);
		
		WebCache.GetCallback webcacheCallback = new WebCache.GetCallback() {
			
			@Override
			public void onProgress(String url, int progress, Object extraInfo) {

			}
			
			@Override
			public void onFail(String url, int reason, Object extraInfo) {
				ShiGuangUtil.d(TAG, "onfail");
				// With no Wi-Fi no retry is posted, and the joke chain ends.
				if(ShiGuangUtil.isWIFIConnected(context)){
				Message msg = mHandler.obtainMessage();
				msg.obj = id;
				msg.what = JOKE_DOWNLOAD_FAIL;
				   mHandler.sendMessage(msg);
				}
			}
			
			@Override
			public void onDone(String url, File file, Object extraInfo) {
				try {
					ShiGuangUtil.d(TAG, new String("DONE"));
					FileInputStream fis = new FileInputStream(file);
					byte[] buffer = new byte[1024];
					int count;
					StringBuffer stringBuffer = new StringBuffer();
					while ((count = fis.read(buffer)) != -1) {
						stringBuffer.append(new String(buffer, 0, count));
					}								
					fis.close();
					String result = stringBuffer.toString();
					JSONObject json = new JSONObject(result);
					analyJokeData(id,json);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		};
		webCache.get(Constant.HOST+Constant.joke_list+id, webcacheCallback, null, true);
	
	}
	/**
	 * Posts JOKE_DOWNLOAD_DONE with the last article's id. Posts JOKE_DOWNLOAD_FAIL with the
	 * unchanged id when the array is empty, ret is non-zero or "ret" is absent. A reply with ret 0
	 * but no "articles" text posts nothing and ends the chain.
	 */
	private void analyJokeData(String id,JSONObject json){
		String result = json.toString();
		try {
			if(result.contains("ret")){
				int ret = json.getInt("ret");
				if(ret == 0){
					if(result.contains("articles")){
						ShiGuangUtil.d(TAG, "articles");
						JSONArray array = json.getJSONArray("articles");
						if(array.length() == 0){
							Message msg = mHandler.obtainMessage();
							msg.what = JOKE_DOWNLOAD_FAIL;
							msg.obj = id;
							mHandler.sendMessage(msg);	
						}else{
							for(int i =0;i < array.length();i++){
								JokeEntities entity = new JokeEntities();
								JSONObject article = array.getJSONObject(i);
								// These checks look at the whole reply text, not at this article.
								// An article lacking a key therefore still reaches the getter and
								// throws, and the catch then ends the chain with no message.
								if(result.contains("id")){
									entity.setId(article.getString("id"));
								}
								if(result.contains("time")){
									entity.setTime(article.getLong("time"));
								}
								if(result.contains("content")){
									entity.setContent(article.getString("content"));
								}
								// Only the final article posts, so a page yields at most one DONE,
								// whose id becomes the next cursor.
								if(i == array.length()-1){
									Message msg = mHandler.obtainMessage();
									msg.obj = entity.getId();
									msg.what = JOKE_DOWNLOAD_DONE;
									mHandler.sendMessage(msg);	
								}
							}
							
						}
					}
				}else{
					Message msg = mHandler.obtainMessage();
					msg.what = JOKE_DOWNLOAD_FAIL;
					msg.obj = id;
					mHandler.sendMessage(msg);	
				}
			}else{
				Message msg = mHandler.obtainMessage();
				msg.what = JOKE_DOWNLOAD_FAIL;
				msg.obj = id;
				mHandler.sendMessage(msg);	
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@SuppressLint("HandlerLeak")
	Handler mHandler= new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case READING_DONE:
				// Worked example: page 1 (id null) sets readingNum to 1 and requests the next page
				// with its last id. Page 2 sets it to 2 and does the same. Page 3 sets it to 3 and
				// starts DownloadPicture instead.
				readingNum++;
				downloadReadingDate((List<ReadingListEntities>)msg.obj);
				if(readingNum<3){
					List<ReadingListEntities> reading_entities_news = (List<ReadingListEntities>)msg.obj;
					ShiGuangUtil.d(TAG_READING, "悦读第"+readingNum+"段下载成功id:"+reading_entities_news.get(reading_entities_news.size()-1).getId());
					requestReadingList(reading_entities_news.get(reading_entities_news.size()-1).getId());
				}else{
					DownloadPicture downloadPicture = new DownloadPicture(mHandler, context);
					downloadPicture.requestPictureIndex();
				}
				break;
			case REQUEST_DETAIL_SUCC:
				ShiGuangUtil.d(TAG, "收到handler，开始下载游戏");
				requestGameList();
				break;
			case JOKE_DOWNLOAD_DONE:
				// The log shows the count before the increment. The first page sets jokeNum to 1
				// and requests page 2. After the sixth page it is 6 and the chain stops.
				ShiGuangUtil.d(TAG_JOKE, "笑话第"+jokeNum+"段下载成功id:"+(String)msg.obj);
				jokeNum++;
				if(jokeNum<6){
					downloadJoke((String)msg.obj);
				}
				break;
			case JOKE_DOWNLOAD_FAIL:
				// Retries the same cursor. The shared counter allows 19 retries per run across all
				// joke pages.
				ShiGuangUtil.d(TAG_JOKE, "笑话下载失败，继续下载第"+jokeNum+"段id:"+(String)msg.obj);
				joke_fail_request++;
				if(joke_fail_request<20){
					downloadJoke((String)msg.obj);
				}
				break;
			case READING_FAIL:
				ShiGuangUtil.d(TAG_READING, "悦读下载失败，继续下载第"+readingNum+"段id:"+(String)msg.obj);
				
				reading_fail_request++;
				// Like joke_fail_request, reading_fail_request counts failures across the whole
				// run, so at most 19 retries follow. A failure without Wi-Fi or a page that
				// parses without sending a message also ends this loop.
				if(reading_fail_request<20){
					requestReadingList((String)msg.obj);
				}
				break;
			default:
				break;
			}
		};
	};
}
