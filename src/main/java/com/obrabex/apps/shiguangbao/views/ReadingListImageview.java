/*
 * Sizes an image to the screen width divided by 1.6, with the height a further 2.23 times smaller,
 * by rewriting its layout params on each measure.
 */
package com.obrabex.apps.shiguangbao.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obrabex.apps.shiguangbao.ShiGuangApplication;

public class ReadingListImageview extends ImageView{
	public final String TAG=ReadingListImageview.class.getSimpleName();
	public ReadingListImageview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		imageSize();
	}
	
	public void imageSize(){
		final float screenWidth=ShiGuangApplication.screenWidth;
		ViewGroup.LayoutParams para=this.getLayoutParams();
		// A 1080-pixel screen gives a width of 675 and a height of 302, each truncated separately
		// from the floating-point result.
		para.width=(int)(screenWidth/1.6);
		para.height=(int)(screenWidth/1.6/2.23);
		this.setLayoutParams(para);
	}
}
