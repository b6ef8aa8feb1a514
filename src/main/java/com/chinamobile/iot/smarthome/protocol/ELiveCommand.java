/*
 * Defines the integer command codes and message-type strings of the smart-home protocol, plus two
 * static tables that turn a command code into the request message type to send. LOCAL_CMD_MAP and
 * REMOTE_CMD_MAP are keyed by the same int codes, so one code can appear in both and resolve to
 * different strings, as code 15 does. Both tables are filled by static initializers that run once,
 * in textual order, when the class is initialized. The int and String fields are compile-time
 * constants, so reading them alone does not initialize the class; only touching a table does.
 */
package com.chinamobile.iot.smarthome.protocol;

import java.util.HashMap;

public class ELiveCommand {
	/**
	 * Scheme, port, version and host are kept as separate pieces. HTTP already ends with its
	 * slashes and DEFAULT_PORT already starts with its colon, so joining them needs no extra
	 * separator.
	 */
	public static final String HTTP = "http://";
	public static final String DEFAULT_PORT = ":2080";
	//HTTP接口信息
	public static final String VERSION = "1";
	/**
	 * Holds the host name only, with no scheme or port.
	 */
	public static final String URL = "www.smarthome.example";
	
	
	/**
	 * 本地接口
	 */
	public static final int CMD_GETROUTERSTATUS = 9;// 获取路由器状态
	/**
	 * With CMD_GETROUTERSTATUS above, these decimal codes are 0x09, 0x11, 0x0F and 0x10 in hex.
	 * They fill the gaps at 0x09 and from 0x0F to 0x11 in the remote numbering below, so none of
	 * them equals another constant's code.
	 */
	public static final int CMD_GETROUTERSPACE = 17;// 获取路由器存储空间
	public static final int CMD_MSGGETIMGUPLOADURL = 15;// 获取上传图片到路由器的地址
	public static final int CMD_NONE_1 = 16;

	/**
	 * Starts the 0x0101 to 0x0119 block. In LOCAL_CMD_MAP this code, not CMD_ROUTER_GETROUTERSN,
	 * is the key for the serial-number request message.
	 */
	public static final int CMD_ISLOCALSERVICE = 0x0101;

	/**
	 * 0x9999 lies outside every block here and is a key of neither table, so looking it up in
	 * either returns null.
	 */
	public static final int CMD_ROUTER_GETROUTERSN = 0x9999;// 获取路由器sn号
	public static final int CMD_GETROUTERPASSWORD = 0x0102;// 获取路由器密码
	public static final int CMD_GETIMGLIST = 0x0103;// 获取下载列表
	public static final int CMD_ROUTERUPDATE = 0x0104;// 升级路由器
	public static final int CMD_SETNETWORK = 0x0105;// 单例上网
	public static final int CMD_ROUTERDETECT = 0x0106;// 路由器故障检测
	public static final int CMD_ROUTEROPENWPS = 0x0107;// 打开WPS
	public static final int CMD_ROUTERCLOSEWPS = 0x0108;// 关闭WPS
	public static final int CMD_GETTOADD = 0x0109;// 获取待添加设备信息
	public static final int CMD_SETROUTERADDDEV = 0x010A;// 添加设备
	public static final int CMD_SETROUTERDELDEV = 0x010B;// 删除设备
	public static final int CMD_GETROUTERABILITY = 0x010C;// 路由器能力级
	public static final int CMD_GETVISITORMANAGEMENT = 0x010D;// 获取访客管理配置项
	public static final int CMD_SETVISITORMANAGEMENT = 0x010E;// 设置访客管理配置项
	public static final int CMD_GETTERMINALSTATUS = 0x010F;// 获取终端状态
	public static final int CMD_SETTERMINALACCESS = 0x0110;// 设置终端状态
	public static final int CMD_SETWIFICONTROLCLOSE = 0x0111;// 关闭wifi
	public static final int CMD_GETWIFICONTROLSTRENGTH = 0x0112;// 获取wifi强度
	public static final int CMD_SETWIFICONTROLSTRENGTH = 0x0113;// 设置wifi强度
	public static final int CMD_SETWIFICONTROLOPEN = 0x0114;// 打开wifi
	/**
	 * 0x0115 to 0x0117 are numbered in the local block but are keys only of REMOTE_CMD_MAP. The
	 * same holds for CMD_SETWIFICONTROLOPEN above and CMD_GETLOCALDEVLIST below.
	 */
	public static final int CMD_APPLICATIONSTATUS = 0x0115;// 应用状态信息
	public static final int CMD_USERPROBLEM = 0x0116;// 意见反馈
	public static final int CMD_GETROUTERVERSION = 0x0117;// 获取路由器版本信息
	public static final int CMD_GET_ROUTER_CHANNEL= 0x0118;//获取路由器使用的信道 
	public static final int CMD_SET_ROUTER_CHANNEL= 0x0119;//设置路由器使用的信道
	/**
	 * Opens a separate 0x02xx range, and the only table entry using it is in REMOTE_CMD_MAP.
	 */
	public static final int CMD_GETLOCALDEVLIST = 0x0201;//获取设备列表
	
	
	
	/**
	 * 远程接口
	 */
	// 注册账号
	public static final int CMD_ISUSERREG = 0x01;
	public static final int CMD_GETSMSCODE = 0x02;	//获取业务短信
	public static final int CMD_GETRESETCODE = 0x03;//获取重置密码短信
	public static final int CMD_USERREG = 0x04;
	// 忘记账号 重置密码
	public static final int CMD_RESETPASSWORD = 0x05;
	public static final int CMD_GETUSERID = 0x06;
	public static final int CMD_GETDEVSTATUS = 0x08;
	// 已有账号，需要用到远程传送指令，使用路由器发送
	public static final int CMD_CHANGE_PASSWORD = 0x0A;// 修改密码
	public static final int CMD_USERLOGINOUT = 0x0B;// 退出登录
	public static final int CMD_ISROUTERBOUNDED = 0x0C;// 判断路由器是否绑定
	public static final int CMD_BOUNDDEV = 0x0D;// 绑定路由器
	public static final int CMD_UNBOUNDDEV = 0x0E;// 解绑路由器

	public static final int CMD_GETIMGDOWNLOADPROGRESS = 0x12;// 获取照片下载进度

	public static final int CMD_GETUPDATEINFO = 0x13;// 获取更新信息
	public static final int CMD_UPLOADFILE = 0x14;// 上传文件
	public static final int CMD_APPLICATIONLIST = 0x15;// 获取应用列表
	public static final int CMD_DEVICEAPPLICATIONURL = 0x16;// 获取应用URL
	
	
	/**
	 * Each message type comes as a _REQ and _RSP pair. Both tables store only _REQ strings, so
	 * neither table yields a _RSP string.
	 */
	public static final String MSGTYPE_R_GET_IMG_LIST_REQ = "MSG_GET_IMG_LIST_REQ";
	public static final String MSGTYPE_R_GET_IMG_LIST_RSP = "MSG_GET_IMG_LIST_RSP";
	public static final String MSGTYPE_R_ROUTER_UPDATE_REQ = "MSG_ROUTER_UPDATE_REQ";
	public static final String MSGTYPE_R_ROUTER_UPDATE_RSP = "MSG_ROUTER_UPDATE_RSP";
	public static final String MSGTYPE_R_SET_NETWORK_REQ = "MSG_SET_NETWORK_REQ";
	public static final String MSGTYPE_R_SET_NETWORK_RSP = "MSG_SET_NETWORK_RSP";
	public static final String MSGTYPE_R_ROUTER_DETEC_REQ = "MSG_GET_ROUTER_FAULT_DETEC_REQ";
	public static final String MSGTYPE_R_ROUTER_DETEC_RSP = "MSG_GET_ROUTER_FAULT_DETEC_RSP";
	public static final String MSGTYPE_R_ROUTER_WPS_REQ = "MSG_SET_ROUTER_WPS_SWITCH_REQ";
	public static final String MSGTYPE_R_ROUTER_WPS_RSP = "MSG_SET_ROUTER_WPS_SWITCH_RSP";
	public static final String MSGTYPE_R_GET_TOADD_DEV_REQ = "MSG_GET_ROUTER_TOADD_DEV_REQ";
	public static final String MSGTYPE_R_GET_TOADD_DEV_RSP = "MSG_GET_ROUTER_TOADD_DEV_RSP";
	public static final String MSGTYPE_R_SET_ADD_DEV_REQ = "MSG_SET_ROUTER_ADD_DEV_REQ";
	public static final String MSGTYPE_R_SET_ADD_DEV_RSP = "MSG_SET_ROUTER_ADD_DEV_RSP";
	/**
	 * Its text differs from MSGTYPE_P_GET_IMG_UPLOAD_URL_REQ. So code 15 gives
	 * MSG_GET_UPLOAD_IMG_REQ from LOCAL_CMD_MAP but MSG_GET_IMG_UPLOAD_URL_REQ from
	 * REMOTE_CMD_MAP.
	 */
	public static final String MSGTYPE_R_GET_IMG_UPLOAD_URL_REQ = "MSG_GET_UPLOAD_IMG_REQ";
	public static final String MSGTYPE_R_GET_IMG_UPLOAD_URL_RSP = "MSG_GET_UPLOAD_IMG_RSP";
	/**
	 * The router-space and router-status strings are identical to their P-prefixed twins, so codes
	 * 17 and 9 yield the same text from either table.
	 */
	public static final String MSGTYPE_R_GET_ROUTER_SPACE_REQ = "MSG_GET_ROUTER_SPACE_REQ";
	public static final String MSGTYPE_R_GET_ROUTER_SPACE_RSP = "MSG_GET_ROUTER_SPACE_RSP";
	public static final String MSGTYPE_R_GET_ROUTER_STATUS_REQ = "MSG_GET_ROUTER_STATUS_REQ";
	public static final String MSGTYPE_R_GET_ROUTER_STATUS_RSP = "MSG_GET_ROUTER_STATUS_RSP";
	public static final String MSGTYPE_R_GET_ROUTER_PASSWORD_REQ = "MSG_GET_ROUTER_PASSWORD_REQ";
	public static final String MSGTYPE_R_GET_ROUTER_PASSWORD_RSP= "MSG_GET_ROUTER_PASSWORD_RSP";
	public static final String MSGTYPE_R_SET_VISITOR_MANAGEMENT_REQ = "MSG_SET_VISITOR_MANAGEMENT_REQ";
	public static final String MSGTYPE_R_SET_VISITOR_MANAGEMENT_RSP = "MSG_SET_VISITOR_MANAGEMENT_RSP";
	public static final String MSGTYPE_R_GET_VISITOR_MANAGEMENT_REQ = "MSG_GET_VISITOR_MANAGEMENT_REQ";
	public static final String MSGTYPE_R_GET_VISITOR_MANAGEMENT_RSP = "MSG_GET_VISITOR_MANAGEMENT_RSP";
	public static final String MSGTYPE_R_GET_WIFI_STRENGTH_REQ = "MSG_GET_WIFI_STRENGTH_REQ";
	public static final String MSGTYPE_R_GET_WIFI_STRENGTH_RSP = "MSG_GET_WIFI_STRENGTH_RSP";
	public static final String MSGTYPE_R_SET_WIFI_STRENGTH_REQ = "MSG_SET_WIFI_STRENGTH_REQ";
	public static final String MSGTYPE_R_SET_WIFI_STRENGTH_RSP = "MSG_SET_WIFI_STRENGTH_RSP";
	/**
	 * Despite the Wi-Fi name, this pair carries the generic device-operation message text.
	 */
	public static final String MSGTYPE_R_SET_WIFI_OPEN_REQ = "MSG_DEVICE_OPERATION_REQ";
	public static final String MSGTYPE_R_SET_WIFI_OPEN_RSP = "MSG_DEVICE_OPERATION_RSP";
	public static final String MSGTYPE_R_SET_WIFI_CLOSED_REQ = "MSG_SET_WIFI_CLOSED_REQ";
	public static final String MSGTYPE_R_SET_WIFI_CLOSED_RSP = "MSG_SET_WIFI_CLOSED_RSP";
	public static final String MSGTYPE_R_SET_TERMINAL_ACCESS_REQ = "MSG_SET_TERMINAL_ACCESS_REQ";
	public static final String MSGTYPE_R_SET_TERMINAL_ACCESS_RSP = "MSG_SET_TERMINAL_ACCESS_RSP";
	public static final String MSGTYPE_R_GET_TERMINAL_STATUS_REQ = "MSG_GET_TERMINAL_STATUS_REQ";
	public static final String MSGTYPE_R_GET_TERMINAL_STATUS_RSP = "MSG_GET_TERMINAL_STATUS_RSP";
	/**
	 * The name says CURRENT but the text does not, while the get request's text does. Copy the
	 * constant rather than a string guessed from its name.
	 */
	public static final String MSGTYPE_R_SET_CURRENT_ROUTER_CHANNEL_REQ = "MSG_SET_ROUTER_CHANNEL_REQ";
	public static final String MSGTYPE_R_SET_CURRENT_ROUTER_CHANNEL_RSP = "MSG_SET_ROUTER_CHANNEL_RSP";
	public static final String MSGTYPE_R_GET_CURRENT_ROUTER_CHANNEL_REQ = "MSG_GET_CURRENT_ROUTER_CHANNEL_REQ";
	public static final String MSGTYPE_R_GET_CURRENT_ROUTER_CHANNEL_RSP = "MSG_GET_CURRENT_ROUTER_CHANNEL_RSP";
	public static final String MSGTYPE_R_GET_ROUTER_SN_REQ = "MSG_GET_ROUTER_SN_REQ";
	public static final String MSGTYPE_R_GET_ROUTER_SN_RSP = "MSG_GET_ROUTER_SN_RSP";
	public static final String MSGTYPE_R_GET_ROUTER_ABILITY_REQ = "MSG_GET_ROUTER_ABILITY_REQ";
	public static final String MSGTYPE_R_GET_ROUTER_ABILITY_RSP = "MSG_GET_ROUTER_ABILITY_RSP";
	
	
	/**
	 * In this first group the request constants lack the _REQ suffix in their names, though their
	 * values still end in _REQ.
	 */
	public static final String MSGTYPE_P_ISUSERREG = "MSG_IS_USER_REGISTERED_REQ";
	public static final String MSGTYPE_P_ISUSERREG_RSP = "MSG_IS_USER_REGISTERED_RSP";
	public static final String MSGTYPE_P_GETSMS = "MSG_GET_SMS_REQ";
	public static final String MSGTYPE_P_GETSMS_RSP = "MSG_GET_SMS_RSP";
	public static final String MSGTYPE_P_SIGNUP = "MSG_SIGN_UP_REQ";
	public static final String MSGTYPE_P_SIGNUP_RSP = "MSG_SIGN_UP_RSP";
	public static final String MSGTYPE_P_RESETPASSWORD = "MSG_RESET_PASSWORD_REQ";
	public static final String MSGTYPE_P_RESETPASSWORD_RSP = "MSG_RESET_PASSWORD_RSP";
	public static final String MSGTYPE_P_USERINFO = "MSG_GET_USERINFO_REQ";
	public static final String MSGTYPE_P_USERINFO_RSP = "MSG_GET_USERINFO_RSP";
	public static final String MSGTYPE_P_GET_ROUTER_SPACE_REQ = "MSG_GET_ROUTER_SPACE_REQ";
	public static final String MSGTYPE_P_GET_ROUTER_SPACE_RSP = "MSG_GET_ROUTER_SPACE_RSP";
	public static final String MSGTYPE_P_GET_DEV_STATUS_REQ = "MSG_GET_DEV_STATUS_REQ";
	public static final String MSGTYPE_P_GET_DEV_STATUS_RSP = "MSG_GET_DEV_STATUS_RSP";
	public static final String MSGTYPE_P_GET_ROUTER_STATUS_REQ = "MSG_GET_ROUTER_STATUS_REQ";
	public static final String MSGTYPE_P_GET_ROUTER_STATUS_RSP = "MSG_GET_ROUTER_STATUS_RSP";
	public static final String MSGTYPE_P_IS_ROUTER_BOUNDED_REQ = "MSG_IS_ROUTER_BOUNDED_REQ";
	public static final String MSGTYPE_P_IS_ROUTER_BOUNDED_RSP = "MSG_IS_ROUTER_BOUNDED_RSP";
	public static final String MSGTYPE_P_CHANGE_PASSWORD_REQ = "MSG_CHANGE_PASSWORD_REQ";
	public static final String MSGTYPE_P_CHANGE_PASSWORD_RSP = "MSG_CHANGE_PASSWORD_RSP";
	public static final String MSGTYPE_P_USER_LOGIN_OUT_REQ = "MSG_USER_LOGIN_OUT_REQ";
	public static final String MSGTYPE_P_USER_LOGIN_OUT_RSP = "MSG_USER_LOGIN_OUT_RSP";
	public static final String MSGTYPE_P_BOUND_DEV_REQ = "MSG_BOUND_DEV_REQ";
	public static final String MSGTYPE_P_BOUND_DEV_RSP = "MSG_BOUND_DEV_RSP";
	public static final String MSGTYPE_P_UNBOUND_DEV_REQ = "MSG_UNBOUND_DEV_REQ";
	public static final String MSGTYPE_P_UNBOUND_DEV_RSP = "MSG_UNBOUND_DEV_RSP";
	public static final String MSGTYPE_P_GET_IMG_DOWNLOAD_PROGRESS_REQ = "MSG_GET_IMG_DOWNLOAD_PROGRESS_REQ";
	public static final String MSGTYPE_P_GET_IMG_DOWNLOAD_PROGRESS_RSP = "MSG_GET_IMG_DOWNLOAD_PROGRESS_RSP";
	public static final String MSGTYPE_P_GET_UPDATE_INFO_REQ = "MSG_GET_UPDATE_INFO_REQ";
	public static final String MSGTYPE_P_GET_UPDATE_INFO_RSP = "MSG_GET_UPDATE_INFO_RSP";
	public static final String MSGTYPE_P_UPLOAD_FILE_REQ = "MSGTYPE_P_UPLOAD_FILE_REQ";
	public static final String MSGTYPE_P_UPLOAD_FILE_RSP = "MSGTYPE_P_UPLOAD_FILE_RSP";
	public static final String MSGTYPE_P_GET_APPLICATION_INFO_REQ = "MSG_GET_APPLICATION_INFO_REQ";
	public static final String MSGTYPE_P_GET_APPLICATION_INFO_RSP = "MSG_GET_APPLICATION_INFO_RSP";
	/**
	 * Reached from CMD_DEVICEAPPLICATIONURL, and the status pair below from CMD_APPLICATIONSTATUS,
	 * both through REMOTE_CMD_MAP.
	 */
	public static final String MSGTYPE_P_GET_APPLICATION_DOWNLOAD_REQ = "MSG_GET_APPLICATION_DOWNLOAD_REQ";
	public static final String MSGTYPE_P_GET_APPLICATION_DOWNLOAD_RSP = "MSG_GET_APPLICATION_DOWNLOAD_RSP";
	public static final String MSGTYPE_P_GET_APPLICATION_STATUS_REQ = "MSG_GET_APPLICATION_STATUS_REQ";
	public static final String MSGTYPE_P_GET_APPLICATION_STATUS_RSP = "MSG_GET_APPLICATION_STATUS_RSP";
	public static final String MSGTYPE_P_GET_ROUTER_VERSION_REQ = "MSG_GET_ROUTER_VERSION_REQ";
	public static final String MSGTYPE_P_GET_ROUTER_VERSION_RSP = "MSG_GET_ROUTER_VERSION_RSP";
	public static final String MSGTYPE_P_GET_IMG_UPLOAD_URL_REQ = "MSG_GET_IMG_UPLOAD_URL_REQ";
	public static final String MSGTYPE_P_GET_IMG_UPLOAD_URL_RSP = "MSG_GET_IMG_UPLOAD_URL_RSP";
	public static final String MSGTYPE_P_USER_PROBLEM_REQ = "MSG_USER_PROBLEM_REQ";
	public static final String MSGTYPE_P_USER_PROBLEM_RSP = "MSG_USER_PROBLEM_RSP";
	/**
	 * Although its text says LOCAL, this request is keyed in REMOTE_CMD_MAP under
	 * CMD_GETLOCALDEVLIST.
	 */
	public static final String MSGTYPE_P_GETLOCALDEVLIST_REQ = "MSG_GET_DEVLIST_LOCAL_REQ";
	public static final String MSGTYPE_P_GETLOCALDEVLIST_RSP = "MSG_GET_DEVLIST_LOCAL_RSP";
	
	/**
	 * Looks up the request message type for a local command code. get returns null for a code
	 * without an entry, such as CMD_SETWIFICONTROLOPEN, so callers must handle null. Keys are
	 * boxed Integer values, so a lookup with a Short or Long of the same number also misses.
	 */
	static final HashMap<Integer, String> LOCAL_CMD_MAP = new HashMap<Integer, String>();
	static{
		// Every key must be distinct within a table. A second put with an existing code silently
		// replaces the earlier value instead of adding an entry.
		LOCAL_CMD_MAP.put(CMD_GETROUTERSTATUS,MSGTYPE_R_GET_ROUTER_STATUS_REQ);
		LOCAL_CMD_MAP.put(CMD_GETROUTERSPACE, MSGTYPE_R_GET_ROUTER_SPACE_REQ	);
		LOCAL_CMD_MAP.put(CMD_MSGGETIMGUPLOADURL, MSGTYPE_R_GET_IMG_UPLOAD_URL_REQ);
		LOCAL_CMD_MAP.put(CMD_ISLOCALSERVICE, MSGTYPE_R_GET_ROUTER_SN_REQ);
		LOCAL_CMD_MAP.put(CMD_GETROUTERPASSWORD, MSGTYPE_R_GET_ROUTER_PASSWORD_REQ);
		LOCAL_CMD_MAP.put(CMD_GETIMGLIST, MSGTYPE_R_GET_IMG_LIST_REQ);
		LOCAL_CMD_MAP.put(CMD_ROUTERUPDATE, MSGTYPE_R_ROUTER_UPDATE_REQ);
		LOCAL_CMD_MAP.put(CMD_SETNETWORK, MSGTYPE_R_SET_NETWORK_REQ);
		LOCAL_CMD_MAP.put(CMD_ROUTERDETECT, MSGTYPE_R_ROUTER_DETEC_REQ);
		LOCAL_CMD_MAP.put(CMD_ROUTEROPENWPS, MSGTYPE_R_ROUTER_WPS_REQ);
		// Open and close WPS both map to one message, so the message type alone does not tell them
		// apart.
		LOCAL_CMD_MAP.put(CMD_ROUTERCLOSEWPS, MSGTYPE_R_ROUTER_WPS_REQ);
		LOCAL_CMD_MAP.put(CMD_GETTOADD, MSGTYPE_R_GET_TOADD_DEV_REQ);
		LOCAL_CMD_MAP.put(CMD_SETROUTERADDDEV, MSGTYPE_R_SET_ADD_DEV_REQ);
		// Likewise, add and delete device share the add-device message type.
		LOCAL_CMD_MAP.put(CMD_SETROUTERDELDEV, MSGTYPE_R_SET_ADD_DEV_REQ);
		LOCAL_CMD_MAP.put(CMD_GETROUTERABILITY, MSGTYPE_R_GET_ROUTER_ABILITY_REQ);
		LOCAL_CMD_MAP.put(CMD_GETVISITORMANAGEMENT,MSGTYPE_R_GET_VISITOR_MANAGEMENT_REQ);
		LOCAL_CMD_MAP.put(CMD_SETVISITORMANAGEMENT, MSGTYPE_R_SET_VISITOR_MANAGEMENT_REQ);
		LOCAL_CMD_MAP.put(CMD_GETTERMINALSTATUS, MSGTYPE_R_GET_TERMINAL_STATUS_REQ);
		LOCAL_CMD_MAP.put(CMD_SETTERMINALACCESS, MSGTYPE_R_SET_TERMINAL_ACCESS_REQ);
		LOCAL_CMD_MAP.put(CMD_SETWIFICONTROLCLOSE, MSGTYPE_R_SET_WIFI_CLOSED_REQ);
		LOCAL_CMD_MAP.put(CMD_GETWIFICONTROLSTRENGTH, MSGTYPE_R_GET_WIFI_STRENGTH_REQ);
		LOCAL_CMD_MAP.put(CMD_SETWIFICONTROLSTRENGTH, MSGTYPE_R_SET_WIFI_STRENGTH_REQ);
		LOCAL_CMD_MAP.put(CMD_GET_ROUTER_CHANNEL, MSGTYPE_R_GET_CURRENT_ROUTER_CHANNEL_REQ);
		LOCAL_CMD_MAP.put(CMD_SET_ROUTER_CHANNEL, MSGTYPE_R_SET_CURRENT_ROUTER_CHANNEL_REQ);
	}
	
	/**
	 * The counterpart table for remote command codes, also with 24 entries. Codes 9, 15 and 17 are
	 * keys both here and in LOCAL_CMD_MAP.
	 */
	static final HashMap<Integer, String> REMOTE_CMD_MAP = new HashMap<Integer, String>();
	static{
		REMOTE_CMD_MAP.put(CMD_ISUSERREG, MSGTYPE_P_ISUSERREG);
		REMOTE_CMD_MAP.put(CMD_GETSMSCODE, MSGTYPE_P_GETSMS);
		// The business SMS and reset-password SMS requests share one message type, so the type
		// alone does not show which code was used.
		REMOTE_CMD_MAP.put(CMD_GETRESETCODE, MSGTYPE_P_GETSMS);
		REMOTE_CMD_MAP.put(CMD_USERREG, MSGTYPE_P_SIGNUP);
		REMOTE_CMD_MAP.put(CMD_RESETPASSWORD, MSGTYPE_P_RESETPASSWORD);
		REMOTE_CMD_MAP.put(CMD_GETUSERID, MSGTYPE_P_USERINFO);
		REMOTE_CMD_MAP.put(CMD_GETDEVSTATUS, MSGTYPE_P_GET_DEV_STATUS_REQ);
		// Code 9 is also keyed locally. Here it gives the P-prefixed string, whose text equals the
		// R-prefixed one, so both tables return MSG_GET_ROUTER_STATUS_REQ.
		REMOTE_CMD_MAP.put(CMD_GETROUTERSTATUS, MSGTYPE_P_GET_ROUTER_STATUS_REQ);
		REMOTE_CMD_MAP.put(CMD_CHANGE_PASSWORD, MSGTYPE_P_CHANGE_PASSWORD_REQ);
		REMOTE_CMD_MAP.put(CMD_USERLOGINOUT, MSGTYPE_P_USER_LOGIN_OUT_REQ);
		REMOTE_CMD_MAP.put(CMD_ISROUTERBOUNDED, MSGTYPE_P_IS_ROUTER_BOUNDED_REQ);
		REMOTE_CMD_MAP.put(CMD_BOUNDDEV, MSGTYPE_P_BOUND_DEV_REQ);
		REMOTE_CMD_MAP.put(CMD_UNBOUNDDEV, MSGTYPE_P_UNBOUND_DEV_REQ);
		REMOTE_CMD_MAP.put(CMD_MSGGETIMGUPLOADURL, MSGTYPE_P_GET_IMG_UPLOAD_URL_REQ);
		REMOTE_CMD_MAP.put(CMD_GETROUTERSPACE, MSGTYPE_P_GET_ROUTER_SPACE_REQ);
		REMOTE_CMD_MAP.put(CMD_GETIMGDOWNLOADPROGRESS, MSGTYPE_P_GET_IMG_DOWNLOAD_PROGRESS_REQ);
		REMOTE_CMD_MAP.put(CMD_GETUPDATEINFO, MSGTYPE_P_GET_UPDATE_INFO_REQ);
		REMOTE_CMD_MAP.put(CMD_APPLICATIONLIST, MSGTYPE_P_GET_APPLICATION_INFO_REQ);
		REMOTE_CMD_MAP.put(CMD_DEVICEAPPLICATIONURL, MSGTYPE_P_GET_APPLICATION_DOWNLOAD_REQ);
		// This is the only R-prefixed value in this table. Code 0x0114 yields
		// MSG_DEVICE_OPERATION_REQ here and null from LOCAL_CMD_MAP.
		REMOTE_CMD_MAP.put(CMD_SETWIFICONTROLOPEN, MSGTYPE_R_SET_WIFI_OPEN_REQ);
		REMOTE_CMD_MAP.put(CMD_APPLICATIONSTATUS, MSGTYPE_P_GET_APPLICATION_STATUS_REQ);
		REMOTE_CMD_MAP.put(CMD_USERPROBLEM, MSGTYPE_P_USER_PROBLEM_REQ);
		REMOTE_CMD_MAP.put(CMD_GETROUTERVERSION, MSGTYPE_P_GET_ROUTER_VERSION_REQ);
		REMOTE_CMD_MAP.put(CMD_GETLOCALDEVLIST, MSGTYPE_P_GETLOCALDEVLIST_REQ);
		
	}
	
	
}
