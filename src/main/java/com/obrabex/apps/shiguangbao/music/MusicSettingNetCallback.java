/*
 * Callback handed to MusicChangeNetworkDialog, which the fragment's MusicModelSettingNet
 * implements.
 */
package com.obrabex.apps.shiguangbao.music;

public interface MusicSettingNetCallback {
	
	public boolean isMusicModel();
	public void musicSettingNet();
	public void musicOnMobileLine();
	public void musicOffLine();
}
