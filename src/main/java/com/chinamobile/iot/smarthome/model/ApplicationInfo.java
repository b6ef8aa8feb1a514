/*
 * Mutable record of one application's ids, URLs, name, type, rank, minimum OS version and launch
 * names. Lists of these sort by applicationRank through compareTo. clone gives a field-by-field
 * copy.
 */
package com.chinamobile.iot.smarthome.model;

public class ApplicationInfo implements Cloneable, Comparable<ApplicationInfo>
{
	/**
	 * application description
	 */
	public String applicationDescription;

    /**
     * application url
     */
	public String applicationURL;

	/**
	 * application id
	 */
	public String applicationID;

	/**
	 * application name
	 */
	public String applicationName;

	/**
	 * application type
	 */
	public String applicationType;

	/**
	 * application rank
	 */
	public int applicationRank;

	/**
	 * lowest OS version required by the application
	 */
	public String lowestOsVersion;

	public String packageName;

	public String activityName;
	
	public String subclassID;

	/**
	 * app logo url
	 */
	public String applicationLogoURL;

	/**
	 * application description url
	 */
	public String applicationDesURL;

	/**
	 * sub device id
	 */
	public String subDevID;

	@Override
	public int compareTo(ApplicationInfo another)
	{
		// Ascending by rank: for example, rank 1 against rank 4 gives -3, so rank 1 comes first.
		return this.applicationRank-another.applicationRank;
	}
	
	@Override
	public Object clone()
	{
		ApplicationInfo applicationInfo = null;
		try
		{
			// The class implements Cloneable, so Object.clone copies every field; all fields are
			// Strings or an int, so the copy shares the same immutable String values.
			applicationInfo = (ApplicationInfo) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			e.printStackTrace();

			// The fallback copies all thirteen fields by hand, so a newly added field has to be
			// copied here as well.
			applicationInfo = new ApplicationInfo();
			applicationInfo.applicationDescription = this.applicationDescription;
			applicationInfo.applicationURL = this.applicationURL;
			applicationInfo.applicationID = this.applicationID;
			applicationInfo.applicationName = this.applicationName;
			applicationInfo.applicationType = this.applicationType;
			applicationInfo.applicationRank = this.applicationRank;
			applicationInfo.lowestOsVersion = this.lowestOsVersion;
			applicationInfo.packageName = this.packageName;
			applicationInfo.activityName = this.activityName;
			applicationInfo.subclassID = this.subclassID;
			applicationInfo.applicationLogoURL = this.applicationLogoURL;
			applicationInfo.applicationDesURL = this.applicationDesURL;
			applicationInfo.subDevID = this.subDevID;
		}
		return applicationInfo;
	}
}
