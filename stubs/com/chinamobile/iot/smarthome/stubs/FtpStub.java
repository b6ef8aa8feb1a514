// Stand-in for the router's FTP disk ("family data": ftp.host.example / ftp.router-service.example, port 21), an Apache FtpServer on 127.0.0.1:21.
package com.chinamobile.iot.smarthome.stubs;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class FtpStub {
	public static final String USER = "admin";
	public static final String PASSWORD = "YOUR_FTP_PASSWORD";
	public static final File HOME = new File("target/stubs/ftp-home");

	public static void start() {
		synchronized (System.getProperties()) {
			if (System.getProperties().get("smarthome.stubs.ftp") != null) {
				return;
			}
			try {
				fill();
				FtpServerFactory factory = new FtpServerFactory();
				ListenerFactory listener = new ListenerFactory();
				listener.setServerAddress("127.0.0.1");
				listener.setPort(21);
				factory.addListener("default", listener.createListener());
				PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
				users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
				UserManager manager = users.createUserManager();
				BaseUser user = new BaseUser();
				user.setName(USER);
				user.setPassword(PASSWORD);
				user.setHomeDirectory(HOME.getAbsolutePath());
				List<Authority> rights = new ArrayList<Authority>();
				rights.add(new WritePermission());
				user.setAuthorities(rights);
				manager.save(user);
				factory.setUserManager(manager);
				FtpServer server = factory.createServer();
				server.start();
				System.getProperties().put("smarthome.stubs.ftp", server);
			} catch (IOException | FtpException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The FTP home: a few files and folders, written at start when missing. */
	static void fill() throws IOException {
		new File(HOME, "音乐").mkdirs();
		new File(HOME, "照片/2024").mkdirs();
		new File(HOME, "文档").mkdirs();
		text("说明.txt", "这是路由器硬盘上的家庭数据。\n");
		text("文档/购物清单.txt", "牛奶\n面包\n鸡蛋\n");
		text("文档/notes.txt", "router disk notes\n");
		text("音乐/demo.mp3", "stand-in audio\n");
		File photo = new File(HOME, "照片/2024/IMG_20240601_080000.jpg");
		if (!photo.exists()) {
			Files.write(photo.toPath(), HttpStub.image(40, "jpg"));
		}
	}

	static void text(String path, String content) throws IOException {
		File f = new File(HOME, path);
		if (!f.exists()) {
			Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		}
	}
}
