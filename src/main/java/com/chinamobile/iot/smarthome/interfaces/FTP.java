/*
 * Holds one shared FTP session for browsing remote folders with Apache Commons Net. Callers go
 * through getFtp, give host, credentials and client to setFTP, then call openConnect, then
 * listFiles as needed, and closeConnect at the end. Every caller sees the same connection and the
 * same last listing.
 */
package com.chinamobile.iot.smarthome.interfaces;

import com.chinamobile.iot.smarthome.util.LogFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * 远程FTP目录浏览，所有调用共用一个实例
 */
public class FTP {
	private String hostName;
	private String userName;
	private String password;
	/**
	 * Fixed at 21, since no method changes it.
	 */
	private int serverPort = 21;
	private FTPClient ftpClient;
	/**
	 * Replaced by each listFiles call.
	 */
	private List<FTPFile> list;

	private static FTP mFtp = null;

	public static FTP getFtp() {
		if (mFtp == null) {
			mFtp = new FTP();
		}
		return mFtp;
	}

	/**
	 * 换用新的FTPClient前断开旧的连接
	 */
	public void setFTP(String hostName, String userName, String password,
			FTPClient ftpClient, List<FTPFile> list) {
		// Runs before the fields are overwritten, so logout and disconnect reach the old client.
		if (this.ftpClient != null && this.ftpClient.isConnected()) {
			try {
				closeConnect();
			} catch (IOException e) {
				// A failed close is only printed, and the new settings are stored anyway.
				e.printStackTrace();
			}
		}
		this.hostName = hostName;
		this.userName = userName;
		this.password = password;
		this.ftpClient = ftpClient;
		this.list = list;
	}

	public void openConnect() throws IOException {
		// Set before connect, so that the control commands use UTF-8 from the start.
		ftpClient.setControlEncoding("UTF-8");
		ftpClient.connect(hostName, serverPort);
		int reply = ftpClient.getReplyCode();
		if (!FTPReply.isPositiveCompletion(reply)) {
			// Disconnecting before the throw keeps a refused connection from leaving its socket
			// open.
			ftpClient.disconnect();
			throw new IOException("connect fail: " + reply);
		}
		// login's boolean result is not used; the reply code below decides instead.
		ftpClient.login(userName, password);
		reply = ftpClient.getReplyCode();
		if (!FTPReply.isPositiveCompletion(reply)) {
			ftpClient.disconnect();
			throw new IOException("connect fail: " + reply);
		}
		// The first word of the system reply selects the listing parser, e.g. "UNIX Type: L8"
		// gives "UNIX".
		FTPClientConfig conf = new FTPClientConfig(ftpClient.getSystemType().split(" ")[0]);
		conf.setServerLanguageCode("zh");
		ftpClient.configure(conf);
		// Passive mode makes the client open the data connections.
		ftpClient.enterLocalPassiveMode();
		// Binary type keeps file bytes unchanged in transfer.
		ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
	}

	public void closeConnect() throws IOException {
		if (ftpClient != null) {
			ftpClient.logout();
			ftpClient.disconnect();
		}
	}

	/**
	 * 列出path下的文件和目录(不含"."和"..")
	 */
	public List<FTPFile> listFiles(String path) throws IOException {
		FTPFile[] files = ftpClient.listFiles(path);
		list = new ArrayList<FTPFile>();
		for (FTPFile file : files) {
			// Commons Net can return null entries for lines it cannot parse, so those are skipped
			// along with "." and "..".
			if (file != null && !".".equals(file.getName()) && !"..".equals(file.getName())) {
				list.add(file);
			}
		}
		LogFactory.d("FTP", "listFiles " + path + ": " + list.size());
		return list;
	}

	/**
	 * flag不影响结果，文件和目录都列出
	 */
	public List<FTPFile> listFiles(String path, boolean flag) throws IOException {
		return listFiles(path);
	}
}
