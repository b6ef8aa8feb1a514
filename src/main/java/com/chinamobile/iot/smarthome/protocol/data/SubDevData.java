/*
 * Sub-device record whose class and subclass IDs are cut from a 32-character devID on first
 * request and then cached.
 */
package com.chinamobile.iot.smarthome.protocol.data;

import android.text.TextUtils;

/**
 * 子设备数据
 *
 */
public class SubDevData
{
	public String devID;
	public String devName;
	public String mac;
	public String devType;
	private String classId;
	private String subClassId;
	
	/**
	 * A stored non-empty value is returned first. Otherwise, a devID of exactly 32 characters
	 * yields the 2 characters at indexes 6–7. Any other devID gives "" without caching, so a later
	 * valid devID can still be read.
	 */
	public String getClassId()
	{
		if (!TextUtils.isEmpty(classId))
		{
			return classId;
		}
		else if (TextUtils.isEmpty(devID) || devID.length() != 32)
		{
			return "";
		}
		else
		{
			classId = devID.substring(6, 8);
			return classId;
		}
	}
	
	/**
	 * Same as getClassId, but takes the 4 characters at indexes 8–11.
	 */
	public String getSubClassId()
	{
		if (!TextUtils.isEmpty(subClassId))
		{
			return subClassId;
		}
		else if (TextUtils.isEmpty(devID) || devID.length() != 32)
		{
			return "";
		}
		else
		{
			subClassId = devID.substring(8, 12);
			return subClassId;
		}
	}
}
