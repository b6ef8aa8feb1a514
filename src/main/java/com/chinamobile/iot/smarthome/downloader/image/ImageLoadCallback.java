package com.chinamobile.iot.smarthome.downloader.image;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Delivered through ImageLoader's handler rather than the worker thread. bmp can be null after a
 * failed decode.
 */
public interface ImageLoadCallback {
	
	/**
	 * 图片加载完毕
	 * @param url
	 * @param view
	 */
	void onLoadImageComplete(String url,View view,Bitmap bmp);

}
