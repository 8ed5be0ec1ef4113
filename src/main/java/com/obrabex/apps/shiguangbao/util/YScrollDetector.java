/*
 * Turns scroll gestures into handler messages: each onScroll sends what 3 with arg1 set to the
 * vertical distance, in raw screen pixels, from an anchor point. The anchor is taken on the first
 * onScroll while the public first_down is true, which then clears it; callers set first_down back
 * to true to measure from a new point.
 */
package com.obrabex.apps.shiguangbao.util;

import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class YScrollDetector extends GestureDetector.SimpleOnGestureListener {
    
	private Handler handler;
	private Message msg;
	private String TAG = YScrollDetector.class.getSimpleName();
	private float down_coordinateY = 0;
	
	public boolean first_down = true;
	public YScrollDetector(Handler handler)
	{
		this.handler = handler;
	}
	@Override
	public boolean onDown(MotionEvent e) {
		ShiGuangUtil.d(TAG,"ondown");
		return super.onDown(e);
	}
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		ShiGuangUtil.d(TAG,"onSingleTapConfirmed");
		return super.onSingleTapConfirmed(e);
	}
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		ShiGuangUtil.d(TAG,"onSingleTapConfirmed");
		return super.onSingleTapUp(e);
	}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if(first_down)
		{
			ShiGuangUtil.d(TAG,"down_coordinateY:"+e2.getY());
			down_coordinateY = e2.getRawY();
			first_down = false;
		}
		ShiGuangUtil.d(TAG,"e2.getY():"+e2.getRawY());
		// The detector's incremental distanceY is replaced by the total offset: anchor 500 and
		// current 420 give -80, and super.onScroll receives that value.
		distanceY = e2.getRawY() - down_coordinateY;
		ShiGuangUtil.d(TAG,"distanceY:"+distanceY);
		msg = this.handler.obtainMessage();
		msg.what = 3;
		msg.arg1 = (int) distanceY;
		handler.sendMessage(msg);
		return super.onScroll(e1, e2, distanceX, distanceY);
	}

}
