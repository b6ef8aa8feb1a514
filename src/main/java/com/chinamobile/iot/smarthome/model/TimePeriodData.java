/*
 * Start and end of a time period, both kept as plain strings with no format check.
 */
package com.chinamobile.iot.smarthome.model;

/**
 * 时间段数据模型
 */
public class TimePeriodData {

	public String startTime;
	
	public String endTime;
}
