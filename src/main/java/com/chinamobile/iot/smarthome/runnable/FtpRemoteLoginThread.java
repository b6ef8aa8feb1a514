package com.chinamobile.iot.smarthome.runnable;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.chinamobile.iot.smarthome.application.AndRouterApplication;
import com.chinamobile.iot.smarthome.common.CommonData;
import com.chinamobile.iot.smarthome.interfaces.FTP;
import com.chinamobile.iot.smarthome.util.LogFactory;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

/**
 * FTP远程服务器登陆
 *
 */
public class FtpRemoteLoginThread extends Thread
{
	
	private String filePath;
	private Handler handler;
	private int iType;
	
    private String hostName ;
    private String userName ;
    private String password ;
    
    private boolean isAllway = true;
    
    private List <FTPFile> remoteFile;
    
    private FTP ftp;
    
    public FtpRemoteLoginThread(String path, Handler handler, int iType){
       this.filePath = path;
       this.handler = handler;
       this.iType = iType;
    }
	@Override
	public void run()
	{
		// isAllway is never changed, so each run connects once and, if that works, lists once.
		if(isAllway){
		 loginConfig();
		 // A failed connect has been reported (toast and what 5), so nothing is listed.
		 if (!remoteLogin()) return;
		 remoteFile = new ArrayList <FTPFile>();
		 try
		 {
			// iType 0 uses the two-argument listFiles form. Any other value uses the one-argument
			// form.
			if (iType == 0) {
				remoteFile = ftp.listFiles(filePath, false);
			} else {
				remoteFile = ftp.listFiles(filePath);
			}
		 }
		 catch (IOException e)
		 {
			e.printStackTrace();
			// A failed listing is reported as a failed connect is, not as an empty folder.
			AndRouterApplication.appInstance.showToast("获取磁盘目录失败，请稍后再试");
			handler.sendEmptyMessage(CommonData.FTP_LIST_FAIL);
			return;
		 }
		 finally
		 {
			try
			{
				ftp.closeConnect();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		 }
		 // what 6 carries the listing under "remotefile".
		 Message msg = new Message();
		 msg.what = CommonData.FTP_LIST_OK;
		 Bundle data = new Bundle();
		 data.putSerializable("remotefile",(Serializable)remoteFile);
		 msg.setData(data);		
		 handler.sendMessage(msg); 
	  }
	}
	
    private void loginConfig() {
    	hostName = "ftp.router-service.example";
    	userName = "admin";
    	password = "YOUR_FTP_PASSWORD";
    }
    /*
     * 登录远程FTP服务器
     */
    private boolean remoteLogin() {
            // Closes any earlier connection before replacing it. A close failure is only printed.
            if (ftp != null) {
                    try {
                            ftp.closeConnect();
                    } catch (IOException e) {
                            e.printStackTrace();
                    }
            }
            LogFactory.e("hostName", hostName);
            LogFactory.e("userName", userName);
            FTPClient ftpClient = new FTPClient();
            List<FTPFile> files = new ArrayList<FTPFile>();
            files.clear();
            ftp = FTP.getFtp();
            ftp.setFTP(hostName, userName, password, ftpClient, files);
            try {
                    // On failure a toast is shown and what 5 is sent, and run stops there.
                    ftp.openConnect();
            } catch (IOException e) {
               AndRouterApplication.appInstance.showToast("获取磁盘目录失败，请稍后再试");
               if(handler!=null)
            	{
            		Message msg = new Message();
			        msg.what = CommonData.FTP_LIST_FAIL;
			        handler.sendMessage(msg);
            	}
               return false;
            }
            return true;
    }
}
