package com.chinamobile.iot.smarthome.downloader.image;

import android.graphics.Bitmap;
import android.view.View;

/**
 * save info
 */
public class ImageLoaderInfo {
	
	/**
	 * Carries one result from a pool thread to the handler. onFindImage reads these fields.
	 */
	public String mUrl;
	public View mView;
	public Bitmap mBmp;
	public ImageLoadCallback mCallback;
	
	/**
	 * setup
	 * @param url
	 * @param view
	 * @param bmp
	 */
	public ImageLoaderInfo(String url,View view,Bitmap bmp,ImageLoadCallback callback) {
		mUrl = url;
		mView = view;
		mBmp = bmp;
		mCallback = callback;
	}

}
