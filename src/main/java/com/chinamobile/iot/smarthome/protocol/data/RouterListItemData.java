/*
 * One router list entry: device name, device ID and an integer status.
 */
package com.chinamobile.iot.smarthome.protocol.data;

/**
 * 路由列表条目
 *
 */
public class RouterListItemData
{
	public String devName;
	public String devID;
	public int devStatus;
}
