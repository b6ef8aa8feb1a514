/*
 * Single-method callback with no arguments and no result.
 */
package com.chinamobile.iot.smarthome.interfaces;

/** 相册中点击拍照时的监听*/

public interface EnterClickListener {
	 public void enter();
}
