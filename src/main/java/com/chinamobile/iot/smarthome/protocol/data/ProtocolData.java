/*
 * Process-wide holder of the user, router, run and router-list data, reached through getInstance,
 * which creates the one instance on its first call. Each clear method swaps in a new empty object,
 * so code still holding the old object keeps seeing the old contents.
 */
package com.chinamobile.iot.smarthome.protocol.data;

/**
 * 协议数据
 *
 */
public class ProtocolData
{
	private static ProtocolData mDataMgr = null;
	
	public static ProtocolData getInstance()
	{
		if (mDataMgr == null)
		{
			mDataMgr = new ProtocolData();
		}
		
		return mDataMgr;
	}
	
	/**
	 * 用户数据
	 */
	public UserData userData = new UserData();
	/**
	 * 路由数据
	 */
	public RouterData routerData = new RouterData();
	/**
	 * 功能数据
	 */
	public RunData runData = new RunData();
	/**
	 * 路由列表
	 */
	public RouterListData routerListData = new RouterListData();
	
	public void clearUserData()
	{
		userData = new UserData();
	}
	
	public void clearRouterData()
	{
		routerData = new RouterData();
	}
	
	public void clearRunData()
	{
		runData = new RunData();
	}
	
	/**
	 * The router list is left as it is; only the user, router and run sections are replaced.
	 */
	public void clearAll()
	{
		clearUserData();
		clearRouterData();
		clearRunData();
	}
}
