package com.belderel.dominospizza.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import com.belderel.dominospizza.businesslogic.FileCache;
import com.belderel.dominospizza.businesslogic.Utilities;
import com.belderel.dominospizza.core.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads product and coupon images off the UI thread, through the file cache, and sets them on
 * the UI thread. Rows are recycled, so each view remembers the last URL asked for it and a result
 * for an older URL is dropped. Failures are silent: the view keeps what it shows.
 */
public class ImageAdapter {

	private FileCache mFileCache;
	/**
	 * Read and written on the UI thread only. Weak keys let views of closed screens go.
	 */
	private Map<ImageView, String> mLastUrls = new WeakHashMap<ImageView, String>();
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public ImageAdapter(Context context) {
		mFileCache = new FileCache(context);
	}

	/**
	 * An empty URL leaves the view as it is, but still drops a load pending for it.
	 */
	public void displayImage(final String url, final ImageView imageView) {
		mLastUrls.put(imageView, url);
		if (TextUtils.isEmpty(url)) {
			return;
		}
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = loadBitmap(url);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (bitmap != null && url.equals(mLastUrls.get(imageView))) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	/**
	 * Returns null when the image can be neither read from the cache nor downloaded.
	 */
	private Bitmap loadBitmap(String url) {
		File file = mFileCache.getFile(url);
		Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
		if (bitmap != null) {
			return bitmap;
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(Settings.requestTimeout * 1000);
			connection.setReadTimeout(Settings.requestTimeout * 1000);
			InputStream input = connection.getInputStream();
			try {
				OutputStream output = new FileOutputStream(file);
				Utilities.copyStream(input, output);
				output.close();
				bitmap = BitmapFactory.decodeFile(file.getPath());
			} catch (Exception e) {
				// The cache directory cannot be written (external storage on newer systems), so
				// the download is decoded straight away.
				bitmap = BitmapFactory.decodeStream(input);
			}
			input.close();
			connection.disconnect();
		} catch (Exception e) {
			return null;
		}
		return bitmap;
	}
}
