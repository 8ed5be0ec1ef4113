/*
 * Keeps a lyric view in step with a MediaPlayer. Lyrics are parsed on a background thread, from a
 * file path or from a URL ending in ".lrc". The result goes to the Handler, which installs the
 * lyric map on the view, resets its offset, notifies the callback and redraws. init starts a
 * polling thread that, while the player is playing, selects the line for the current position,
 * scrolls by the view's speed and posts an invalidate. The static isStop flag ends the polling
 * loop for every instance at once.
 */
package com.obrabex.apps.shiguangbao.util;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import com.obrabex.apps.shiguangbao.music.LrcEntity;
import com.obrabex.apps.shiguangbao.music.LrcParser;
import com.obrabex.apps.shiguangbao.music.MusicRefreshLrcCallback;
import com.obrabex.apps.shiguangbao.views.MusicIndexLrcTextView;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

public class MusicLrcUtil {

	private final String TAG = MusicLrcUtil.class.getSimpleName();
	/**
	 * Static, so setting it true stops the polling loop of every MusicLrcUtil. init resets it to
	 * false.
	 */
	public static boolean isStop = false;
	private LrcEntity lrcEntity = null;
	private MusicIndexLrcTextView textView = null;
	public MediaPlayer mediaPlayer = null;
	private Thread updateLrcThread = null;
	private MusicRefreshLrcCallback lrcCallback = null;
	private boolean isFirstNetDate = true;
	private final int LRC_UPDATE = 1;
	/**
	 * The Handler binds to the looper of the thread that builds this object, and handleMessage
	 * touches the view, so the object must be created on the UI thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LRC_UPDATE:
				// A null object skips installing lyrics but still redraws. Parse failures send an
				// empty LrcEntity, not null, so the view does get an (empty) lyric map.
				if(msg.obj != null)
				{
					lrcEntity = (LrcEntity) msg.obj;
					textView.setMapsMap(lrcEntity.getLrcMaps());
					textView.setOffsetY(textView.getTextHigh());
					lrcCallback.onDrawLrc(lrcEntity);
				}
				updateLrc();
				break;
			}
		}
	};
	/**
	 * invalidate must run on the UI thread, so the polling thread posts this runnable instead of
	 * calling it directly.
	 */
	Runnable mUpdateResRunnable = new Runnable() {

		public void run() {
			textView.invalidate();
		}
	};
	public MusicLrcUtil(MediaPlayer mediaPlayer,
			MusicIndexLrcTextView textView,
			MusicRefreshLrcCallback lrcCallback) {
		this.lrcCallback = lrcCallback;
		this.textView = textView;
		this.mediaPlayer = mediaPlayer;
	}

	public LrcEntity getLrcEntity() {
		return lrcEntity;
	}

	

	
	public void init() {
		// Only one polling thread runs at a time. Calling init while it is alive does nothing, and
		// isStop is left as it is.
		if (null == updateLrcThread || !updateLrcThread.isAlive()) {
			isStop = false;
			updateLrcThread = new Thread(new UIUpdateThread());
			updateLrcThread.start();
		}
	}

	public void updateLrc() {
		handler.post(mUpdateResRunnable);
	}

	class UIUpdateThread implements Runnable {
		/**
		 * For the first N playing iterations, where N is the number of lyric entries, the loop
		 * runs without sleeping; after that it sleeps 10 ms per iteration. With 3 entries,
		 * iterations 1 to 3 raise index to 3, and iteration 4 clears isFirst and sleeps.
		 */
		private boolean isFirst = true;
		private int index = 0;

		public void run() {
			while (!isStop) {
				try {
					if (null != mediaPlayer) {
						if (mediaPlayer.isPlaying()) {
							// getCurrentPosition returns milliseconds as an int, which is passed
							// to SelectIndex as a long.
							textView.SelectIndex(Long.parseLong((mediaPlayer
									.getCurrentPosition() + "")));
							textView.setOffsetY(textView.getOffsetY()
									- textView.SpeedLrc());
							updateLrc();
							
							if (textView.getMapsMap() != null) {
								if (isFirst
										&& textView.getMapsMap().size() == index) {
									isFirst = false;
								}
								else if (isFirst) {
									index++;
								}
							} else {
								Thread.sleep(10);
							}
							if (!isFirst) {
								Thread.sleep(10);
							}
						}
					}
				} catch (Exception e) {
					// Any exception is printed and the loop goes on with the next iteration.
					e.printStackTrace();
				}
			}
			if(isStop)
			{
				isFirst = true;
				index = 0;
			}
		}
	}

	public void parseLrcFilePath(final String filePath) {
		new Thread(new Runnable() {
			public void run() {
				LrcParser parser = new LrcParser();
				try {
					LrcEntity lrcEntity = parser.parser(filePath);
					sendMsg(lrcEntity);
				} catch (Exception e) {
					sendMsg(new LrcEntity());
					e.printStackTrace();
				}
			}
		}).start();
	}
	public void parseLrcUrl(final String lrcUrl) {
		// The extension check ignores case and surrounding spaces, but the untrimmed URL is the
		// one opened.
		String lrc = lrcUrl.toLowerCase(Locale.getDefault());
		if (lrc.trim().endsWith(".lrc")) {
			new Thread(new Runnable() {
				public void run() {
					LrcParser parser = new LrcParser();

					try {
						URL url = new URL(lrcUrl);
						URLConnection connection = url.openConnection();
						InputStream is = connection.getInputStream();
						LrcEntity lrcEntity = parser.parser(is);
						sendMsg(lrcEntity);

					} catch (Exception e) {
						sendMsg(new LrcEntity());
						e.printStackTrace();
					}
				}
			}).start();
		} else {
			// A URL that is not .lrc still goes through the Handler with an empty entity, so the
			// view is reset and the callback is notified.
			sendMsg(new LrcEntity());
		}

	}
	/**
	 * Puts the entity on the Handler's queue, so lyrics parsed on background threads are installed
	 * on the Handler's thread.
	 */
	public void sendMsg(LrcEntity lrcEntity) {
		Message msg = new Message();
		msg.obj = lrcEntity;
		msg.what = LRC_UPDATE;
		handler.sendMessage(msg);
	}
}
