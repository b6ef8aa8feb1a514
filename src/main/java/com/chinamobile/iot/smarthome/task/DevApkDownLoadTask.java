/*
 * Downloads one APK in the background into a temporary file under
 * CommonData.DOWNLOAD_DEV_APK_PATH, renames it to its final name and opens InstallApkActivity on
 * it. The URL is the first execute argument, and the base name taken from it names both files.
 * Progress percentages and message 4 go to progressHandler; handler only receives a (-1, -1)
 * message when an exception ends the task. Setting isCancel stops the copy loop between reads,
 * deletes the partial file and ends the task as TASK_CANCEL.
 */
package com.chinamobile.iot.smarthome.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.chinamobile.iot.smarthome.InstallApkActivity;
import com.chinamobile.iot.smarthome.common.CommonData;
import com.chinamobile.iot.smarthome.util.LogFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.LinkedList;
import java.util.Queue;

public class DevApkDownLoadTask extends AsyncTask<String, Integer, Integer> {
	private Context context;
	private String mFilePath = "";
	private String downLoadUrl = "";
	private Handler handler;
	private Handler progressHandler;
	public String mFileName;
	/**
	 * download checks this flag before every read; once it is true, the copy stops on the next
	 * pass of the loop.
	 */
	public boolean isCancel = false;
	private static boolean isTasking = false;
	/**
	 * This queue is static, so every task instance shares it. This class only removes its head, in
	 * onPostExecute.
	 */
	public static final Queue<String> DEV_APK_DEV_ID_QUEUE = new LinkedList<String>();
	public DevApkDownLoadTask(Context context, Handler handler, Handler progressHandler) {
		this.context = context;
		this.handler = handler;
		this.progressHandler = progressHandler;
	}

	@Override
	protected Integer doInBackground(String... params) {
		isTasking = true;
		downLoadUrl = params[0];
		int result = CommonData.TASK_SUCCESS;
		try {
			// If the URL has no "." after its last "/", the substring call throws, and the catch
			// below turns that into TASK_FAILED.
			mFileName = getFileNameByUrl(downLoadUrl);
			File updateFile = createDownloadFile();
			LogFactory.i("DownLoadApkTask", "下载地址=" + downLoadUrl);
			File newFile = download(downLoadUrl, updateFile, 0);
			// A null file means the loop saw isCancel, so the partial temporary file is removed.
			if (newFile == null) {
				if (updateFile.exists()) {
					boolean flag = updateFile.delete();
					if (!flag) {
						LogFactory.e("File", "File delete failed");
					}
				}
				result = CommonData.TASK_CANCEL;
			} else {
				String apkPath = CommonData.DOWNLOAD_DEV_APK_PATH + mFileName
						+ ".apk";
				File newFilePath = new File(apkPath);
				// An APK left over from an earlier download with the same name is deleted first,
				// because renameTo may fail when the target already exists.
				if (newFilePath.exists()) {
					boolean flag = newFilePath.delete();
					if (!flag) {
						LogFactory.e("File", "File delete failed");
					}
				}

				boolean flag = newFile.renameTo(newFilePath);
				// If the rename fails, mFilePath keeps pointing at the temporary "downing.apk"
				// file, and that file is still handed to the installer.
				if (flag) {
					newFile = newFilePath;
				}
				mFilePath = newFile.getAbsolutePath();
			}
		} catch (Exception e) {
			LogFactory.i("DownLoadApkTask", "", e);
			// This is called directly rather than through publishProgress, so the (-1, -1) message
			// is sent from the background thread.
			onProgressUpdate(-1,-1);
			result = CommonData.TASK_FAILED;
		}
		return result;
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		isTasking = false;
		// A cancelled download's head was already dropped, and the next one started, by the
		// dialog's cancel; otherwise the head is dropped here and message 4 starts the next.
		if (!isCancel && DEV_APK_DEV_ID_QUEUE.size() > 0) {
			DEV_APK_DEV_ID_QUEUE.remove();
			progressHandler.sendEmptyMessage(4);
		}
		switch (result) {
		case CommonData.TASK_SUCCESS:
			// NEW_TASK is set because context may not be an Activity, and starting an activity
			// from a non-Activity context requires that flag.
			Intent i = new Intent(context, InstallApkActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("filePath", mFilePath);
			context.startActivity(i);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onProgressUpdate(Integer... progresses) {
		super.onProgressUpdate(progresses);
		if (handler != null) {
			Message msg = handler.obtainMessage();
			msg.what = progresses[0];
			msg.arg1 = progresses[1];
			handler.sendMessage(msg);
		}
	}

	private File createDownloadFile() {
		String saveDir = CommonData.DOWNLOAD_DEV_APK_PATH;
		File file = new File(saveDir);
		if (!file.exists()) {
			boolean flag = file.mkdirs();
			if (!flag) {
				LogFactory.e("File", "File mkdirs failed");
			}
		}
		// The temporary name is the base name plus "downing.apk", so "dev" gives "devdowning.apk".
		// Any leftover copy is deleted so the download starts from an empty file.
		File partFile = new File(saveDir + mFileName + "downing.apk");
		if (partFile.exists()) {
			boolean flag = partFile.delete();
			if (!flag) {
				LogFactory.e("File", "File delete failed");
			}
		}
		return new File(saveDir, mFileName + "downing.apk");
	}

	private File download(String downloadUrl, File saveFile, int preProgress) throws MalformedURLException, IOException,
			ProtocolException, FileNotFoundException {
		FileOutputStream fos;
		BufferedInputStream bis;
		HttpURLConnection httpUrl;
		URL url;
		byte[] buf = new byte[1024];
		int len = 0;
		int currProgress = preProgress;
		int endProgress = 0;

		url = new URL(downloadUrl);
		httpUrl = (HttpURLConnection) url.openConnection();
		httpUrl.setAllowUserInteraction(true);
		httpUrl.setConnectTimeout(60000);
		httpUrl.setReadTimeout(20000);
		httpUrl.setRequestProperty("Accept-Charset", "UTF-8");
		httpUrl.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		// Asking for identity encoding keeps the body unencoded, so getContentLength matches the
		// number of bytes actually read.
		httpUrl.setRequestProperty("Accept-Encoding", "identity");
		endProgress = httpUrl.getContentLength();
		bis = new BufferedInputStream(httpUrl.getInputStream());
		fos = new FileOutputStream(saveFile);

		try {
			// A length of -1 (none given, as with chunked replies) reads to the end of the stream.
			while ((endProgress < 0 || currProgress < endProgress)) {
				if (isCancel) {
					bis.close();
					fos.close();
					httpUrl.disconnect();
					return null;
				} else {
					if ((len = (bis.read(buf, 0, 1024))) == -1) {
						break;
					}
					fos.write(buf, 0, len);
					currProgress += len;
					// This is the percentage of the declared length: 51200 of 204800 bytes gives
					// 25. Float arithmetic avoids the int overflow that multiplying by 100 first
					// could cause.
					int loadedSize = (int) ((currProgress * 1.0f / endProgress) * 100);
					Message msg = progressHandler.obtainMessage();
					msg.what = CommonData.DOWNLOAD_APP_PROGRESS;
					msg.arg1 = loadedSize;
					progressHandler.sendMessage(msg);
				}
			}
			// Without a length the percentages are not known; the end is reported as 100.
			if (endProgress < 0) {
				Message msg = progressHandler.obtainMessage();
				msg.what = CommonData.DOWNLOAD_APP_PROGRESS;
				msg.arg1 = 100;
				progressHandler.sendMessage(msg);
			}
		} finally {
			bis.close();
			fos.close();
			httpUrl.disconnect();
		}

		return saveFile;
	}

	public String getFileNameByUrl(String downLoadUrl) {
		int start = downLoadUrl.lastIndexOf("/");
		int end = downLoadUrl.lastIndexOf(".");
		return downLoadUrl.substring(start + 1, end);
	}

}
