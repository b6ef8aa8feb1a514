/*
 * Download and sale state of an application, each kept as a numeric status, display text and URL.
 * init() puts the defaults back.
 */
package com.chinamobile.iot.smarthome.model;

/**
 * Application status
 */
public class ApplicationStatus
{
	public int downloadStatus = 1;
	
	public String downloadStatusContent = "下载";
	
	public String downloadURL = null;
	
	public int saleStatus = 1;
	
	public String saleStatusContent = "购买";
	
	public String saleURL = null;
	
	public ApplicationStatus()
	{
	}
	
	/**
	 * Sets the same values as the field initializers, so a reused instance matches a newly built
	 * one.
	 */
	public void init()
	{
		this.downloadStatus = 1;
		this.downloadStatusContent = "下载";
		this.downloadURL = null;
		
		this.saleStatus = 1;
		this.saleStatusContent = "购买";
		this.saleURL = null;
	}
}
