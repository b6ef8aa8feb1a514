/*
 * Holds app-wide constants: connection states, service endpoints, preference keys, size and length
 * limits, message codes for upload, download, FTP and HTTP tasks, and device type strings. A
 * static block fills two lookup tables that map a kind code such as "02" to a default icon
 * resource and a default display name. isWifiConnected is the only non-final field, a flag shared
 * by any code that reads or sets it. FILEPATH is computed once at class load from the external
 * storage directory, and DOWNLOAD_DEV_APK_PATH is then built from it.
 */
package com.chinamobile.iot.smarthome.common;

import android.os.Environment;

import com.chinamobile.iot.smarthome.R;

import java.util.HashMap;

/**
 * Every member is static, so values are read as CommonData.NAME with no instance needed.
 */
public class CommonData {
	
	
	public static final int ANIMOTION = 1;

	/**
	 * 离线状态
	 */
	public static final int OFF_LINE = 0;

	/**
	 * 局域网连接
	 */
	public static final int LOCAL_LINE = 1;

	/**
	 * 远程连接
	 */
	public static final int REMOTE_LINE = 2;
	
	
	/**
	 * 非授权访问地址
	 */
	public static final String NOAUTHURI = "http://api.smarthome-cloud.example/httpopenapi/noauth/nio/serviceManager";
	
	/**
	 * 授权访问地址
	 */
	public static final String AUTHURI = "http://api.smarthome-cloud.example/httpopenapi/auth/nio/serviceManager";
	/**
	 * 网络变化广播
	 */
	public static final String NET_CHANGE_BROADCAST = "com.chinamobile.iot.smarthome.NET_CHANGE_BROADCAST";

	/**
	 * 上传图片完成。  
	 */	
	public static final int UPLOAD_PICTURE_COMPLETED = 2;
	/**
	 * 上传图片中 。  
	 */
	public static final int UPLOAD_PICTURE_PROGRESS = 1;
	
	// 信息pref
	public static final String INFO_PREF = "info_pref";

	// 是否首次登录
	public static final String IS_FIRST_LOGIN = "is_first_login";

	// 是否曾经登陆过
	public static final String IS_HAD_LOGIN = "is_had_login";

	// 记住密码
	public static final String HAD_LOGIN_RIGHT = "had_login_right";

	// 记住密码的账号
	public static final String LONGIN_ACCOUNT = "login_account";

	// 记住登陆的密码
	public static final String LOGIN_PWD = "login_pwd";
	

	// 内网状态刷新间隔 ms
	public static final int INER_STATUS_FRESH_INTERVAL = 20*1000;

	// 外网状态刷新间隔 ms
	public static final int OUTER_STATUS_FRESH_INTERVAL = 20*1000;
	
	/**授权码的固定长度**/
	public static final  int FIX_AUTH_CODE_LENGTH = 6;
	/**
	 * 最大的用户名长度
	 */
	public final static int MAX_USERNAME_LENGTH = 20;
	/**
	 * 最大的密码长度
	 */
	public final static int MAX_PWD_LENGTH = 20;
	/**
	 * 最小密码长度
	 */
	public final static int MIN_PWD_LENGTH = 6;

	/**
	 * 是否需要日志系统。 true:打印日志，false:关闭日志系统
	 */
	public  static final boolean DEBUG = false;

	/**
	 * 数据加密，解密使用的密钥
	 */
	public  static final String LOCAL_KEY = "LOCAL_KEY_000000";

	/** 应用系统相关路径定义 */
	public final static String PACKAGEPATH = "/data/data/com.chinamobile.iot.smarthome/images/";
	/**
	 * 应用的文件系统的路径
	 */
	public final static String FILEPATH = Environment
			.getExternalStorageDirectory().getPath() + "/androuter/";


	/**
	 * 图片类型的标志
	 */
	public static final int PHOTO_FLAG_LOCAL = 1;
	/**
	 * Local photos are flagged 1 and server photos 2, so a single int tells the two sources apart.
	 */
	public static final int PHOTO_FLAG_SERVER = 2;

	/**
	 * 图片最大大小， 内网：6M，外网：1M
	 */
	public static final int MAX_INER_IMG_SIZE = 6291456;
	/**
	 * 6291456 is 6 × 1024 × 1024 bytes and 1048576 is 1024 × 1024, which gives the 6M and 1M in
	 * the comment above.
	 */
	public static final int MAX_OUTER_IMG_SIZE = 1048576;

	
	public static final String DEFAULT_DEVID = "default_devID";

	public static final int PROTOCOL_VERSION = 16;

	public final static  String CHAR_ENCODE_DEFAULT = "UTF-8";
	

	/**
	 * Device type codes are the strings "0" to "5", so compare them with equals, not ==.
	 */
	public final static String DEV_TYPE_DEFAULT = "0";
	public final static String DEV_TYPE_ANDROID = "1";
	public final static String DEV_TYPE_IPHONE = "2";
	public final static String DEV_TYPE_MAC = "3";
	public final static String DEV_TYPE_WINDOWS = "4";
	public final static String DEV_TYPE_IPAD = "5";
	/**
	 * Unlike the string type codes above it, this is an int message code with value 3.
	 */
	public final static int NOTIFY_DEVICE_CHANGE = 3;
	  
	/**
	 * 应用下载后路径保存
	 */
	public static final String DOWNLOAD_DEV_APK_PATH = FILEPATH + "devApp/";
	/**
	 * 是否联上网络
	 */
	public static boolean isWifiConnected = false;

	public static final String LAST_DEV_ID = "last_dev_id";

	/** 上一次电器列表对象 */
	public static final String LAST_APP_LIST = "last_app_list";
	
	/**
	 * 应用下载完成后，通知应用列表更新的广播
	 */
	public static final String UPLOAD_FINISH_BROADCAST = "com.chinamobile.iot.smarthome.UPLOAD_FINISH";

	/** 默认样式配置 */
	public static final HashMap<String, Integer> KIND_DEFAULT_ICON_MAP = new HashMap<String, Integer>();
	/**
	 * Both maps are declared before the static block below because Java runs static initializers
	 * in textual order, and filling them earlier would meet a null reference. HashMap.get returns
	 * null for a kind code not put in, so callers need their own fallback for unknown kinds.
	 */
	public static final HashMap<String, String> KIND_DEFAULT_NAME_MAP = new HashMap<String, String>();
	

	/**
	 * Result flags are the strings "1" and "0", not ints, so compare them with equals.
	 */
	public static final String RESULT_SUCCESS = "1";
	public static final String RESULT_FALD = "0";
	/**
	 * 绑定同一网关设备的请求码
	 */
	public static final int REGISTER_FOR_BOUND_CODE = 1001;
	static {
		/** 默认图标 */
		CommonData.KIND_DEFAULT_ICON_MAP.put("00", R.drawable.ic_launcher);
		// Keys are exact strings, so "1" and "01" are different codes and only "01" finds the
		// camera icon.
		CommonData.KIND_DEFAULT_ICON_MAP.put("01", R.drawable.camera);
		CommonData.KIND_DEFAULT_ICON_MAP
				.put("02", R.drawable.socket);
		CommonData.KIND_DEFAULT_ICON_MAP
				.put("03", R.drawable.air_cycle);
		CommonData.KIND_DEFAULT_ICON_MAP
				.put("04", R.drawable.remote_control);
		CommonData.KIND_DEFAULT_ICON_MAP
				.put("05", R.drawable.health);
		CommonData.KIND_DEFAULT_ICON_MAP.put("06",
				R.drawable.television);
		CommonData.KIND_DEFAULT_ICON_MAP.put("07", R.drawable.music);

		// Code "1000" reuses the socket icon of "02", and below it also reuses that name, so the
		// two kinds display identically.
		CommonData.KIND_DEFAULT_ICON_MAP.put("1000", R.drawable.socket);

		/** 默认名称 */
		CommonData.KIND_DEFAULT_NAME_MAP.put("00", "和路由");
		CommonData.KIND_DEFAULT_NAME_MAP.put("01", "视频监控");
		CommonData.KIND_DEFAULT_NAME_MAP.put("02", "智能插座");
		CommonData.KIND_DEFAULT_NAME_MAP.put("03", "空气检测");
		CommonData.KIND_DEFAULT_NAME_MAP.put("04", "智能遥控");
		CommonData.KIND_DEFAULT_NAME_MAP.put("05", "智能健康");
		CommonData.KIND_DEFAULT_NAME_MAP.put("06", "魔百和");
		CommonData.KIND_DEFAULT_NAME_MAP.put("07", "智能音响");
		CommonData.KIND_DEFAULT_NAME_MAP.put("1000", "智能插座");
	}
	
	// FTP文件上传下载
    // ftp主机名
  	public static final String FTP_HOST_NAME = "www.smarthome-cloud.example";
  	// 用户名
  	public static final String FTP_USER_NAME = "admin";
  	// 密码
  	public static final String FTP_PASSWORD = "<FTP_PASSWORD>";
  	/**
  	 * FTP result codes run from 1 to 4 and the list codes carry on at 5 and 6, so none of the six
  	 * FTP values collide.
  	 */
  	public static final int FTP_RESULT_OK = 1;
  	public static final int FTP_RESULT_DOING = 2;
  	public static final int FTP_RESULT_EXISTS = 3;
  	public static final int FTP_RESULT_DISCONNECT = 4;
  	
  	// FTP协议连接
  	public static final int FTP_LIST_FAIL= 5;
  	public static final int FTP_LIST_OK= 6;
  	
  	/**
  	 * Status texts for each FTP outcome: upload, download, connect, disconnect, file present or
  	 * absent, and transfer in progress.
  	 */
  	public static final String FTP_UPLOAD_SUCCESS = "ftp文件上传成功";
  	public static final String FTP_DOWN_SUCCESS = "ftp文件下载成功";
  	public static final String FTP_CONNECT_SUCCESSS = "ftp连接成功";
  	public static final String FTP_DISCONNECT_SUCCESS = "ftp断开连接";
  	public static final String FTP_UPLOAD_FAIL = "ftp文件上传失败";
  	public static final String FTP_DOWN_FAIL = "ftp文件下载失败";
  	public static final String FTP_CONNECT_FAIL = "ftp连接失败";
  	public static final String FTP_FILE_NOTEXISTS = "ftp上文件不存在";
  	public static final String FTP_FILE_EXISTS = "ftp上文件已存在";
  	public static final String FTP_UPLOAD_LOADING = "ftp文件正在上传";
  	public static final String FTP_DOWN_LOADING = "ftp文件正在下载";
	
	// 下载进度消息
	public static final int DOWNLOAD_APP_PROGRESS = 2;
	/**
	 * 10000 and 10001 sit well above the small codes; DOWNLOAD_APP_PROGRESS is 2, a value also
	 * held by UPLOAD_PICTURE_COMPLETED and TASK_CANCEL.
	 */
	public static final int DOWNLOAD_DEV_APP_PROCESS = 10001;
	public static final int DOWNLOAD_NEW_APP_PROCESS = 10000;
	
	// http服务和内部返回码
	public static final int TASK_FAILED = -1;
	/**
	 * TASK_FAILED is -1, so it never equals the success code 0; NwConnect's handler answers a
	 * message with that code by passing null to its callback.
	 */
	public static final int TASK_SUCCESS = 0;
	public static final int TASK_CANCEL = 2;
	
	@SuppressWarnings("unused")
	public static final boolean IS_REALSE = true;
	
	/**
	 * 0x001 is just 1, the same value as LOCAL_LINE and UPLOAD_PICTURE_PROGRESS.
	 */
	public static final int SEARCH_DEVICE = 0x001;

	
	
}
