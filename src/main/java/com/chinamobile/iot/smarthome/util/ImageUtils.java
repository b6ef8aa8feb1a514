/*
 * Manages the local image cache under CommonData.FILEPATH: naming cached files after their URLs,
 * reading them back, saving downscaled JPEG copies and correcting rotation from EXIF. getBitmap
 * names files with getSaveImgName, so the same URL maps to the same file when callers save with
 * that name.
 */
package com.chinamobile.iot.smarthome.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.chinamobile.iot.smarthome.common.CommonData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

	/**
	 * 图片缓存根目录，以"/"结尾，其下有tmp/、thumbnail/、original/
	 */
	public static String getBitmapPath() {
		return CommonData.FILEPATH;
	}

	/**
	 * 保存到本地的文件名：去掉"?"后的参数，文件名中不允许的字符换成"_"
	 */
	public static String getSaveImgName(String name) {
		// Cuts the query: "a.jpg?w=100" becomes "a.jpg".
		int index = name.indexOf("?");
		if (index >= 0) {
			name = name.substring(0, index);
		}
		// Replaces each of \ / : * ? " < > | with "_".
		return name.replaceAll("[\\\\/:*?\"<>|]", "_");
	}

	/**
	 * 读取缓存目录dir下与url(或路径)同名的图片，不存在时返回null
	 */
	public static Bitmap getBitmap(String url, String dir) {
		String name = getSaveImgName(url.substring(url.lastIndexOf("/") + 1));
		File file = new File(getBitmapPath() + dir + name);
		if (!file.exists()) {
			return null;
		}
		return BitmapFactory.decodeFile(file.getPath());
	}

	/**
	 * 把图片压缩到边长不超过size后以JPEG保存为dir+name，并返回压缩后的图片
	 */
	public static Bitmap bitmapCompress(File file, String dir, String name, int size)
			throws IOException {
		Bitmap bitmap = getSimplifyBitmap(file.getPath(), size, size);
		// Undecodable input writes nothing and returns null.
		if (bitmap == null) {
			return null;
		}
		File dirFile = new File(dir);
		if (!dirFile.exists()) {
			// If the folder cannot be made, the FileOutputStream below throws.
			dirFile.mkdirs();
		}
		FileOutputStream fos = new FileOutputStream(new File(dirFile, name));
		try {
			// Quality 100. The bitmap returned is the decoded one, not one read back from the
			// JPEG.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
		} finally {
			// The stream is closed even when compress throws.
			fos.close();
		}
		return bitmap;
	}

	/**
	 * 按比例缩小解码，使图片不超过width x height
	 */
	public static Bitmap getSimplifyBitmap(String path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first pass reads only the size, without pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// Doubles while halving again still stays at or above the target. For 4000x3000 with
		// 1000x1000 the sample goes 2, then 4, then stops since 500 and 375 are both below, giving
		// 1000x750.
		while (options.outWidth / (sample * 2) >= width
				|| options.outHeight / (sample * 2) >= height) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * 读取图片EXIF中的旋转角度
	 */
	public static int readPictureDegree(String path) {
		int degree = 0;
		try {
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			// Flips and other values keep 0, as does a read failure.
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}

	public static Bitmap rotateBitmap(Bitmap bitmap, int degree) {
		if (bitmap == null || degree == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		// Returns a new bitmap, smoothed by the filter flag; the source bitmap is left as it is.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
	}
}
