/*
 * Feeds the joke ViewPager one inflated page per entry of the list it shares with JokeActivity,
 * which refills that list and calls notifyDataSetChanged. Each page view is its own key object,
 * and building the second-to-last page posts code 5 to the activity's handler so that the next
 * batch is fetched.
 */
package com.obrabex.apps.shiguangbao.joke;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.obrabex.apps.shiguangbao.R;
import com.obrabex.apps.shiguangbao.util.ShiGuangUtil;

import java.util.List;

public class JokeViewPagerAdapter extends PagerAdapter
{
	/**
	 * Same list object as JokeActivity.entities; getCount and creatView read it live.
	 */
	private List<JokeEntities> entities = null;
	private Context context =null;
	private String  TAG     =JokeViewPagerAdapter.class.getSimpleName();
	private Handler mHandler    = null;
	
	public JokeViewPagerAdapter(List<JokeEntities> entities,Context context,Handler mHandler)
	{
		this.entities = entities;
		this.context  = context;
		this.mHandler = mHandler;
	}
	
	@Override
	public int getCount() 
	{	
		return entities.size();
		
	}
	
	@Override
	public int getItemPosition(Object object) 
	{
		// Keeps the PagerAdapter default, POSITION_UNCHANGED, so existing pages are not rebuilt on
		// notifyDataSetChanged; new entries only add pages.
		return super.getItemPosition(object);
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) 
	{	
		return view==object;
	}
	
	@Override
	public void destroyItem(View container, int position, Object object) 
	{
		((ViewPager)container).removeView((View) object);
	}

	@Override
	public Object instantiateItem(View container, int position) 
	{
		// The inflated view is both added to the pager and returned as the key, which is why
		// isViewFromObject compares by identity.
		View  view=creatView(position);
		((ViewPager)container).addView(view, 0);
		return view;
	}
	
	
	/**
	 * 创建笑话视图，接近末尾时通知加载更多
	 */
	@SuppressLint("InflateParams")
	private View creatView(int position)
	{
		ShiGuangUtil.d(TAG, "position:"+position+",entities.size():"+entities.size());
		// With 10 jokes, building position 8 posts 5, JokeActivity's request-data code; with one
		// joke, size()-2 is -1 and nothing is posted.
		if(position == entities.size() - 2)
		{
			mHandler.sendEmptyMessage(0x0005);
		}
		LayoutInflater inflater =(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View  view  = inflater.inflate(R.layout.joke_content, null);
		TextView content= (TextView)view.findViewById(R.id.joke_content);
		content.setText(entities.get(position).getContent());
		
		ShiGuangUtil.d(TAG, "content:"+content.getText());
		
		return view;
	}


}
