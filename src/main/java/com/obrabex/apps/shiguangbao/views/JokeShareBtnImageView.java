/*
 * Sizes the image view as a fraction of the screen width from the application object, recomputed
 * on every measure pass. Its height is a fixed fraction of its own width.
 */
package com.obrabex.apps.shiguangbao.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obrabex.apps.shiguangbao.ShiGuangApplication;

public class JokeShareBtnImageView extends ImageView {
    
    public final String TAG = JokeShareBtnImageView.class.getSimpleName();
    
    public JokeShareBtnImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        this.imageSize();
    }
    
    public void imageSize(){
        float width = ShiGuangApplication.screenWidth;
        ViewGroup.LayoutParams para = this.getLayoutParams();
        // With a screenWidth of 1080, the width is 1066*0.3456 ≈ 368.4, giving 368. The height
        // multiplies the untruncated 368.4 by 0.4396 ≈ 161.95, giving 161.
        para.width = (int)((width - 14)*0.3456);
        para.height = (int)((width - 14)*0.3456*0.4396);
        this.setLayoutParams(para);
    }

}
