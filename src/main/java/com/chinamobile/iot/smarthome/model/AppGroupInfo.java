/*
 * Named group of ApplicationInfo entries with class metadata. Its compareTo orders groups by
 * classRank, so sorting puts lower ranks first.
 */
package com.chinamobile.iot.smarthome.model;

import java.util.ArrayList;

/**
 * 应用分组信息类
 */
public class AppGroupInfo implements Comparable<AppGroupInfo>
{
	
	/**
	 * classID
	 */
	public String classID;
	
	/**
	 * className
	 */
	public String className;
	
	/**
	 * classDescription
	 */
	public String classDescription;
	
	/**
	 * classURL
	 */
	public String classURL;
	
	/**
	 * classRank
	 */
	public int classRank;
	
	/**
	 * application list
	 */
	public ArrayList<ApplicationInfo> appList;
	
	/**
	 * Only this constructor creates a list; the other one keeps whatever list reference it is
	 * given, including null.
	 */
	public AppGroupInfo()
	{
		this.appList = new ArrayList<ApplicationInfo>();
	}
	
	public AppGroupInfo(String classID, String className, ArrayList<ApplicationInfo> appList)
	{
		this.classID = classID;
		this.className = className;
		this.appList = appList;
	}
	
	@Override
	public int compareTo(AppGroupInfo another)
	{
		// Ascending order by rank: for example, rank 2 against rank 5 gives -3, so rank 2 sorts
		// first.
		return this.classRank-another.classRank;
	}
}
