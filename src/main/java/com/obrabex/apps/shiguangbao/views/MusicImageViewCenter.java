/*
 * Makes the image view square, sized from the shorter screen side held on the application object.
 * It is recomputed on each measure pass and logged.
 */
package com.obrabex.apps.shiguangbao.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obrabex.apps.shiguangbao.ShiGuangApplication;
import com.obrabex.apps.shiguangbao.util.ShiGuangUtil;

public class MusicImageViewCenter extends ImageView {
	private final String TAG = MusicImageViewCenter.class.getSimpleName();
	public MusicImageViewCenter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		this.imageSize();
	}

	public void imageSize(){
		ViewGroup.LayoutParams para = this.getLayoutParams();
		int imgSize;
		// Using the smaller side gives the same size in portrait and landscape. When the sides are
		// equal, the width is used.
		if(ShiGuangApplication.screenHeight >= ShiGuangApplication.screenWidth){
			imgSize = ShiGuangApplication.screenWidth;
		}else{
			imgSize = ShiGuangApplication.screenHeight;
		}
		// On a 1080x1920 screen the shorter side is 1080, and 1080*0.1578125 = 170.4375, which
		// truncates to 170 for both width and height.
		imgSize = (int)(imgSize*0.1578125);
		para.width = imgSize;
		para.height = imgSize;
		ShiGuangUtil.d(TAG,TAG+",---imageSize---width * height:"+para.width+" * "+para.height);
		this.setLayoutParams(para);
	}
}
