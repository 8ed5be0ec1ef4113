/*
 * Fetches a picture index and then the pictures of categories 1 to 9 in the background, after
 * which it fetches full-size versions of any GIFs it found. Each network step runs on a worker
 * thread or in a WebCache callback, and every result comes back as a message to mHandler, which
 * chooses the next step. Progress lives in shared counters (category_index, picture_index,
 * gif_index, fail_request) and in categoryJsonObject and gif_list. A caller starts the chain with
 * requestPictureIndex, and the handler passed in gets message 1 when it ends.
 */
package com.obrabex.apps.shiguangbao.silentdownload;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.obrabex.apps.shiguangbao.component.Constant;
import com.obrabex.apps.shiguangbao.picture.PictureDetailSolidElement;
import com.obrabex.apps.shiguangbao.picture.PictureIndexSolidElement;
import com.obrabex.apps.shiguangbao.picture.PictureUtil;
import com.obrabex.apps.shiguangbao.util.ShiGuangUtil;
import com.obrabex.libs.common.container.SolidQueue;
import com.obrabex.libs.common.util.IdUtil;
import com.obrabex.libs.common.util.ImgUtil;
import com.obrabex.libs.common.util.NetUtil;
import com.obrabex.libs.common.util.SwitchLogger;
import com.obrabex.libs.webCache.WebCache;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadPicture{
	private String TAG = DownloadPicture.class.getSimpleName();
	private String TAG_index = TAG+"_index";
	private Context context;
	/**
	 * Starts at -1 so the first REQUEST_DETAIL_SUCC raises it to 0; set back to -1 when each
	 * category's details arrive.
	 */
	private int picture_index = -1;
	/**
	 * Starts at 0 because PICTURE_INDEX_DONE raises it before each request, so the categories
	 * requested are 1 to 9.
	 */
	private int category_index = 0;
	/**
	 * Starts at -1 so the first DOWNLOAD_GIF reads entry 0 of gif_list.
	 */
	private int gif_index = -1;
	/**
	 * Failed requests of the current step, the index or one category. Reset when the next
	 * category starts.
	 */
	private int fail_request = 0;
	private SolidQueue<PictureDetailSolidElement> _solidQueue_details;
	/**
	 * Each entry holds a "category" number and a full-size "url", added in downloadPictureDetail
	 * when a finished file is a GIF.
	 */
	private List<Map<String,String>> gif_list;
	private final String REQUEST_INDEX_URL = Constant.HOST + "/widgets/picture/index.json";
	private final String REQUEST_DETAIL_URL = Constant.HOST + "/widgets/picture/list.json";
	private final int REQUEST_INDEX_FAIL = 0;
	private final int REQUEST_INDEX_SUCC = 1;
	private final int PICTURE_INDEX_DONE = 2;
	private final int REQUEST_DETAIL_FAIL = 3;
	private final int REQUEST_DETAIL_SUCC = 4;
	private final int DOWNLOAD_GIF = 5;
	/**
	 * Detail response of the category in progress; REQUEST_DETAIL_SUCC reads its "pictures" array
	 * by picture_index.
	 */
	private JSONObject categoryJsonObject;
	private SolidQueue.SolidQueueCallback<PictureIndexSolidElement> _solidQueueCallback;
	private SolidQueue<PictureIndexSolidElement> _solidQueue;
	/**
	 * Sent as "num" with each detail request, matching the 20 pictures the handler walks per
	 * category.
	 */
	private static final String EACH_PAGE_NUM = "20";
	/**
	 * Receives message 1 once every GIF has been tried.
	 */
	private Handler backHandler;
	
	public DownloadPicture(Handler handler,Context context){
		backHandler = handler;
		this.context = context;
		gif_list =new ArrayList();
		_solidQueueCallback = new SolidQueue.SolidQueueCallback<PictureIndexSolidElement>() {
			@Override
			public void onAdd(PictureIndexSolidElement e) {
				SwitchLogger.d(TAG, "picture index solid queue onAdd, category:" + e.getCategory() + ",url=" + e.getUrl() + ",path=" + e.getPath());
			}

			@Override
			public void onRemove(PictureIndexSolidElement e) {
				SwitchLogger.d(TAG, "picture index solid queue onRemove, delete file, path=" + e.getPath());
				// An index image leaving the queue also loses its file on disk.
				File imgFile = new File(e.getPath());
				if (imgFile.exists()) {
					imgFile.delete();
				}
			}
		};
		
		_solidQueue = new SolidQueue<PictureIndexSolidElement>(this.context, "picture_index", 9, _solidQueueCallback);
	}
	/**
	 * 请求首页图片列表
	 * */
	public void requestPictureIndex(){
	    SwitchLogger.d(TAG+1, "requestPictureDate");
		new Thread() {
            public void run() {
                HashMap<String, String> params = new HashMap<String, String>();
                String deviceId = IdUtil.getDeviceUniqueId(context);
                params.put("deviceId", deviceId);
                // The 3 is passed to NetUtil; a null result counts as a failure.
                String response = NetUtil.httpPostRequest(REQUEST_INDEX_URL, params, 3);
                SwitchLogger.d(TAG, "response=" + response);
                if (response == null) {
                	// The handler retries requestPictureIndex up to 3 times.
                	mHandler.sendEmptyMessage(REQUEST_INDEX_FAIL);
                } else {
                	JSONObject responseJson = null;
                    try {
                        responseJson = new JSONObject(response);
                        if (responseJson == null) {
                            return;
                        }
                    } catch (JSONException e) {
                        SwitchLogger.e(e);
                        mHandler.sendEmptyMessage(REQUEST_INDEX_FAIL);
                        return;
                    }
                    ShiGuangUtil.d(TAG+1, "发送handler");
                    // The parsed JSON rides in msg.obj to the handler thread.
                    mHandler.obtainMessage(REQUEST_INDEX_SUCC, responseJson).sendToTarget();
                }
            }
        }.start();
	}
	
	/**
	 * 下载首页图片
	 * */
	private void downloadPictureIndexDate(JSONObject responseJson) {
		ImgUtil imgUtil = new ImgUtil(context);
		
		try{
			ShiGuangUtil.d(TAG,"responseJson是否为空："+responseJson);
			JSONObject categories = responseJson.getJSONObject("categories");
        	for (Iterator<?> it = categories.keys(); it.hasNext();) {
        		String category = (String) it.next();
        		String url = categories.getString(category);
        		url = PictureUtil.getSizeUrl(url, PictureUtil.SIZE_TYPE_MEDIUM);
        		// Categories with no usable image URL are left out of the queue.
        		if (url == null || url.equals("")) continue;
        		SwitchLogger.d(TAG, "url:" + url);
        		// Each queued element stores the path that ImgUtil returns for this URL.
        		String imgPath = imgUtil.asyncSetImg(null, url);
        		_solidQueue.enqueue(new PictureIndexSolidElement(category, url, imgPath));
        	}
		}catch(JSONException ex){
			SwitchLogger.e(ex);
		}
		// Sent even after a JSON error, so the chain always goes on to the category details.
		mHandler.sendEmptyMessage(PICTURE_INDEX_DONE);
	}
	
	/**
	 * Built with no Looper argument, so it runs on the thread that created this object, which must
	 * have a Looper.
	 */
	Handler mHandler = new Handler(){
		@Override
        public void handleMessage(Message msg) {
            switch (msg.what){
            case REQUEST_INDEX_FAIL:
            	// After 3 retries the chain moves on to the category details.
            	if(fail_request++ < 3){
            		requestPictureIndex();
            	}else{
            		mHandler.sendEmptyMessage(PICTURE_INDEX_DONE);
            	}
            	break;
            case REQUEST_INDEX_SUCC:
            	JSONObject responseJson = (JSONObject)msg.obj;
            	ShiGuangUtil.d(TAG+1,"图片列表请求成功");
            	if(responseJson != null)
            		downloadPictureIndexDate(responseJson);
            	break;
            case PICTURE_INDEX_DONE:
            	// Each category starts with a fresh failure count.
            	fail_request = 0;
            	// Example: after category 9, category_index is 9, the test fails, and the GIF
            	// phase begins.
            	if(category_index < 9){
            		category_index++;
            		ShiGuangUtil.d(TAG_index, "handler:"+category_index);
            		requestPictureDetail(category_index);
            	}else{
            		ShiGuangUtil.d(TAG,"开始下载gif");
            		mHandler.sendEmptyMessage(DOWNLOAD_GIF);
            	}
            	break;
            case REQUEST_DETAIL_FAIL:
            	ShiGuangUtil.d(TAG,"请求详情失败");
            	// Retries the same category only while on WiFi, up to 3 times before moving on to
            	// the next one. Without WiFi no message is sent and the chain stops here.
            	if(ShiGuangUtil.isWIFIConnected(context)){
            		if(fail_request++ < 3){
            			requestPictureDetail(category_index);
            		}else{
            			mHandler.sendEmptyMessage(PICTURE_INDEX_DONE);
            		}
            	}
            	break;
            case REQUEST_DETAIL_SUCC:
            	picture_index++;
            	JSONObject infoJson = null;
            	// A category always walks picture_index 0 to 19. If it has only 12 pictures,
            	// indexes 12 to 19 throw, infoJson stays null, and downloadPictureDetail skips
            	// straight to the next index until 20 ends the category.
            	if(picture_index <= 19){
            		try {
            			infoJson = categoryJsonObject.getJSONArray("pictures").getJSONObject(picture_index);
            			
            		} catch (JSONException e) {
            			e.printStackTrace();
            		}
            		downloadPictureDetail(infoJson,0);
            	}else{
            		mHandler.sendEmptyMessage(PICTURE_INDEX_DONE);
            	}
            	break;
            case DOWNLOAD_GIF:
            	gif_index ++;
            	// With an empty gif_list, the first message raises gif_index to 0, which is past
            	// the end, so completion is reported at once.
            	if(gif_index > gif_list.size() - 1){
            		ShiGuangUtil.d(TAG,"图片集全部下载完成");
            		backHandler.sendEmptyMessage(1);
            	}else{
            		downloadGif(gif_list.get(gif_index),0);
            	}
            	break;
            }
		}		
	};
	/**
	 * 获得图片集详情
	 * */
	public void requestPictureDetail(final int i){
		ShiGuangUtil.d(TAG_index, "requestPictureDetail:"+i);
		SwitchLogger.setPrintLog(true);
		new Thread() {
            public void run() {
            	// Example: i = 3 gives category "003".
            	String category = "00" + String.valueOf(i);
            	HashMap<String, String> params = new HashMap<String, String>();
                String deviceId = IdUtil.getDeviceUniqueId(context);
                params.put("deviceId", deviceId);
                params.put("category", category);
                params.put("num", EACH_PAGE_NUM);
                ShiGuangUtil.d(TAG,"id:00"+String.valueOf(i+1)+"   "+ deviceId+"   "+REQUEST_DETAIL_URL);
                String response = NetUtil.httpPostRequest(REQUEST_DETAIL_URL, params, 3);
                
                if (response == null) {
                	mHandler.sendEmptyMessage(REQUEST_DETAIL_FAIL);
                } else {
                	SwitchLogger.d(TAG, "response=" + response);
                	try {
                		// Written on this worker thread and read by the handler. A parse error
                		// counts as a failed request.
                		categoryJsonObject = new JSONObject(response);
                	} catch (JSONException e) {
                		SwitchLogger.e(e);
                		mHandler.sendEmptyMessage(REQUEST_DETAIL_FAIL);
                		return;
                	}
                	// A new detail queue per category, named after it and given 20, the page size.
                	_solidQueue_details = new SolidQueue<PictureDetailSolidElement>(context, "picture_detail_" + category, 20, null);
                	// Reset here, before REQUEST_DETAIL_SUCC is posted, so the handler starts at
                	// picture 0.
                	picture_index = -1;
                	mHandler.sendEmptyMessage(REQUEST_DETAIL_SUCC);
                }
            }
        }.start();

	}
	/**
	 * 下载图片集详情
	 * */
	private void downloadPictureDetail(final JSONObject infoJson,final int i){
		// i counts attempts for one picture. Calls with i above 2 skip the download and advance,
		// so a picture is tried with i = 0, 1 and 2. A null infoJson also advances without a
		// download.
		if(i > 2 || infoJson == null){
			mHandler.sendEmptyMessage(REQUEST_DETAIL_SUCC);
		}else{
			String url = null;
			String originalUrl = null;
			String intro = null; 
			String id = null;
			try {
				originalUrl = infoJson.getString("url");
				url = PictureUtil.getSizeUrl(originalUrl, PictureUtil.SIZE_TYPE_BIG);
				intro = infoJson.getString("intro");
				id = infoJson.getString("id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Queued once, before the first download attempt, even if a field failed to parse and
			// is null.
			if(i == 0)
				_solidQueue_details.enqueue(new PictureDetailSolidElement(url, intro, id));
			
    		ShiGuangUtil.d(TAG, "url:"+url+",originalUrl:"+originalUrl+",id:"+id);
        	// Named by the current category, e.g. "picture_detail_003" for category 3, so each
        	// category has its own cache.
        	WebCache webCache = WebCache.getInstance(context, "picture_detail_" + "00" + category_index);
        	WebCache.Settings webSettings =new WebCache.Settings();
        	webSettings.capacity = 100;
        	webSettings.timeout = 20000;
        	// Capacity 100 and timeout 20000 are applied on every call, before the get.
        	webCache.setup(webSettings);
        	WebCache.GetCallback callback =new WebCache.GetCallback() {

        		@Override
        		public void onProgress(String url, int progress, Object userParams) {
        			
        		}

        		@Override
        		public void onFail(String url, int errorCode, Object userParams) {
        			ShiGuangUtil.d(TAG, "_800图片下载失败");
        			// Without WiFi no message is sent, so the whole chain halts at this picture.
        			if(ShiGuangUtil.isWIFIConnected(context)){
        				if(i > 3){
        					mHandler.sendEmptyMessage(REQUEST_DETAIL_SUCC);
        				}else{
        					downloadPictureDetail(infoJson,i+1);
        				}
                	}
        		}

        		@Override
        		public void onDone(String url, File file, Object userParams) {
        			ShiGuangUtil.d(TAG, "_800图片下载完成");
        			// The next picture is requested before the GIF check, so adding to gif_list
        			// does not hold up the chain.
        			mHandler.sendEmptyMessage(REQUEST_DETAIL_SUCC);
        			if("GIF".equals(ImgUtil.getImgTypeFromFile(file))){
        				// The large-size URL is turned into the original-size one, which is what
        				// downloadGif fetches later.
        				String gif_url = PictureUtil.changeSizeUrl(url, PictureUtil.SIZE_TYPE_BIG, PictureUtil.SIZE_TYPE_ORIGINAL); 
        				ShiGuangUtil.d(TAG, "GIF图片地址："+gif_url);
        				Map<String,String> map = new HashMap();
        				// Stored as the plain number, e.g. "3". downloadGif adds "00" to it, which
        				// gives the same cache name as the detail download.
        				map.put("category", String.valueOf(category_index));
        				map.put("url",gif_url);
        				gif_list.add(map);		        				
        			}
        		}
        	};
        	webCache.get(url, callback, null, false);
		}
	}
	
	//下载gif图
	private void downloadGif(final Map<String,String> map, final int i){
		// Uses the cache of the category where the GIF was found.
		WebCache webCache = WebCache.getInstance(context, "picture_detail_" + "00" + map.get("category"));
    	WebCache.Settings webSettings =new WebCache.Settings();
    	webSettings.capacity = 100;
    	webSettings.timeout = 20000;
    	webCache.setup(webSettings);
    	WebCache.GetCallback callback =new WebCache.GetCallback() {
    		@Override
    		public void onProgress(String url, int progress, Object userParams) {
    			
    		}
    		
    		@Override
    		public void onFail(String url, int errorCode, Object userParams) {
    			if(ShiGuangUtil.isWIFIConnected(context)){
    				// Attempts run with i = 0 to 4: a fail at i = 4 skips the GIF, so each one
    				// gets at most five tries. Without WiFi nothing is sent and the GIF phase
    				// stops.
    				if(i>3){
    					ShiGuangUtil.d(TAG, "gif图下载失败，放弃下载");
    					mHandler.sendEmptyMessage(DOWNLOAD_GIF);
    				}else{
    					ShiGuangUtil.d(TAG, "gif图下载失败，继续第" + (i+1) + "次下载");
    					downloadGif(map,i+1);
    				}
    			}
    		}

    		@Override
    		public void onDone(String url, File file, Object userParams) {
    			ShiGuangUtil.d(TAG, "gif图下载成功");
    			// Each success moves on to the next entry of gif_list.
    			mHandler.sendEmptyMessage(DOWNLOAD_GIF);
    		}
    	};
    	webCache.get(map.get("url"), callback, null, false);
	}
}
