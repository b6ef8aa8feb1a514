/*
 * User- and phone-side values carried by protocol requests and replies: identity and login,
 * password change, router binding, app groups and app status, app content, firmware update info,
 * operations and problem reports. devID, devPassword and contentName start as "", and appType
 * starts at 1, so these can be read before they are set.
 */
package com.chinamobile.iot.smarthome.protocol.data;

import com.chinamobile.iot.smarthome.model.AppGroupInfo;
import com.chinamobile.iot.smarthome.model.ApplicationStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户数据
 *
 */
public class UserData
{
	// CloudID
	public String userID;
	public String phone;
	public int devType;
	
	// 手机相关
	public String devID = "";
	public String devPassword = "";
	public String phoneVersion;
	public String phoneOSVersion;
	
	// 用户登录验证
	public String password;
	
	// 修改登录码
	public String newPwd;
	
	// 绑定路由器查询
	public String unboundDevId;
	
	// 获取应用分类
	public List<AppGroupInfo> appGroups = new ArrayList<AppGroupInfo>();
	
	// 手机呈现类型
	public int appType = 1;
	
	/**
	 * 查询应用状态
	 */
	public ApplicationStatus appStatus = new ApplicationStatus();
	
	/**
	 * 应用
	 */
	public String applicationID;
	public String searched_applicationID;
	public String applicationURL;
//	名称
	public String contentID;
	public String contentName = "";
	
//	应用类型
	public int type;
//	版本
	public String version;
	/**
	 * 消息码
	 */
	public String msgCode;
	
	/**  0-等待固件审批，固件下载的链接   
   *   1-不等待固件审批，固件链接用空字符串“”代替 ***/
	public int needUpdate; 
	
	public String updateUrl;
	
	/**  更新描述  */
	public String updateDescription;
	
	/**
	 * 软件版本
	 */
	public String devVersion;

	public int operType;// 操作类型

	public String operPara;// 操作参数
	public int problemType;// 问题类型
	public String problemDescription;// 问题描述
	public String uploadUrl;// 日志上传url
	
	public String userName;
}
