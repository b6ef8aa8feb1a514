/*
 * Plain record of one router's state: Wi-Fi, network, status, software, disk space and its
 * sub-devices. Fields are filled and read by other code. Only the list fields and the two status
 * fields shown with values start with a set value.
 */
package com.chinamobile.iot.smarthome.protocol.data;

import com.chinamobile.iot.smarthome.model.TimePeriodData;

import java.util.ArrayList;
import java.util.List;

/**
 * 路由数据
 *
 */
public class RouterData
{
	public String mId;
	public String name;
	public int wifiSwitch;
	public String wifiName;
	public String wifiPassword;
	public int wifiStatus; // 0未启用 1启用
	public String wifiChannel;
	public String dnsServer;
	public String dnsServerBackup;
	public String gateway;
	public String ipv4Address;
	public String subnetMask;
	public byte netType;
	public String netAccount;
	public String netPassword;
	/**
	 * Starts at 2, so a router that has never been filled in reads as not configured, not as
	 * offline.
	 */
	public int linkStatus = 2; // 0离线 1在线 2未配置
	public int runStatus; // 0未运行 1正常运行
	public int wifiStrength;
	public String broadbandRate;
	public String password;
	public String type;
	public String fac;
	public int remainTime;
	public String downloadDevId;
	public int openTime;
	public int routerStatus = 1; // 0不在线，1在线
	public String softVersion;
	public int softUpdate;
	public String softUpdateDis;
	public int netLimit;
	public int wifiControl;
	public int accessControl;
	public int passwordSwitch;
	public boolean hasAccount;
	public List<SubDevData> devList = new ArrayList<SubDevData>();
	public List<SubDevData> withAppDevList = new ArrayList<SubDevData>(); // 带应用的子设备
	public List<SubDevData> notAppDevList = new ArrayList<SubDevData>(); // 不带应用的子设备
	/**
	 * Emptied and refilled by CheckUndownloadAppThread from withAppDevList, so its contents depend
	 * on when that thread last ran.
	 */
	public List<SubDevData> needDownloadAppDevList = new ArrayList<SubDevData>(); // 需要进行应用下载的子设备
	
	public List<TimePeriodData> netTime = new ArrayList<TimePeriodData>();
	
	public int totalSpace;	// 总空间
	public int usedSpace; // 已用空间
	public int leftSpace; // 剩余空间	
	public int downbandwidth;
	
	public int diskStatus;
}
