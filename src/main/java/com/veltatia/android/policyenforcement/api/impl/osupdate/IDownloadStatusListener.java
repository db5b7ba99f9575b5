/*
 * Receives download status, error codes, progress and completion from DownloadController, and
 * answers whether downloading may proceed now.
 */
package com.veltatia.android.policyenforcement.api.impl.osupdate;

public interface IDownloadStatusListener {
	public void updateDeviceStatus(int statusCode, String statusMessage, long currentTime);
	public void reportErrorCode(String errorCode);
	public boolean canDownloadNow();
	public void onDownloading(String filePath);
	public void onDownloadComplete() ;
}
