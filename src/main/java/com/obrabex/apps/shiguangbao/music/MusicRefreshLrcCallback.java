/*
 * Two-method callback: one receives a LrcEntity to draw, the other signals exit.
 */
package com.obrabex.apps.shiguangbao.music;

public interface MusicRefreshLrcCallback {
	public void onDrawLrc(LrcEntity lrcEntity);
	public void exitLrc();
}
