package com.chinamobile.iot.smarthome.interfaces;

/**
 * 网络状态改变监听
 * 
 */
public interface NetChangeListener {
	
	/**
	 * 网络发生改变触发的接口
	 * 
	 * @param netType
	 */
	void netChangeNotify(int netType);
}
