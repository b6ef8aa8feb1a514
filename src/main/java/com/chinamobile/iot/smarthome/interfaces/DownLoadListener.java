/*
 * Single-method callback that is handed the download URL of an app.
 */
package com.chinamobile.iot.smarthome.interfaces;

/**
 * 下载监听
 */
public interface DownLoadListener {

	void downLoadApp(final String downloadUrl);
}
