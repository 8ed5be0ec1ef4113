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

public class JokeLastBtnImageView extends ImageView {
    
    public final String TAG = JokeLastBtnImageView.class.getSimpleName();
    
    public JokeLastBtnImageView(Context context, AttributeSet attrs) {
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
        // 14 pixels are subtracted before scaling. With a screenWidth of 1080, the width is
        // 1066*0.3272 ≈ 348.8, giving 348. The height multiplies the untruncated 348.8 by 0.4643 ≈
        // 161.9, giving 161.
        para.width = (int)((width - 14)*0.3272);
        para.height = (int)((width - 14)*0.3272*0.4643);
        this.setLayoutParams(para);
    }

}
