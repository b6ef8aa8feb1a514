/*
 * Router list container; its list starts empty, and ProtocolData.clearAll leaves it alone.
 */
package com.chinamobile.iot.smarthome.protocol.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 路由列表
 *
 */
public class RouterListData
{
	public List<RouterListItemData> routerList = new ArrayList<RouterListItemData>();
}
