/*
 * Sizes the image view to the shared radio image size from the application object plus a
 * density-scaled margin. It is recomputed on every measure pass, so width and height always stay
 * equal.
 */
package com.obrabex.apps.shiguangbao.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obrabex.apps.shiguangbao.ShiGuangApplication;
import com.obrabex.apps.shiguangbao.component.Constant;
import com.obrabex.apps.shiguangbao.util.ShiGuangUtil;

public class MusicImageViewCDBg extends ImageView {
	private final String TAG = MusicImageViewCDBg.class.getSimpleName();
	private Context ctx = null;
	public MusicImageViewCDBg(Context context, AttributeSet attrs) {
		super(context, attrs);
		ctx = context;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		this.imageSize();
	}

	public void imageSize(){
		float ratio = ctx.getResources().getDisplayMetrics().density;//屏幕密度倍率
		ViewGroup.LayoutParams para = this.getLayoutParams();
		
		// Adding 0.5 before the int cast rounds the dp-to-pixel conversion half-up instead of
		// truncating. For a constant of 10 at density 2.75, 27.5 + 0.5 = 28, where plain
		// truncation would give 27. The same margin is added to both sides.
		para.width = ShiGuangApplication.redioImage + (int)(Constant.music_circle *ratio + 0.5);
		para.height = ShiGuangApplication.redioImage +(int)(Constant.music_circle * ratio + 0.5);
		ShiGuangUtil.d(TAG, TAG+",width * height:"+para.width+" * "+para.height);
		this.setLayoutParams(para);
	}

}
