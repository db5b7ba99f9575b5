package com.veltatia.android.callback;

public interface IDownloadCallback {
	public static final int STATUS_DOWNLOADING = 1;
	public static final int STATUS_DOWNLOAD_ERROR = 2;
	public static final int STATUS_DOWNLOAD_COMPLETE = 3;

	public void process(int progressStatus, String message);
	
	public void process(int progressStatus, String message, Object exception);
	
	/**
     * @return
     *  Whether the download thread should stop
     */
	public boolean ifNeedToStopDownload();
	
}
