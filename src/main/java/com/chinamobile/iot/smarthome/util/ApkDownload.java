/*
 * Downloads an APK on a background thread and reports back through a Handler bound to the calling
 * thread, so the listener callbacks run on that thread. doUpdate streams the body into job.apk,
 * placed in external storage when it is mounted and in an app data directory otherwise, and sends
 * a progress message after each read. On any exception doUpdate sends ERROR and returns null.
 * downloadApk sends DOWNLOAD_SUCCESS only for a non-null file, so each failure reaches the
 * listener once.
 */
package com.chinamobile.iot.smarthome.util;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ApkDownload {

	/**
	 * These message codes pass only between doUpdate and the handler built in downloadApk.
	 */
	private static final int REFRESHPROGRESS = 0;
	private static final int ERROR = 1;	
	private static final int DOWNLOAD_SUCCESS = 2;
	

	public static void downloadApk(final String updateURL,final OnProgressListener  onProgressListener){
		Handler handler = new Handler(){
			public void handleMessage(Message msg) {
				switch(msg.what)
				{
					case REFRESHPROGRESS:
						int progress = msg.getData().getInt("progress");
						onProgressListener.downloadProgress(progress);
						break;
					case DOWNLOAD_SUCCESS:
						File file = (File)msg.obj;
						onProgressListener.downloadSuccess(file);
						break;
					case ERROR:
						onProgressListener.downloadError();
						break;
					default:
						onProgressListener.downloadError();
						break;
				}
			}
		};
		new Thread(){
			public void run() {
				if (TextUtils.isEmpty(updateURL)) {
					handler.sendEmptyMessage(ERROR);
				}else{
					final File apkFile = doUpdate(updateURL,handler);
					if(apkFile != null){
						Message msg = handler.obtainMessage();
						msg.obj = apkFile;
						msg.what = DOWNLOAD_SUCCESS;
						handler.sendMessage(msg);
					}
				}
			};
		}.start();
	}
	
	public static File doUpdate(String updateURL,Handler handler) {
		FileOutputStream out = null;
		HttpURLConnection hc = null;
		InputStream in = null;
		File apkFile = null;
		try {
			hc = (HttpURLConnection) new URL(updateURL).openConnection();
			hc.setConnectTimeout(15000);
			in = hc.getInputStream();
			int totalSize = hc.getContentLength();
			int curSize = 0;
			byte[] bytes = new byte[1024];
			int count = 0;
			File updateDir = null;
			// 设备上是否拥有扩展存储，并且可以使用
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				updateDir = new File(Environment.getExternalStorageDirectory().getPath() + "/innervationjob/apk/");
			} else {
				updateDir = new File("/data/data/com.feinno.innervation/apk");
			}
			if (!updateDir.exists()) {
				boolean flag = updateDir.mkdirs();
				if(!flag) {
					LogFactory.e("File", "File mkdirs failed");
				}
			}
			// The file name is the same every time, so a new download replaces the previous file.
			apkFile = new File(updateDir.getPath(), "job.apk");
			if (apkFile.exists()) {
				boolean flag = apkFile.delete();
				if(!flag) {
					LogFactory.e("File", "File delete failed");
				}
			}
			boolean flag = apkFile.createNewFile();
			if(!flag) {
				LogFactory.e("File", "File createNewFile failed");
			}

			// Mode 705 gives the owner full rights on the directory and others read and execute.
			// Mode 604 below lets others read the file, so another process can open the APK.
			Runtime.getRuntime().exec("chmod 705 " + updateDir.getPath());

			// 修改apk权限
			Runtime.getRuntime().exec("chmod 604 " + apkFile.getPath());
			out = new FileOutputStream(apkFile);
			while ((count = in.read(bytes)) != -1) {
				out.write(bytes, 0, count);
				curSize += count;
				// Multiplying by a long keeps large files from overflowing an int: 512000 of
				// 1024000 bytes gives 50.
				int progress = (int) ((curSize * 100L) / totalSize);
				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putInt("progress", progress);
				msg.what = REFRESHPROGRESS;
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(ERROR);
			// Returning null tells downloadApk not to send a success message, since ERROR has
			// already been sent.
			apkFile = null;
		} finally{
			if(out != null){
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(in != null){
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(hc != null){
				hc.disconnect();
			}
		}
		return apkFile;
	}

	public interface OnProgressListener {
		public void downloadProgress(int progress);
		public void downloadError();
		public void downloadSuccess(File file);
	}

}
