/*
 * Maps a file's extension to a MIME type through Android's MimeTypeMap.
 */
package com.chinamobile.iot.smarthome.util;

import android.webkit.MimeTypeMap;

import java.io.File;

public class FileUtil {
	/**
	 * 根据扩展名取文件的MIME类型，未知时为任意类型
	 */
	public static String getMIMEType(File file) {
		String type = null;
		String name = file.getName();
		int index = name.lastIndexOf(".");
		if (index >= 0) {
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
					name.substring(index + 1).toLowerCase());
		}
		if (type == null) {
			type = "*/*";
		}
		return type;
	}
}
