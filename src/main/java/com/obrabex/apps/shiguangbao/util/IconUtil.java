/*
 * Binds images to views through one shared AsyncImageLoader. Each method sets the view at once
 * from a cached drawable or a default resource. It also passes a callback that updates the view
 * when a download finishes. The variants differ in how they use the result: rounded corners with
 * radius 5, lookup by URL tag inside a parent view, fit-to-bounds scaling, logging only, or
 * setting the drawable even when it is null. getImageDrawable separately decodes a local file into
 * a BitmapDrawable.
 */
package com.obrabex.apps.shiguangbao.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.obrabex.libs.common.util.BitmapUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class IconUtil {
	private final String TAG = IconUtil.class.getSimpleName();

	/**
	 * Each IconUtil has its own loader, so the in-memory cache is shared only by calls on the same
	 * instance.
	 */
	private AsyncImageLoader asyncImageLoader;
	private Context activity;

	public IconUtil(Context activity) {

		this.activity = activity;
		asyncImageLoader = new AsyncImageLoader(activity);
	}

	public void AsyncSetRoundImg(final ImageView icon, String icon_url,
			final int defualt, final String imagename) {

		// imagename is passed through as the WebCache instance name for the download.
		Drawable cacheImage = asyncImageLoader.loadDrawable(icon_url,
				new AsyncImageLoader.ImageCallback() {

					@Override
					public void imageLoaded(Drawable imageDrawable,
							String imageUrl) {
						if (imageDrawable != null) {

							icon.setImageDrawable(
									BitmapUtil.toRoundCorner(imageDrawable, 5));
						} else {
							// A null drawable means the downloaded file could not be decoded, so
							// the default resource is shown, rounded the same way.
							icon.setImageDrawable(BitmapUtil.toRoundCorner(
									activity, defualt, 5));
						}
					}
				}, imagename);
		// On a cache miss the rounded default shows until the callback replaces it. If the
		// download fails the callback never fires and the default stays.
		if (cacheImage != null) {
			icon.setImageDrawable(BitmapUtil.toRoundCorner(cacheImage, 5));
		} else {
			icon.setImageDrawable(BitmapUtil.toRoundCorner(activity, defualt, 5));
		}
	}

	/**
	 * The caller must tag the target ImageView with icon_url somewhere inside view, because the
	 * callback finds it through that tag rather than through icon.
	 */
	public void AsyncSetImg(final View view, final ImageView icon,
			final String icon_url, final int defualt, final String imagename) {
		ShiGuangUtil.d(TAG, "url:" + icon_url);

		Drawable cacheImage = asyncImageLoader.loadDrawable(icon_url,
				new AsyncImageLoader.ImageCallback() {

					@Override
					public void imageLoaded(Drawable imageDrawable,
							String imageUrl) {
						// the target view is looked up by its url tag, so a recycled view is skipped
						ImageView imageView = (ImageView) view
								.findViewWithTag(icon_url);
						ShiGuangUtil.d(TAG, "imageView:" + imageView + ",imageDrawable:" + imageDrawable);
						// If the tag is no longer found or the drawable is null, nothing changes
						// and the default set below stays visible.
						if (imageView != null && imageDrawable != null ) {
							imageView.setScaleType(ImageView.ScaleType.FIT_XY);
							imageView.setImageDrawable(imageDrawable);
								
						}
					}

				}, imagename);

		if (cacheImage != null) {
			// A cache hit goes straight to icon without the tag check and without FIT_XY, so its
			// scaling can differ from a downloaded image.
			icon.setImageDrawable(cacheImage);
		} else {
			icon.setImageResource(defualt);
		}
	}

	public void AsyncSetImg(final ImageView icon, final String icon_url,
			final int defualt, final String imagename) {
		ShiGuangUtil.d(TAG, "imageurl:" + icon_url);

		Drawable cacheImage = asyncImageLoader.loadDrawable(icon_url,
				new AsyncImageLoader.ImageCallback() {

					@Override
					public void imageLoaded(Drawable imageDrawable,
							String imageUrl) {
						// FIT_XY is set only on the download path, so a cache hit keeps the view's
						// own scale type.
						icon.setScaleType(ImageView.ScaleType.FIT_XY);
						ShiGuangUtil.d(TAG, "imageurl:" + icon_url);
						ShiGuangUtil.d(TAG, "头部view高度" + icon.getWidth());
						if (imageDrawable != null) {
							ShiGuangUtil.d(TAG, "imageDrawable不为空");
							icon.setImageDrawable(imageDrawable);

						} else {
							ShiGuangUtil.d(TAG, "imageDrawable为空");
							icon.setImageResource(defualt);
						}
					}
				}, imagename);
		if (cacheImage != null) {
			ShiGuangUtil.d(TAG, "cacheimage不为空");
			icon.setImageDrawable(cacheImage);
		} else {
			ShiGuangUtil.d(TAG, "cacheimage为空");
			icon.setImageResource(defualt);
		}
	}

	/**
	 * Prefetches with no view, warming the memory cache and WebCache so later calls for the same
	 * URL can hit the cache.
	 */
	public void AsyncSetImg(String icon_url, String imagename) {
		ShiGuangUtil.d(TAG, "imageurl:" + icon_url);

		Drawable cacheImage = asyncImageLoader.loadDrawable(icon_url,
				new AsyncImageLoader.ImageCallback() {

					@Override
					public void imageLoaded(Drawable imageDrawable,
							String imageUrl) {
						

							ShiGuangUtil.d(TAG,
									"静默下载图片成功");

						
					}
				}, imagename);
		if (cacheImage != null) {
			ShiGuangUtil.d(TAG, "cacheimage不为空");
			
		} else {
			ShiGuangUtil.d(TAG, "cacheimage为空");
		}
	}
	public void AsyncSetImg(final ImageView imgv, String icon_url,
			String imagename) {
		Drawable cacheImage = asyncImageLoader.loadDrawable(icon_url,

		new AsyncImageLoader.ImageCallback() {

			@Override
			public void imageLoaded(Drawable imageDrawable, String imageUrl) {

				// No default is used here, so a null drawable clears the image. On a cache miss
				// the view keeps its current image until this runs.
				imgv.setImageDrawable(imageDrawable);

			}
		}, imagename);
		if (cacheImage != null) {
			imgv.setImageDrawable(cacheImage);
		}

	}

	/*
	 * 获取drawable
	 */
	public BitmapDrawable getImageDrawable(String path) throws IOException {
		// Returns null when the file does not exist. Read errors propagate as IOException.
		File file = new File(path);
		if (file.exists()) {
			byte[] data;
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			// A one-byte buffer reads the file a byte at a time, and the whole file is collected
			// in memory before decoding.
			byte[] bt = new byte[1];
			InputStream in = new FileInputStream(file);
			int length = in.read(bt);
			while (length != -1) {
				outStream.write(bt, 0, length);
				length = in.read(bt);
			}
			in.close();
			data = outStream.toByteArray();
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

			BitmapDrawable bd = new BitmapDrawable(bitmap);
			return bd;
		}
		return null;

	}
}
