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

/**
 * Loads bitmaps on a pool thread, trying the soft-reference RAM cache, then local files, then the
 * network. Every hit is reported through mHandler.
 */
public class ImageLoader {

	private static String mSDCachePath;

	/**
	 * The only message what value that mHandler acts on. Others are ignored.
	 */
	private static final int MSG_FIND_IMAGE = 0xC9;

	private Context mContext;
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
		// At most three loads run at once. Further submissions wait in the pool's queue.
		mExecutorSrv = Executors.newFixedThreadPool(nThreads);
		mRamCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>();

		mRamCache.clear();
	}

	public void loadImage(String url, View view, ImageLoadCallback callback) {
		mExecutorSrv.submit(new LoadTask(url, view, callback));
	}

	private Bitmap checkInRam(String url) {
		Bitmap mBmp = null;
		// A soft reference the GC has cleared drops its entry, so the next load goes to disk or
		// the network again.
		SoftReference<Bitmap> mRef = mRamCache.get(url);
		if (mRef != null) {
			mBmp = mRef.get();
			if (mBmp == null) {
				mRamCache.remove(url);
				mBmp = null;
			}
		}
		return mBmp;
	}

	private Bitmap checkInSD(String url) {
		Bitmap mBmp = null;
		if (!Utils.isSDReady()) {
			return null;
		}
		// The argument is used as a local file path, not as a url.
		File mBmpFile = new File(url);
		if (mBmpFile.exists()) {
			mBmp = ImageUtils.getSimplifyBitmap(mBmpFile.getPath(), width,
					height);
			if (mBmp != null) {
				return mBmp;
			}
		}
		return null;
	}

	private static void onFindImage(Message msg) {
		if (msg != null) {
			ImageLoaderInfo mInfo = (ImageLoaderInfo) msg.obj;
			if (mInfo.mCallback != null) {
				mInfo.mCallback.onLoadImageComplete(mInfo.mUrl, mInfo.mView,
						mInfo.mBmp);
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
			Bitmap mBmp;
			String mFileName;
			Message mMessage;
			// Static and rewritten by every task. All tasks compute the same value.
			mSDCachePath = ImageUtils.getBitmapPath() + "original/";
			LogFactory.i("test_showimage", "url = " + mUrl);
			if (Utils.checkURL(mUrl) == false) {
				LogFactory.d("test_showimage", "check url error......");
				return;
			}
			// find in ram cache
			mBmp = checkInRam(mUrl);
			if (mBmp != null) {
				LogFactory.d("test_showimage", "find bitmap in ram [url = "
						+ mUrl + "]");
				mMessage = mHandler.obtainMessage(MSG_FIND_IMAGE,
						new ImageLoaderInfo(mUrl, mView, mBmp, mCallback));
				mHandler.sendMessage(mMessage);
				return;
			}
			// find in ram cache --- END
			// find in sd card
			mFileName = mUrl;
			// Tries the url itself as a local path first, then the last path segment under the
			// cache dir. For example, ".../img/a.jpg" becomes mSDCachePath + "a.jpg".
			if (checkInSD(mFileName) != null) {
				mBmp = checkInSD(mFileName);
			} else {
				mFileName = mSDCachePath
						+ mUrl.substring(mUrl.lastIndexOf("/") + 1);
				mBmp = checkInSD(mFileName);
			}
			LogFactory.i("test_showimage", "mBmp =  " + (mBmp != null));
			if (mBmp != null) {
				if (mRamCache.containsKey(mUrl) == false) {
					mRamCache.put(mUrl, new SoftReference<Bitmap>(mBmp));
				}
				LogFactory.d("test_showimage",
						"find bitmap in sd card [url = " + mUrl + "]");
				mMessage = mHandler.obtainMessage(MSG_FIND_IMAGE,
						new ImageLoaderInfo(mUrl, mView, mBmp, mCallback));
				mHandler.sendMessage(mMessage);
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
				mBmp = BitmapFactory.decodeStream(in);
				if (mRamCache.containsKey(mUrl) == false) {
					mRamCache.put(mUrl, new SoftReference<Bitmap>(mBmp));
				}
				// cache under the same file name the sd card lookup uses; a failed download
				// writes nothing and reports the null bitmap
				if (mBmp != null) {
					new WriteBitmapToFile(mSDCachePath
							+ mUrl.substring(mUrl.lastIndexOf("/") + 1), mBmp).run();
				}
				LogFactory.d("test_showimage",
						"download bitmap from net [url = " + mUrl + "]");
				mMessage = mHandler.obtainMessage(MSG_FIND_IMAGE,
						new ImageLoaderInfo(mUrl, mView, mBmp, mCallback));
				mHandler.sendMessage(mMessage);
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (mBmp != null) {
				mMessage = mHandler.obtainMessage(MSG_FIND_IMAGE,
						new ImageLoaderInfo(mUrl, mView, mBmp, mCallback));
				mHandler.sendMessage(mMessage);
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
			// This constructor quotes illegal characters. The host is passed as the authority, so
			// any port or user info in the url is dropped.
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
		return in;
	}

	private static class WriteBitmapToFile implements Runnable {

		private String mPath;
		private Bitmap mBmp;

		public WriteBitmapToFile(String path, Bitmap bmp) {
			mPath = path;
			mBmp = bmp;
			// Parent directories are created when the task is constructed. A failure is only
			// logged.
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
				// Always written as JPEG at quality 100, whatever the downloaded format was.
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
