/*
 * Loads a micro thumbnail for an album on a new thread and rotates it by the orientation recorded
 * for the album's first photo. The result reaches the listener through a Handler tied to the
 * calling thread's Looper, so getAblum must be called from a thread that has a Looper.
 */
package com.chinamobile.iot.smarthome.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import com.chinamobile.iot.smarthome.model.AlbumInfo;

public class AblumUtil {

	public static void getAblum(final Context context,final ImageLoader.OnImageLoaderListener listener,
			final AlbumInfo mAlbumInfo) {
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(listener != null){
					System.out.println(msg.obj);
					listener.onImageLoader((Bitmap)msg.obj,"");
				}
			}
		};

		new Thread() {
			@Override
			public void run() {
				Bitmap bitmap = getThumbnails(context, mAlbumInfo);
				Message msg = handler.obtainMessage();
				msg.obj = bitmap;
				handler.sendMessage(msg);
			}
		}.start();
	}
	
	private static Bitmap getThumbnails(Context context ,AlbumInfo mAlbumInfo){
		Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), mAlbumInfo.id,
				MediaStore.Images.Thumbnails.MICRO_KIND, null);
		// This assumes bitList has at least one entry.
		int degree = ImageUtils.readPictureDegree(mAlbumInfo.bitList.get(0).photoPath);
		return ImageUtils.rotateBitmap(bitmap, degree);
	}
}
