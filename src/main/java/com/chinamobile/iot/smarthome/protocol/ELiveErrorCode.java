/*
 * Defines the protocol's integer result codes: zero for success, a 0x9000 block, E_P_ codes
 * grouped in hex blocks, one E_R_ code and two HTTP status values.
 */
package com.chinamobile.iot.smarthome.protocol;

public class ELiveErrorCode {

	public static final int SUCCESSS = 0;// 请求成功
	public static final int E_TIMEOUT = 0x9000;//请求超时
	public static final int E_CMD_NOTSEND = 0x9001;
	public static final int E_CMD_NO_NETWORK = 0x9002;
	public static final int E_CMD_UNKOWNHOST = 0x9003;
	public static final int E_CMD_NETWORK_CONNECT_ERROR = 0x9004;
	public static final int E_P_SERVER = 1;
	public static final int E_P_FORMAT = 2;
	/**
	 * The decimal values here sit in hex blocks: 4096 to 4102 is 0x1000 to 0x1006, 8192 to 8196 is
	 * 0x2000 to 0x2004, and 16385 and 16393 are 0x4001 and 0x4009. These lie beside the 0x3000
	 * codes below.
	 */
	public static final int E_P_PHONEHASREG = 4096;
	public static final int E_P_USERNAMEHASREG = 4097;
	public static final int E_P_PASSWORD = 4098;
	public static final int E_P_PASSWORDPAIR = 4099;
	public static final int E_P_USERNOTEXIST = 4100;
	public static final int E_P_ROUTERHASBAND = 4101;
	public static final int E_P_USER_NOT_BAND_ROUTER = 4102;
	public static final int E_P_SMSCODE = 8192;
	public static final int E_P_SMSDUPLICATE = 8193;
	public static final int E_P_SMSMAX = 8195;
	public static final int E_P_SMSTIME = 8196;
	public static final int E_P_AUTHEN = 16385;
	public static final int E_P_URLNOTEXIST = 16393;
	public static final int E_P_ROUTERNOTEXIST = 0x3007;
	public static final int E_P_ROUTER_UNREADY= 0x3001;
	public static final int E_P_ROUTEROFFLINE = 0x3008;
	public static final int E_P_ROUTERPASSWORD = 0x3009;
	public static final int E_R_NOTSURPORT = 0xa00a;
	public static final int HTTP_OK = 200;
	public static final int HTTP_AUTH = 401;
	
	public static final int  E_UNKNOWEN = 0x9999;
	

}
