/*
 * File to upload, either empty or built from a PhotoInfo's path and name.
 */
package com.chinamobile.iot.smarthome.model;

import java.io.File;

public class UploadFile {
	
	public String filePath;
	public String fileName;
	public String url;
	public int fileSize = 0;
	public int tranCount = 0;
	public String contentID;

	public UploadFile() {
		
	}
	
	public UploadFile(PhotoInfo pi) {
		filePath = pi.photoPath;
		fileName = pi.photoName;
		File file = new File(pi.photoPath);
		// A missing file leaves fileSize at 0; the long length is cast to int when stored.
		if(file.exists()) {
			fileSize = (int) file.length();
		}
	}

	
}
