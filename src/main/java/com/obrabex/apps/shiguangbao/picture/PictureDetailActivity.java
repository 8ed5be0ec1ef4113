/*
 * Shows a swipeable gallery of pictures for one category, fetched from the server in groups of ten
 * and backed by a stored queue for offline use. onCreate reads the category and either starts a
 * background POST request or loads the stored queue. Replies come back through _handler, which
 * appends pictures to _pageInfoList and refreshes the pager adapter. Each page fetches its image
 * through WebCache, and selecting a page near the end asks for the next group, using _lastPicId as
 * the cursor. Tapping an image opens a dialog in which a WebView shows the file through a local
 * asset page and a JavaScript bridge, with buttons to save and share.
 */
package com.obrabex.apps.shiguangbao.picture;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Html;
import android.text.Spanned;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obrabex.apps.shiguangbao.BaseActivity;
import com.obrabex.apps.shiguangbao.R;
import com.obrabex.apps.shiguangbao.component.Constant;
import com.obrabex.apps.shiguangbao.util.DialogUtil;
import com.obrabex.apps.shiguangbao.util.ShiGuangUtil;
import com.obrabex.libs.common.container.SolidQueue;
import com.obrabex.libs.common.ui.Tip;
import com.obrabex.libs.common.util.FileUtil;
import com.obrabex.libs.common.util.IdUtil;
import com.obrabex.libs.common.util.ImgUtil;
import com.obrabex.libs.common.util.NetUtil;
import com.obrabex.libs.common.util.StringUtil;
import com.obrabex.libs.common.util.SwitchLogger;
import com.obrabex.libs.webCache.WebCache;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PictureDetailActivity extends BaseActivity {
    private String LOG_TAG = PictureDetailActivity.class.getSimpleName();

    /**
     * Server endpoint that returns one group of pictures as JSON with a "pictures" array; each
     * entry is read for "url", "intro" and "id".
     */
    private static final String REQUEST_URL = Constant.HOST + "/widgets/picture/list.json";
    /**
     * Local asset page loaded into the zoom-in WebView; it is expected to call back through the
     * "Shell" bridge to get the image path.
     */
    private static final String HTML_URL = "file:///android_asset/picture_detail_zoom_in.html";
    private static final int WEB_VIEW_CACHE_SIZE = 100 * 1024 * 1024;
    /**
     * Sent as the "num" parameter, so each request asks for ten pictures after the cursor in
     * _lastPicId.
     */
    private static final String EACH_PAGE_NUM = "10";
    
    /**
     * Message codes posted from the request thread to _handler; only these two values are handled.
     */
    private static final int REQUEST_DETAIL_SUCC = 0;
    private static final int REQUEST_DETAIL_FAIL = 1;

    private ViewPager _viewPager;
    private SGBPagerAdapter _pagerAdapter;
    private List<PictureDetailSolidElement> _pageInfoList;

    private String _picCategory;

    private ProgressBar _progressBar;
    /**
     * Index of the selected page, set in onPageSelected; share() uses it to pick the picture and
     * checks it against the list size first.
     */
    private int currentPosition = 0;
    /**
     * True until the first group has been shown; it decides whether a reply is saved to the queue
     * and whether the loading bar is swapped for the pager.
     */
    private boolean _firstGroup = true;

    /**
     * Id of the last picture received, sent as "id" so the server returns the pictures after it;
     * starts empty for the first request.
     */
    private String _lastPicId;
    /**
     * True from a group request until its reply is handled, so only one is on its way at a time.
     */
    private boolean _requesting = false;

    private SharedPreferences _pref;
    private boolean _firstTimeInPicture;
    private ImageView _guideImg;
    
    // store pic url and whether it is a gif image
    private Map<String, Boolean> _isGifMap;

    private WebCache.GetCallback _webCacheListener;
    private WebCache _webCache;

    /**
     * Stored list of pictures for this category, filled from the first network group and read back
     * when there is no connection or the first group is empty.
     */
    private SolidQueue<PictureDetailSolidElement> _solidQueue;
    private SolidQueue.SolidQueueCallback<PictureDetailSolidElement> _solidQueueCallback;

    /**
     * The Handler is built while the activity is constructed, so messages posted from the request
     * thread run on that thread, where views may be touched.
     */
    private Handler _handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Cleared before either branch so that success, an empty reply or a failure all allow
            // the next page selection to request again.
            _requesting = false;
            switch (msg.what) {
            case REQUEST_DETAIL_SUCC:
                JSONObject responseJson = (JSONObject)msg.obj;
                processResponse(responseJson);
                break;
            case REQUEST_DETAIL_FAIL:
                // On failure the pager is still shown, so a failed first request leaves an empty
                // pager rather than a spinning loading bar.
                showViewPager();
                Tip.show(PictureDetailActivity.this, R.string.network_request_fail);
                break;

            }
        }
    };

    /**
     * Order matters: the category is read first because the queue and cache names are built from
     * it, and the map and preferences must exist before the guide and cache callbacks use them.
     */
    private void init() {
        initPicCategory();

        _lastPicId = "";

        _progressBar = (ProgressBar) findViewById(R.id.picture_detail_progress_bar);

        _viewPager = (ViewPager) findViewById(R.id.picture_detail_view_pager);
        _pageInfoList = new ArrayList<PictureDetailSolidElement>();
        _pagerAdapter = new SGBPagerAdapter();
        _viewPager.setAdapter(_pagerAdapter);
        _viewPager.setOnPageChangeListener(new SGBPagerChangeListener());

        _pref = getSharedPreferences("pref_picture",Context.MODE_PRIVATE);
        
        _isGifMap = new HashMap<String, Boolean>();

        initGuideImg();
        initSolidQueue();
        initWebCache();
    }

    /**
     * Shows the tap-to-dismiss guide image only the first time this screen opens; the flag is
     * written false right away, so the guide is not shown again even if the user leaves before
     * dismissing it.
     */
    private void initGuideImg() {
        _firstTimeInPicture = _pref.getBoolean("first_time_in_picture", true);

        _guideImg = (ImageView) findViewById(R.id.picture_detail_guide);
        if (_firstTimeInPicture) {
            _pref.edit().putBoolean("first_time_in_picture", false).commit();
            _guideImg.setVisibility(View.VISIBLE);
            _guideImg.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    _guideImg.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Creates a WebCache named per category and a shared callback for the pager pages; the Object
     * param each callback receives is the page view passed in createPageView, so progress and
     * results land on the right page.
     */
    private void initWebCache() {
        _webCache = WebCache.getInstance(this, "picture_detail_" + _picCategory);
        WebCache.Settings settings = new WebCache.Settings();
        settings.capacity = 100;
        settings.timeout = 10 * 1000;
        _webCache.setup(settings);

        _webCacheListener = new WebCache.GetCallback(){
            @Override
            public void onDone(String url, File file, Object param) {
                SwitchLogger.d(LOG_TAG, "WebCache onDone, url=" + url + ",file=" + file.getAbsolutePath());
                View pageView = (View)param;
                ProgressBar progressBar = (ProgressBar)pageView.findViewById(R.id.picture_detail_progress_bar);
                TextView progressText = (TextView)pageView.findViewById(R.id.picture_detail_progress_text);
                TextView progressStatus = (TextView)pageView.findViewById(R.id.picture_detail_progress_status);
                ImageView imageView = (ImageView)pageView.findViewById(R.id.picture_detail_picture); 

                // A file that fails to decode is treated like a failed download: the progress bar
                // and percentage are hidden and the status text shows the failure.
                Bitmap bm = ImgUtil.getSuitableBitmap(file);
                if (bm == null) {
                    SwitchLogger.e(LOG_TAG, "decode bitmap fail");
                    progressBar.setVisibility(View.INVISIBLE);
                    progressText.setVisibility(View.INVISIBLE);
                    progressStatus.setText(R.string.picture_load_fail);
                }
                else {
                    progressText.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    progressStatus.setVisibility(View.GONE);
                    imageView.setImageBitmap(bm);
                    
                    if("GIF" == ImgUtil.getImgTypeFromFile(file)) {
                        ImageView gifFlag = (ImageView)pageView.findViewById(R.id.picture_detail_gif_flag);
                        gifFlag.setVisibility(View.VISIBLE);
                        // Records the URL as a GIF so getTargetUrl later swaps it to the
                        // original-size URL when the zoom-in dialog opens.
                        _isGifMap.put(url, new Boolean(true));
                        SwitchLogger.d(LOG_TAG, "************gif image, url=" + url);
                    }
                }
            }

            @Override
            public void onFail(String url, int reason, Object extra) {
                SwitchLogger.e(LOG_TAG, "WebCache onFail, url=" + url);
                View pageView = (View)extra;
                ProgressBar progressBar = (ProgressBar)pageView.findViewById(R.id.picture_detail_progress_bar);
                progressBar.setVisibility(View.INVISIBLE);
                TextView progressText = (TextView)pageView.findViewById(R.id.picture_detail_progress_text);
                progressText.setVisibility(View.INVISIBLE);
                TextView progressStatus = (TextView)pageView.findViewById(R.id.picture_detail_progress_status);
                progressStatus.setText(R.string.picture_load_fail);
            }

            @Override
            public void onProgress(String url, int progress, Object extra) {
                // Updates the percentage text of the page view passed with the request, for
                // example "42%".
                TextView progressText = (TextView)(((View)extra).findViewById(R.id.picture_detail_progress_text));
                progressText.setText(String.valueOf(progress) + "%");
                progressText.invalidate();
            }
        };
    }

    private void initPicCategory() {
        Intent intent = getIntent();
        _picCategory = intent.getStringExtra("category");
        SwitchLogger.d(LOG_TAG, "picture detail, picture category = " + _picCategory);
    }

    /**
     * The queue is named "picture_detail_" plus the category, so each category keeps its own
     * stored list; the add and remove callbacks do nothing.
     */
    private void initSolidQueue() {
        _solidQueueCallback = new SolidQueue.SolidQueueCallback<PictureDetailSolidElement>(){
            @Override
            public void onAdd(PictureDetailSolidElement e) {
            }
            
            @Override
            public void onRemove(PictureDetailSolidElement e) {
            }
        };
        _solidQueue = new SolidQueue<PictureDetailSolidElement>(this, "picture_detail_" + _picCategory, 20, _solidQueueCallback);
    }
        
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picture_detail);

        SwitchLogger.d(LOG_TAG, "show loading dialog");
       
        init();
               
        // Online, the first group comes from the server and the stored queue is used only if that
        // group is empty; offline, the stored queue is shown straight away.
        if(NetUtil.isConnected(this)) {
            getNetworkContent();
        }
        else {
            getContentFromQueue();
            Tip.show(this, R.string.network_not_connected);
        }
    }

    /**
     * Runs on the handler thread. Appends each picture, stored with its big-size URL, to
     * _pageInfoList, and moves the cursor to the id of the last one. Only the first group is saved
     * to the queue. If the first reply is empty, the stored queue is shown instead.
     */
    private void processResponse(JSONObject responseJson) {
        JSONArray data;
        try {
            data = responseJson.getJSONArray("pictures");
            if(_firstGroup && data.length() == 0) {
                getContentFromQueue();
                return;
            }

            for(int i = 0; i < data.length(); i++) {
                JSONObject infoJson = data.getJSONObject(i);
                String url = PictureUtil.getSizeUrl(infoJson.getString("url"), PictureUtil.SIZE_TYPE_BIG);
                String intro = infoJson.getString("intro");
                String id = infoJson.getString("id");
                PictureDetailSolidElement e = new PictureDetailSolidElement(url, intro, id);
                _pageInfoList.add(e);   
                // Overwritten on every pass, so after the loop it holds the id of the last picture
                // in the group, which becomes the cursor for the next request.
                _lastPicId = infoJson.getString("id"); 
            }
            
            _pagerAdapter.notifyDataSetChanged();

            if(_firstGroup) {
                // Enqueued from the last list entry to the first, so the first picture is enqueued
                // last.
                for (int i = _pageInfoList.size()-1; i>=0 ; i--) {
                    _solidQueue.enqueue(_pageInfoList.get(i));                
                } 
                showViewPager();                 
            }
            
        } catch (JSONException e) {
            SwitchLogger.e(e);
            Tip.show(this, R.string.network_request_fail);
            return;
        }

        _firstGroup = false;
    }
        
    private void showViewPager() {
        _progressBar.setVisibility(View.GONE);
        _viewPager.setVisibility(View.VISIBLE);    
    }
    
    /**
     * Points _pageInfoList at the list returned by the stored queue and redraws the pager; on the
     * first group it also hides the loading bar and clears _firstGroup.
     */
    private void getContentFromQueue() {
        LinkedList<PictureDetailSolidElement> _list = _solidQueue.getQueue();
        SwitchLogger.d(LOG_TAG, "picture detail " + _picCategory + ", getContentFromQueue, queue size = " + _list.size());
        _pageInfoList = _list;
        _pagerAdapter.notifyDataSetChanged();

        if(_firstGroup) {
            showViewPager();
            _firstGroup = false;
        }           
    }

    /**
     * Runs the POST on a new thread and hands the parsed JSON, or a failure code, back to
     * _handler. A null response and unparseable text both count as failure; the request passes 3
     * as its last argument.
     */
    private void getNetworkContent() {
        // A group still on its way would be asked for again with the same cursor and added twice.
        if (_requesting) {
            return;
        }
        _requesting = true;
        new Thread(){
            @Override
            public void run() {    
                HashMap<String, String> params = new HashMap<String, String>();
                // The request carries the device id, the category, the cursor id and the group
                // size of ten.
                params.put("deviceId", IdUtil.getDeviceUniqueId(PictureDetailActivity.this));
                params.put("category", _picCategory);    
                params.put("id", _lastPicId);
                params.put("num", EACH_PAGE_NUM);
                String response = NetUtil.httpPostRequest(REQUEST_URL, params, 3);
                if (response == null) {
                    _handler.sendEmptyMessage(REQUEST_DETAIL_FAIL);
                }
                else {
                    SwitchLogger.d(LOG_TAG, "response=" + response);
                    JSONObject responseJson;
                    try {
                        responseJson = new JSONObject(response);        
                    } catch (JSONException e) {
                        SwitchLogger.e(e);
                        _handler.sendEmptyMessage(REQUEST_DETAIL_FAIL);
                        return;
                    }

                    _handler.obtainMessage(REQUEST_DETAIL_SUCC, responseJson).sendToTarget();
                }
            }
        }.start();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.picture_detail, menu);
        // Returning false stops the inflated menu from being displayed.
        return false;
    }
    
    /**
     * Returns the DATA column of the row behind the given URI. It returns null when the URI is
     * null, the query returns no cursor, or the cursor has anything other than exactly one row.
     */
    private String getFilePathByContentResolver(Context context, Uri uri) {
        if (null == uri) {
          return null;
        }

        String filePath = null;
        
        Cursor cursor = context.getContentResolver().query(uri, null,
            null, null, null);
        if (null == cursor) {
            SwitchLogger.e(LOG_TAG, "Query on " + uri + " returns null result.");
        }
        try {
            if ((null != cursor) && (cursor.getCount() == 1)) {
                if (cursor.moveToFirst()) {
                    filePath = cursor.getString(cursor.getColumnIndexOrThrow(
                        MediaStore.Images.ImageColumns.DATA));
                }
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return filePath;
    }
    
    @Override
    protected void share() {
        super.share();        
        if (currentPosition < _pageInfoList.size()) {
            String title = this.getString(R.string.picture_share_title);

            String text;
            if(_pageInfoList.get(currentPosition).getIntro() == null) {
                text = this.getString(R.string.picture_share_content);
            } else {
                text = _pageInfoList.get(currentPosition).getIntro();
            }
            
            // Stored URLs are big-size, so the shared thumbnail is made by changing the size type
            // from big to small.
            String imageUrl = PictureUtil.changeSizeUrl(_pageInfoList.get(currentPosition).getUrl(), PictureUtil.SIZE_TYPE_BIG, PictureUtil.SIZE_TYPE_SMALL);
            
            SwitchLogger.d(LOG_TAG, "imageurl:"+imageUrl);
            String targetUrl = Constant.HOST + Constant.picture_h5 + _pageInfoList.get(currentPosition).getId() + "&cat=" + _picCategory;
            ShiGuangUtil.share(this, imageUrl, text, title, targetUrl, "picture", _pageInfoList.get(currentPosition).getId(), "picture_detail_" + _picCategory, null);
        }
    }
    
    /**
     * Builds one pager page: the intro as plain text, the image requested through the web cache,
     * and a touch listener on both the image and the GIF badge that opens the zoom-in dialog on a
     * tap.
     */
    private View createPageView(int position) {
        PictureDetailSolidElement info = _pageInfoList.get(position);
        String intro = info.getIntro();
        String url = info.getUrl();
        SwitchLogger.d(LOG_TAG, "url=" + url + ", cache file name=" + StringUtil.md5sum(url));
        View pageView = getLayoutInflater().inflate(R.layout.picture_detail_content, null);

        TextView text = (TextView) pageView.findViewById(R.id.picture_detail_text);
        // Html.fromHtml turns markup and entities in the intro into text, and toString drops any
        // styling, leaving plain text indented by a tab.
        Spanned span = Html.fromHtml("\t" + intro);
        text.setText(span.toString());

        ImageView imageView = (ImageView) pageView.findViewById(R.id.picture_detail_picture);
        // The page view is passed as the callback param so the shared _webCacheListener knows
        // which page's views to update.
        _webCache.get(url, _webCacheListener, pageView, false);
        
        ImageViewTouchListener listener = new ImageViewTouchListener(this, url); 
        imageView.setOnTouchListener(listener);
        
        ImageView gifFlagImg = (ImageView)pageView.findViewById(R.id.picture_detail_gif_flag);
        gifFlagImg.setOnTouchListener(listener);

        return pageView;
    }

    /**
     * Tells a tap from a swipe so a swipe between pages does not open the zoom-in dialog; every
     * event is consumed because onTouch always returns true.
     */
    private class ImageViewTouchListener implements View.OnTouchListener{
        private static final int CLICK_LIMIT_CNT = 15;
        private float clickLimitDistance = 0.1f;
            
        private float lastx; 
        private int moveCnt;
        
        private String url;
        private Activity activity;
        
        public ImageViewTouchListener(Activity activity, String url) {
            this.activity = activity;
            this.url = url;
            this.moveCnt = 0;
            // The limit is 1/200 of the screen width; on a screen 1080 pixels wide that is 5.4
            // pixels.
            this.clickLimitDistance = getClickLimitDistance();
        }
        
        private float getClickLimitDistance() {
            int screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
            float limitDistance = ((float)screenWidth)/200.0f;
            SwitchLogger.d(LOG_TAG, "screenWidth=" + screenWidth + ", click limit distance :" + limitDistance);
            return limitDistance;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                moveCnt = 0;
                lastx = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                // Counts move events since the last ACTION_DOWN; more than CLICK_LIMIT_CNT of them
                // means the touch is not a tap.
                moveCnt++;
                break;
            case MotionEvent.ACTION_UP:
                float nowx = event.getX();
                float distx = Math.abs(nowx - lastx);
                // A tap needs both few move events and little horizontal travel: with a 5.4-pixel
                // limit, lifting 3 pixels from the start after 10 moves opens the dialog, while
                // lifting 8 pixels away does not.
                if(moveCnt <= CLICK_LIMIT_CNT && distx < clickLimitDistance) { 
                    SwitchLogger.d(LOG_TAG, "move cnt " + moveCnt + ", distx " + distx + ", take it as a click event");
                    showZoomInDialog(url);
                }
                else {
                    SwitchLogger.d(LOG_TAG, "move cnt " + moveCnt + ", distx " + distx + ", take it as a move event");
                }
                break;
            default:
                break;
            }
            
            return true;
        }       
    }

    /**
     * Serves one page per entry of _pageInfoList, building each view when the pager asks for it
     * and removing it when the pager drops it.
     */
    public class SGBPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return _pageInfoList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its view itself, as returned by instantiateItem.
            return view == object;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            View v= (View)object;
            ((ViewPager) container).removeView(v);
        }

        @Override
        public Object instantiateItem(View container, int position) {
            SwitchLogger.d(LOG_TAG, "instantiateItem, position="+position);

            View pageView = createPageView(position);

            ((ViewPager) container).addView(pageView);

            return pageView;
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }
    }


    public class SGBPagerChangeListener implements OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            SwitchLogger.d(LOG_TAG, "onPageSelected, _pageInfoList.size()=" + _pageInfoList.size() + ", position=" + position);
            currentPosition = position;
            // Prefetch when the selected page is within four pages of the end. For example, with
            // 10 pages loaded, selecting position 6 gives 7 >= 7 and requests the next group.
            // Every later selection near the end requests again once that group is in.
            if((position+1) >= (_pageInfoList.size()-3)) {
                if(NetUtil.isConnected(PictureDetailActivity.this) == false) {
                    SwitchLogger.d(LOG_TAG, "network not connected");
                    Tip.show(PictureDetailActivity.this, R.string.network_not_connected);
                }
                else {
                    getNetworkContent();
                }
                // The last page is selected, so the user is told the end is reached even while a
                // new group may be on its way.
                if((position+1) >= _pageInfoList.size())
                {
                    Tip.show(PictureDetailActivity.this, R.string.reach_end);
                }
            }   
        }
    }    

    /**
     * Saves the bitmap through MediaStore.insertImage, looks up the file path of the new row and
     * writes date taken, JPEG MIME type, zero orientation and that path back to it. Returns false
     * if the insert returns null, the path cannot be found or any exception is thrown.
     */
    private boolean addBitmapToAlbum(Context context, Bitmap bm) {
        boolean insertSucc = true;
        try {
            String uriStr = MediaStore.Images.Media.insertImage(context.getContentResolver(), bm, "", "");
            SwitchLogger.d(LOG_TAG, "local album uriStr = " + uriStr);
            if(uriStr != null) {
                String mPicPath = getFilePathByContentResolver(this, Uri.parse(uriStr));
                SwitchLogger.d(LOG_TAG, "begin to add to album, picture path = " + mPicPath);
                if(mPicPath != null)
                {
                    ContentResolver cr = context.getContentResolver();

                    ContentValues values = new ContentValues(4);
                    
                    values.put(MediaStore.Images.ImageColumns.DATE_TAKEN,
                    System.currentTimeMillis());
                    values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
                    values.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
                    values.put(MediaStore.Images.ImageColumns.DATA, mPicPath);
                    cr.update(Uri.parse(uriStr), values, null, null);
                }
                else
                {
                    insertSucc = false;
                }
            }
            else {
                insertSucc = false;
            }
        } catch (Exception e) {
            SwitchLogger.d(LOG_TAG, "insertImage fail");
            SwitchLogger.e(e);
            insertSucc = false;
        }

        return insertSucc;
    }
    
    // if url points to a gif image, change to original
    private String getTargetUrl(String url) {
        Boolean isGifObject = _isGifMap.get(url);
        String targetUrl;
        if(isGifObject != null && isGifObject == true) {
            SwitchLogger.d(LOG_TAG, "************gif image, url change from big to original");
            targetUrl = PictureUtil.changeSizeUrl(url, PictureUtil.SIZE_TYPE_BIG, PictureUtil.SIZE_TYPE_ORIGINAL);
        }
        else {
            targetUrl = url;
        }
       
        return targetUrl;
    }

    /**
     * Callback for one zoom-in dialog. It holds that dialog's views, shows load progress and, once
     * the file decodes, hands its path to the WebView and wires the download and share buttons.
     */
    private class ZoomInWebCacheListener implements WebCache.GetCallback {
        private View zoomInView;
        private Dialog dialog;
        private WebView webView;
        private ProgressBar progressBar;
        private TextView progressText;
        private TextView progressStatus;
        private Bitmap bm;
        public ZoomInWebCacheListener(View v, Dialog d) {
            zoomInView = v;
            this.dialog = d;
            webView = (WebView) zoomInView.findViewById(R.id.picture_detail_zoom_in_web_view);
            progressBar = (ProgressBar) zoomInView.findViewById(R.id.picture_detail_zoom_in_progress_bar);
            progressText = (TextView) zoomInView.findViewById(R.id.picture_detail_zoom_in_progress_text);
            progressStatus = (TextView) zoomInView.findViewById(R.id.picture_detail_zoom_in_progress_status);
        }
        public void onProgress(String url, int progress, Object extra) {
            progressText.setText(String.valueOf(progress) + "%");
            progressText.invalidate();
        }

        private void showFail() {
            progressBar.setVisibility(View.INVISIBLE);
            progressText.setVisibility(View.INVISIBLE);
            progressStatus.setText(R.string.picture_load_fail);
        }

        private void showSucc() {
            progressBar.setVisibility(View.GONE);
            progressText.setVisibility(View.GONE);
            progressStatus.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
        }

        public void onFail(String picUrl, int reason, Object extra) {
            SwitchLogger.e(LOG_TAG, "zoom in, WebCache get " + picUrl + " fail");
            showFail();
        }
        
        /**
         * The file is decoded first to check that it is a readable image. The bitmap is kept for
         * the download button, while the WebView shows the file itself.
         */
        public void onDone(String picUrl, File file, Object extra) {
            SwitchLogger.d(LOG_TAG, "zoom in, WebCache get " + picUrl + " succ");
            SwitchLogger.d(LOG_TAG, "file " + file + " is " + ImgUtil.getImgTypeFromFile(file));
            
            bm = ImgUtil.getSuitableBitmap(file);
            if (bm == null) {
                showFail();
            }
            else {
                String filePath = file.getAbsolutePath();
                // The file's permissions are set to 777 before its path is handed to the WebView
                // page.
                FileUtil.chmod(filePath, "777");
                initAndLoadWebView(webView, filePath, dialog);
                showSucc();
                
                ImageView download = (ImageView)zoomInView.findViewById(R.id.picture_detail_zoom_in_download);
                download.setOnClickListener(new OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        Tip.show(PictureDetailActivity.this, R.string.picture_downloading);
        
                        // Saving runs on the click's thread, so the "downloading" tip is shown
                        // before the album insert finishes.
                        if(addBitmapToAlbum(PictureDetailActivity.this, bm)) {
                            Tip.show(PictureDetailActivity.this, R.string.picture_download_succ);
                        } 
                        else {
                            Tip.show(PictureDetailActivity.this, R.string.picture_download_fail);
                        }
                    }
                });
                ImageView shareImgView = (ImageView)zoomInView.findViewById(R.id.picture_detail_zoom_in_share);
                shareImgView.setOnClickListener(new OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        // Shares the picture at currentPosition, which is the selected pager page.
                        share();
                    }
                });
            }
        }
    }

    /**
     * Opens a full-screen dialog at once, with progress showing, and fetches the image into it;
     * GIFs are fetched at original size. Tapping the dialog's root view closes it.
     */
    private void showZoomInDialog(String url) {
        SwitchLogger.d(LOG_TAG, "showZoomInDialog");

        View zoomInView = getLayoutInflater().inflate(R.layout.picture_detail_zoom_in, null);
        final Dialog dialog = DialogUtil.createCenterDialog(this, zoomInView, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f, true);        
        
        zoomInView.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        String targetUrl = getTargetUrl(url);
        SwitchLogger.d(LOG_TAG, "************targetUrl=" + targetUrl);
        // No param is passed because the new listener already holds this dialog's views.
        _webCache.get(targetUrl, new ZoomInWebCacheListener(zoomInView, dialog), null, false);        
        dialog.show();
    }

    @SuppressLint("NewApi")
    private void initAndLoadWebView(WebView webView, String filePath, Dialog dialog) {
        /**
         * WebView initialization
         */
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY); 
        WebSettings ws = webView.getSettings(); 
        ws.setRenderPriority(WebSettings.RenderPriority.HIGH);
        ws.setJavaScriptEnabled(true); 
        ws.setJavaScriptCanOpenWindowsAutomatically(true); 

        // for mobile web local storage
        ws.setDatabaseEnabled(true);
        String dir = getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        ws.setDatabasePath(dir);
        ws.setDomStorageEnabled(true); 
        ws.setAppCacheMaxSize(WEB_VIEW_CACHE_SIZE);
        String appCacheDir = getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();
        ws.setAppCachePath(appCacheDir);
        ws.setAllowFileAccess(true); 
        ws.setAppCacheEnabled(true); 
        // Cached content is used when present, whatever its age, and the network only otherwise.
        ws.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        ws.setBuiltInZoomControls(true);
        
        WebSettings.ZoomDensity zoomDesntyValue = WebSettings.ZoomDensity.MEDIUM;
        int density = getResources().getDisplayMetrics().densityDpi; 
        // Standard low (120), medium (160) and high (240) density values map to close, medium and
        // far default zoom; any other density gets medium.
        switch (density) {
        case 120:
            zoomDesntyValue = WebSettings.ZoomDensity.CLOSE;
            break; 
            
        case 240:
            zoomDesntyValue = WebSettings.ZoomDensity.FAR;
            break; 
            
        case 160:
        default:
            zoomDesntyValue = WebSettings.ZoomDensity.MEDIUM;
            break;
        }
              
        ws.setDefaultZoom(zoomDesntyValue);
        
        // Alpha 1 of 255 makes the background almost fully transparent black, so the dialog behind
        // shows through the page.
        webView.setBackgroundColor(Color.argb(1, 0, 0, 0));

        // Software layers are used from Honeycomb on; setLayerType does not exist on earlier
        // versions, hence the check.
        if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.HONEYCOMB) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        
        
        webView.addJavascriptInterface(new JavascriptConnector(filePath, dialog, webView), "Shell");

        initWebViewClient(webView);
        webViewLoadingData(webView);
    }

    public void webViewLoadingData(WebView webView) {
        SwitchLogger.d(LOG_TAG, "webView.loadUrl, url=" + HTML_URL);
        webView.loadUrl(HTML_URL);
    }

    private void initWebViewClient(WebView webView) {
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }
        });        
    }

    /**
     * Object exposed to the asset page as "Shell". Its methods are called from the page's script,
     * not from the UI thread.
     */
    public class JavascriptConnector {
        private String filePath;
        private Dialog dialog;
        private WebView webView;

        public JavascriptConnector(String filePath, Dialog dialog, WebView webView){
            this.filePath = filePath;
            this.dialog = dialog;
            this.webView = webView;
        }

        @JavascriptInterface
        public void loadImg() {
            // Bridge calls arrive on a WebView background thread, so loadUrl is posted through
            // _handler to run on the thread that owns the WebView.
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    // Calls the page's App.setImg with the local file path as both arguments; the
                    // path is quoted in single quotes inside the script.
                    webView.loadUrl("javascript:App.setImg('"+filePath+"', '"+filePath+"')");
                    SwitchLogger.d(LOG_TAG, "javascript call loadImg, filePath=" + filePath);
                }
            });
        }

        @JavascriptInterface
        public void cancelDialog() {
            // Lets the page close the zoom-in dialog, for example when the user taps it.
            dialog.cancel();
            SwitchLogger.d(LOG_TAG, "javascript call cancelDialog, filePath=" + filePath);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
