/*
 * Holder that inflates a reading-list row once and keeps its image, title, update time and content
 * views for callers to fill. The image is a ReadingListImageview that sizes itself from the screen
 * width, and the content is a FlowTextView.
 */
package com.obrabex.apps.shiguangbao.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.obrabex.apps.shiguangbao.R;

public class ShiGuangReadingItemView {
	private View view;
	private ReadingListImageview image;
	private TextView title, updateTime;
	private FlowTextView content;
	
	public View getView() {
		return view;
	}
	public ReadingListImageview getImage() {
		return image;
	}
	public TextView getTitle() {
		return title;
	}
	public TextView getUpdateTime() {
		return updateTime;
	}
	public FlowTextView getContent() {
		return content;
	}
	/**
	 * Each cast assumes the layout declares that exact view type under the id; otherwise
	 * construction fails with a ClassCastException.
	 */
	public ShiGuangReadingItemView(Context context) {
		view=LayoutInflater.from(context).inflate(R.layout.reading_list_item, null);
		image=(ReadingListImageview)view.findViewById(R.id.reading_list_image);
		title=(TextView)view.findViewById(R.id.reading_list_title);
		updateTime=(TextView)view.findViewById(R.id.reading_list_updatetime);
		content=(FlowTextView)view.findViewById(R.id.content);
	}
	
	
}
