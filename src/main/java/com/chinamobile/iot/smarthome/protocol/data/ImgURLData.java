/*
 * Holds the small and full-size picture URLs returned when a router picture is downloaded.
 */
package com.chinamobile.iot.smarthome.protocol.data;

/**
 * 下载路由图片返回URL
 *
 */
public class ImgURLData
{
	public String smallPicURL;
	public String picURL;
}
