package com.obrabex.apps.shiguangbao.game;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obrabex.apps.shiguangbao.ShiGuangApplication;

public class GameListImageView extends ImageView{

	public final String TAG = GameListImageView.class.getSimpleName();
	
	public GameListImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		//确定控件的大小，在测量的时候才有效。
		imageSize();
		// 本次测量就用算出的大小，而不是父控件按旧参数给出的大小
		setMeasuredDimension(getLayoutParams().width, getLayoutParams().height);
	
	}
	/**
	 * Width is half the screen minus 2 px, and height keeps a 1.6875 ratio, so a 720 px screen
	 * gives 358 by 212. This needs layout params already set, or getLayoutParams returns null.
	 * The params are set, which requests another layout, only when the size changes.
	 */
	public void imageSize()
	{
		float width = ShiGuangApplication.screenWidth;
		
		ViewGroup.LayoutParams para;
		para = this.getLayoutParams();
		int oldWidth = para.width, oldHeight = para.height;
		para.width = (int) (width/2-2);
		double hight = para.width / 1.6875;
		para.height = (int) hight;
		if (para.width != oldWidth || para.height != oldHeight) {
			this.setLayoutParams(para);
		}
		
	}
}
