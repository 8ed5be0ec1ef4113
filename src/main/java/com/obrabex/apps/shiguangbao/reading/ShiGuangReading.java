/*
 * Shows a pull-to-refresh list of reading articles that are fetched as JSON through a WebCache,
 * with a banner header and a loading footer. getcache starts each fetch. Its callback parses the
 * response into staging lists with analyticData and then posts codes to mHandler. The handler
 * copies the staging list into the adapter's list and decides the next step. On creation the
 * cached list is shown first; after that a fresh fetch runs when online, or a chain of
 * silent-download fetches runs when offline. Pulling down fetches newer items to put on top, and
 * scrolling to the bottom fetches the page after the last id.
 */
package com.obrabex.apps.shiguangbao.reading;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.obrabex.apps.shiguangbao.BaseActivity;
import com.obrabex.apps.shiguangbao.R;
import com.obrabex.apps.shiguangbao.adapter.ShiGuangReadingAdapter;
import com.obrabex.apps.shiguangbao.component.Constant;
import com.obrabex.apps.shiguangbao.entities.ReadingListEntities;
import com.obrabex.apps.shiguangbao.refreshview.PullToRefreshBase;
import com.obrabex.apps.shiguangbao.refreshview.PullToRefreshListView;
import com.obrabex.apps.shiguangbao.util.ActivityUtil;
import com.obrabex.apps.shiguangbao.util.IconUtil;
import com.obrabex.apps.shiguangbao.util.ShiGuangUtil;
import com.obrabex.apps.shiguangbao.views.ShiGuangReadingFirstItemView;
import com.obrabex.libs.common.util.IdUtil;
import com.obrabex.libs.webCache.WebCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShiGuangReading extends BaseActivity {
	private String TAG = ShiGuangReading.class.getSimpleName();
	private PullToRefreshListView mPullRefreshListView;	
	private ListView actualListView;	
	/**
	 * Backing list handed to the adapter. Only the REFRESH case rewrites it, from entitiesBackUp,
	 * so parsing works on the staging list rather than on the one the list view draws.
	 */
	private List<ReadingListEntities> entities ;
	/**
	 * Staging list filled by parsing: cached and older pages are appended, and newer items are
	 * inserted at the front.
	 */
	private List<ReadingListEntities> entitiesBackUp = null;
	/**
	 * Collects items from silent-download pages until the chain ends. RefreshComplete then puts
	 * them ahead of entitiesBackUp, keeping their order.
	 */
	private List<ReadingListEntities> entitiesSilentDownload = null;
	private ShiGuangReadingFirstItemView headerView;
	private View footView = null;
	private ShiGuangReadingAdapter readingAdapter ;
	private SharedPreferences.Editor sharedata;
	private final int REFRESH = 1;
	private final int LoadingHeader = 2;
	private final int RefreshComplete = 5;
	private final int LoadSilentData = 6;
	/**
	 * Id of the item at the top of the shown list, set on each REFRESH. Parsing a newer page stops
	 * when it meets this id again.
	 */
	private String firstItemID = null;
	/**
	 * Id of the first article in the latest parsed response. When it equals firstItemID, the
	 * response adds nothing.
	 */
	private String firstDateID = null;
	/**
	 * Time the current load started. Callbacks with newer data wait until two seconds have passed
	 * since this time.
	 */
	private long currentTime = 0;
	
	
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			 switch(msg.what){
			 // Publishes the staging list. The first REFRESH after onCreate, with cached data
			 // already shown, starts the real fetch: when online it is fresh and skips the cache,
			 // and when offline it is a silent-download chain on that type's cache. Later
			 // REFRESHes only close the pull indicator.
			 case REFRESH:			 			
				 ShiGuangUtil.d(TAG, "mhandler 1");
				 entities.clear();
				 entities.addAll(entitiesBackUp);
				 if(entities.size()>0)
					 firstItemID = entities.get(0).getId();	
				 
				 readingAdapter.notifyDataSetChanged();
				 
				 if(oncreat){
					 ShiGuangUtil.d(TAG, "刷新状态");
					 actualListView.setDivider(getResources().getDrawable(R.drawable.list_divider_line));
					 oncreat = false;
					 if (ShiGuangUtil.isNetworkConnected(ShiGuangReading.this)) {
						 getcache(null,true,true,DATA_TYPE,false);
					}else{
						getcache(null,true,false, Constant.silentdownload_type, true);
					}
					 
				 }else{
					 ShiGuangUtil.d(TAG, "完成刷新");
					 ShiGuangUtil.d(TAG, "当前时间:" + System.currentTimeMillis());
					 mPullRefreshListView.onRefreshComplete();
				 }
				
				 break;
			// Posted only with the first cached load, after analyticData may have set
			// bannerImageId.
			case LoadingHeader:
				ShiGuangUtil.d(TAG, "mhandler 2");
				putData2HeaderView(entitiesBackUp);
				break;
			case Constant.NETWORK_FAIL:
				ShiGuangUtil.d(TAG, "handler 3");
				ShiGuangUtil.makeToast(ShiGuangReading.this, "网络不给力啊~");
				
				mPullRefreshListView.onRefreshComplete();
				break;
			// Posted by analyticData when a page has no articles. It removes the loading footer,
			// since no older page is left to load.
			case 4:
				ShiGuangUtil.makeToast(ShiGuangReading.this, "没数据了");
				if (footView!=null){
					ShiGuangUtil.d(TAG,actualListView.removeFooterView(footView)+"");;
				}				
				break;
			// Ends a silent chain. Each collected item is inserted at its own index, so collected
			// A, B with staged C, D becomes A, B, C, D, which REFRESH then shows.
			case RefreshComplete:
				ShiGuangUtil.d(TAG, "handler开始加载静默下载数据列表：" + System.currentTimeMillis());

				for(int i= 0 ; i < entitiesSilentDownload.size();i++){
					entitiesBackUp.add(i,entitiesSilentDownload.get(i));
				}

				ShiGuangUtil.d(TAG, "handler完成加载静默下载数据列表：" + System.currentTimeMillis());
				
				mHandler.sendEmptyMessage(REFRESH);
				
				mPullRefreshListView.onRefreshComplete();
				break;
			case LoadSilentData:
				ShiGuangUtil.d(TAG, "加载静默下载数据LoadSilentData" + (String)msg.obj);
				// The counter i is never reset, so over the activity's life at most two follow-up
				// silent fetches start: i becomes 1 and then 2, and at 3 the chain stops and merges
				// what it collected.
				i++;
				if(i < 3){
					getcache((String)msg.obj,true,false,Constant.silentdownload_type,true);
				}else{
					mHandler.sendEmptyMessage(RefreshComplete);
				}
				break;
			}
			
		}
	};
	/**
	 * Banner image id from the last response that had a banner. While it is null, the header image
	 * is left as it is.
	 */
	private String bannerImageId =null;
	private int mId = 1;
	/**
	 * True from onCreate until the first REFRESH, so it marks the first cached load.
	 */
	private boolean oncreat = false;
	private String DATA_TYPE = "reading_list";
	private int i = 0;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shiguangreadinglist);
		ShiGuangUtil.d(TAG, "当前时间:" + System.currentTimeMillis());
		currentTime = System.currentTimeMillis();
		oncreat = true;
		// Records this screen as the last one opened in the content_update preferences. The editor
		// is kept so getcache can write reading_timestamp.
		sharedata = getSharedPreferences("content_update", 0).edit();
		sharedata.putString("last_open", "reading");
		sharedata.commit();
		initView();
	 	mPullRefreshListView.setRefreshing(mId);
		if (!ShiGuangUtil.isNetworkConnected(this)) {
			ShiGuangUtil.makeToast(ShiGuangReading.this, "您现在处在断网状态，正在进行离线悦读~");
			// When offline, the stored first id is only logged.
			ShiGuangUtil.d(TAG, " id:" + getCacheFirstId());
		}else{
			ShiGuangUtil.d(TAG, "强制更新状态");
		}
		/**
		 * 读缓存数据
		 */
		getcache(null,false,false,DATA_TYPE,false); 		
		
	}
	
	
	@Override
	protected void onResume() {
		ShiGuangUtil.d(TAG, "onresume");
		super.onResume();
	}
	
	
	@Override
	protected void onStop() {
		super.onStop();
		ShiGuangUtil.d(TAG, "onstop");
	}
	
	@Override
	protected void share(){
		super.share();			
		ShiGuangUtil.d(TAG, "点击分享");
		// Shares only when a list is shown, using the top article's image as the picture.
		if(entities.size()>0){
			String imageUrl = Constant.CDN+Constant.reading_list_image+entities.get(0).
					getImage()+".jpg";
			String titleUrl = Constant.INDEX;
			String title = getString(R.string.share_title);
			String content = getString(R.string.reading_share_content);		
			ShiGuangUtil.share(this,imageUrl, content, title, titleUrl,"reading","index",Constant.READING_LIST_IMG,null);
		}		
	}
	
	private void initView() {
		ActivityUtil.initDisplay(this);
		entities = new ArrayList<ReadingListEntities>();
		entitiesBackUp = new ArrayList<ReadingListEntities>();
		entitiesSilentDownload = new ArrayList<ReadingListEntities>();
		readingAdapter = new ShiGuangReadingAdapter(this,entities) ;		
		headerView = new ShiGuangReadingFirstItemView(this);
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		// A pull resets currentTime so the two-second minimum counts from the pull. It then
		// fetches fresh data past the cache, and the new items go on top of the list.
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			@Override
			public void onRefresh() {
				ShiGuangUtil.d(TAG, "刷新啊刷新");
				currentTime = System.currentTimeMillis();
				getcache(null,true,true,DATA_TYPE,false);
			}
		}, 1);
		ImageView mTopImageView = (ImageView) findViewById(R.id.lv_backtotop);
		mPullRefreshListView.setBackToTopView(mTopImageView);
		actualListView = mPullRefreshListView.getRefreshableView();
		actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long l) {
				ShiGuangUtil.d(TAG, "canClick:"+Constant.canClick);
				// Position 0 is the header view, so position p maps to entities[p-1]. The size
				// check also filters out the footer, which sits at entities.size()+1.
				if(Constant.canClick && (position !=0) && entities.size() > position-1){
					ReadingListEntities entity = entities.get(position-1);
					Intent intent = new Intent(ShiGuangReading.this,ShiGuangReadingDetails.class);
					intent.putExtra("ReadingListEntities", entity);
			    	startActivity(intent);	
			    	Map<String,String> map = new HashMap<String,String>();
					map.put("uid", IdUtil.getDeviceUniqueId(ShiGuangReading.this));
			    	ShiGuangUtil.mtaReportEvent(ShiGuangReading.this, "read_article_pv",ShiGuangUtil.getProperties(map));
				}
			}
		});
		actualListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				String s = null;
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
					ShiGuangUtil.e(TAG, "滑到底部");
					/**
					 * 判断是否滑到底部，加载更多数据
					 */
					if(view.getLastVisiblePosition() == view.getCount() - 1){
						ShiGuangUtil.e(TAG, "滑到底部1");
						if(entitiesBackUp.size()>0){
							ShiGuangUtil.e(TAG,"size:"+ (entitiesBackUp.size()-1));
							s = entitiesBackUp.get(entitiesBackUp.size()-1).getId();
							ShiGuangUtil.d(TAG, "onscrollid:"+s);
							getcache(s,false,false,DATA_TYPE,false);
						}
						
					}
				}
				
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}
		});		
	}
	
	
	//isSilentDownload 是否是静默下载
	private void getcache(String id,final boolean newDate,final boolean skipCache, String type, final boolean isSilentDownload) {
		ShiGuangUtil.d(TAG, "getcache:isSilentDownload" + isSilentDownload);
		
		// Each type has its own cache instance, and its settings are applied again on every call.
		WebCache cache = WebCache.getInstance(this, type);	
		WebCache.Settings settings = new WebCache.Settings();
		settings.capacity = 10;
		settings.timeout = 10000;
		cache.setup(settings);
		WebCache.GetCallback listener = new WebCache.GetCallback(){
		
			
			public void onProgress(String url, int progress, Object extra) {
				
				
			}
			
			public void onDone(String url, File file, Object extra) {
				byte[] b = new byte[1024];
				int count;
				ByteArrayOutputStream bytes;
				try{
					ShiGuangUtil.d(TAG, new String("DONE"));
					FileInputStream fis = new FileInputStream(file);
					bytes = new ByteArrayOutputStream();
					while ((count = fis.read(b)) != -1) {
						bytes.write(b, 0, count);
					}
					fis.close();
					String str = bytes.toString("UTF-8");
					JSONObject json = new JSONObject(str);
					// Size before parsing, so the thread below can tell whether this page added
					// any silent items.
					final int silentBefore = entitiesSilentDownload.size();

					analyticData(json,newDate,isSilentDownload);
						
					// An empty staging list after parsing is reported as a network failure,
					// whichever request this was.
					if(entitiesBackUp.size()>0){	
												
						// Stores the top item's update time as the list's timestamp.
						sharedata.putLong("reading_timestamp",entitiesBackUp.get(0).getUpdateTime());
						sharedata.commit();					
						if(newDate){
							new Thread(){
								public void run() {
									try {
										// Keeps the refresh indicator up for at least two seconds
										// from currentTime. A reply after 500 ms sleeps 1500 ms; a
										// reply after 2500 ms does not sleep.
										if(System.currentTimeMillis()-currentTime<2000){
											sleep(2000-(System.currentTimeMillis()-currentTime));
										}

									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									
									ShiGuangUtil.d(TAG, "newdata refresh");
									// Silent download fetches page after page. While a page adds
									// items, the next request starts from the last collected id. A
									// page that adds nothing ends the chain and merges what was
									// collected.
									if(isSilentDownload) {
										if(entitiesSilentDownload.size() > silentBefore) {
											Message msg = mHandler.obtainMessage();
											msg.what = LoadSilentData;
											ShiGuangUtil.d(TAG, "entitiesSilentDownload.size():" + entitiesSilentDownload.size());
											msg.obj = entitiesSilentDownload.get(entitiesSilentDownload.size()-1).getId();
											mHandler.sendMessage(msg);
										}else {
											mHandler.sendEmptyMessage(RefreshComplete);
										}
										
									}else {
										mHandler.sendEmptyMessage(REFRESH);
									}
								}	 
							}.start();

						}else{		
							// First cached load: the list view gets its header, adapter and footer
							// here. REFRESH and LoadingHeader are then queued in that order.
							if(oncreat){
								ShiGuangUtil.d(TAG, "oncreat刷新");
								oncreatddView();
								mHandler.sendEmptyMessage(REFRESH);
								mHandler.sendEmptyMessage(LoadingHeader);
							}else{								
								mHandler.sendEmptyMessage(REFRESH);
							}
							
						}
					}else{												
						mHandler.sendEmptyMessage(Constant.NETWORK_FAIL);
					}						
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			public void onFail(String url, int reason, Object extra) {
				ShiGuangUtil.d(TAG, new String("NOT FOUND, reason = " + reason));
				//没有网络也继续执行静默下载转发消息
				if(isSilentDownload) {     //如果是静默下载
					ShiGuangUtil.d(TAG, "静默下载数据加载完成");
					mHandler.sendEmptyMessage(RefreshComplete);
				}else if(reason ==2){
					mHandler.sendEmptyMessage(Constant.NETWORK_FAIL);
				}
			}
		};
	
		ShiGuangUtil.d(TAG, Constant.HOST + Constant.reading_list + id + ",type:" + type);
		// String concatenation appends a null id as the text null. Otherwise the id to continue
		// from ends the URL.
		cache.get(Constant.HOST + Constant.reading_list+id, listener, null, skipCache);
	}
	
	//获取首页下拉的数据
	private void analyticData(JSONObject json,boolean newDate,boolean isSilentDownload){

		String str = json.toString();
		try {
			// Key checks are substring tests on the whole JSON text, and only a ret of 0 is parsed
			// further.
			if(str.contains("ret")){
				int ret = json.getInt("ret");
				if(ret ==0){
					if(str.contains("articles")){
						List<ReadingListEntities> entities_temp = new ArrayList<ReadingListEntities>();
						boolean isAdd = true;
						JSONArray array = json.getJSONArray("articles");
						if(array.length()>0){
							for (int i = 0; i < array.length(); i++) {
								ReadingListEntities entity = new ReadingListEntities();
								JSONObject articles = array.getJSONObject(i);
								// The image and abstract are looked for in this article. The other
								// checks look for the key anywhere in the whole response text; their
								// getString calls throw if the key is absent here, and the catch
								// then skips the remaining articles.
								if (articles.has("img")) {
									entity.setImage(articles.getString("img"));
								}
								if (articles.has("abstract")) {
									entity.setContent(articles.getString("abstract"));
								}
								if (str.contains("id")) {
									entity.setId(articles.getString("id"));
									// Only the first article's id becomes firstDateID, used below
									// to tell whether the response has anything new.
									if(i==0)
										firstDateID = articles.getString("id");
									
									// Meeting the id already on top ends the page. With top X and
									// articles A, B, X, C, setting i to the array length makes X
									// the last pass, and isAdd false keeps X from being added
									// twice.
									if(entity.getId().equals(firstItemID)){
										isAdd = false;
										i = array.length();
									}											
								}
								if (str.contains("title")) {
									entity.setTitle(articles.getString("title"));
								}
								if (str.contains("prevId")) {
									entity.setPrevId(articles.getString("prevId"));
								}
								if (str.contains("time")) {
									entity.setUpdateTime(articles.getLong("time"));
								}
								entities_temp.add(entity);
								// When the response starts with the shown top id, nothing is
								// staged. Otherwise cached and older pages append, and newer pages
								// insert each item at its index, so A and B land at 0 and 1 ahead
								// of the old items. On a silent fetch they go to the silent list
								// instead.
								if(!(firstDateID.equals(firstItemID))){
									if(!newDate){
										ShiGuangUtil.d(TAG,entity.getId());
										entitiesBackUp.add(entity);										
									}else{
											ShiGuangUtil.d(TAG, "添加firstDateID:"+firstDateID+"firstItemID:" + firstItemID);
											if(isAdd){	
												if(isSilentDownload) {
													ShiGuangUtil.d(TAG, "添加静默下载entity" + entity.getId());
													entitiesSilentDownload.add(entity);
												}else {
													entitiesBackUp.add(i, entity);
												}
												
											}										
									}		
								}
							}								
						}else{
							// An empty articles array posts code 4, which ends paging at the
							// footer.
							mHandler.sendEmptyMessage(4);
							ShiGuangUtil.d(TAG, "已到最底端");
						}	
					}						

					// The banner's img value later builds the header image URL.
					if(str.contains("banner")){
						JSONObject bannerData = json.getJSONObject("banner");
						bannerImageId = bannerData.getString("img");
					}
					
				}
			}				
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	
	private void putData2HeaderView(List<ReadingListEntities> entities){		
		
		// The image URL follows the same CDN pattern that share uses.
		if(headerView!=null&&bannerImageId!=null){
			String imageUrl = Constant.CDN+Constant.reading_list_image+bannerImageId+".jpg";
			IconUtil icon = new IconUtil(ShiGuangReading.this);
			icon.AsyncSetImg(headerView.getImage(), imageUrl, R.drawable.readinglist_big_default, Constant.READING_LIST_IMG);
		}				
	}
	
	
	
	//底部更多界面
	private View loadFootView(){
		View view = LayoutInflater.from(ShiGuangReading.this).inflate(R.layout.reading_footview, null);
		ImageView image = (ImageView)view.findViewById(R.id.reading_list_progress);
		image.setBackgroundResource(R.anim.loading_flower_anim); 
		// The background was just set from R.anim.loading_flower_anim, and this cast only holds if
		// that resource is an animation list.
		AnimationDrawable  ad = (AnimationDrawable) image.getBackground();
		ad.start();
		return view;
	}

		
	private String getCacheFirstId(){
		// Read from the separate reading preferences; returns null when nothing was stored.
		SharedPreferences sharedata = getSharedPreferences("reading", 0);
		String id = sharedata.getString("cachefirstid", null);
		return id;
	}
	
	private void oncreatddView(){		
		footView = loadFootView();
		// The header is added before setAdapter and takes list position 0, which the click
		// listener skips.
		actualListView.addHeaderView(headerView.getView());	
		actualListView.setDivider(null);
		actualListView.setAdapter(readingAdapter);
		actualListView.addFooterView(footView);		
	}

}
