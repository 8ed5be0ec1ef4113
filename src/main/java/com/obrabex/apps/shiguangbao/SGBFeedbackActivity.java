/*
 * Sets up the shared feedback screen for this app before its layout is set. It chooses the layout
 * and view ids, turns off image submission, and passes initRequest the HOST + "/feedback.json"
 * endpoint with the install channel, device model and version name. A successful submit shows a
 * confirmation tip. The options menu is inflated but never shown, because the method returns
 * false.
 */
package com.obrabex.apps.shiguangbao;

import android.os.Build;
import android.view.Menu;

import com.obrabex.apps.shiguangbao.component.Constant;
import com.obrabex.libs.common.ui.FeedbackActivity;
import com.obrabex.libs.common.ui.Tip;
import com.obrabex.libs.common.util.ActivityUtil;

import java.util.HashMap;
import java.util.Map;

public class SGBFeedbackActivity extends FeedbackActivity {

	@Override
	protected void beforeSetContentView() {
		setIsSubmitImageBtn(false);
		initResId(R.layout.feedback, 
				R.id.feedback_contact_text, 
				R.id.feedback_msg_text, 
				R.id.sgb_bottom_back_btn,
				R.id.feedback_submit_btn);
		
		Map<String, String> params = new HashMap<String, String>();
		
		String installChannel = String.valueOf(ActivityUtil.getMetaValue(this, "InstallChannel"));
		params.put("channel", installChannel);
		params.put("device", Build.MODEL);
		params.put("version", ActivityUtil.getCurrentVersionName(this));
		
		initRequest(Constant.HOST + "/feedback.json", params);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.sgbfeedback, menu);
		return false;
	}



	@Override
	protected void onSubmitSucc() {
		Tip.show(this, R.string.feedback_submit_succ);
	}

}
