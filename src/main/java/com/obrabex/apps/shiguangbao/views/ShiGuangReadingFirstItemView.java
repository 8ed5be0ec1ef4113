/*
 * Holder that inflates the first-item layout of the reading list once and keeps its image and
 * title views, so callers fill them through the getters without searching the layout again.
 */
package com.obrabex.apps.shiguangbao.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrabex.apps.shiguangbao.R;

public class ShiGuangReadingFirstItemView {
	private View view;
	private ImageView image;
	private TextView title;
	
	public View getView() {
		return view;
	}
	public ImageView getImage() {
		return image;
	}
	public TextView getTitle() {
		return title;
	}
	public ShiGuangReadingFirstItemView(Context context) {
		// With no parent given, the layout root's own layout_ attributes are not applied until the
		// view is added to a container.
		view=LayoutInflater.from(context).inflate(R.layout.reading_list_firstitem, null);
		image=(ImageView)view.findViewById(R.id.reading_firstitem_image);
		title=(TextView)view.findViewById(R.id.reading_firstitem_title);
	}
	
	
}
