/*
 * Keeps an image square, with a side of half the screen width less 6 pixels, by rewriting its
 * layout params on every measure; a 1080-pixel screen gives 537.
 */
package com.obrabex.apps.shiguangbao.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obrabex.apps.shiguangbao.ShiGuangApplication;

public class NotOpenStarImageView extends ImageView {
	public final String TAG = NotOpenStarImageView.class.getSimpleName();
	public NotOpenStarImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The size measured in this pass comes from super. The new layout params change the view's
		// size in the layout passes that follow.
		imageSize();
	}

	public void imageSize(){
		final float screenWidth=ShiGuangApplication.screenWidth;
		// Needs existing layout params, as it reads them before changing them, so the view must
		// already be inside a parent.
		ViewGroup.LayoutParams para=this.getLayoutParams();
		para.width=(int)((screenWidth-6)/2);
		para.height=para.width;
		this.setLayoutParams(para);
	}
}
