/*
 * Resolves an image URL to a Drawable through three tiers. The first is an in-memory map of soft
 * references keyed by URL. The second is a file in a private app directory, named from the URL.
 * The third is an asynchronous download through WebCache. The first two tiers return the drawable
 * at once. The download tier returns null and later hands the result to the caller's ImageCallback
 * through a Handler, caching it in memory on the way.
 */
package com.obrabex.apps.shiguangbao.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import com.obrabex.apps.shiguangbao.component.Constant;
import com.obrabex.libs.webCache.WebCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public class AsyncImageLoader {
	private static final String TAG = AsyncImageLoader.class.getSimpleName();
	/**
	 * Soft references let the runtime reclaim bitmaps under memory pressure. A cleared entry stays
	 * in the map and lookup falls through to the file tier.
	 */
	private HashMap<String, SoftReference<Drawable>> imageCache;
	private String path = "";
	private Context context;

	public AsyncImageLoader(Context activity) {
		// getDir creates the directory if it is missing, and the trailing slash lets file names be
		// appended directly.
		path = activity.getDir(Constant.DIR_IMG_LOAD,
				Context.MODE_WORLD_READABLE)
				+ "/";
		imageCache = new HashMap<String, SoftReference<Drawable>>();
		this.context = activity;
	}

	public Drawable loadDrawable(final String imageUrl,
			final ImageCallback imageCallback, final String saveName) {
		ShiGuangUtil.d(TAG, "loaddrawable");
		if (imageCache.containsKey(imageUrl)) {
			SoftReference<Drawable> softReference = imageCache.get(imageUrl);
			Drawable drawable = softReference.get();
			if (drawable != null) {
				return drawable;
			}
		}
		String imgName = getImgName(imageUrl);
		// decodeFile returns null for a missing or undecodable file, which is what sends the call
		// down the download path.
		Bitmap bitmap = BitmapFactory.decodeFile(new StringBuilder()
				.append(this.path).append(imgName).toString());
		if (bitmap != null) {
			Drawable drawable = new BitmapDrawable(bitmap);
			imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
			ShiGuangUtil.d(TAG, drawable.toString());
			return drawable;
		} else {
			// delivers the downloaded drawable back on the calling thread
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message message) {
					imageCallback.imageLoaded((Drawable) message.obj, imageUrl);
				}
			};
			if (imageUrl != null) {
				// Each saveName selects its own WebCache instance, and its settings are applied
				// again on every cache miss.
				WebCache mWebCache = WebCache.getInstance(context, saveName);
				WebCache.Settings mSettings = new WebCache.Settings();
				mSettings.capacity = 100;
				mWebCache.setup(mSettings);
				WebCache.GetCallback getCallback = new WebCache.GetCallback() {
					@Override
					public void onProgress(String url, int process,
							Object handle) {
					}

					@Override
					public void onFail(String url, int reason, Object handle) {
						// A failure is only logged and the ImageCallback is never called, so
						// callers keep whatever placeholder they set.
						ShiGuangUtil.d(TAG, new String("NOT FOUND, reason = "
								+ reason));
					}

					@Override
					public void onDone(String url, File file, Object handle) {
						ShiGuangUtil.d(TAG, "ondone");
						try {
							InputStream is = new FileInputStream(file);
							// createFromStream returns null for data it can't decode, and that
							// null is cached and passed to the callback just like a real drawable.
							Drawable drawable = Drawable.createFromStream(is, "src");
							is.close();

							imageCache.put(imageUrl, new SoftReference<Drawable>(
									drawable));
							// onDone may run off the caller's thread, so the drawable travels as
							// the message object to handleMessage, which runs on the Handler's
							// looper.
							Message message = handler.obtainMessage(0, drawable);
							handler.sendMessage(message);

						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				};
				ShiGuangUtil.d(TAG, "imageUrl:" + imageUrl);
				mWebCache.get(imageUrl, getCallback, null, false);

			}
		}
		// A null return means either a download has started and the callback will follow, or the
		// URL was null.
		return null;
	}

	/**
	 * Fetches synchronously on the calling thread. It returns null if the URL is malformed, the
	 * connection fails or the content is empty.
	 */
	public static Drawable loadImageFromUrl(String url) {
		InputStream i = null;
		try {
			URL m = new URL(url);
			Object object = m.getContent();
			if (object != null) {
				i = (InputStream) object;

			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Drawable d = null;

		if (i != null) {
			d = Drawable.createFromStream(i, "src");
			try {
				i.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return d;
	}

	/**
	 * mkdir creates only the last directory level. The drawable must be a BitmapDrawable, and any
	 * other type throws ClassCastException, which the catch-all absorbs. PNG is lossless, so the
	 * quality value 60 has no effect.
	 */
	private void saveImgFile(Drawable drawable, String path, String imgName) {
		File dir = new File(path);

		if (!dir.exists()) {
			dir.mkdir();

		}
		File imgFile = new File(dir, imgName);

		try {
			imgFile.createNewFile();
			FileOutputStream fos;

			fos = new FileOutputStream(imgFile);
			BitmapDrawable bd = (BitmapDrawable) drawable;
			Bitmap bm = bd.getBitmap();
			bm.compress(Bitmap.CompressFormat.PNG, 60, fos);
			fos.flush();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String getImgName(String url) {
		String tempName;
		if (url.contains("/")) {
			String jpgName = url.substring(url.lastIndexOf("/") + 1);
			String dirName = url.substring(0, url.lastIndexOf("/"));
			dirName = dirName.substring(dirName.lastIndexOf("/") + 1);

			tempName = dirName + jpgName;

		} else {
			tempName = url;
		}
		if (tempName.indexOf(".jpg") == -1 && tempName.indexOf(".png") == -1) {
			tempName += ".jpg";
		}

		return tempName;
	}

	/**
	 * The drawable passed in can be null when the downloaded file could not be decoded.
	 */
	public interface ImageCallback {

		public void imageLoaded(Drawable imageDrawable, String imageUrl);

	}
}
