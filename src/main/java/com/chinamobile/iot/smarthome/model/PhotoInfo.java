/*
 * Serializable record of one photo: id, name, file path, date taken as text, and a selection flag
 * that starts false.
 */
package com.chinamobile.iot.smarthome.model;

import java.io.Serializable;

public class PhotoInfo implements Serializable {

	private static final long serialVersionUID = 7923459378806081811L;
	
	public int photoID;
	public String photoName;
	public String photoPath;
	public String dateTaken;
	
	public boolean isSelect = false;

	
	/**
	 * The arguments come in the order id, path, date, name, which differs from the field order;
	 * all three Strings can be swapped without a compile error.
	 */
	public PhotoInfo(int photoID, String photoPath, String dateTaken, String photoName) {
		this.photoID = photoID;
		this.photoPath = photoPath;
		this.dateTaken = dateTaken;
		this.photoName = photoName;
	}
	
	@Override
	public String toString() {
		// Includes isSelect, so the output shows the current selection state.
		return "PhotoInfo ["
				+ "photoID=" + photoID 
				+ ", photoName=" + photoName 
				+ ", photoPath=" + photoPath 
				+ ", dateTaken=" + dateTaken
				+ ", isSelect=" +isSelect
				+ "]";
	}

	
	
}
