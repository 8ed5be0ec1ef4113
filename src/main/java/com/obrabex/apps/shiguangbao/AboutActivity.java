/*
 * Shows the about screen: it fills in the installed version name, opens the feedback screen from
 * one button and runs an update check from the other. The check reads the InstallChannel meta
 * value, builds a config URL keyed by that channel, and hands the URL and a callback to an upgrade
 * proxy. The callback leaves completion handling to its base class and shows a latest-version tip
 * when told no newer build exists.
 */
package com.obrabex.apps.shiguangbao;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obrabex.apps.shiguangbao.component.Constant;
import com.obrabex.apps.shiguangbao.upgrade.SGBBaseUpgradeCallback;
import com.obrabex.apps.shiguangbao.upgrade.SGBUpgradeProxy;
import com.obrabex.apps.shiguangbao.util.ShiGuangUtil;
import com.obrabex.libs.common.ui.Tip;
import com.obrabex.libs.common.util.ActivityUtil;
import com.obrabex.libs.common.util.SwitchLogger;

public class AboutActivity extends BaseActivity {


	private static final String LOG_TAG = AboutActivity.class.getSimpleName();
	
	private Button _checkUpdateBtn = null;
	private Button _feedbackBtn = null;
	private TextView _versionName = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		
		// These lookups depend on setContentView having run first; without the about layout they
		// return null and the listener setup below fails.
		_checkUpdateBtn = (Button)this.findViewById(R.id.about_check_update_btn);
		_feedbackBtn = (Button)this.findViewById(R.id.about_feedback_btn);
		_versionName = (TextView)this.findViewById(R.id.about_version_name);
		
		_versionName.setText(ActivityUtil.getCurrentVersionName(this));
		
		initOnClickListener();
	}
	
	private void initOnClickListener(){
		_checkUpdateBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				SwitchLogger.d(LOG_TAG, "check update");
				checkUpdate();		
			}
			
		});
		
		_feedbackBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AboutActivity.this, SGBFeedbackActivity.class);
				startActivity(intent);
			}
			
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.about, menu);
		// Returning false keeps the inflated menu from being shown, so the about menu resource has
		// no visible effect.
		return false;
	}
	
	
	private void checkUpdate(){
		SwitchLogger.d(LOG_TAG, "check upgrade");
		
		// If getMetaValue returns null, String.valueOf yields the text "null", and that text
		// becomes part of the config key.
		String installChannel = String.valueOf(ShiGuangUtil.getMetaValue(this, "InstallChannel"));
		
		// A local subclass lets onLatestVersion reach the enclosing activity for the tip;
		// onComplete only forwards to the base behaviour.
		class SGBAboutUpgradeCallback extends SGBBaseUpgradeCallback{
			public SGBAboutUpgradeCallback(Context context){
				super(context);
			}
			
			@Override
			public void onComplete(int status){
				super.onComplete(status);
			}
			
			@Override
			public void onLatestVersion(){
				Tip.show(AboutActivity.this, R.string.latest_version);
			}
		}
		
		// For example, with channel C102 the request goes to HOST +
		// "/config.json?key=prod.version.android.C102".
		SGBUpgradeProxy proxy = new SGBUpgradeProxy(this, 
			Constant.HOST + "/config.json?key=prod.version.android." + installChannel, 
			new SGBAboutUpgradeCallback(this));
		proxy.check();
	}
}
