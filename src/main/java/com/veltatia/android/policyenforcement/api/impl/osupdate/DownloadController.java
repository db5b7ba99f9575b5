/*
 * Drives a resumable download of an OS update package through a single DailyTimerTask and reports
 * progress to an IDownloadStatusListener. scheduleDownload creates, resumes or reschedules that
 * task. onConditionChange pauses or resumes the task as the listener's canDownloadNow changes.
 * This object is handed to DownloadFile as its callback, and process turns its status codes into
 * listener calls. Completion or reset drops the task, so the next scheduleDownload builds a fresh
 * one.
 */
package com.veltatia.android.policyenforcement.api.impl.osupdate;

import android.os.Environment;

import com.veltatia.android.callback.IDownloadCallback;
import com.veltatia.android.resumedownload.DownloadFile;
import com.veltatia.android.resumedownload.DownloadInformation;
import com.veltatia.android.utils.Logger;

import java.io.File;

public class DownloadController implements
		IDownloadCallback, OSUpdatePolicyDownloadConditionListener{
	private DailyTimerTask downloadTask;
	private static Logger logger = Logger.getLogger(DownloadController.class);
	private IDownloadStatusListener statusListener;
	/**
	 * Counts code-2 callbacks, so that only every tenth one is reported.
	 */
	private int errorCount = 0;
	
	public DownloadController(IDownloadStatusListener policyManager) {
		statusListener = policyManager;
	}

	public void scheduleDownload(String startTimeStr,String endTimeStr, DownloadInformation information, boolean needReset) throws Exception{
		if(downloadTask != null){
			// now we have been scheduled a download task before.
			if(needReset){
				// a changed download means a new download task
				downloadTask.reset();
				downloadTask  = null;
			}else {
				// Example: an existing task with times "01:00" and "05:00", called again with the
				// same strings, is just resumed. With "02:00" and "05:00", or with only one side
				// null, it is rescheduled in place.
				if((startTimeStr != null && startTimeStr.equals(downloadTask.getStartTimeStr()) 
						&& endTimeStr != null && endTimeStr.equals(downloadTask.getEndTimeStr())) 
						|| (startTimeStr == null && downloadTask.getStartTimeStr() == null 
						&& endTimeStr == null && downloadTask.getEndTimeStr() == null)){
					// if the schedule are the same one should resume directly
					downloadTask.resumeWorker();
				}else {
					// not the same start& end time, just need to reschedule
					downloadTask.reSchedule(startTimeStr,endTimeStr);
				}
			}
		}
		if(downloadTask == null || needReset){
			// download task is remaining null before the first construction,
			// also null after downloadTask.reset();
			DownloadFile d = new DownloadFile(information, this);
			DownloadWorker worker = new DownloadWorker(d);
			downloadTask = new DailyTimerTask(startTimeStr, endTimeStr, worker);
			downloadTask.start();
		}
	}

	public void reset(String downloaderFileName) {
		if(downloadTask != null){
			downloadTask.reset();
			downloadTask  = null;
		}else {
			if(downloaderFileName != null){
				// double check remove it
				int counter = 30;
				// Waits up to 30 one-second tries for external storage to be mounted, then deletes
				// the file whether or not it got mounted. An interrupted sleep does not use up a
				// try.
				while(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && counter > 0){
					try {
						Thread.sleep(1000);
						counter--;
					} catch (InterruptedException e) {
					}
				}
				logger.debug("go to remove file:"+downloaderFileName);
				File downloadFile = new File(downloaderFileName);
				if(downloadFile != null){
					downloadFile.delete();
					logger.debug("removed os up package file ");
				}
			}
		}
	}


	public void onConditionChange() {
		if(downloadTask != null ){
			if(statusListener.canDownloadNow()){
				downloadTask.resumeWorker();
			}else {
				downloadTask.pauseWorker();
			}
		}
	}

	
	public void process(int returnCode, String returnMessage, Object data) {
		// update device status
		switch(returnCode){
		case STATUS_DOWNLOADING:
			if(null != data){
				statusListener.onDownloading((String)data);
			}
			statusListener.updateDeviceStatus(OSUpdateStatus.OSUPDATE_DOWNLOADING, returnMessage,
				System.currentTimeMillis());
		break;
		case STATUS_DOWNLOAD_ERROR:
			// Example: the 10th, 20th and later multiples report status 2 and the error code, and
			// the nine callbacks in between are only counted.
			errorCount++;
			if(errorCount == 10){
				statusListener.updateDeviceStatus(OSUpdateStatus.OSUPDATE_DOWNLOAD_ERROR, returnMessage,
						System.currentTimeMillis());
				if(null != data){
					statusListener.reportErrorCode((String)data);
				}
				errorCount = 0;
			}
			
			break;
		// Stopping and dropping the task here lets the next scheduleDownload build a new one.
		case STATUS_DOWNLOAD_COMPLETE:
			if(downloadTask!=null){
				downloadTask.stopTimer();
				downloadTask = null;
			}
			statusListener.onDownloadComplete();
			
			break;
		// Unlike code 2, this is reported at once. The pause flag makes the timer thread wait
		// after the downloader returns, until it is resumed or rescheduled.
		case -1:
			statusListener.updateDeviceStatus(OSUpdateStatus.OSUPDATE_DOWNLOAD_ERROR, returnMessage,
					System.currentTimeMillis());
			if(null != data){
				statusListener.reportErrorCode((String)data);
			}
			if(downloadTask != null){
				// pause
				downloadTask.setPause(true);
			}
			
			break;
		default:
			statusListener.updateDeviceStatus(returnCode, returnMessage,
					System.currentTimeMillis());
			break;
		}
	}

	public void process(int returnCode, String returnMessage) {
		process(returnCode, returnMessage, null);
		
	}

	
	/**
	 * Returns true when there is no task, the window has ended, or the listener refuses
	 * downloading; only a task inside its window with canDownloadNow true gives false. At the end
	 * time, pause is cleared so run moves the window to the next day instead of waiting.
	 */
	public boolean ifNeedToStopDownload() {
		boolean result = true;
		logger.info("Estimate that if need to stop download.");
		if(downloadTask != null){
			if(downloadTask.isEndTime()){
				logger.debug("end time for timer is arrived, and it is not pause mode");
				statusListener.reportErrorCode(OSUpdateErrorCode.OSUPDATE_ARRIVED_END_TIME);
				downloadTask.setPause(false);
			}else if(!statusListener.canDownloadNow()){
				logger.debug("configuration requirement is not met now, need to pause");
				statusListener.reportErrorCode(OSUpdateErrorCode.OSUPDATE_DOWNLOAD_CONDITION_MISMATCH);
				downloadTask.setPause(true);
			}else {
				result = false;
			}
		}
		return result;
	}

	static class DownloadWorker implements TimerWorker{
		private DownloadFile downloader;
		
		public DownloadWorker(DownloadFile downloader){
			
			this.downloader = downloader;
		}

		/**
		 * Always returns true, so the timer thread keeps looping and ends only through stopTimer
		 * or reset.
		 */
		public boolean run() {
			downloader.run();
			return true;
		}
		public boolean isRunning() {
			return downloader.isRunning();
		}

		public void pause() {
			downloader.pauseDownload();
		}
		public void clear() {
			downloader.clear();
		}
		
	}
	
	
}
