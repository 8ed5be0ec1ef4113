/*
 * Forces the image view to the pixel size given at construction. After each normal measure pass it
 * overwrites its layout params with the stored width and height. FIT_XY then stretches the
 * drawable to fill that box without keeping its aspect ratio.
 */
package com.obrabex.apps.shiguangbao.views;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

public class CustomSizeImageView extends ImageView {
	
	private int imgWidth = 0;
	private int imgHeight= 0;

	public CustomSizeImageView(Context context,int imgWidth,int imgHeight) {
		super(context);
		this.imgWidth = imgWidth;
		this.imgHeight= imgHeight;
		setScaleType(ImageView.ScaleType.FIT_XY);
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		this.initSize();
	}
	
	/**
	 * Edits the view's current layout params in place. The view must already have params from its
	 * parent, which is the case once it is being measured.
	 */
	public void initSize(){
    	ViewGroup.LayoutParams para = this.getLayoutParams();
    	para.width = imgWidth;
		para.height= imgHeight;
        this.setLayoutParams(para);
    }

}
