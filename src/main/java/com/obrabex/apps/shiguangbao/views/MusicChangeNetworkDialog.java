/*
 * Asks the user how music should get its network. Choosing wifi settings, mobile data or local
 * music calls the matching method on the callback passed in and then closes the dialog. The close
 * button only dismisses. The callback is read during construction, so it must be set before the
 * dialog is created; when it reports music mode, the local-music button is swapped for the close
 * button.
 */
package com.obrabex.apps.shiguangbao.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.obrabex.apps.shiguangbao.R;
import com.obrabex.apps.shiguangbao.music.MusicSettingNetCallback;

public class MusicChangeNetworkDialog extends Dialog implements View.OnClickListener {

	private Button btnSettingWifi = null;
	private Button btnUseMobileNet = null;
	private Button btnLocalMusic = null;
	private Button btnCloseModel = null;
	
	private Context context = null;

	private MusicSettingNetCallback netCallback = null;
	
	public MusicChangeNetworkDialog(Context context, MusicSettingNetCallback settingNetCallback) {
		super(context, R.style.customDialog);
		this.context = context;
		netCallback = settingNetCallback;
		initDialog();
	}

	private void initDialog() {
		setContentView(R.layout.music_change_network);
		// Being cancelable lets the back key dismiss the dialog without calling any callback
		// method.
		setCancelable(true);

		btnSettingWifi = (Button) findViewById(R.id.music_setting_wifi);
		btnUseMobileNet = (Button) findViewById(R.id.music_mobile_network);
		btnLocalMusic = (Button)findViewById(R.id.music_listen_local);
		btnCloseModel = (Button)findViewById(R.id.music_listen_model_close);
		// Only the music-mode case changes visibility here. Otherwise every button keeps the
		// visibility set in the layout XML.
		if(netCallback.isMusicModel()){
			btnLocalMusic.setVisibility(View.GONE);
			btnCloseModel.setVisibility(View.VISIBLE);
		}
		btnSettingWifi.setOnClickListener(this);
		btnUseMobileNet.setOnClickListener(this);
		btnLocalMusic.setOnClickListener(this);
		btnCloseModel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.music_setting_wifi:
			netCallback.musicSettingNet();
			this.dismiss();
			break;
		case R.id.music_mobile_network:
			netCallback.musicOnMobileLine();
			this.dismiss();
			break;
		case R.id.music_listen_local:
			netCallback.musicOffLine();
			this.dismiss();
			break;
		case R.id.music_listen_model_close:
			this.dismiss();
			break;
		}
	}

}
