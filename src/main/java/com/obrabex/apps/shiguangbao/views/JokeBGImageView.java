/*
 * Sizes the image view from the screen width stored on the application object. Every measure pass
 * rewrites its layout params so it spans the full width with a fixed width-to-height ratio.
 */
package com.obrabex.apps.shiguangbao.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obrabex.apps.shiguangbao.ShiGuangApplication;

public class JokeBGImageView extends ImageView {
    
    public final String TAG = JokeBGImageView.class.getSimpleName();
    
    public JokeBGImageView(Context context, AttributeSet attrs) {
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
        para.width = (int)width;
        // For a screenWidth of 1080, 1080/1.4545 ≈ 742.5, and the int cast truncates this to 742.
        para.height = (int)(width/1.4545);
        
        this.setLayoutParams(para);
    }

}
