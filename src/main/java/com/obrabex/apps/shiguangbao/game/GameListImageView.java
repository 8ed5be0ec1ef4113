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
	
	}
	/**
	 * Width is half the screen minus 2 px, and height keeps a 1.6875 ratio, so a 720 px screen
	 * gives 358 by 212. This needs layout params already set, or getLayoutParams returns null.
	 */
	public void imageSize()
	{
		float width = ShiGuangApplication.screenWidth;
		
		ViewGroup.LayoutParams para;
		para = this.getLayoutParams();
		para.width = (int) (width/2-2);
		double hight = para.width / 1.6875;
		para.height = (int) hight;
		this.setLayoutParams(para);
		
	}
}
