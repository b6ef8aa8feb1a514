/*
 * Serializable album record that holds a list of PhotoInfo entries with a name, a count kept as
 * text, an id and a photo path. Its toString prints every field, including the whole list.
 */
package com.chinamobile.iot.smarthome.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AlbumInfo implements Serializable{
	
	private static final long serialVersionUID = 3178795199697952798L;
	
	/**
	 * Created empty with each instance, so it is non-null unless a caller replaces it.
	 */
	public List<PhotoInfo> bitList = new ArrayList<PhotoInfo>();
	public String name;
	public String count;
	public int id;
	public String photoPath;
	
	public AlbumInfo() {
		
	}
	
	public AlbumInfo(String name, String count, int id) {
		this.name = name;
		this.count = count;
		this.id = id;
	}

	@Override
	public String toString() {
		// The list is printed through its own toString, which calls PhotoInfo.toString once per
		// photo.
		return "AlbumInfo [name=" + name
				+ ", count=" + count
				+ ", id=" + id 
				+ ", photoPath=" + photoPath
				+ ", bitList=" + bitList
				+ "]";
	}
	
	
}
