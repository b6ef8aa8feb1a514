/*
 * Working values for single operations: picture URLs, device MAC, admin password, detection
 * entries, devices to add, and a file name, size and upload URL. All lists start empty.
 */
package com.chinamobile.iot.smarthome.protocol.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能数据
 *
 */
public class RunData
{
	public List<ImgURLData> imgURLList = new ArrayList<ImgURLData>();
	
	public String devMAC;
	public String adminPassword;
	public List<RouterDetectData> routerDetectList = new ArrayList<RouterDetectData>();
	
	public List<SubDevData> toAddDevList = new ArrayList<SubDevData>();
	
	public String fileName;
	public int fileSize;
	public String uploadURL;
}
