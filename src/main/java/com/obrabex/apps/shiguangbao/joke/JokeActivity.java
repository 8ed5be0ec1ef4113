/*
 * Shows jokes one per page in a ViewPager, fetching JSON through WebCache and turning it into
 * JokeEntities. getData's callback reads the cached file and passes it to analyticData, which
 * appends to entities_backUp and posts codes to mHandler. The handler copies that backup into
 * entities, the list the adapter shares, and requests another page when the adapter nears the end.
 * index follows the page on screen and bounds the next/previous buttons and share. A launch from a
 * push notification loads the single joke first, then the list, and sends the back key to the main
 * activity.
 */
package com.obrabex.apps.shiguangbao.joke;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obrabex.apps.shiguangbao.BaseActivity;
import com.obrabex.apps.shiguangbao.R;
import com.obrabex.apps.shiguangbao.ShiGuangMainActivity;
import com.obrabex.apps.shiguangbao.component.Constant;
import com.obrabex.apps.shiguangbao.picture.PictureDetailSolidElement;
import com.obrabex.apps.shiguangbao.util.ShiGuangUtil;
import com.obrabex.libs.common.container.SolidQueue;
import com.obrabex.libs.common.util.IdUtil;
import com.obrabex.libs.webCache.WebCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class JokeActivity extends BaseActivity implements View.OnClickListener {
	private String TAG = JokeActivity.class.getSimpleName();
	private ImageView		next = null;				//下一个
	private ImageView		share= null;				//分享
	private ImageView		last = null;				//上一个
	private ImageView       loading_img = null;         //加载条
	private ViewPager		viewPager = null;			//笑话viewpager
	private JokeViewPagerAdapter 
					adapter = null;				//适配器
	private RelativeLayout	loading_layout=null;		//加载条
	/**
	 * Editor for the "content_update" preferences, kept after onCreate so that onDone can later
	 * store the first joke's time through it.
	 */
	private SharedPreferences.Editor			sharedata = null;			//缓存器
	/**
	 * The same list object the adapter reads; it is changed only by CHANGE_CONTENT, which refills
	 * it from entities_backUp before notifyDataSetChanged.
	 */
	private List<JokeEntities>
					entities = null;			//笑话实体类
	/**
	 * Collects every parsed joke across fetches in arrival order; the last element's id is what
	 * the next list request is built from.
	 */
	private List<JokeEntities>
					entities_backUp = null;		//笑话实体类备份
	/**
	 * These evaluate to 1, 2, 4 and 6; code 5 appears as GET_DATA_FAIL+1 in the handler and as
	 * 0x0005 in the adapter.
	 */
	private final int		GET_DATA_SUC = 1;	//成功的常量
	private final int		CHANGE_CONTENT = GET_DATA_SUC + 1;//刷新adapter
	private final int		GET_DATA_FAIL = GET_DATA_SUC+3;//没有更多数据
	private final int		FROM_PUSH = GET_DATA_SUC+5;//推送笑话后加载列表
	/**
	 * Position of the joke on screen, set by onPageScrolled and by the buttons, and checked
	 * against entities_backUp.size() before content is refreshed or shared.
	 */
	private int index		= 0;				//当前位置
	private String jokeId = null;               //笑话id
	private boolean isFromPush = false;         //是否来自推送
	
	/**
	 * Network callbacks and the adapter only post these codes; all view updates happen here.
	 */
	@SuppressLint("HandlerLeak")
	Handler mHandler		=	new Handler()
							{
								public void handleMessage(Message msg) 
								{
									switch (msg.what) 
									{
									case GET_DATA_SUC:
										//正常加载获取数据
										ShiGuangUtil.d(TAG, "接收数据成功");
										viewPager.setVisibility(View.VISIBLE);
										loading_layout.setVisibility(View.GONE);
										// Success does not refresh the pager directly; it posts
										// CHANGE_CONTENT so the copy into entities happens in one
										// place.
										mHandler.sendEmptyMessage(CHANGE_CONTENT);
										break;
									
									case CHANGE_CONTENT:
										//刷新adapter
										ShiGuangUtil.d(TAG, "index:"+index + ",entities_backUp.size():"+entities_backUp.size());
										// Refreshes only when index points at a stored joke; after
										// the next button clamps index to size, nothing is copied
										// until more jokes arrive.
										if(entities_backUp.size() > index)
										{
											viewPager.setVisibility(View.VISIBLE);
											loading_layout.setVisibility(View.GONE);
											ShiGuangUtil.d(TAG, "刷新adapter");
											// Clear then addAll keeps the adapter's list reference
											// while replacing its content.
											entities.clear();
											entities.addAll(entities_backUp);
											adapter.notifyDataSetChanged();
										}
										break;

									case GET_DATA_FAIL:
										ShiGuangUtil.d(TAG, "到底啦~");
										viewPager.setVisibility(View.VISIBLE);
										loading_layout.setVisibility(View.GONE);
										ShiGuangUtil.makeToast(JokeActivity.this, "到底啦~");
										break;
										
									// Code 5, sent by the adapter when the second-to-last page is
									// built; it asks for the list after the last stored id, with
									// iswebfetch false. The adapter sends it only when entities
									// holds at least two jokes, so entities_backUp, which entities
									// copies, is not empty here.
									case GET_DATA_FAIL+1:
										ShiGuangUtil.d(TAG, "请求数据");
										String url = Constant.HOST + Constant.joke_list +
										entities_backUp.get(entities_backUp.size()-1).getId();
										getData(false,url);
										break;
										
									case FROM_PUSH:
										// Concatenating a null String appends the text "null", so
										// this is the same list request used for a first load,
										// with "null" where an id goes.
										getData(true, Constant.HOST + Constant.joke_list +
										(String)null);
										break;
										
									// Sent by onFail, by a non-zero "ret" and by a reply that can't
									// be read or parsed; hides both the pager and the loading view.
									case Constant.NETWORK_FAIL:
										ShiGuangUtil.d(TAG, "网络不给力啊");
										ShiGuangUtil.makeToast(JokeActivity.this, "网络不给力啊~");
										viewPager.setVisibility(View.GONE);
										loading_layout.setVisibility(View.GONE);
										break;
									
									default:break;
									}
								};
							};
							

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.joke_index);
        
        next 	=(ImageView)  findViewById(R.id.joke_button_next);//下一个
        last 	=(ImageView)  findViewById(R.id.joke_button_last);//上一个
        share	=(ImageView)  findViewById(R.id.joke_button_share);//分享
        
        next.setOnClickListener(this);
        last.setOnClickListener(this);
        share.setOnClickListener(this);
        
        // Records that the joke screen was the last one opened; the editor stays in sharedata for
        // the timestamp written in onDone.
        sharedata = getSharedPreferences("content_update", Context.MODE_PRIVATE).edit();
		sharedata.putString("last_open", "joke");
		sharedata.commit();
        
        entities_backUp= new ArrayList<JokeEntities>();
        entities 		= new ArrayList<JokeEntities>();
        
        viewPager 		= (ViewPager) findViewById(R.id.joke_viewpager);
        // The adapter gets entities, still empty here, and mHandler, through which it asks for
        // more jokes.
        adapter 		= new JokeViewPagerAdapter(entities,this,mHandler);
        viewPager.setAdapter(adapter);
        
        loading_layout	=(RelativeLayout)findViewById(R.id.joke_layout_loading);
        loading_layout.setVisibility(View.VISIBLE);
        
        loading_img=(ImageView)findViewById(R.id.joke_img_loading);
		loading_img.setBackgroundResource(R.anim.loading_animation);
		AnimationDrawable ad = (AnimationDrawable)loading_img.getBackground();
		ad.start();
		 
        Intent intent = getIntent();
        // A push launch is recognized by the "frompush" extra alone; "jokeid" is optional and
        // decides below between the detail and the list request.
        if(intent.getStringExtra("frompush") != null)
        {
        	if(intent.getStringExtra("jokeid") != null)
        	{
        		jokeId = intent.getStringExtra("jokeid");
        	}
        	ShiGuangUtil.d(TAG, "来自推送:"+jokeId);
        	isFromPush = true;
        }
        
        // Push and online starts pass true as iswebfetch; the offline start passes false so the
        // request can be answered from what WebCache already holds.
        if(isFromPush)
        {
        	if(jokeId != null)
        		getData(true, Constant.HOST + Constant.joke_details_content + jokeId);
        	else
        			getData(true, Constant.HOST + Constant.joke_list + (String)null);
        }
        else if(ShiGuangUtil.isNetworkConnected(this))
        		getData(true, Constant.HOST + Constant.joke_list + (String)null);
        else
        {
        	ShiGuangUtil.makeToast(this, "您正在进行离线悦读~");
        	getData(false, Constant.HOST + Constant.joke_list + (String)null);
        }
        
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() 
        {
			@Override
			public void onPageSelected(int position)
			{
				ShiGuangUtil.d(TAG, "onPageSelected"+position);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
				ShiGuangUtil.d(TAG, "onPageScrolled"+position);
				// index follows the page being scrolled, so it tracks swipes as well as button
				// presses.
				if(index != position)
				{
					index = position;
				}

			}
			
			@Override
			public void onPageScrollStateChanged(int state)
			{
				ShiGuangUtil.d(TAG, "onPageScrollStateChanged"+state);
			}
		});
    }
    
    /**
     * 获取对应数据
     * @param iswebfetch 是否跳过缓存
     * @param url 拉取的url
     */
    private void getData(boolean iswebfetch, String url)
    {
    	// The settings, capacity 10 and timeout 10 * 1000, are built and applied again on every
    	// call.
    	WebCache 		cache = WebCache.getInstance(this, Constant.joke_webcache);
		WebCache.Settings _settings = new WebCache.Settings();
		_settings.capacity = 10;
		_settings.timeout = 10 * 1000;
		cache.setup(_settings);
		
		// onDone reads the whole file in 1024-byte chunks, decodes it as UTF-8 and parses it; any
		// read or parse exception posts NETWORK_FAIL, as does onFail.
		WebCache.GetCallback _listener_core = new WebCache.GetCallback() 
		{
			@Override
			public void onDone(String url, File file, Object userData)
			{
				try
				{
					ShiGuangUtil.d(TAG, new String("DONE"));
					FileInputStream fis = new FileInputStream(file);
					byte[] buff = new byte[1024];
					int count = 0;
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					while((count = fis.read(buff)) != -1)
					{
						bytes.write(buff, 0, count);
					}
					fis.close();
					
					String strJson = bytes.toString("UTF-8");
					ShiGuangUtil.d(TAG, strJson);
					JSONObject json = new JSONObject(strJson);
					analyticData(json);
					// After parsing, the time of the first stored joke is saved as
					// "joke_timestamp".
					if(entities_backUp.size() > 0)
					{
						sharedata.putLong("joke_timestamp", entities_backUp.get(0).getTime());
						sharedata.commit();
					}
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
					mHandler.sendEmptyMessage(Constant.NETWORK_FAIL);
				}
			}

			@Override
			public void onFail(String url, int errorCode, Object userData)
			{
				ShiGuangUtil.d(TAG, "拉取数据失败"+url);
				mHandler.sendEmptyMessage(Constant.NETWORK_FAIL);
			}

			@Override
			public void onProgress(String url, int writedSize, Object userData)
			{
				
			}
		};
		ShiGuangUtil.d(TAG, "url:"+url);
		// The last argument is iswebfetch; null is the userData handed back to the callbacks.
		cache.get(url, _listener_core ,null,iswebfetch);
    }
    
    /**
     * 解析数据
     * @param json 待解析的数据
     */
    private void analyticData(JSONObject json)
    {
    	String jsonString = json.toString();
		try 
		{
			// The key checks here search the text of the whole reply, not each object; a reply
			// with no "ret" anywhere posts no message at all.
			if(jsonString.contains("ret"))
			{
				int ret = json.getInt("ret");
				if(ret == 0)
				{
					// "articles" must be tested before "article", because any reply containing
					// "articles" also contains "article"; an empty array posts GET_DATA_FAIL, the
					// end-of-list toast.
					if(jsonString.contains("articles"))
					{
						ShiGuangUtil.d(TAG, "articles");
						JSONArray jsonArray = json.getJSONArray("articles");
						
						if(jsonArray.length() == 0)
						{
							mHandler.sendEmptyMessage(GET_DATA_FAIL);
							return;
						}
						
						for(int i = 0;i<jsonArray.length();i++)
						{
							JokeEntities entity = new JokeEntities();
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							
							// Skips an entry whose id equals the first stored joke's id, such as a
							// pushed joke loaded before its list; only that first element is
							// compared.
							if(jsonString.contains("id"))
							{
								entity.setId(jsonObject.getString("id"));
								if(entities_backUp.size()>0)
								{
									if(jsonObject.getString("id").equals(entities_backUp.get(0).getId()))
									{
										ShiGuangUtil.d(TAG,"id相同");
										continue;
									}
								}
							}
							if(jsonString.contains("time"))
								entity.setTime(jsonObject.getLong("time"));
							if(jsonString.contains("content"))
								entity.setContent(jsonObject.getString("content"));
							entities_backUp.add(entity);
						}
						mHandler.sendEmptyMessage(GET_DATA_SUC);
					}
					else if(jsonString.contains("article"))
					{
						ShiGuangUtil.d(TAG, "article");
						JSONObject jsonObject = json.getJSONObject("article");
						
						JokeEntities entity = new JokeEntities();
						if(jsonString.contains("id"))
							entity.setId(jsonObject.getString("id"));
						if(jsonString.contains("time"))
							entity.setTime(jsonObject.getLong("time"));
						if(jsonString.contains("content"))
							entity.setContent(jsonObject.getString("content"));
						entities_backUp.add(entity);
						mHandler.sendEmptyMessage(GET_DATA_SUC);
						// A single joke is shown first, then FROM_PUSH requests the list after it.
						mHandler.sendEmptyMessage(FROM_PUSH);
					}
				}
				else
				{
					mHandler.sendEmptyMessage(Constant.NETWORK_FAIL);
				}
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			mHandler.sendEmptyMessage(Constant.NETWORK_FAIL);
		}
    }
    
	@Override
	public void onClick(View v) 
	{
		Map<String,String> map = new HashMap<String,String>();
		map.put("uid",IdUtil.getDeviceUniqueId(this));
		
		switch (v.getId())
		{
		case R.id.joke_button_next:
			index ++;
			ShiGuangUtil.d(TAG, "index:"+index+",size:"+entities_backUp.size());
			// Past the last stored joke, index is clamped to size, one beyond the end; e.g. with
			// one joke, index goes from 0 to 1 and, since size is 1, the list is fetched.
			if(index > entities_backUp.size() - 1)//判断是否为最后一个
			{
				index = entities_backUp.size();
				if(entities_backUp.size() == 1)
				{
					getData(true, Constant.HOST + Constant.joke_list + (String)null);
				}
			}
			
			ShiGuangUtil.mtaReportEvent(this, "joke_next", ShiGuangUtil.getProperties(map));
			viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
			mHandler.sendEmptyMessage(CHANGE_CONTENT);
			break;
		
		case R.id.joke_button_last:
			
			ShiGuangUtil.d(TAG, "点击上一条");
			index --;
			// At the first joke the handler returns here, before moving the pager or reporting the
			// event.
			if(index  == -1)
			{
				index = 0;
				ShiGuangUtil.makeToast(JokeActivity.this, "已经是第一条了");
				return;
			}
			
			viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
			ShiGuangUtil.mtaReportEvent(this, "joke_pre", ShiGuangUtil.getProperties(map));
			mHandler.sendEmptyMessage(CHANGE_CONTENT);
			break;
			
		case R.id.joke_button_share:
			ShiGuangUtil.d(TAG, "点击分享");
			share();
			break;

		default:break;
		}
	}
	


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		ShiGuangUtil.d(TAG, "点击硬件"+4+" "+keyCode);
		// The back key runs backBtnClick and still reaches the default handling through
		// super.onKeyDown.
		if(keyCode == KeyEvent.KEYCODE_BACK)//返回键
		{
			ShiGuangUtil.d(TAG, "点击返回键");
			backBtnClick();
		}
		return super.onKeyDown(keyCode, event);
	}



	@Override
	protected void backBtnClick() 
	{
		ShiGuangUtil.d(TAG, "isFromPush:"+isFromPush);
		// After a push launch the main activity is started before the base class handles back.
		if(isFromPush)
		{
			ShiGuangUtil.d(TAG, "返回到首页");
			startActivity(new Intent(this, ShiGuangMainActivity.class));
		}
		super.backBtnClick();
	}



	@Override
	protected void share() 
	{
		//点击分享，分享的图片是随机获取图片集合里的图片
		if(entities_backUp.size() > index)
		{
			Map<String,String> map = new HashMap<String,String>();
			map.put("uid",IdUtil.getDeviceUniqueId(this));
			ShiGuangUtil.mtaReportEvent(this, "joke_share", ShiGuangUtil.getProperties(map));
			
			String internalKey = "picture_detail_002";
			SolidQueue<PictureDetailSolidElement>
			_solidQueue = new SolidQueue<PictureDetailSolidElement>(this, internalKey, 20, null);
			LinkedList<PictureDetailSolidElement> _list = _solidQueue.getQueue();
			String imgUrl ;
			// A random stored picture becomes the share image; with none stored, Constant.joke_img
			// + "1.jpg" is used.
			if(_list.size() > 0)
			{
				Random rd = new Random();
				int i = rd.nextInt(_list.size());
				PictureDetailSolidElement info = _list.get(i);
				imgUrl = info.getUrl();
				ShiGuangUtil.d(TAG, "imgurl:"+imgUrl+","+i);
			}
			else
			{
				imgUrl = Constant.joke_img+"1.jpg";
			}
			
			ShiGuangUtil.share(this, imgUrl, entities_backUp.get(index).getContent(), "哈哈哈", 
			Constant.HOST+Constant.joke_h5+entities_backUp.get(index).getId(),
			"joke", entities_backUp.get(index).getId(), internalKey, null);
		}
		else
		{
			ShiGuangUtil.makeToast(this, "暂无分享内容~");
		}
		// super.share() runs in both branches, including when there is nothing to share.
		super.share();
	}
}
