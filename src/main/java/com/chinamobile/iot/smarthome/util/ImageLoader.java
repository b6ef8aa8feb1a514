/*
 * Loads bitmaps for image views and listeners, and keeps each result in the shared map
 * mMemoryCache, keyed by the plain URL, by URL plus tag, or by album id. Work runs on one of two
 * five-thread pools. Each call builds a Handler on the calling thread, so results are applied to
 * views, passed to listeners and cached on that thread. downBitmap reads a saved file under
 * thumbnail/ or original/ when one exists. Otherwise it fetches the image over HTTP, saves it and
 * compresses a copy, while mURLCache keeps a second thread from fetching the same key at once.
 */
package com.chinamobile.iot.smarthome.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.chinamobile.iot.smarthome.R;
import com.chinamobile.iot.smarthome.application.AndRouterApplication;
import com.chinamobile.iot.smarthome.model.AlbumInfo;
import com.chinamobile.iot.smarthome.secruity.encript.Base64Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageLoader {
	/**
	 * Five-thread pool used by downloadImage(ImageView, String) and getAblum; cancelTask shuts it
	 * down and sets it to null, so the next getThreadPool call creates a fresh pool.
	 */
	private ExecutorService mImageThreadPool = null;
	/**
	 * Scheduled pool used only by the tag-based downloadImage; cancelTask cancels its futures
	 * through mFutureList but does not shut this pool down.
	 */
	private ScheduledExecutorService mScheduledThreadPool = null;
	/**
	 * Every submitted or scheduled future is appended here and none is removed in this class, so
	 * cancelTask walks the whole history.
	 */
	private List<Future> mFutureList = new ArrayList<Future>();
	/**
	 * Holds the imageUrl+tag keys whose download is in progress; in downBitmap, putIfAbsent lets
	 * only the first caller for a key start a download.
	 */
	private ConcurrentHashMap<String, String> mURLCache = new ConcurrentHashMap<String, String>();
	
	//存放添加的listener
	private HashMap<String, OnImageLoaderListener> mListenerMap = new HashMap<String, OnImageLoaderListener>();
	/**
	 * Incremented on each cache miss in the tag-based downloadImage and used only in a log line.
	 */
	private int icount=0;

	public ImageLoader() {
	}

	public ImageLoader(int loadFlag) {
	}

	public interface OnImageLoaderListener {
		void onImageLoader(Bitmap bitmap, String subUrl);
	}

	public interface OnImageDownload {
		void onDownloadSucc(Bitmap bitmap, String subUrl, ImageView imageView);
	}
	
	/**
	 * Creates the pool on the first call; the lock is the ExecutorService class object, which
	 * every ImageLoader instance shares.
	 */
	public ExecutorService getThreadPool() {
		if (mImageThreadPool == null) {
			synchronized (ExecutorService.class) {
				if (mImageThreadPool == null) {
					mImageThreadPool = Executors.newFixedThreadPool(5);
				}
			}
		}
		return mImageThreadPool;
	}
	
	public ScheduledExecutorService getScheduleThreadPool() {
		if (mScheduledThreadPool == null) {
			synchronized (ScheduledExecutorService.class) {
				if (mScheduledThreadPool == null) {
					mScheduledThreadPool = Executors.newScheduledThreadPool(5);
				}
			}
		}
		return mScheduledThreadPool;
	}

	//保存到内存缓存，已有或bitmap为null时不保存
	public void addBitmapToMemoryCache(String subUrl, Bitmap bitmap) {
		// The first bitmap stored for a key stays; later puts for the same key are ignored.
		if (getBitmapFromMemCache(subUrl) == null && bitmap != null) {
			mMemoryCache.put(subUrl, bitmap);
		}
	}
	
	//添加listener
	public void addListener(String subUrl, OnImageLoaderListener listener) {
		// The first listener for a key wins, so a caller must call removeListener before
		// registering a replacement.
		if (!mListenerMap.containsKey(subUrl) && listener != null) {
			mListenerMap.put(subUrl, listener);
		}
	}
	
	//删除listener
	public void removeListener(String subUrl) {
		if(mListenerMap.containsKey(subUrl))
		{
			mListenerMap.remove(subUrl);
		}
	}

	//通过url得到缓存的Bitmap，如果有就返回Bitmap,否则就返回null
	public Bitmap getBitmapFromMemCache(String key) {
		
	    return mMemoryCache.get(key);
	}

	/**
	 * The Handler binds to the calling thread's Looper, so this must be called on a thread that
	 * has one. A hit in mMemoryCache sets the image at once; a miss downloads with an empty tag
	 * and flag 2, which yields the 100x100 thumbnail.
	 */
	public void downloadImage(final ImageView imageView, final String subUrl) {
		Handler handler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				if (imageView != null) {
					if (msg.obj == null) {
						imageView
								.setImageResource(R.drawable.network_unkown);
					} else {
						imageView.setImageBitmap((Bitmap) msg.obj);
					}
				}
				// A null result is not cached because addBitmapToMemoryCache ignores null, so the
				// next call retries the download.
				if (!mMemoryCache.containsKey(subUrl)) {
					addBitmapToMemoryCache(subUrl, (Bitmap) msg.obj);
				}

			};
		};

		Bitmap bitmap = getBitmapFromMemCache(subUrl);
		if (bitmap == null) {
			Future future = getThreadPool().submit(new Runnable() {
				@Override
				public void run() {
					Bitmap bitmap = null;
					try {
						bitmap = downBitmap(subUrl, "", 2);
					} catch (UnsupportedEncodingException e) {
						
						e.printStackTrace();
					}
					// The result goes back through the Handler so that the ImageView is only
					// touched on the thread that created it.
					Message msg = handler.obtainMessage();
					msg.obj = bitmap;
					handler.sendMessage(msg);
				}
			});
			mFutureList.add(future);

		} else {
			if (imageView != null) {
				imageView.setImageBitmap(bitmap);
			}
		}

	}

	/**
	 * Keys for the cache and the listener are subUrl+tag, and the tag, not subUrl, is passed back.
	 * loadFlag 1 builds a 100x100 thumbnail from a local path, 2 and 3 download, and any other
	 * value delivers null, which listeners receive as the error bitmap.
	 */
	public void downloadImage(final String subUrl, final String tag, final int loadFlag) {
		LogFactory.d("test", "lbt test downloadImage subUrl:"+subUrl);
		// The listener is looked up when the result arrives, not when the call is made. A listener
		// added during the delay is still called, and one removed meanwhile is skipped, though the
		// bitmap is still cached.
		Handler handler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				OnImageLoaderListener listener = mListenerMap.get(subUrl+tag);
				if (listener != null) {
					if (msg.obj == null) {
						listener.onImageLoader(AndRouterApplication.errorBitmap,
								tag);
					} else {
						listener.onImageLoader((Bitmap) msg.obj, tag);
					}
				}
				if (!mMemoryCache.containsKey(subUrl+tag)) {
					if (msg.obj != null) {
						addBitmapToMemoryCache(subUrl+tag, (Bitmap) msg.obj);
					}
				}

			};
		};

		Bitmap bitmap = getBitmapFromMemCache(subUrl+tag);
		if (bitmap == null) {
			icount++;
			// Local thumbnails (flag 1) start after 100 ms; every other flag waits 3000 ms before
			// running.
			int delay=3000;
			if(loadFlag==1){
				delay=100;
			} 
			Future future = getScheduleThreadPool().schedule(new Runnable() {
				@Override
				public void run() {
					Bitmap bitmap = null;
					
					if(loadFlag==1){
						bitmap = getImageThumbnail(subUrl,
								100, 100);
					}else if(loadFlag==2||
							loadFlag==3){
						try {
							LogFactory.d("test", "lbt test downloadImage Runnable():"+icount);
							bitmap = downBitmap(subUrl, tag, loadFlag);
						} catch (UnsupportedEncodingException e) {
							
							e.printStackTrace();
						}
					}
					
					Message msg = handler.obtainMessage();
					msg.obj = bitmap;
					handler.sendMessage(msg);
				}
			}, delay,        
					TimeUnit.MILLISECONDS);  
			mFutureList.add(future);

		} else {
			// On a cache hit the listener is called synchronously, before this method returns.
			OnImageLoaderListener listener = mListenerMap.get(subUrl+tag);
			if (listener != null) {
				listener.onImageLoader(bitmap, tag);
			}
		}

	}

	private Bitmap downBitmap(String imageUrl, String tag, int flag) throws UnsupportedEncodingException {
	
		String name = imageUrl.substring(imageUrl.lastIndexOf("/") + 1);
		
		String path = ImageUtils.getBitmapPath() + "thumbnail/";
		if (flag == 2) {
			path = ImageUtils.getBitmapPath() + "thumbnail/";
		} else if (flag == 3) {
			path = ImageUtils.getBitmapPath()+"original/";
		}
		
		name = ImageUtils.getSaveImgName(name);
        File f = new File(path + name);
        if (f.exists()) {
			try {
				if (flag == 2) {
					return getImageThumbnail(path + name,
							100, 100);
		        } else if (flag == 3) {
					return ImageUtils.getBitmap(path + name, "original/");
		        }
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
        } else {
       	 	 // The key is removed on both exit paths below, including after an IOException, so a
       	 	 // failed download can be retried by a later call.
       	 	 if(mURLCache.putIfAbsent(imageUrl+tag, imageUrl+tag) == null){
       	 	 
		         InputStream is = getStream(imageUrl);
                 if (is == null) {
                       mURLCache.remove(imageUrl+tag);
                       return null;
                 } else {
                       // The path is reset to the base because writeFile itself appends
                       // "original/" and the compressed copy goes under "thumbnail/".
                       path = ImageUtils.getBitmapPath();
                       Bitmap bitmap = null;
                       try {
						File file = writeFile(path, name, is);
						bitmap = ImageUtils.bitmapCompress(file,path + "thumbnail/", name, 100);
                         // For flag 3 the compressed thumbnail is dropped and ImageUtils.getBitmap
                         // is called with imageUrl and "original/"; for flag 2 the compressed
                         // bitmap is returned.
                         if (flag == 3) {
                               bitmap = ImageUtils.getBitmap(imageUrl,"original/");
                         }
					} catch (IOException e) {
						e.printStackTrace();
					}
                       mURLCache.remove(imageUrl+tag);
                       return bitmap;
       	 	 	}
       	 	 }
        }
         
        // Reached when the saved file exists but the flag is neither 2 nor 3, after an
        // OutOfMemoryError, or when another thread holds the key.
        return null;
        
	}

	/**
	 * Only the last path segment is Base64-encoded; "dir/a.jpg" becomes "dir/" plus the encoding
	 * of "a.jpg". Returns null if anything fails or the reply is not 200.
	 */
	private InputStream getStream(String imageUrl) {
		InputStream is = null;
		try {
			String name = imageUrl.substring(imageUrl.lastIndexOf("/") + 1);
			StringBuffer url = new StringBuffer(
					imageUrl.substring(0, imageUrl.lastIndexOf("/") + 1));
			url.append(Base64Util.encode(name.getBytes()));
			LogFactory.i("downloadurl", "url = " + url.toString());
			System.out.println("开始下载:" + url.toString());
			URL imgUrl = new URL(url.toString());
			// The multi-argument URI constructor quotes characters that are illegal in a URI path,
			// such as spaces, and no fragment is kept.
			URI imgUri = new URI(imgUrl.getProtocol(), imgUrl.getHost(),
					imgUrl.getPath(), imgUrl.getQuery(), null);
			HttpClient client = new DefaultHttpClient();
			HttpUriRequest request = new HttpGet(imgUri);
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() != 200) {
				return null;
			}
			// BufferedHttpEntity reads the whole body into memory, so the returned stream can be
			// read after the request completes.
			BufferedHttpEntity entity = new BufferedHttpEntity(
					response.getEntity());
			is = entity.getContent();
			System.out.println("下载完成:" + url.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return is;
		
	}

	/**
	 * Writes the stream in 1 KB chunks to path/original/name, deleting any older file first. It
	 * closes both streams on success and asks the media scanner to index the new file; IOException
	 * from any step is passed to the caller.
	 */
	private File writeFile(String path, String name, InputStream is)
			throws IOException {
		byte[] data = new byte[1024];
		int c;
		File dir = new File(path + "original/");
		File file = new File(path + "original/" + name);
		
		Runtime.getRuntime().exec("chmod 705 " + dir.getPath());  
		Runtime.getRuntime().exec("chmod 604 " + file.getPath());  
		
		if (!dir.exists()) {
			boolean flag = dir.mkdirs();
			if(!flag){
				LogFactory.e("File","File mkdirs failed");
			}
		}
		if (file.exists()) {
			boolean flag = file.delete();
			if(!flag){
				LogFactory.e("File","File delete failed");
			}
		}
		boolean flag = file.createNewFile();
		if(!flag){
			LogFactory.e("File","File createNewFile failed");
		}
		FileOutputStream outStream = new FileOutputStream(file);
		while ((c = is.read(data)) != -1) {
			outStream.write(data, 0, c);
		}
		outStream.close();
		is.close();
		AndRouterApplication.appInstance.sendBroadcast(new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
				Uri.parse("file://" + file.getAbsolutePath())));
		return file;
	}

	/**
	 * Gives the same result as getBitmapFromMemCache: the cached bitmap or null.
	 */
	public Bitmap showCacheBitmap(String url) {
		if (getBitmapFromMemCache(url) != null) {
			return getBitmapFromMemCache(url);
		} else {
			return null;
		}
	}

	/**
	 * Plain HashMap read and written by the handlers and the release methods; entries removed by
	 * releaseImage or releaseImageAll are recycled first.
	 */
	public HashMap<String, Bitmap> mMemoryCache = new HashMap<String, Bitmap>();
	/**
	 * Interrupts running tasks with cancel(true); the futures stay in mFutureList and the
	 * scheduled pool keeps running.
	 */
	public synchronized void cancelTask() {
		for (Future future : mFutureList) {
			future.cancel(true);
		}

		if (mImageThreadPool != null) {
			mImageThreadPool.shutdownNow();
			mImageThreadPool = null;
		}
	}
	
	/**
	 * 获取指定大小的缩略图
	 * 
	 */
	private Bitmap getImageThumbnail(String imagePath, int width, int height) {
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, options);
		options.inJustDecodeBounds = false;
		int h = options.outHeight;
		int w = options.outWidth;
		int beWidth = w / width;
		int beHeight = h / height;
		int be = 1;
		if (beWidth < beHeight) {
			be = beWidth;
		} else {
			be = beHeight;
		}
		if (be <= 0) {
			be = 1;
		}
		options.inSampleSize = be;
		bitmap = BitmapFactory.decodeFile(imagePath, options);
		bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height,
				ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		int degree = ImageUtils.readPictureDegree(imagePath);
		bitmap = ImageUtils.rotateBitmap(bitmap, degree);
		return bitmap;
	}

	/**
	 * Recycles every cached bitmap and then clears the map, so any view still showing one of them
	 * holds a recycled bitmap.
	 */
	public void releaseImageAll() {
		if (mMemoryCache.size() <= 0)
			return;
		
		for (String url : mMemoryCache.keySet()) {
			Bitmap bitmap = mMemoryCache.get(url);

			if (bitmap != null) {
				if (!bitmap.isRecycled()) {
					bitmap.recycle();
				}
	    		
			}
		}
		
		mMemoryCache.clear();
		return;
	}

	/**
	 * Recycles and removes only the entry whose key equals imageUrl exactly; tag-based entries
	 * need subUrl+tag.
	 */
	public void releaseImage(String imageUrl) {
		if (mMemoryCache.size() <= 0)
			return;
		if (mMemoryCache.containsKey(imageUrl)) {
			Bitmap bitmap = mMemoryCache.get(imageUrl);
			if (bitmap != null) {
				if (!bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}
			mMemoryCache.remove(imageUrl);
		}

	}

	/**
	 * Caches by album id string and always passes an empty tag. The result is cached only when a
	 * listener was supplied, and a cache hit calls the listener synchronously.
	 */
	public void getAblum(final Context context,  
			final OnImageLoaderListener listener,final AlbumInfo mAlbumInfo) {
		Handler handler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				if (listener != null) {
					listener.onImageLoader((Bitmap) msg.obj,"");
					 addBitmapToMemoryCache(mAlbumInfo.id+"", (Bitmap)msg.obj);
				}

				
			};
		};
		
		Bitmap bitmap = getBitmapFromMemCache(mAlbumInfo.id+"");
		if (bitmap!=null)
		{
			listener.onImageLoader(bitmap,"");	
		}
		else
		{
			Future future = getThreadPool().submit(new Runnable() {
				@Override
				public void run() {
					Bitmap bitmap = getThumbnails(
							context, mAlbumInfo);
					Message msg = handler.obtainMessage();
					msg.obj = bitmap;
					handler.sendMessage(msg);
				}
			});
			mFutureList.add(future);

		}
	}
	
	/**
	 * Gets the MediaStore MICRO_KIND thumbnail for the album id and rotates it by the EXIF degree
	 * of the first photo, so bitList must not be empty.
	 */
	private static Bitmap getThumbnails(Context context, AlbumInfo mAlbumInfo) {
		Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(
				context.getContentResolver(), mAlbumInfo.id,
				MediaStore.Images.Thumbnails.MICRO_KIND, null);
		int rotate = ImageUtils.readPictureDegree(mAlbumInfo.bitList
				.get(0).photoPath);
		bitmap = ImageUtils.rotateBitmap(bitmap,
				rotate);
		return bitmap;

	}
}
