/*
 * Shows a grid of nine picture-category tiles, each opening the detail screen for its category
 * code. On creation it marks this screen as last opened and redraws the tiles at once from image
 * files listed in a local SolidQueue. When online, it also fetches the index JSON on a background
 * thread. The parsed reply reaches the main thread through _handler, which stores the update time,
 * starts each tile's download and enqueues a new cache record; records removed from the queue have
 * their files deleted. Share sends the first tile's image, and back returns to the main screen
 * after a push launch.
 */
package com.obrabex.apps.shiguangbao.picture;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obrabex.apps.shiguangbao.BaseActivity;
import com.obrabex.apps.shiguangbao.R;
import com.obrabex.apps.shiguangbao.ShiGuangMainActivity;
import com.obrabex.apps.shiguangbao.component.Constant;
import com.obrabex.apps.shiguangbao.util.ShiGuangUtil;
import com.obrabex.libs.common.container.SolidQueue;
import com.obrabex.libs.common.ui.Tip;
import com.obrabex.libs.common.util.IdUtil;
import com.obrabex.libs.common.util.ImgUtil;
import com.obrabex.libs.common.util.NetUtil;
import com.obrabex.libs.common.util.SwitchLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PictureIndexActivity extends BaseActivity implements
        View.OnClickListener {

    private String LOG_TAG = PictureIndexActivity.class.getSimpleName();

    private static final String REQUEST_URL = Constant.HOST
            + "/widgets/picture/index.json";

    /**
     * Values of Message.what sent from the fetch thread to _handler; the success message carries
     * the parsed JSONObject as obj.
     */
    private static final int REQUEST_INDEX_SUCC = 0;
    private static final int REQUEST_INDEX_FAIL = 1;

    // 图片类型
    public final static String PIC_CATEGORY_BEAUTY = "001";
    public final static String PIC_CATEGORY_FUNNY = "002";
    public final static String PIC_CATEGORY_STAR = "003";
    public final static String PIC_CATEGORY_VISION = "004";
    public final static String PIC_CATEGORY_FOOD = "005";
    public final static String PIC_CATEGORY_PET = "006";
    public final static String PIC_CATEGORY_FASHION = "007";
    public final static String PIC_CATEGORY_COMPLEX = "008";
    public final static String PIC_CATEGORY_NEWS = "009";

    /**
     * Maps each tile layout id to its category code, so onClick can tell which tile was tapped.
     */
    private Map<Integer, String> _layoutIdCategoryMap;
    // image type -> image view id
    private Map<String, Integer> _categoryImgIdMap;

    /**
     * Cache of tile records, built in onCreate with capacity argument 9 and name "picture_index";
     * setImgFromQueue reads it, setImage adds to it and share searches it.
     */
    private SolidQueue<PictureIndexSolidElement> _solidQueue;
    private SolidQueue.SolidQueueCallback<PictureIndexSolidElement> _solidQueueCallback;
    
    /**
     * Editor on the "content_update" preferences, opened in onCreate and reused by
     * replaceIndexPicture, so it is null until onCreate runs.
     */
    private SharedPreferences.Editor sharedata;
    
    /**
     * Set in onCreate when the launch intent has any non-null "frompush" string extra; it changes
     * what back does.
     */
    private boolean isFromPush = false;

    /**
     * 用于第一张图片上的分享
     */
    private String imageUrl = null;

    /**
     * Created while the activity is constructed on the main thread, so it binds to the main looper
     * and runs the UI updates there for results posted by refreshView's thread.
     */
    private Handler _handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            JSONObject responseJson = null;

            switch (msg.what) {
            case REQUEST_INDEX_SUCC:
                responseJson = (JSONObject) msg.obj;
                replaceIndexPicture(responseJson);
                break;

            case REQUEST_INDEX_FAIL:
                Tip.show(PictureIndexActivity.this, R.string.request_index_fail);
                break;

            default:
                break;
            }
        }

    };

    /**
     * Runs on the main thread with the parsed reply. The timestamp is committed first, so a reply
     * lacking "categories" still updates it; a missing key throws JSONException, which shows a
     * failure tip and ends the loop, leaving tiles already set in place.
     */
    private void replaceIndexPicture(JSONObject responseJson) {
        try {
            SwitchLogger.d(LOG_TAG, "replace img from network");
            //记录最新数据的日期
            sharedata.putLong("picture_timestamp", 
            		responseJson.getLong("lastUpdate"));
    		sharedata.commit();
    		
            JSONObject data = responseJson.getJSONObject("categories");
            for (Iterator<?> iterator = data.keys(); iterator.hasNext();) {
                String category = (String) iterator.next(); // 001
                // Each value is an unsized URL turned into the medium one, e.g. "pics/abc.jpg"
                // becomes "pics/abc_400.jpg"; an empty value comes back empty and is skipped
                // below.
                String url = PictureUtil.getSizeUrl(
                        data.getString(category), PictureUtil.SIZE_TYPE_MEDIUM);
                if (url == null || url.equals("")) {
                    continue;
                }
                setImage(category, url);
            }
        } catch (JSONException e) {
            Tip.show(PictureIndexActivity.this, R.string.network_request_fail);
            SwitchLogger.e(e);
        }
    }

    /**
     * 设置分类图片，并记下第一张图片的地址用于分享
     * @param category 
     * 001：漂亮东西。
     * 002：有趣图片
     * 003：明星教主
     * 004：稀奇异闻
     * 005：炫丽美食
     * 006：宠物萌物
     * 007：最炫时尚
     * 008：在看哪出
     * 009：社会热点
     * */

    private void setImage(String category, String url) {
        // 判断是否是第一张图片
        if (category.equals("001")) {// 只有第一张图片
            imageUrl = url;
        }
        ImgUtil imgUtil = new ImgUtil(this);
        // Categories with no tile in _categoryImgIdMap are ignored and not cached; for known ones
        // the path from asyncSetImg is kept, so the record points at the file later decoded by
        // setImgFromQueue and deleted by onRemove.
        Integer resInteger = _categoryImgIdMap.get(category);
        if (resInteger != null) {
            int resId = _categoryImgIdMap.get(category).intValue();
            ImageView imageView = (ImageView) findViewById(resId);
            String imgPath = imgUtil.asyncSetImg(imageView, url);
            // 存入到本地队列中
            _solidQueue.enqueue(new PictureIndexSolidElement(category, url,
                    imgPath));
        }
    }

    /**
     * Order matters: the queue callback must exist before the queue that takes it, the maps must
     * be filled before cached tiles are drawn or a click arrives, and cached images are drawn
     * before the network refresh so old tiles show until fresh ones replace them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picture_index);
        if(getIntent().getStringExtra("frompush")!=null){
        	isFromPush = true;
        }
        
        //记录当前选择界面
        sharedata = getSharedPreferences("content_update", 0).edit();
        sharedata.putString("last_open", "picture");
        sharedata.commit();
        // 队列创建回调函数实现
        _solidQueueCallback = new SolidQueue.SolidQueueCallback<PictureIndexSolidElement>() {

            @Override
            public void onAdd(PictureIndexSolidElement e) {
            }

            @Override
            public void onRemove(PictureIndexSolidElement e) {
                // Deletes the image file of a record removed from the queue; a file already gone
                // is skipped.
                File imgFile = new File(e.getPath());
                if (imgFile.exists()) {
                    imgFile.delete();
                }
            }

        };
        // 最多保存9个分类的图片
        _solidQueue = new SolidQueue<PictureIndexSolidElement>(this,
                "picture_index", 9, _solidQueueCallback);

        initIdTypeMap();
        bindListener();
        SwitchLogger.d(LOG_TAG, "set img from queue first");
        setImgFromQueue();
        // With no connection only the cached tiles show and no failure tip appears.
        if (NetUtil.isConnected(this)) {
            refreshView();
        }
    }

    // 从本地队列中读取并显示
    private void setImgFromQueue() {
        // Decodes each cached file on the main thread in list order; a later record for the same
        // category overwrites the earlier one's tile, a record whose category has no tile is
        // skipped, and a missing file is logged and leaves the tile as it was.
        LinkedList<PictureIndexSolidElement> _list = _solidQueue.getQueue();
        SwitchLogger.d(LOG_TAG, "picture index, setImgFromQueue, queue size = "
                + _list.size());
        for (int i = 0; i < _list.size(); i++) {
            PictureIndexSolidElement element = _list.get(i);
            Integer resInteger = _categoryImgIdMap.get(element.getCategory());
            if (resInteger != null) {
                int resId = _categoryImgIdMap.get(element.getCategory())
                        .intValue();
                ImageView imageView = (ImageView) findViewById(resId);
                try {
                    FileInputStream fis = new FileInputStream(element.getPath());
                    // decodeStream returns null for undecodable data, which clears the tile's
                    // image.
                    Bitmap bm = BitmapFactory.decodeStream(fis);
                    imageView.setImageBitmap(bm);
                    fis.close();
                } catch (FileNotFoundException e) {
                    // file not exist
                    SwitchLogger.e(LOG_TAG, "category " + element.getCategory()
                            + ", path " + element.getPath() + " not exist");
                } catch (IOException e) {
                    SwitchLogger.e(e);
                }

            }
        }
    }

	/**
	 * Requires initIdTypeMap to have run; since category 001 always has a tile, the branch below
	 * is always taken after onCreate.
	 */
	@Override
    protected void share() {
        super.share();
        // 用于分享
        LinkedList<PictureIndexSolidElement> _list = _solidQueue.getQueue();
        // The newest cached image of the first tile, whose category imageUrl comes from; with
        // none cached the share goes ahead without a bitmap.
        PictureIndexSolidElement element = new PictureIndexSolidElement(PIC_CATEGORY_BEAUTY, null, "");
        // Takes the first record in queue order with category 001.
        for (PictureIndexSolidElement e : _list) {
            if (e.getCategory().equals(PIC_CATEGORY_BEAUTY)) {
                element = e;
                break;
            }
        }
        Integer resInteger = _categoryImgIdMap.get(element.getCategory());
        if (resInteger != null) {
            Bitmap bm = null;
            try {
                FileInputStream fis = new FileInputStream(element.getPath());
                bm = BitmapFactory.decodeStream(fis);
                fis.close();
            } catch (FileNotFoundException e) {
                // file not exist
                SwitchLogger.e(LOG_TAG, "category " + element.getCategory()
                        + ", path " + element.getPath() + " not exist");
            } catch (IOException e) {
                SwitchLogger.e(e);
            }
            String title = getString(R.string.share_title);
            String content = getString(R.string.picture_share_content);
            String titleUrl = Constant.INDEX;
            // 分享时换成小尺寸的图片
            if (imageUrl != null) {
                // Rewritten in place, e.g. "pics/abc_400.jpg" becomes "pics/abc_100.jpg"; a repeat
                // share finds no "_400" and leaves it small. If no network reply arrived, null is
                // passed as the image URL.
                imageUrl = PictureUtil.changeSizeUrl(imageUrl,
                        PictureUtil.SIZE_TYPE_MEDIUM, PictureUtil.SIZE_TYPE_SMALL);
            }
            ShiGuangUtil.share(this, imageUrl, content, title, titleUrl,
                    "picture", "index", null, bm);

        }

    }

    /**
     * Fills both lookups for the nine tiles: the outer layout id maps to a category for clicks,
     * and the category maps to the inner ImageView id for drawing. A new tile needs an entry in
     * both maps and a listener in bindListener.
     */
    private void initIdTypeMap() {
        _layoutIdCategoryMap = new HashMap<Integer, String>();
        _categoryImgIdMap = new HashMap<String, Integer>();
        
        // 001：漂亮东西。 002：有趣图片 003：明星教主 004：稀奇异闻 005：炫丽美食 006：宠物萌物 007：最炫时尚 
        // 008：在看哪出 009：社会热点
        _layoutIdCategoryMap.put(new Integer(R.id.top_1), PIC_CATEGORY_BEAUTY);
        _categoryImgIdMap.put(PIC_CATEGORY_BEAUTY, new Integer(R.id.top_1_picture));
        
      	
        _layoutIdCategoryMap.put(new Integer(R.id.top_2), PIC_CATEGORY_FUNNY);
        _categoryImgIdMap.put(PIC_CATEGORY_FUNNY, new Integer(R.id.top_2_picture));
        

        _layoutIdCategoryMap.put(new Integer(R.id.middle_1), PIC_CATEGORY_STAR);
        _categoryImgIdMap.put(PIC_CATEGORY_STAR,  new Integer(R.id.middle_1_picture));

        _layoutIdCategoryMap.put(new Integer(R.id.middle_2), PIC_CATEGORY_VISION);
        _categoryImgIdMap.put(PIC_CATEGORY_VISION,  new Integer(R.id.middle_2_picture));

        _layoutIdCategoryMap.put(new Integer(R.id.middle_3), PIC_CATEGORY_FOOD);
        _categoryImgIdMap.put(PIC_CATEGORY_FOOD,  new Integer(R.id.middle_3_picture));

        _layoutIdCategoryMap.put(new Integer(R.id.bottom_1), PIC_CATEGORY_PET);
        _categoryImgIdMap.put(PIC_CATEGORY_PET,  new Integer(R.id.bottom_1_picture));

        _layoutIdCategoryMap.put(new Integer(R.id.bottom_2), PIC_CATEGORY_FASHION);
        _categoryImgIdMap.put(PIC_CATEGORY_FASHION,  new Integer(R.id.bottom_2_picture));

        _layoutIdCategoryMap.put(new Integer(R.id.bottom_3), PIC_CATEGORY_COMPLEX);
        _categoryImgIdMap.put(PIC_CATEGORY_COMPLEX,  new Integer(R.id.bottom_3_picture));

        _layoutIdCategoryMap.put(new Integer(R.id.bottom_4), PIC_CATEGORY_NEWS);
        _categoryImgIdMap.put(PIC_CATEGORY_NEWS,  new Integer(R.id.bottom_4_picture));
    }

    /**
     * Routes taps on all nine tile layouts to onClick; each findViewById must find its
     * RelativeLayout in picture_index, or a NullPointerException or ClassCastException follows.
     */
    private void bindListener() {
        RelativeLayout top_1 = (RelativeLayout) findViewById(R.id.top_1);
        top_1.setOnClickListener(this);
        RelativeLayout top_2 = (RelativeLayout) findViewById(R.id.top_2);
        top_2.setOnClickListener(this);
        RelativeLayout middle_1 = (RelativeLayout) findViewById(R.id.middle_1);
        middle_1.setOnClickListener(this);
        RelativeLayout middle_2 = (RelativeLayout) findViewById(R.id.middle_2);
        middle_2.setOnClickListener(this);
        RelativeLayout middle_3 = (RelativeLayout) findViewById(R.id.middle_3);
        middle_3.setOnClickListener(this);
        RelativeLayout bottom_1 = (RelativeLayout) findViewById(R.id.bottom_1);
        bottom_1.setOnClickListener(this);
        RelativeLayout bottom_2 = (RelativeLayout) findViewById(R.id.bottom_2);
        bottom_2.setOnClickListener(this);
        RelativeLayout bottom_3 = (RelativeLayout) findViewById(R.id.bottom_3);
        bottom_3.setOnClickListener(this);
        RelativeLayout bottom_4 = (RelativeLayout) findViewById(R.id.bottom_4);
        bottom_4.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.picture_index, menu);
        // Returning false keeps the inflated menu from being shown.
        return false;
    }

    /**
     * Posts the device id to the index endpoint on a new thread; a null reply or one that is not a
     * JSON object sends REQUEST_INDEX_FAIL, otherwise the parsed object goes to _handler, so all
     * UI work stays on the main thread.
     */
    private void refreshView() {
        new Thread() {
            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("deviceId",
                        IdUtil.getDeviceUniqueId(PictureIndexActivity.this));

                String url = REQUEST_URL;
                String response = NetUtil.httpPostRequest(url, params, 3);
                SwitchLogger.d(LOG_TAG, "response=" + response);
                if (response == null) {
                    _handler.sendEmptyMessage(REQUEST_INDEX_FAIL);
                    return;
                }

                JSONObject responseJson = null;

                try {
                    responseJson = new JSONObject(response);
                } catch (JSONException e) {
                    SwitchLogger.e(e);
                    _handler.sendEmptyMessage(REQUEST_INDEX_FAIL);
                    return;
                }

                _handler.obtainMessage(REQUEST_INDEX_SUCC, responseJson)
                        .sendToTarget();
            }
        }.start();
    }

    @SuppressLint("UseValueOf")
	@Override
    public void onClick(View v) {
        int id = v.getId();
        // Any view without a tile entry falls back to category 001.
        String category = PIC_CATEGORY_BEAUTY;
        if (_layoutIdCategoryMap.containsKey(new Integer(id))) {
            category = _layoutIdCategoryMap.get(new Integer(id));
        }
        // Only when Constant.canClick is true does a tap open the detail screen with the category
        // code and report a "picture_detail_pv" event carrying the device id and the category's
        // English name.
        if(Constant.canClick){
	        // 启动图片详情页
	        Intent intent = new Intent(this, PictureDetailActivity.class);
	        intent.putExtra("category", category);
	        startActivity(intent);
	
	        SwitchLogger.d(LOG_TAG, "category" + category);	
	    	Map<String, String> map = new HashMap<String, String>();
			map.put("uid", IdUtil.getDeviceUniqueId(this));
			map.put("sort", getCategoryName(category));
			ShiGuangUtil.mtaReportEvent(this, "picture_detail_pv", ShiGuangUtil.getProperties(map));

        }
    }


    /**
     * Maps a code to its English name, e.g. "005" gives "food"; codes outside 001 to 009 give
     * null, and a null id throws NullPointerException.
     */
    private String getCategoryName(String id){
    	String category = null;
    	if(id.equals("001")){category = "beauty";}
    	else if(id.equals("002")){category = "funny";}
    	else if(id.equals("003")){category = "star";}
    	else if(id.equals("004")){category = "vision";}
    	else if(id.equals("005")){category = "food";}
    	else if(id.equals("006")){category = "pet";}
    	else if(id.equals("007")){category = "fashion";}
    	else if(id.equals("008")){category = "complex";}
    	else if(id.equals("009")){category = "news";}
    	
    	return category;
    }
    
    /**
     * After a push launch, starts the main screen and finishes this one before the base back
     * handling runs.
     */
    @Override
    protected void backBtnClick() {
    	if(isFromPush){
    		startActivity(new Intent(PictureIndexActivity.this, ShiGuangMainActivity.class));
    		finish();
    	}
        super.backBtnClick();
    }
    
    /**
     * For the back key after a push launch, runs backBtnClick and then still passes the key to the
     * default handling; otherwise only the default handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if(keyCode == KeyEvent.KEYCODE_BACK){
    		if(isFromPush){
    			backBtnClick();
    		}
    	}
    	return super.onKeyDown(keyCode, event);
    	
    }
}
