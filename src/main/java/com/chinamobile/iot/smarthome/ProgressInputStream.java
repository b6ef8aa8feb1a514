/*
 * Counts the bytes that pass through a wrapped upload stream and reports to the listener only when
 * the whole percentage changes. Both read overloads feed onRead, which measures against the local
 * file's length. A report is sent only while FamilyDataActivity.familyDataActivity is non-null,
 * and it carries that activity's currentDownLoadPosition.
 */
package com.chinamobile.iot.smarthome;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 上传时统计已读字节数，百分比变化时通知listener
 */
public class ProgressInputStream extends FilterInputStream {
	private FTPLOAD.UploadProgressListener listener;
	private File localFile;
	private long total = 0;
	/**
	 * Starts at -1 so that the first counted read always reports.
	 */
	private int lastPercent = -1;

	public ProgressInputStream(InputStream in, FTPLOAD.UploadProgressListener listener,
			File localFile) {
		super(in);
		this.listener = listener;
		this.localFile = localFile;
	}

	@Override
	public int read() throws IOException {
		int b = super.read();
		// End of stream (-1) is not counted.
		if (b != -1) {
			onRead(1);
		}
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int count = super.read(b, off, len);
		if (count > 0) {
			onRead(count);
		}
		return count;
	}

	private void onRead(int count) {
		total += count;
		long length = localFile.length();
		// Integer division: 512 of 2048 bytes gives 25. An empty file gives 100.
		int percent = length > 0 ? (int) (total * 100 / length) : 100;
		// When the activity is null, lastPercent stays unchanged, so the next read tries again.
		if (percent != lastPercent && FamilyDataActivity.familyDataActivity != null) {
			lastPercent = percent;
			listener.onUploadProgress("ftp文件正在上传", total, localFile,
					FamilyDataActivity.familyDataActivity.currentDownLoadPosition);
		}
	}
}

