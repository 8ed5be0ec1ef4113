/*
 * Downloads a game's zip from the CDN, unpacks it into a private app directory, and plays it in a
 * WebView loaded from a loopback HTTP address on GAME_PORT. onCreate prepares the views and paths,
 * then initDate reads the "game_entity" extra and starts the download. UpgradeDownloadListener
 * drives the progress bar and, on success, unzips (unless the game folder already exists) and
 * posts message 1. MyHandler answers by calling loadHtml on the main thread, and loadHtml reveals
 * the game and applies its orientation once the page reaches 100%. The string "<gameId>_<version>"
 * in fileName ties together the zip URL, the unpack folder and the loopback path.
 */
package com.obrabex.apps.shiguangbao.game;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrabex.apps.shiguangbao.BaseActivity;
import com.obrabex.apps.shiguangbao.DBHelper.DBUtil;
import com.obrabex.apps.shiguangbao.R;
import com.obrabex.apps.shiguangbao.ShiGuangApplication;
import com.obrabex.apps.shiguangbao.component.Constant;
import com.obrabex.apps.shiguangbao.util.ShiGuangUtil;
import com.obrabex.apps.shiguangbao.views.GameDownloadProgressBar;
import com.obrabex.libs.common.task.Downloader;
import com.obrabex.libs.webServer.FileServer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class GameDownloadActivity extends BaseActivity {
	private String TAG = GameDownloadActivity.class.getSimpleName();
	private String url = null;
	private String fileName = null;
	private String gameID = null;
	private String version = null;
	private TextView progressText = null;
	private GameDownloadProgressBar mProgressBar;
	private String savePath = null;
	private ImageView btn_back = null;
	private WebView webView = null;
	private String orientation = null;
	private String unzipPath = null;
	private MyHandler mHandler;
	private DBUtil dbUtil = null;
	private GameListEntities entity = null;
	private FileServer fileServer = null;

	/**
	 * Built in onCreate, so it is bound to the main thread's looper; message 1 is the only code
	 * handled, and it triggers loadHtml.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<Activity> mActivity;
		private final GameDownloadActivity gameDownload;
		public MyHandler(GameDownloadActivity gameDownload) {
			mActivity = new WeakReference<Activity>(gameDownload);
			this.gameDownload = gameDownload;
		}

		@Override
		public void handleMessage(Message msg) {
			System.out.println(msg);
			if (mActivity.get() != null) {
				switch (msg.what) {
				case 1:
					ShiGuangUtil.d(gameDownload.TAG, "正在加载html");
					gameDownload.loadHtml();
					break;
				}
			}
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 全屏显示
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.game_download);
		dbUtil = new DBUtil(this);
		mHandler = new MyHandler(this);
		webView = (WebView) findViewById(R.id.game_webview);
		// The WebView and the back button stay hidden until the page's load progress reaches 100
		// in loadHtml.
		webView.setVisibility(View.GONE);
		btn_back = (ImageView) findViewById(R.id.game_download_back);
		btn_back.setVisibility(View.GONE);
		mProgressBar = (GameDownloadProgressBar) findViewById(R.id.game_download_progressbar);
		progressText = (TextView) findViewById(R.id.game_download_progresstext);
		progressText.setText("游戏初始化     0%");
		// A relative path built from the package name and handed unchanged to Downloader as the
		// save location.
		savePath = getPackageName() + "/game/" + "game_zip";
		ShiGuangUtil.d(TAG, "sd:" + ShiGuangApplication.rootDir);
		// getDir creates the private directory if needed; the trailing "/" lets fileName be
		// appended directly to form the game folder path.
		unzipPath = getDir(Constant.DIR_GAME_LOAD, Context.MODE_PRIVATE) + "/";
		ShiGuangUtil.d(TAG, unzipPath);
		// Runs last because the download callbacks use unzipPath, the progress views and mHandler,
		// which are all set above.
		initDate();

		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GameDownloadActivity.this.finish();
			}
		});
	}
	
	/**
	 * Draws the WebView's whole content picture into an ARGB_8888 bitmap of the same size, which
	 * costs 4 bytes per pixel, e.g. about 3.7 MB for 720x1280.
	 */
	private Bitmap captureWebView(WebView webView){
		Picture snapShot = webView.capturePicture();
		Bitmap bmp = Bitmap.createBitmap(snapShot.getWidth(), snapShot.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		snapShot.draw(canvas);
		return bmp;
	}
	
	/**
	 * Shares this game using its thumbnail URL, its introduction and its name, and only once
	 * initDate has set entity.
	 */
	@Override
	protected void share() {
		super.share();
		//組建分享地址
		if (entity!=null) {
		String imageUrl=Constant.CDN+Constant.game_image+entity.getGameId()+".jpg";
		String titleUrl=Constant.HOST+Constant.reading_h5+entity.getGameId();
		ShiGuangUtil.share(this, imageUrl, entity.getGameintroduce(),entity.getGameName(), titleUrl, "game", entity.getGameId(), Constant.GAME_LIST_IMG,null);
		}
	}

	@SuppressWarnings("unchecked")
	private void initDate() {
		entity = (GameListEntities) this.getIntent().getParcelableExtra(
				"game_entity");
		// For gameId "7" and version "3" this gives "7_3", so the zip is
		// ".../widget/games/assets/7_3.zip", it unpacks to unzipPath + "7_3", and it is served at
		// "/7_3/index.html" on the loopback port.
		fileName = entity.getGameId() + "_" + entity.getVersion();
		url = Constant.CDN + Constant.game_download + fileName + ".zip";
		version = entity.getVersion();
		orientation = entity.getOrientation();
		gameID = entity.getGameId();

		if (url != null) {
			download();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		ShiGuangUtil.d(TAG, "屏幕方向切换啦");
	}

	private class UpgradeDownloadListener implements
			Downloader.IDownloadListener {
		@Override
		public void onStart() {
			ShiGuangUtil.d(TAG, "onStart");
		}

		@Override
		public void onProgress(long downloaded, long total) {
			ShiGuangUtil.d(TAG, "downloaded:" + downloaded + ",total:" + total);
			mProgressBar.setMax((int) total);
			mProgressBar.setProgress((int) downloaded);
			if (total != 0) {
				progressText.setText("游戏初始化    "+(int) (((float) downloaded / (float) total) * 100F) + "%");
			}
		}

		@Override
		public void onSuccess(String downloadFile) {
			ShiGuangUtil.d(TAG, "success:" + downloadFile);
			// The bar stops at 99 of 100, so it does not read as complete until the WebView
			// reports its own progress.
			mProgressBar.setMax(100);
			mProgressBar.setProgress(99);
			progressText.setText("正在打开");
			// 已解压过则不再解压；解压失败则不打开游戏，并删掉残缺的目录和压缩包，下次进入时重新下载解压
			File file = new File(unzipPath + fileName);
			// Because && short-circuits, unZip runs only when the game folder is missing; an
			// existing folder goes straight to loading. On failure no message is posted, so the
			// screen stays on "正在打开".
			if (!file.exists() && !unZip(downloadFile, unzipPath)) {
				delete(file);
				new File(downloadFile).delete();
				return;
			}
			mHandler.sendEmptyMessage(1);
		}

		@Override
		public void onPause() {

		}

		@Override
		public void onError(int errCode) {
			ShiGuangUtil.d(TAG, "onError");
		}
	}

	/**
	 * Starts the download of url into savePath by calling run() directly, with
	 * UpgradeDownloadListener receiving the callbacks.
	 */
	private void download() {
		ShiGuangUtil.d(TAG, "url:" + url + ",savePath:" + savePath);
		Downloader downloader = new Downloader(GameDownloadActivity.this, url,
				savePath, new UpgradeDownloadListener());
		downloader.run();
	}

	@SuppressLint("NewApi")
	private void loadHtml() {
		WebSettings settings = webView.getSettings();
		// Scripts, DOM storage and a database path under the private "database" directory let the
		// game page use script storage across launches.
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);

		settings.setDatabaseEnabled(true);
		String dir = this.getApplicationContext()
				.getDir("database", Context.MODE_PRIVATE).getPath();
		settings.setDatabasePath(dir);
		settings.setDomStorageEnabled(true);
		settings.setAllowFileAccess(true);
		int screenDensity = getResources().getDisplayMetrics().densityDpi;
		WebSettings.ZoomDensity zoomDensity = WebSettings.ZoomDensity.MEDIUM;
		// Low density maps to CLOSE and high density to FAR; any other density, such as xhigh
		// (320), keeps the MEDIUM default.
		switch (screenDensity) {
		case DisplayMetrics.DENSITY_LOW:
			zoomDensity = WebSettings.ZoomDensity.CLOSE;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			zoomDensity = WebSettings.ZoomDensity.MEDIUM;
			break;
		case DisplayMetrics.DENSITY_HIGH:
			zoomDensity = WebSettings.ZoomDensity.FAR;
			break;
		}
		settings.setDefaultZoom(zoomDensity);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				ShiGuangUtil.d(TAG, "newProgress:" + newProgress);
				mProgressBar.setMax(100);
				mProgressBar.setProgress(newProgress);
				progressText.setText("游戏初始化   "+newProgress + "%");
				// At 100% the progress views are swapped for the game. An orientation of
				// "vertical" forces portrait and "horizontal" forces landscape, and a null or any
				// other value leaves the orientation unchanged.
				if (newProgress == 100) {
					progressText.setVisibility(View.GONE);
					mProgressBar.setVisibility(View.GONE);
					btn_back.setVisibility(View.VISIBLE);
					webView.setVisibility(View.VISIBLE);
					if (orientation!=null) {
						ShiGuangUtil.d(TAG, "loadurl:orientation:"+orientation);
						if(orientation.equals("vertical")){//竖屏
							//如果当前不是竖屏则切换为竖屏
							if(getRequestedOrientation()!=ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
								setRequestedOrientation(
							            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
							}
				        }else if(orientation.equals("horizontal")){//横屏
				        	//如果当前不是横屏则切换为横屏
				        	if(getRequestedOrientation()!=ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
				        		setRequestedOrientation(
					            	ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				        		}
				        }
					}
				}
				ShiGuangUtil.d(TAG, "newProgress:" + newProgress);
			}
		});

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				ShiGuangUtil.d(TAG, "onPageStarted:" + url);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				ShiGuangUtil.d(TAG, "onPageFinished:" + url);
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
				ShiGuangUtil.d(TAG, "onLoadResource:" + url);
			}
		});
		// 通过本地端口加载已解压的游戏页面
		ShiGuangUtil.d(TAG, "http://127.0.0.1:" + Constant.GAME_PORT + "/" + fileName+ "/index.html");
		// The page is fetched over HTTP on the loopback port rather than from a file path, so it
		// depends on a server on GAME_PORT mapping "/<fileName>/" to the unpacked folder.
		webView.loadUrl("http://127.0.0.1:" + Constant.GAME_PORT + "/" + fileName + "/index.html");
	}

	/**
	 * 解压成功返回true；读写出错返回false，此时目标目录里可能留有解压了一半的文件
	 */
	@SuppressWarnings("resource")
	public boolean unZip(String unZipfileName, String mDestPath) {
		ShiGuangUtil.d(TAG, "开始解压了,解压名字：" + unZipfileName);
		// Ensures that entry names can be appended to the destination path directly.
		if (!mDestPath.endsWith("/")) {
			mDestPath = mDestPath + "/";
		}
		FileOutputStream fileOut = null;
		File file;
		ZipInputStream zipIn = null;
		ZipEntry zipEntry;
		byte[] buf = new byte[1024 * 4];
		int readedBytes;
		try {
			// The canonical path plus a separator keeps a sibling such as ".../app_H5GameCacheX/a"
			// from passing the prefix check against ".../app_H5GameCache".
			String destCanonical = new File(mDestPath).getCanonicalPath() + File.separator;
			zipIn = new ZipInputStream(new BufferedInputStream(
					new FileInputStream(unZipfileName)));
			while ((zipEntry = zipIn.getNextEntry()) != null) {
				file = new File(mDestPath + zipEntry.getName());
				// 跳过会解压到目标目录之外的条目
				if (!file.getCanonicalPath().startsWith(destCanonical)) {
					zipIn.closeEntry();
					continue;
				}
				if (zipEntry.isDirectory()) {
					file.mkdirs();
				} else {
					// 如果指定文件的目录不存在,则创建之
					File parent = file.getParentFile();

					if (!parent.exists()) {
						parent.mkdirs();

					}
					fileOut = new FileOutputStream(file);

					// Copies the current entry in 4 KB chunks until read returns -1 at the end of
					// that entry.
					while ((readedBytes = zipIn.read(buf)) > 0) {
						fileOut.write(buf, 0, readedBytes);
					}
					// Each file is closed after its entry; if an exception is thrown mid-copy, the
					// finally block closes it instead.
					fileOut.close();
				}
				zipIn.closeEntry();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			// 出错时也关闭压缩包和正在写的文件
			try {
				if (fileOut != null) {
					fileOut.close();
				}
				if (zipIn != null) {
					zipIn.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Deletes depth-first because File.delete fails on a non-empty directory. listFiles returns
	 * null for a plain file or a missing path, so those go straight to delete, and the return
	 * values are ignored.
	 */
	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
