/*
 * One router detection upload entry: all fault steps and the fault reason.
 */
package com.chinamobile.iot.smarthome.protocol.data;

/**
 * 路由检测上传数据
 *
 */
public class RouterDetectData
{
	public String faultAllSteps;
	public String faultReason;
}
