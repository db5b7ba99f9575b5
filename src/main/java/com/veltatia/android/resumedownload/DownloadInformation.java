/*
 * Describes one resumable download for DownloadFile: where to fetch it (url and the access token
 * sent on https), where to store it (file path and file name, the ".position" file sits beside
 * it), the CRC32 checksum the finished file must match (null or empty skips the check), and how
 * many failed attempts are allowed before the download stops (0, the default, retries without
 * limit).
 */
package com.veltatia.android.resumedownload;

public class DownloadInformation {
	private String url;
	private String fileName;
	private String filePath;
	private String checksum;
	private String accessToken;
	private int attemptTimes = 0;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public int getAttemptTimes() {
		return attemptTimes;
	}
}
