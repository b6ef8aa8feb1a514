/*
 * Moves files between the device and one fixed FTP server through a single FTPClient shared by
 * every caller of getFtpLoad. Uploads connect once, list and enter the target folder, store each
 * file under its own name and disconnect; downloads open and close a connection per file and copy
 * the stream to local storage in 1024-byte reads. Each stage is reported to a listener as a fixed
 * step string, but only while FamilyDataActivity.familyDataActivity is set, since every report
 * passes that activity's currentDownLoadPosition. The public isCancel flag, cleared by openConnect
 * and set by closeFtpConnect, stops loops between files and downloads between reads.
 */
package com.chinamobile.iot.smarthome;

import com.chinamobile.iot.smarthome.util.LogFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class FTPLOAD {
	 private String hostName;
	 private String password;
	 private int serverPort;
	 private String userName;
	 private FTPClient ftpClient;
	 /**
	  * Shared instance handed out by getFtpLoad; created on its first call and not replaced there.
	  */
	 private static FTPLOAD mFtp = null;
	 /**
	  * This is checked between files and, on download, between reads.
	  */
	 public boolean isCancel = false;
	 
	 
	 /**
	  * Callers of this method share one FTPClient, one buffIn and one isCancel flag.
	  */
	 public static FTPLOAD getFtpLoad()
	 {
		 if(mFtp == null)
		 {
			 mFtp = new FTPLOAD();
		 }
		 return mFtp;
	 }

	 
	 /**
	  * Set only while uploadingSingle stores a file, so closeFtpConnect can close the local read
	  * under a running upload; null otherwise.
	  */
	 private BufferedInputStream buffIn;
	 /**
	  * Receives upload steps as fixed step strings; file is null for the connection steps and
	  * position is read from FamilyDataActivity.
	  */
	 public interface UploadProgressListener
	 {
	  public void onUploadProgress(String currentStep,long uploadSize,File file,int position);
	 }
    
	 public interface DownLoadProgressListener
	 {
	  public void onDownLoadProgress(String currentStep,long downProcess,File file,int position);
	 }
	 
	 public interface DeleteFileProgressListener
	 {
		 public void onDeleteProgress(String currentStep);
	 }

	 /**
	  * Settings fixed here are read by openConnect on every connect; 21 is the standard FTP
	  * control port.
	  */
	 public FTPLOAD() {	
	  hostName = "ftp.host.example";
	  userName = "admin";
	  password = "YOUR_FTP_PASSWORD";
	  serverPort = 21;
	  ftpClient = new FTPClient();
	 }
	 /**
	  * Listing of the upload folder taken before it is created or entered; uploadMultiFile checks
	  * names against it to replace existing files.
	  */
	 private FTPFile[] mBeforeOperateFiles;
	 /**
	  * Unlike uploadMultiFile, this neither checks mBeforeOperateFiles nor deletes a same-named
	  * server file before storing.
	  */
	 public void uploadSingleFile(File singleFile,String path,UploadProgressListener listener) throws IOException { 
		 uploadBeforeOperate(path,listener);
		 boolean uploaded = uploadingSingle(singleFile,listener);
		 if(uploaded)
		 {
			 if(FamilyDataActivity.familyDataActivity != null)
			 listener.onUploadProgress("ftp文件上传成功", 0, singleFile,FamilyDataActivity.familyDataActivity.currentDownLoadPosition);
		 }else
		 {
			 if(FamilyDataActivity.familyDataActivity != null)
			 listener.onUploadProgress("ftp文件上传失败", 0, singleFile,FamilyDataActivity.familyDataActivity.currentDownLoadPosition);
		 }
		 uploadAfterOperate(listener);
	 }
	 
	 public void uploadMultiFile(LinkedList<File> fileList,String path,UploadProgressListener listener) throws IOException {
		 uploadBeforeOperate(path,listener);
		 Iterator<File> it = fileList.iterator();
		 
		 while(it.hasNext())
		 {
			 // Returns without uploadAfterOperate, so the connection is left for closeFtpConnect,
			 // which sets this flag, to close.
			 if(isCancel)
			 {
				 return;
			 }
			 File singleFile = it.next();
			 // Matches by name only against the listing taken before the loop; deleteFile takes
			 // the bare name because the working directory is already path.
			 if(checkExsistServerFiles(singleFile.getName(), mBeforeOperateFiles))
			 {
				 ftpClient.deleteFile(singleFile.getName());
			 }
			 boolean uploaded = uploadingSingle(singleFile,listener);
			 if(uploaded)
			 {
				 if(FamilyDataActivity.familyDataActivity == null) continue;
				 listener.onUploadProgress("ftp文件上传成功", 0, singleFile,FamilyDataActivity.familyDataActivity.currentDownLoadPosition);
			 }else
			 {
				 if(FamilyDataActivity.familyDataActivity == null) continue;
				 listener.onUploadProgress("ftp文件上传失败", 0, singleFile,FamilyDataActivity.familyDataActivity.currentDownLoadPosition);
			 }
		 }
		 uploadAfterOperate(listener);
	 }
	 
	 /**
	  * Linear search by exact name; a null listing counts as not found.
	  */
	 private boolean checkExsistServerFiles(String fileName,FTPFile[] beforeOperateFiles) throws IOException {
		 LogFactory.d("test","lxh test checkExsistServerFiles fileName:"+fileName);
			if (beforeOperateFiles != null) {
				for (int i = 0; i < beforeOperateFiles.length; i++) {
					LogFactory.d("test","lxh test checkExsistServerFiles tCheckFtp.get(i).getName():"+beforeOperateFiles[i].getName());
					if (beforeOperateFiles[i].getName().equals(fileName)) {
						return true;
					}
				}
			}
			return false;
		}
	 
	 private boolean uploadingSingle(File localFile,UploadProgressListener listener) throws IOException { 
		 if(FamilyDataActivity.familyDataActivity != null)
		 FamilyDataActivity.familyDataActivity.getCurrentLocalPosition(localFile);
		 // Read in 1024-byte buffers; the stream sits in buffIn so closeFtpConnect can close it,
		 // and is nulled after the store.
		 buffIn = new BufferedInputStream(new FileInputStream(localFile), 1024);
		 ProgressInputStream progressInput = new ProgressInputStream(buffIn, listener, localFile);
		 ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
		 // Stores under the local name into the working directory set by uploadBeforeOperate; a
		 // rejected store comes back as false, while IO errors propagate.
		 boolean stored = ftpClient.storeFile(localFile.getName(), progressInput);
		 buffIn.close();
		 buffIn = null;
		 return stored;
		}
	 
	 /**
	  * A connect failure is reported as a step and rethrown, so no caller goes on without a login.
	  */
	 private void uploadBeforeOperate(String path,UploadProgressListener listener) throws IOException {
		 try { 
			    openConnect();
			    if(FamilyDataActivity.familyDataActivity != null)
			    listener.onUploadProgress("ftp连接成功", 0, null, FamilyDataActivity.familyDataActivity.currentDownLoadPosition);
		} catch (IOException e1) {
			e1.printStackTrace();
			if(FamilyDataActivity.familyDataActivity != null)
			listener.onUploadProgress("ftp连接失败", 0, null, FamilyDataActivity.familyDataActivity.currentDownLoadPosition);
			throw e1;
		}
		 // Listed before makeDirectory so the result shows what already existed; makeDirectory's
		 // result is ignored, which lets an existing folder be reused, and changeWorkingDirectory
		 // makes every later name relative to path.
		 mBeforeOperateFiles = ftpClient.listFiles(path);
		 ftpClient.setFileTransferMode(FTPClient.STREAM_TRANSFER_MODE);
		 ftpClient.makeDirectory(path);
		 ftpClient.changeWorkingDirectory(path);
	 }
	 
	 /**
	  * Disconnects first, then reports the step; both upload methods call it after their last
	  * file.
	  */
	 public void uploadAfterOperate(UploadProgressListener listener)throws IOException {
		 closeConnect();
		 if(FamilyDataActivity.familyDataActivity == null) return;
		 listener.onUploadProgress("ftp断开连接", 0, null, FamilyDataActivity.familyDataActivity.currentDownLoadPosition);
	 }

	 /**
	  * Each file opens and closes its own connection. An exception for one file is printed and reported
	  * as a failed download, and the loop moves on. A cancel stops the loop before the next file.
	  */
	 public void downloadMultiFile(LinkedList<FTPFile> fileList,String localPath,String serverPath,DownLoadProgressListener listener) throws IOException {
		
		 // A cancel left by an earlier transfer must not stop this one.
		 isCancel = false;
		 Iterator<FTPFile> itor = fileList.iterator();
		 while(itor.hasNext())
		 {
			if(isCancel)
			{
				return;
			}
			FTPFile tFile = itor.next();
			String tFileName = tFile.getName();
			if(FamilyDataActivity.familyDataActivity != null)
			{
				FamilyDataActivity.familyDataActivity.getCurrentRemotePosition(tFile);
			}
			try {
				downloadSingleFile(serverPath, localPath, tFileName, listener);
			} catch (Exception e) {
				e.printStackTrace();
				if(FamilyDataActivity.familyDataActivity != null)
				listener.onDownLoadProgress("ftp文件下载失败", 0, null, FamilyDataActivity.familyDataActivity.currentDownLoadPosition);
			}
		 }
	 }
	 
	 /**
	  * Connects, finds filename's size in the serverPath listing, copies the remote file to
	  * localPath + filename and disconnects; returns the result of completePendingCommand, or
	  * false for a failed connect, empty listing, missing or empty file, rejected name or cancel.
	  * Connect errors are reported, not thrown; later IO errors propagate to the caller.
	  */
	 public boolean downloadSingleFile(String serverPath,String localPath,String filename,DownLoadProgressListener listener) throws Exception {

		  try { 
			    openConnect();
			    if(FamilyDataActivity.familyDataActivity != null)
			    listener.onDownLoadProgress("ftp连接成功", 0, null , FamilyDataActivity.familyDataActivity.currentDownLoadPosition);
		} catch (IOException e1) {
			e1.printStackTrace();
			if(FamilyDataActivity.familyDataActivity != null)
			listener.onDownLoadProgress("ftp连接失败", 0, null,FamilyDataActivity.familyDataActivity.currentDownLoadPosition);
			return false;
		}
	  // Lists the folder, not the file; an empty folder goes straight to the not-found report at
	  // the end.
	  FTPFile[] files = ftpClient.listFiles(serverPath);

	  if (files.length != 0) {
	   File localDir = new File(localPath);
	   if (!localDir.exists()) {
	    // 如果文件不存在
	    if (!localDir.mkdirs())
	     LogFactory.e("File", "File make failed");
	   }
	   // Plain concatenation, so localPath must end with a separator.
	   String localFilePath = localPath + filename; // 本地存储文件(包含文件名称)
	   long serverSize = 0;
	   // If several entries share the name, the last one's size wins; no match leaves 0.
	   for (int i = 0; i < files.length; i++) { // 获取服务器上文件的大小
	    if (files[i].getName().equals(filename))
	     serverSize = files[i].getSize();
	   }
	   // Zero covers both a name not in the listing and an empty file; the report passes 100
	   // before giving up.
	   if(serverSize <= 0)
	   {
		   LogFactory.d("test", "lxh test serverSize is 0");
			if (FamilyDataActivity.familyDataActivity != null) {
				listener.onDownLoadProgress("ftp文件正在下载", 100,null, FamilyDataActivity.familyDataActivity.currentDownLoadPosition);
			}
		   return false; 
	   }
	   // Checked before localFilePath is used, since a name with a separator or '..' would point
	   // outside localPath.
	   if (!isPlainFileName(filename)) {
		   LogFactory.e("File", "Invalid file name: " + filename);
		   return false;
	   }
	   File localFile = new File(localFilePath);
	   long localSize = 0;
	   if (localFile.exists()) {// 判断文件是否存在
	    if (!new File(localFilePath).delete()) {
	     LogFactory.e("File", "File delete failed");
	    }
	   }

	   // One report per hundredth of the size: for 204800 bytes step is 2048, so after two
	   // 1024-byte reads process becomes 1 and the last read brings it to 100; below 100 bytes
	   // step is 1.
	   long step = Math.max(serverSize / 100, 1);

	   long process = 0;
	   long currentSize = 0;
	   // Opened in append mode, but the old file was deleted above and localSize stays 0, so the
	   // restart offset is 0 and each download writes the whole file from the start.
	   OutputStream out = new FileOutputStream(localFile, true);
	   ftpClient.setRestartOffset(localSize);
	   
	   LogFactory.d("test","lxh test serverPath :" + serverPath);
	   
	   // serverPath is joined the same way, so it must end with "/".
	   InputStream input = ftpClient.retrieveFileStream(serverPath + filename);// 下载服务器上对应的文件
	   byte[] b = new byte[1024];
	   int length = 0;
	   while ((length = input.read(b)) != -1) {
		   // Cancel is seen only after a read returns; it deletes the partial file and skips
		   // completePendingCommand and closeConnect, both of which closeFtpConnect performs after
		   // setting the flag.
		   if(isCancel)
		   {
			   if (localFile.exists()) {// 判断文件是否存在
				    if (!localFile.delete()) {
				     LogFactory.e("File", "File delete failed");
				    }
				   }
			   out.close();
			   input.close();
			   return false;
		   }
	    out.write(b, 0, length);
	    currentSize = currentSize + length;
	    // Reports only when the integer quotient changes, so at most once per read; with no
	    // activity the loop continues without a report.
	    if (currentSize / step != process) {
	     process = currentSize / step;
	     if (process % 1 == 0) {
	      if(FamilyDataActivity.familyDataActivity == null) continue;
		  listener.onDownLoadProgress("ftp文件正在下载", process,new File(localFilePath), FamilyDataActivity.familyDataActivity.currentDownLoadPosition);
	     }
	    }
	   }
	   out.flush();
	   out.close();
	   input.close();
	   // 此方法是来确保流处理完毕，如果没有此方法，可能会造成现程序死掉
	   boolean done = ftpClient.completePendingCommand();
	   // Success or failure comes only from the server's final transfer reply, which also becomes
	   // the return value.
	   if (done) {if(FamilyDataActivity.familyDataActivity != null) listener.onDownLoadProgress("ftp文件下载成功", 0,new File(localFilePath), FamilyDataActivity.familyDataActivity.currentDownLoadPosition);}else { if(FamilyDataActivity.familyDataActivity != null) listener.onDownLoadProgress("ftp文件下载失败", 0, null,FamilyDataActivity.familyDataActivity.currentDownLoadPosition);}
	   
	   closeConnect();
	   if(FamilyDataActivity.familyDataActivity == null) return done;
	   listener.onDownLoadProgress("ftp断开连接", 0, null, FamilyDataActivity.familyDataActivity.currentDownLoadPosition);
	   return done;
	  }
	  if(FamilyDataActivity.familyDataActivity == null) return false;
	  listener.onDownLoadProgress("ftp上文件不存在", 0, null, FamilyDataActivity.familyDataActivity.currentDownLoadPosition);
	  return false;
	 }

	/**
	 * Rejects null, empty, '.' and '..', and anything with '/' or '\\'; the last test also fails
	 * any name File would reduce to a different final part.
	 */
	private static boolean isPlainFileName(String name) {
		return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
				&& name.indexOf('/') < 0 && name.indexOf('\\') < 0
				&& name.equals(new File(name).getName());
	}

	/**
	 * Reports each stage as a step string and returns quietly on a failed connect; unlike the
	 * other paths, listener is called whether or not FamilyDataActivity exists.
	 */
	public void deleteSingleFile(String serverPath,DeleteFileProgressListener listener) throws Exception { 
		  try { 
			    openConnect();
			    listener.onDeleteProgress("ftp连接成功");
			    
		} catch (IOException e1) {
			e1.printStackTrace();
			listener.onDeleteProgress("ftp连接失败");
			return;
		}
		  FTPFile[] files = ftpClient.listFiles(serverPath);
		  if(files.length == 0)
		  {
			 listener.onDeleteProgress("ftp上文件不存在");
		  }else
		  {
			closeConnect();
			listener.onDeleteProgress("ftp断开连接");
		  }
		}
	 
	 /**
	  * Clearing isCancel here means any transfer that connects starts uncancelled.
	  */
	 public void openConnect() throws IOException{	
		 isCancel = false;
		 LogFactory.d("test", "liao openConnect IOException 0000000000");
		 // Set before connect so commands and listed names are exchanged as UTF-8.
		 ftpClient.setControlEncoding("UTF-8"); 
		 ftpClient.connect(hostName, serverPort); 
		 int reply = ftpClient.getReplyCode(); 
		 // The reply is checked after connect and again after login; either negative code
		 // disconnects and throws with that code, so callers see one IOException type.
		 if (!FTPReply.isPositiveCompletion(reply)) { 
		  ftpClient.disconnect(); 
		  throw new IOException("connect fail: " + reply); 
		 } else { 
		  ftpClient.login(userName, password); 
		  reply = ftpClient.getReplyCode(); 
		  if (!FTPReply.isPositiveCompletion(reply)) { 
		   ftpClient.disconnect(); 
		   throw new IOException("connect fail: " + reply); 
		  } else { 
		    // The listing parser is chosen by the first word of the SYST reply, e.g. 'UNIX Type:
		    // L8' gives 'UNIX'; passive mode and binary type then apply to later transfers.
		    FTPClientConfig conf = new FTPClientConfig(ftpClient .getSystemType().split(" ")[0]); 
		    conf.setServerLanguageCode("zh"); 
		    ftpClient.configure(conf); 
		    ftpClient.enterLocalPassiveMode(); 
		    ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE); 
		  } 
		 } 
		} 
		 
		public void closeConnect() throws IOException { 
		 if (ftpClient != null) { 
		  ftpClient.logout(); 
		  LogFactory.d("test", "liao closeConnect IOException logout()");
		  ftpClient.disconnect(); 
		  LogFactory.d("test", "liao closeConnect IOException disconnect()");
		 } 
		} 
		
		/**
		 * Acts only while connected: sets isCancel so loops stop at their next check, closes an
		 * upload's local stream, waits for the transfer's final reply, then logs out and
		 * disconnects.
		 */
		public void closeFtpConnect() throws IOException{
		if(ftpClient.isConnected())
		{
			isCancel = true;
			if(buffIn != null)
			{
				buffIn.close();
			}
			ftpClient.completePendingCommand();
			closeConnect();
		}
		}
}
