/*
 * Static facade that sends every image request through one shared ImageLoader, so its cache,
 * listeners and tasks are common to all callers. getImage registers the listener before starting
 * the download.
 */
package com.chinamobile.iot.smarthome.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.chinamobile.iot.smarthome.model.AlbumInfo;

/**
 * 共用一个ImageLoader加载图片，getImage需在主线程调用
 */
public class PicLoad {
	private static ImageLoader mImageLoader = new ImageLoader();

	public static Bitmap showCacheBitmap(String key) {
		return mImageLoader.showCacheBitmap(key);
	}

	public static void getAblum(Context context,
			ImageLoader.OnImageLoaderListener listener, AlbumInfo albumInfo) {
		mImageLoader.getAblum(context, listener, albumInfo);
	}

	public static void getImage(ImageLoader.OnImageLoaderListener listener,
			String url, String tag, int flag) {
		// The listener is keyed by url followed directly by tag, and it is registered before
		// downloadImage so it is in place before the download starts.
		mImageLoader.addListener(url + tag, listener);
		mImageLoader.downloadImage(url, tag, flag);
	}

	public static void cancelTask() {
		mImageLoader.cancelTask();
	}

	public static void releaseImage(String key) {
		mImageLoader.releaseImage(key);
	}

	public static void removeListener(String key) {
		mImageLoader.removeListener(key);
	}
}
