/*
 * Sizes an image to the full parent width with a height of three eighths of the screen width,
 * rewriting its layout params on each measure.
 */
package com.obrabex.apps.shiguangbao.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obrabex.apps.shiguangbao.ShiGuangApplication;

public class ReadingHeadImageview extends ImageView {
	public final String TAG = ReadingHeadImageview.class.getSimpleName();
	public ReadingHeadImageview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		imageSize();
	}
	
	public void imageSize(){
		// The division runs first on integers: a 1085-pixel screen gives 135 * 3 = 405 rather than
		// 406.875.
		final int imageHeight=ShiGuangApplication.screenWidth/8*3;
		ViewGroup.LayoutParams para=this.getLayoutParams();
		para.width=ViewGroup.LayoutParams.MATCH_PARENT;
		final float density=ShiGuangApplication.density;
		para.height=imageHeight;
		this.setLayoutParams(para);
	}
}
