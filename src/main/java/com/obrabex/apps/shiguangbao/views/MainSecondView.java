/*
 * Builds the second home page. getView inflates the layout, routes the reading and
 * recommended-apps tiles to this onClick, posts empty message 6 to the handler when the page
 * number is tapped, and wires the bottom menu to the same fold toggle on the main activity that
 * the first page uses. onClick either opens the reading activity or shows an exchange ad list, and
 * both paths report a page-view event carrying the device id.
 */
package com.obrabex.apps.shiguangbao.views;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.umeng.newxp.controller.ExchangeDataService;
import com.umeng.newxp.view.ExchangeViewManager;
import com.obrabex.apps.shiguangbao.R;
import com.obrabex.apps.shiguangbao.ShiGuangMainActivity;
import com.obrabex.apps.shiguangbao.reading.ShiGuangReading;
import com.obrabex.apps.shiguangbao.util.ShiGuangUtil;
import com.obrabex.libs.common.util.IdUtil;

import java.util.HashMap;
import java.util.Map;

public class MainSecondView implements View.OnClickListener{
	private String TAG = MainSecondView.class.getSimpleName();
	RelativeLayout layout_reading;
	RelativeLayout layout_recommendApplication;
	RelativeLayout pageNum;
	Handler mHandler;
	ShiGuangMainActivity main;
	
	Context context;
	public MainSecondView(Context context,ShiGuangMainActivity main,Handler handler) {
		this.context = context;
		this.main = main;
		this.mHandler = handler;
	}
	public View getView(){
		View view = LayoutInflater.from(context).inflate(R.layout.shiguangsecond, null);
		layout_reading = (RelativeLayout)view.findViewById(R.id.layout_reading);
		layout_recommendApplication = (RelativeLayout)view.findViewById(R.id.layout_recommendapplication);
		pageNum = (RelativeLayout)view.findViewById(R.id.main_second_pagenum);
		layout_recommendApplication.setOnClickListener(this);
		layout_reading.setOnClickListener(this);
		// This listener posts message 6, while the first page's page-number listener posts 12.
		pageNum.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ShiGuangUtil.d(TAG, "点钟第一页");
				mHandler.sendEmptyMessage(6);
				
			}
		});
		
		RelativeLayout bottom_menu = (RelativeLayout) view.findViewById(R.id.main_bottom_menu);
		// While main.move_bottom is set, the tap is ignored. Otherwise it scrolls to
		// bottomMenuHeight when main.fold is true and to 0 when it is not.
		bottom_menu.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                ShiGuangUtil.d(TAG, "点击底部菜单:"+main.move_bottom);
                if(!main.move_bottom){
                    ShiGuangUtil.d(TAG, "onclick,fold:"+main.fold);
                    if(main.fold){
                        main.startScroll(main.bottomMenuHeight, true);
                    }
                    else{
                        main.startScroll(0,true);
                    }
                }
            }
        });
		
		return view;
	}
	@Override
	public void onClick(View v) {
		
		Map<String,String> map = new HashMap<>();
		map.put("uid", IdUtil.getDeviceUniqueId(context));
		switch (v.getId()) {
		case R.id.main_page_number:
			ShiGuangUtil.d(TAG, "点钟第一页");
			mHandler.sendEmptyMessage(6);
			break;
		// Starts the reading activity, then sends the read_pv page-view event and a retention
		// event named reading.
		case R.id.layout_reading:
			Intent intent_reading = new Intent(context, ShiGuangReading.class);
			context.startActivity(intent_reading);
			ShiGuangUtil.mtaReportEvent(context,"read_pv",ShiGuangUtil.getProperties(map));
			
			ShiGuangUtil.retainedReportEvent(context, "reading");
			break;
		// Each tap creates a new ExchangeDataService and ExchangeViewManager to show the ad list.
		// Unlike the reading case, no retention event is sent here.
		case R.id.layout_recommendapplication:
			ExchangeDataService service = new ExchangeDataService();
			
			// 创建 ExchangeViewManager
	        ExchangeViewManager manager = new ExchangeViewManager(context, service);
	        // 添加广告列表
	        manager.addView(7, null);
	        // This puts the uid key again with the same device id, overwriting the value set at
	        // the top of onClick.
	        map.put("uid", IdUtil.getDeviceUniqueId(context));
	        ShiGuangUtil.mtaReportEvent(context,"recommend_pv",ShiGuangUtil.getProperties(map));
			break;

		}
		
	}

}
