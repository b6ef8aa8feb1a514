/*
 * Bundles a connection flag and an integer type, both set by the constructor.
 */
package com.chinamobile.iot.smarthome.event;

public class NetConnectChange {
	public boolean isConnect = false;
	public int type;

	public NetConnectChange(boolean isConnect, int type) {
		this.isConnect = isConnect;
		this.type = type;
	}
}
