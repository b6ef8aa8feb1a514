/*
 * Rebuilds routerData.needDownloadAppDevList from routerData.withAppDevList. For each device, it
 * finds the app group in userData.appGroups whose classID equals the device's classId. If no app
 * in that group has a subclassID equal to the device's subClassId, the device is added. Devices
 * with no matching group, or whose group has a null app list, are never added.
 */
package com.chinamobile.iot.smarthome.runnable;

import com.chinamobile.iot.smarthome.model.AppGroupInfo;
import com.chinamobile.iot.smarthome.model.ApplicationInfo;
import com.chinamobile.iot.smarthome.protocol.data.ProtocolData;
import com.chinamobile.iot.smarthome.protocol.data.SubDevData;

import java.util.Iterator;
import java.util.List;

/**
 * 获取当前路由下的所有子设备是否下载安装应用
 *
 */
public class CheckUndownloadAppThread extends Thread
{
	@Override
	public synchronized void run()
	{
		List<SubDevData> devList = ProtocolData.getInstance().routerData.withAppDevList;
		List<AppGroupInfo> appGroups = ProtocolData.getInstance().userData.appGroups;
		List<SubDevData> needDownloadAppDevList = ProtocolData.getInstance().routerData.needDownloadAppDevList;
		// Cleared first so that running the thread again replaces the result instead of appending
		// duplicates.
		needDownloadAppDevList.clear();
		for (int i=0; i<devList.size(); i++)
		{
			SubDevData subDev = devList.get(i);
			String classId = subDev.getClassId();
			String subClassId = subDev.getSubClassId();
			AppGroupInfo appGroup = getAppGroupById(appGroups, classId);
			// A device with no known group is skipped rather than added.
			if (appGroup == null || appGroup.appList == null)
			{
				continue;
			}
			
			boolean hasApp = false;
			int length = appGroup.appList.size();
			for (int j=0; j<length; j++)
			{
				ApplicationInfo appInfo = appGroup.appList.get(j);
				// getSubClassId returns "" rather than null, so this equals call cannot throw on
				// the device side.
				if (subClassId.equals(appInfo.subclassID))
				{
					hasApp = true;
					break;
				}
			}
			
			if (!hasApp)
			{
				needDownloadAppDevList.add(subDev);
			}
		}
	}
	
	/**
	 * Returns the first group whose classID equals classId, or null when no group matches.
	 */
	private AppGroupInfo getAppGroupById(List<AppGroupInfo> appGroups, String classId)
	{
		Iterator<AppGroupInfo> iterator = appGroups.iterator();
		while (iterator.hasNext())
		{
			AppGroupInfo appGroup = iterator.next();
			if (appGroup.classID.equals(classId))
			{
				return appGroup;
			}
		}
		return null;
	}
}
