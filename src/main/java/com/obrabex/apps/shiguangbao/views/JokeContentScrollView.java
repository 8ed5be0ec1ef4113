/*
 * Sizes the scroll view from the screen dimensions held on the application object. Each measure
 * pass rewrites its layout params and logs the resulting size through the app's debug helper.
 */
package com.obrabex.apps.shiguangbao.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.obrabex.apps.shiguangbao.ShiGuangApplication;
import com.obrabex.apps.shiguangbao.util.ShiGuangUtil;

public class JokeContentScrollView extends ScrollView {
    
    public final String TAG = JokeContentScrollView.class.getSimpleName();

    public JokeContentScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        this.imageSize();
    }
    
    public void imageSize(){
        // 宽度铺满屏幕，高度为屏幕高度的 0.584
        float width =  ShiGuangApplication.screenWidth;
        float height = ShiGuangApplication.screenHeight;
        
        ViewGroup.LayoutParams para = this.getLayoutParams();
        para.width = (int)width;
        // On a 1920-pixel-tall screen this gives 1920*0.584 = 1121.28, which truncates to 1121.
        // The width is the screen width with no scaling.
        para.height = (int)(height*0.584);
        ShiGuangUtil.d(TAG,"para.width:"+para.width+",para.height:"+para.height);
        
        this.setLayoutParams(para);
    }

}
