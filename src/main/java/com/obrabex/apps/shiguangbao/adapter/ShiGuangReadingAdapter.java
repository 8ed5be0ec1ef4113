/*
 * Binds one reading entry per list row. Each row gets a thumbnail loaded asynchronously from a CDN
 * URL built from the entry's image name, plus the content text, the title, and a relative update
 * time followed by 更新. Row views are recycled through the view tag, which holds a
 * ShiGuangReadingItemView.
 */
package com.obrabex.apps.shiguangbao.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obrabex.apps.shiguangbao.R;
import com.obrabex.apps.shiguangbao.ShiGuangApplication;
import com.obrabex.apps.shiguangbao.component.Constant;
import com.obrabex.apps.shiguangbao.entities.ReadingListEntities;
import com.obrabex.apps.shiguangbao.util.IconUtil;
import com.obrabex.apps.shiguangbao.util.ShiGuangUtil;
import com.obrabex.apps.shiguangbao.views.ShiGuangReadingItemView;

import java.util.List;

public class ShiGuangReadingAdapter extends BaseAdapter{
	int day;
	int hour;
	int minute;
	int month;
	int year;
	private String TAG = ShiGuangReadingAdapter.class.getSimpleName();
	
	Context context;
	private List<ReadingListEntities> entities;

	private IconUtil iconUtil;
	
	public ShiGuangReadingAdapter(Context context, List<ReadingListEntities> entities) {
		this.context = context;
		this.entities = entities;
		this.iconUtil = new IconUtil(context);
		
	}

	@Override
	public int getCount() {
		return entities.size();
	}

	@Override
	public Object getItem(int position) {
		return entities.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ShiGuangReadingItemView readingItemView ;
		
		if (null == convertView) {
			readingItemView = new ShiGuangReadingItemView(context);
			convertView = readingItemView.getView();
			convertView.setTag(readingItemView);
		} else {
			readingItemView = (ShiGuangReadingItemView) convertView.getTag();
		}
		
		final ReadingListEntities readingListEntities = entities.get(position);
		// For an image name n, the URL is Constant.CDN + Constant.reading_list_image + n +
		// ".thumb.jpg". The same string is set as the image view's tag before the load starts.
		String url = Constant.CDN + Constant.reading_list_image +  readingListEntities.getImage() + ".thumb.jpg";
		readingItemView.getImage().setTag(url);
		
		// On screens with a density above 1.5, the content text size is raised to 30; otherwise it
		// keeps whatever size it already has.
		if (ShiGuangApplication.density > 1.5 ) {
			readingItemView.getContent().setTextSize(30);
		}
		
		iconUtil.AsyncSetImg(convertView, readingItemView.getImage(), url,
						R.drawable.readinglist_small_default, Constant.READING_LIST_IMG);
		
		// A null content clears the text, so a recycled row doesn't keep the text it last showed.
		if (null != readingListEntities.getContent()) {
			readingItemView.getContent().setText(readingListEntities.getContent());
		} else {
			readingItemView.getContent().setText("");
		}
		// Colour and gravity are set on every bind, and invalidate requests a redraw so the reused
		// content view shows the new text and settings.
		readingItemView.getContent().setColor(context.getResources().getColor(R.color.reading_list_content));
		readingItemView.getContent().setGravity(10);
		readingItemView.getContent().invalidate();
		
		readingItemView.getTitle().setText(readingListEntities.getTitle());
		// judgeTime receives the update time wrapped by Long.valueOf, and its text is followed by
		// 更新.
		readingItemView.getUpdateTime().setText(ShiGuangUtil.judgeTime(Long.valueOf(readingListEntities.getUpdateTime())) + "更新");
		return convertView;
	}
	

	
	
}
