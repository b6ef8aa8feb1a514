/*
 * Declares one callback taking an int command code and an int error code.
 */
package com.chinamobile.iot.smarthome.protocol;

public interface IProtocolInterface {
	void onProtocolNotifycation(int command, int errorCode);
}
