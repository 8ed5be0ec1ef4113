/*
 * Serves as the common base for the app's screens. It logs share clicks, wires the shared bottom
 * back and share buttons, reports to the statistics service on resume and pause, and adds the
 * screen to the exit list when the user goes back. The bottom buttons are looked up again on every
 * resume, so subclasses must have set their content view by then. A static handler is replaced by
 * each activity as it is created, and it shows a share-success toast for message 1 while its
 * weakly held activity is still alive.
 */
package com.obrabex.apps.shiguangbao;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import com.tencent.stat.StatService;
import com.obrabex.apps.shiguangbao.util.ProjExitApp;
import com.obrabex.apps.shiguangbao.util.ShiGuangUtil;
import com.obrabex.libs.common.util.IdUtil;
import com.obrabex.libs.common.util.SwitchLogger;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class BaseActivity extends FragmentActivity {
	
	private String TAG = "BaseActivity";
	protected ImageButton _backBtn = null;
	protected ImageButton _shareBtn = null;
	
	/**
	 * Static and overwritten in every onCreate, so it points at the handler of the most recently
	 * created screen.
	 */
	public static MyHandler  handler=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        handler=new MyHandler(this);  
	}
	
	/**
	 * 每个界面title下面都有分享按钮，所以把分享功能抽离出来
	 */
	protected void share(){
		
		// This only records a share_click event with the device id as uid; no content is shared
		// here.
		Map<String, String> map = new HashMap<String, String>();
        map.put("uid", IdUtil.getDeviceUniqueId(this));
        ShiGuangUtil.mtaReportEvent(this, "share_click", ShiGuangUtil.getProperties(map));
		SwitchLogger.d("BaseActivity","BaseActivity share function called");
	}
	
	public void initBottom(){
		_backBtn = (ImageButton)this.findViewById(R.id.sgb_bottom_back_btn);
		// Both buttons are optional, and layouts without them simply get no listener.
		if(_backBtn != null){
			_backBtn.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// The screen is added to the exit list before it finishes.
					backBtnClick();
					backFinish();
				}
				
			});
		}
		_shareBtn = (ImageButton)this.findViewById(R.id.sgb_bottom_share_btn);
		if(_shareBtn != null){
			_shareBtn.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					share();
				}
				
			});
		}
	}
	
	public void backFinish(){
		finish();
	}
	
	
	protected void backBtnClick(){
		ShiGuangUtil.e(TAG,"backBtnClick添加进删除list");
		ProjExitApp.getInstance().addActivity(this);
	}
	
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
	    if(keyCode == KeyEvent.KEYCODE_BACK ){  
	   	 	ShiGuangUtil.d(TAG,"onKeyDown添加进删除list");
	   	 	ProjExitApp.getInstance().addActivity(this);
	    }
	    return super.onKeyDown(keyCode, event);  
	}
	    
	@Override
	protected void onResume() {
		super.onResume();
		initBottom();
		// Exceptions from the statistics resume call are swallowed, so a statistics failure never
		// stops the screen from resuming.
		try {
			StatService.onResume(this);
		} catch (Exception e) {

		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
	
	/**
	 * The activity is held weakly so a pending message does not keep a finished screen in memory.
	 */
	public static class MyHandler extends Handler {  
        private final WeakReference<Activity> mActivity;  
      
        public MyHandler(BaseActivity activity) {  
            mActivity = new WeakReference<Activity>(activity);  
        }  
          
        @Override  
        public void handleMessage(Message msg) {  
            super.handleMessage(msg);  
            if(mActivity.get()!=null)  
            {  
                switch (msg.what) {  
                case 1:  
                 ShiGuangUtil.makeToast(mActivity.get(), "分享成功");  
                  
                    break;  
                }  
              
            }  
        } 
	}
}
