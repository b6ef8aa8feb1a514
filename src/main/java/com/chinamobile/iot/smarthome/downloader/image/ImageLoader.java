/*
 * Loads bitmaps for views on a pool of three threads, trying in turn a soft-reference memory
 * cache, local storage and finally an HTTP download. Each request becomes a LoadTask. On a hit,
 * the task wraps the url, view, bitmap and callback in an ImageLoaderInfo and posts it through a
 * static Handler, which runs the callback. Downloaded images are saved as JPEG in the cache folder
 * under the url's last path segment, the same name the storage lookup tries, so later loads find
 * them there. Bad urls and downloads while offline end without any callback.
 */
package com.chinamobile.iot.smarthome.downloader.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.chinamobile.iot.smarthome.secruity.encript.Base64Util;
import com.chinamobile.iot.smarthome.util.ImageUtils;
import com.chinamobile.iot.smarthome.util.LogFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageLoader {

	/**
	 * Static and rewritten by every task before use, so all loader instances share one cache
	 * folder.
	 */
	private static String mSDCachePath;

	private static final int MSG_FIND_IMAGE = 0xC9;

	private Context mContext;
	/**
	 * Target size passed to ImageUtils when decoding files from storage.
	 */
	private int width, height;
	private ExecutorService mExecutorSrv;

	/**
	 * to make ram cache
	 */
	private ConcurrentHashMap<String, SoftReference<Bitmap>> mRamCache;

	/**
	 * num of threads
	 */
	private int nThreads = 3;

	public ImageLoader(Context context, int width, int height) {
		mContext = context;
		this.width = width;
		this.height = height;
		mExecutorSrv = Executors.newFixedThreadPool(nThreads);
		mRamCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>();

		mRamCache.clear();
	}

	public void loadImage(String url, View view, ImageLoadCallback callback) {
		// Returns at once; any result arrives later through the callback.
		mExecutorSrv.submit(new LoadTask(url, view, callback));
	}

	private Bitmap checkInRam(String url) {
		Bitmap bmp = null;
		SoftReference<Bitmap> ref = mRamCache.get(url);
		if (ref != null) {
			bmp = ref.get();
			if (bmp == null) {
				// Drops the cleared entry so later lookups go straight to storage.
				mRamCache.remove(url);
			}
		}
		return bmp;
	}

	private Bitmap checkInSD(String url) {
		Bitmap bmp = null;
		if (!Utils.isSDReady()) {
			return null;
		}
		// The argument is a local path here, either the url itself or a file name in the cache
		// folder.
		File bmpFile = new File(url);
		if (bmpFile.exists()) {
			bmp = ImageUtils.getSimplifyBitmap(bmpFile.getPath(), width,
					height);
			if (bmp != null) {
				return bmp;
			}
		}
		return null;
	}

	/**
	 * mHandler is built with no Looper argument, so it is bound to the looper of the thread that
	 * initialized ImageLoader, and callbacks run there rather than on the pool threads.
	 */
	private static void onFindImage(Message msg) {
		if (msg != null) {
			ImageLoaderInfo info = (ImageLoaderInfo) msg.obj;
			if (info.mCallback != null) {
				info.mCallback.onLoadImageComplete(info.mUrl, info.mView,
						info.mBmp);
			}
		}
	}

	/**
	 * handler
	 */
	private static Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_FIND_IMAGE:
				onFindImage(msg);
				break;
			default:
				break;
			}
		}
	};

	private class LoadTask implements Runnable {

		private String mUrl;
		private View mView;
		private ImageLoadCallback mCallback;

		/**
		 * setup
		 * 
		 * @param url
		 * @param view
		 */
		public LoadTask(String url, View view, ImageLoadCallback callback) {
			mUrl = url;
			mView = view;
			mCallback = callback;
		}

		@Override
		public void run() {
			Bitmap bmp;
			String fileName;
			Message message;
			mSDCachePath = ImageUtils.getBitmapPath() + "original/";
			LogFactory.i("test_showimage", "url = " + mUrl);
			// An invalid url ends the task without posting any callback.
			if (Utils.checkURL(mUrl) == false) {
				LogFactory.d("test_showimage", "check url error......");
				return;
			}
			// find in ram cache
			bmp = checkInRam(mUrl);
			if (bmp != null) {
				LogFactory.d("test_showimage", "find bitmap in ram [url = "
						+ mUrl + "]");
				message = mHandler.obtainMessage(MSG_FIND_IMAGE,
						new ImageLoaderInfo(mUrl, mView, bmp, mCallback));
				mHandler.sendMessage(message);
				return;
			}
			// find in ram cache --- END
			// find in sd card
			fileName = mUrl;
			if (checkInSD(fileName) != null) {
				bmp = checkInSD(fileName);
			} else {
				fileName = mSDCachePath
						+ mUrl.substring(mUrl.lastIndexOf("/") + 1);
				bmp = checkInSD(fileName);
			}
			LogFactory.i("test_showimage", "bmp =  " + (bmp != null));
			if (bmp != null) {
				// Keeps an existing reference rather than replacing it.
				if (mRamCache.containsKey(mUrl) == false) {
					mRamCache.put(mUrl, new SoftReference<Bitmap>(bmp));
				}
				LogFactory.d("test_showimage",
						"find bitmap in sd card [url = " + mUrl + "]");
				message = mHandler.obtainMessage(MSG_FIND_IMAGE,
						new ImageLoaderInfo(mUrl, mView, bmp, mCallback));
				mHandler.sendMessage(message);
				return;
			}
			// find in sd card --- END

			if (Utils.isNetworkReady(mContext) == false) {
				LogFactory.d("test_showimage", "no net work......");
				return;
			}
			// download from internet
			try {
				InputStream in = getStream(this.mUrl);
				bmp = BitmapFactory.decodeStream(in);
				if (mRamCache.containsKey(mUrl) == false) {
					mRamCache.put(mUrl, new SoftReference<Bitmap>(bmp));
				}
				// cache under the same file name the sd card lookup uses; a failed download
				// writes nothing and reports the null bitmap
				if (bmp != null) {
					// The writer runs on this pool thread, so the file is written before the
					// callback is posted.
					new WriteBitmapToFile(mSDCachePath
							+ mUrl.substring(mUrl.lastIndexOf("/") + 1), bmp).run();
				}
				LogFactory.d("test_showimage",
						"download bitmap from net [url = " + mUrl + "]");
				message = mHandler.obtainMessage(MSG_FIND_IMAGE,
						new ImageLoaderInfo(mUrl, mView, bmp, mCallback));
				mHandler.sendMessage(message);
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (bmp != null) {
				message = mHandler.obtainMessage(MSG_FIND_IMAGE,
						new ImageLoaderInfo(mUrl, mView, bmp, mCallback));
				mHandler.sendMessage(message);
				return;
			}
			// download from internet --- END
		}
	}

	/**
	 * Downloads the image; the file name part of the url is sent Base64-encoded.
	 */
	private InputStream getStream(String url) {
		InputStream in = null;
		try {
			String fileName = url.substring(url.lastIndexOf("/") + 1);
			String path = url.substring(0, url.lastIndexOf("/") + 1);
			url = path + Base64Util.encode(fileName.getBytes());
			LogFactory.i("downloadurl", "url = " + url);
			System.out.println("开始下载" + ":" + url);
			URL mURL = new URL(url);
			// The multi-argument URI constructor quotes characters in the path and query that are
			// illegal in a URI; any fragment is dropped.
			URI uri = new URI(mURL.getProtocol(), mURL.getHost(),
					mURL.getPath(), mURL.getQuery(), null);
			HttpClient httpClient = new DefaultHttpClient();
			HttpUriRequest request = new HttpGet(
					uri);
			HttpResponse response = httpClient.execute(request);
			// 获得HttpResponse对象对应的HttpEntity
			BufferedHttpEntity entity = new BufferedHttpEntity(response.getEntity());
			in = entity.getContent();
			System.out.println("下载完成" + ":" + url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null when any step throws.
		return in;
	}

	private static class WriteBitmapToFile implements Runnable {

		private String mPath;
		private Bitmap mBmp;

		public WriteBitmapToFile(String path, Bitmap bmp) {
			mPath = path;
			mBmp = bmp;
			// Creates the cache folder up front, so it exists before run opens the file; a failure
			// is only logged.
			File f = new File(path).getParentFile();
			if (f != null && !f.exists()) {
				boolean flag = f.mkdirs();
				if (!flag) {
					LogFactory.e("File", "File make failed");
				}
			}
		}

		@Override
		public void run() {
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(mPath);
				// Always writes JPEG at the highest quality setting, whatever the source format.
				mBmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			}
		}

	}

}
