/*
 * Uploads one image from a queue shared by every instance through an HTTP POST on a background
 * thread, then either asks for an upload URL for the next queued file or signals that uploading is
 * over. Each run removes its own entry from the static queue and reports the outcome through
 * toasts posted to the application's main-thread handler. On a local router link the raw file
 * bytes form the whole body; otherwise they are wrapped in a multipart/form-data part. On a 2G
 * network the image is first downsampled into a temporary JPEG, which the finally block deletes.
 */
package com.chinamobile.iot.smarthome.runnable;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.Toast;

import com.chinamobile.iot.smarthome.application.AndRouterApplication;
import com.chinamobile.iot.smarthome.common.CommonData;
import com.chinamobile.iot.smarthome.model.UploadFile;
import com.chinamobile.iot.smarthome.protocol.ELiveCommand;
import com.chinamobile.iot.smarthome.protocol.ProtocolEngine;
import com.chinamobile.iot.smarthome.protocol.data.ProtocolData;
import com.chinamobile.iot.smarthome.util.DataUtils;
import com.chinamobile.iot.smarthome.util.ImageUtils;
import com.chinamobile.iot.smarthome.util.LogFactory;
import com.chinamobile.iot.smarthome.util.NetWorkUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONObject;

public class ImageUploadThread extends Thread{

	private ProtocolEngine mProtocolEngine;
	/**
	 * Static, so every upload thread reads and removes entries from the same queue; continueNext
	 * peeks at its head without removing it, and the thread that uploads that entry later removes
	 * it.
	 */
	private static Queue<UploadFile> uploadQueue = new LinkedList<UploadFile>();
	private UploadFile ufile = null;
	private HttpURLConnection httpConn = null;
	private DataOutputStream mOut = null;
	private InputStream is = null;
	private ByteArrayOutputStream bos = null;
	private BufferedInputStream buffIn = null;
	private String lineEnd = "\r\n";
	private String twoHyphens = "--";
	private String boundary = "---------------------------293342587424372";
	private String mUrl;
	private boolean isInside = false;
	private File tranFile;
	
	public ImageUploadThread(UploadFile uploadFile){
		mProtocolEngine = ProtocolEngine.getInstance();
		ufile = uploadFile;	
	}
	
	@Override
	public void run() {
		boolean isCompressFile = false;
		try {
			// A tranCount of 1 or more makes the file count as already tried: it is removed,
			// reported as failed, and never sent again.
			if(ufile.tranCount >= 1){
				if(uploadQueue.size() > 0){
					uploadQueue.remove(ufile);
					notifyResult(false, ufile.fileName, null);
				}
				
				if(uploadQueue.size() > 0){
					continueNext();
				}else{
					
					AndRouterApplication.appInstance.mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(AndRouterApplication.appInstance, "文件上传已结束", 3000).show();
							AndRouterApplication.appInstance.sendBroadcast(new Intent("com.chinamobile.iot.smarthome.UPLOAD_FINISH"));
						}
					});
				}
				return;
			}
			mUrl = ufile.url;
			
			// isInside later decides between a raw body (local link) and a multipart body.
			if(ProtocolData.getInstance().routerData.linkStatus == CommonData.LOCAL_LINE){
				isInside = true;
			}else{
				isInside = false;
			}
			tranFile = new File(ufile.filePath);
			if (tranFile.exists()) {
				
				//网络类型为2时先压缩图片再上传
				if(NetWorkUtil.checkNetType(AndRouterApplication.appInstance) == NetWorkUtil.TYPE_2G){
					// The limit is 1 MiB; getCompressedFile returns a temporary copy, so
					// isCompressFile marks it for deletion in finally.
					tranFile = getCompressedFile(tranFile, 1024*1024);
					isCompressFile = true;
					
				}else{
					//内网下文件大于6M时不上传
					if(tranFile.length()>6*1024*1024 && ProtocolData.getInstance().routerData.linkStatus == CommonData.LOCAL_LINE){
						uploadQueue.remove(ufile);
						DataUtils.showToast(tranFile.getName()+" 过大，无法上传!");
						continueNext();
						return;
					}
				}
				

				buffIn = new BufferedInputStream(new FileInputStream(tranFile));
				
				URL url = new URL(mUrl);
				httpConn = (HttpURLConnection) url.openConnection();

				//禁用Keep-Alive
				System.setProperty("http.keepAlive", "false");
				
				httpConn.setDoInput(true);
				httpConn.setDoOutput(true);
				// The connect timeout is 100 seconds and the read timeout is 150 seconds.
				httpConn.setConnectTimeout(100000*1);
				httpConn.setRequestMethod("POST");
				httpConn.setReadTimeout(150000);

				httpConn.addRequestProperty("image_name", tranFile.getName());
				httpConn.setUseCaches(false);
				// A local-link upload sends no Content-Type, so the server receives only the bytes
				// plus the image_name header.
				if(!isInside){
					httpConn.setRequestProperty("Content-Type",
							"multipart/form-data;boundary=" + boundary);
				}
				
				mOut = new DataOutputStream(httpConn.getOutputStream());
				if(!isInside){
					mOut.writeBytes(twoHyphens + boundary + lineEnd);
					// The form field name comes from contentID, while the filename is the queued
					// name rather than the name of any compressed temporary file.
					mOut.writeBytes("Content-Disposition: form-data; name=\""
							+ ufile.contentID + "\"; filename=\"" + ufile.fileName + "\"" + lineEnd);
					mOut.writeBytes("Content-Type: image/jpeg" + "\r\n");
					mOut.writeBytes("\r\n");
				}
				
				int length = 0;
				byte buff[] = new byte[1024];
				// The file is copied in 1 KiB chunks with no size check beyond the local-link
				// limit.
				while ((length = buffIn.read(buff)) != -1) {
					mOut.write(buff, 0, length);
				}
				
				if(!isInside){
					mOut.writeBytes(lineEnd + twoHyphens + boundary + twoHyphens
							+ lineEnd);
				}
				mOut.flush();
				mOut.close();
				mOut.close();
				buffIn.close();
				long startTime = System.currentTimeMillis();
				LogFactory.e("ImageUploadRunnable", "time="+startTime);
				// getResponseCode blocks until the server answers, so the logged time cost
				// measures the server-side wait.
				int code = httpConn.getResponseCode();
				long endTime = System.currentTimeMillis();
				LogFactory.e("ImageUploadRunnable", "time result="+endTime);
				LogFactory.e("ImageUploadRunnable", "time cost="+(endTime - startTime));
				
				//判断请求是否成功
				if(code == 200){
					is = httpConn.getInputStream();
				}else{
					is = httpConn.getErrorStream();
				}
				
				bos = new ByteArrayOutputStream();
				int count = 0;
				byte readBuff[] = new byte[1024];
				while ((count = is.read(readBuff)) != -1) {
					bos.write(readBuff, 0, count);
				}

				byte result[] = bos.toByteArray();
				String resultStr = new String(result);
				if(code == 200){
					// Even with HTTP 200, success needs errorCode 0 in the JSON body; a body that
					// is not JSON throws into the catch block, which shows no failure toast.
					JSONObject jsonObj = new JSONObject(resultStr);
					int errorCode = jsonObj.getInt("errorCode");
					if (errorCode == 0) {			
						// tranCount -1 marks the entry as uploaded.
						ufile.tranCount = -1;
						uploadQueue.remove(ufile);
						notifyResult(true, ufile.fileName, null);
						
						if(uploadQueue.size()>0){
							continueNext();
						}
					}else{
						uploadQueue.remove(ufile);
						notifyResult(false, ufile.fileName, null);
						if(uploadQueue.size()>0){
							continueNext();
						}
					}
				}else{
					uploadQueue.remove(ufile);
					notifyResult(false, ufile.fileName, null);
					if(uploadQueue.size()>0){
						continueNext();
					}
				}

				LogFactory.e("ImageUploadRunnable","resultStr=" + resultStr);
				return;
				
			} else {
				// A missing source file counts as a failed upload.
				uploadQueue.remove(ufile);
				notifyResult(false, ufile.fileName, null);
				continueNext();
			}
			
		} catch (Exception e) {

			e.printStackTrace();
			if(uploadQueue.size() > 0){
				continueNext();
			}else{
				AndRouterApplication.appInstance.mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(AndRouterApplication.appInstance, "文件上传已完成", 3000).show();
					}
				});
			}
			
		}finally{
			//删除临时文件
			if (isCompressFile && tranFile != null) {
				boolean flag = tranFile.delete();
				if(!flag){
					LogFactory.e("File", "File delete failed");
				}
			}
			// Runs on every exit path, so the finish broadcast is also sent after an early return.
			if(uploadQueue.size() == 0){
				AndRouterApplication.appInstance.mHandler.post(new Runnable() {
					@Override
					public void run() {
						AndRouterApplication.appInstance.sendBroadcast(new Intent("com.chinamobile.iot.smarthome.UPLOAD_FINISH"));
					}
				});
			}
			try {
				if(bos!=null)bos.close();
				if(mOut!=null)mOut.close();
				if(is!=null)is.close();
				if(httpConn!=null)httpConn.disconnect();
				// Nulling the fields keeps closed streams from being reused if this object runs
				// again.
				bos = null;
				mOut = null;
				is = null;
				httpConn = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
	}
	
	//继续下一个
	public void continueNext(){
		 if(uploadQueue.size()>0){
			 if(ProtocolData.getInstance().routerData.linkStatus == CommonData.LOCAL_LINE){
				 UploadFile uFile = uploadQueue.peek();
				 String filePath = uFile.filePath;
				 File file = new File(filePath);
				 if(!file.exists()){
					 uploadQueue.remove();
					 continueNext();
					 return;
				 }
				 ProtocolData.getInstance().runData.fileName = uFile.fileName;
				 ProtocolData.getInstance().runData.fileSize = (int)file.length();
			 }else{
				 ProtocolData.getInstance().userData.contentName = uploadQueue.peek().fileName;
			 }
			 mProtocolEngine.sendHttpRequest(ELiveCommand.CMD_MSGGETIMGUPLOADURL);
		 }
	}
	
	/**
	 * Posts to the main handler because toasts must be shown on the UI thread; an empty or null
	 * errorStr gives the generic failure text, and every call here passes null.
	 */
	public void notifyResult(final boolean success, final String fileName, final String errorStr){
		AndRouterApplication.appInstance.mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				if(success){
					Toast.makeText(AndRouterApplication.appInstance, fileName+"上传成功!", 3000).show();
				}else{
					if(TextUtils.isEmpty(errorStr)){
						Toast.makeText(AndRouterApplication.appInstance, fileName+"上传失败!", 3000).show();
					}else{
						Toast.makeText(AndRouterApplication.appInstance, errorStr, 3000).show();
					}
				}
			}
		});
	}

	@Override
	public synchronized void start() {
		if (isAlive()) {
			notify();
		}else{
			super.start();
		}
		
	}
	
	public void getSpaceResult(){
		
	}
	
	//压缩图片至指定大小，单位字节
	public File getCompressedFile(File file, long limitFileSize) {
		
		String bitmapPath = ImageUtils.getBitmapPath();
		String dirPath = bitmapPath + "tmp/";
		String targetFilePath = dirPath + "temporary.jpg";

		// 创建要保存的压缩文件
		File dirFile = new File(dirPath);
		File targetFile = new File(targetFilePath);
		
		// 文件夹不存在，新建文件夹
		if (!dirFile.exists()) {
			boolean flag = dirFile.mkdirs();
			if(!flag){
				LogFactory.e("File", "File mkdirs failed");
			}
		}
		if (targetFile.exists()) {
			boolean flag = targetFile.delete();
			if(!flag){
				LogFactory.e("File", "File delete failed");
			}
		}
		
		FileOutputStream fos = null;	
		Bitmap bitmap = null;
		
		try {
			boolean flag = targetFile.createNewFile();
			if(!flag){
				LogFactory.e("File", "File createNewFile failed");
			}
			long fileSize = file.length();// 获取要压缩的文件的大小
			
			// 根据文件长度和指定文件大小，采用开根号计算采样率
			double doubleNumber = (double) fileSize / limitFileSize;
			double squareRoot = Math.sqrt(doubleNumber);
			long longRootTimes = (long) (1 + squareRoot);
			int intRootTimes = (int) Math.pow(2.0, longRootTimes);

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = intRootTimes;
			
			String filename = file.getName();
			// 将Bitmap保存为targetFile文件
			bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
			fos = new FileOutputStream(targetFile);
			// JPEG quality 90.
			bitmap.compress(getComressFormat(filename), 90, fos);
			fos.close();
		} catch (IOException e) {
			targetFile = null;
			e.printStackTrace();
		}finally{
			if(bitmap != null){
				bitmap.recycle();
			}
			if(fos != null){
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return targetFile;
	}
	
	public Bitmap.CompressFormat getComressFormat(String filename){
		// The filename is ignored; the result is always JPEG.
		return Bitmap.CompressFormat.JPEG;
	}
}
