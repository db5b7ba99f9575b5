/*
 * Downloads one file over HTTP or HTTPS into filePath/fileName on a background thread, resuming
 * from a byte offset kept in a sibling ".position" file. run loads the saved offsets and checks
 * disk space, then download loops over connection attempts: each asks for the range from startPos,
 * writes bytes through ShardingStoreFile, and now and then saves startPos/endPos and reports
 * progress to the callback. At the end it checks that the file opens as a zip and matches the
 * optional CRC32 checksum. An IOException leads to a wait and a retry, up to the configured
 * attempt count, while pauseDownload and clear signal the running thread through the shared stop
 * and isClearFile flags.
 */
package com.veltatia.android.resumedownload;

import com.veltatia.android.callback.IDownloadCallback;
import com.veltatia.android.utils.Logger;
import com.veltatia.android.utils.Utils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.DecimalFormat;
import java.util.zip.CRC32;
import java.util.zip.ZipFile;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class DownloadFile implements Runnable {
    private static Logger logger = Logger.getLogger(DownloadFile.class); 
	private IDownloadCallback downloadCallback;
	private DownloadInformation downloadInfo;
	/**
	 * Next byte offset to request and write, which also equals the bytes already on disk.
	 */
	private long startPos;
	/**
	 * Total file length; 0 means not yet known, and it is then filled from Content-Length on the
	 * first response.
	 */
	private long endPos;
	/**
	 * The ".position" file; loadDownloadingPoint sets it, so that call must come before any read,
	 * write or delete of the position file.
	 */
	private File tempFile;
	/**
	 * Starts true so isRunning reports false until run passes its checks; volatile because
	 * pauseDownload and clear set it from other threads.
	 */
	private volatile boolean stop = true;
	/**
	 * Only ever switched from true to false, by initRangeMode.
	 */
	private boolean isSupportRange = true;
	private volatile boolean isClearFile = false;

	public DownloadFile (DownloadInformation downloadInfo,IDownloadCallback downloadCallback) {
		this.downloadInfo = downloadInfo;
		this.downloadCallback = downloadCallback;
	}

	@Override
	public
	void run() {
		//Thread priority: background priority, will not disturb the UI thread
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		// Offsets must be loaded before checkDiskSpace, because that check needs endPos.
		if (!downloadCallback.ifNeedToStopDownload()) {
			loadDownloadingPoint();
			if (checkDiskSpace()) {
				stop = false;
				download();		
			}
		}else{
			stop = true;
		}
		// Runs only after download has returned, so deferred deletes never happen while bytes are
		// still being written.
		if (isClearFile) {
			clearFile();
			isClearFile = false;
		}
	}

	/**
	 * Each loop pass is one connection attempt; the method returns early on verified completion or
	 * when the retry limit is passed.
	 */
	private void download() {
		int attemptTimes = 0;
		while(!stop) {	
			HttpURLConnection conn = null;
			InputStream is = null;
			ShardingStoreFile storeFile = null;
			try{						
				conn = initConnectionByProtocol();				
				// Open-ended range, e.g. startPos 1048576 gives "bytes=1048576-", which asks for
				// the rest of the file.
				String rangeHeader = "bytes=" + startPos + "-";	
				conn.setRequestProperty("RANGE", rangeHeader);
				logger.debug(String.format("Begin download,Content-Range:%s.",rangeHeader));
				int responseCode = conn.getResponseCode();
				// Any other status is turned into an IOException so it takes the retry path below.
				if(responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL){//Http download files support breakpoint resume  
					throw new IOException(String.format("The http server returns an error code '%s'.", responseCode));
				}
				initRangeMode(conn);
				// False means the file is too big or the disk too small; both checks have already
				// set stop, so the loop ends without reading.
				if (checkFileSize(conn)) {
					is = conn.getInputStream();
					String tempFilePath = downloadInfo.getFilePath() + File.separator
							+ downloadInfo.getFileName();
					storeFile = new ShardingStoreFile(tempFilePath,
							startPos);				
					downloadCallback.process(IDownloadCallback.STATUS_DOWNLOADING, getDownloadingProgress(), tempFilePath);
					byte[] b = new byte[ShardingDwonloadConst.DOWNLOAD_BUFF_LENGTH];
					int length = 0;
					long startTime = System.currentTimeMillis();
					long nextCallbackTime = startTime+ShardingDwonloadConst.RECORD_DOWNLOAD_POINT_INTERVAL;
					// Ends on end of stream, when startPos reaches endPos, or when stop is set;
					// startPos advances by the count that storeFile.write returns.
					while ((length = is.read(b)) > 0 && startPos < endPos && !stop) {							
						startPos += storeFile.write(b, 0, length);
						long callbackTime = System.currentTimeMillis();
						// Work is throttled to once per RECORD_DOWNLOAD_POINT_INTERVAL (30000 ms)
						// instead of once per 8192-byte buffer: save the position when resumable,
						// report progress and poll the callback for a stop.
						if (callbackTime >= nextCallbackTime) {
							if (isSupportRange) {
								writePosInfo();	
							}
							downloadCallback.process(IDownloadCallback.STATUS_DOWNLOADING, getDownloadingProgress());
							if (downloadCallback.ifNeedToStopDownload()) {
								stop = true;
							}							
							nextCallbackTime = System.currentTimeMillis() + ShardingDwonloadConst.RECORD_DOWNLOAD_POINT_INTERVAL;
						}						
					}
					// Final save so that a pause or an early end of stream resumes at the exact
					// byte.
					if (isSupportRange) {
						writePosInfo();	
					}
					downloadCallback.process(IDownloadCallback.STATUS_DOWNLOADING, getDownloadingProgress());
					// When not complete and stop is still false (e.g. the stream ended early), the
					// loop reconnects from the new startPos without counting an attempt.
					if (checkIfDownloadCompleted(storeFile)) {					
						return;
					}
				}
			}catch(IOException e1) {			
				// The monitor is needed for wait below; pauseDownload's notifyAll ends that wait
				// early.
				synchronized (this) {
					logger.error("An IOException occurs in the downloading process.", e1);
					// Partial data cannot be resumed without range support, so both files are
					// deleted and loadDownloadingPoint resets the offsets to 0.
					if (!isSupportRange) {
						logger.debug("The web server doesn't support the breakpoint resume,need to redownload when there is any exception cause the download was interrupted in the download process.");
						downloadCallback.process(IDownloadCallback.STATUS_DOWNLOAD_ERROR, e1.getMessage(),"999");
						if (storeFile != null) {
							try {
								storeFile.close();
							} catch (IOException e) {
								
							}
						}
						clearFile();
						loadDownloadingPoint();
					}
					// Both modes count the attempt and wait before the next one
					if (needToCheckAttemptTime()) {
						attemptTimes += 1;
						if (attemptTimes > getExpectedAttemptTimes()) {
							stop = true;
							logger.debug("Download failed,the download task has been retried "+ (attemptTimes - 1) + " times,has reached the retry limit,so it is stopped!");
							
							downloadCallback.process(-1, "Download failed,the download task has been retried "+ (attemptTimes - 1) + "times,has reached the retry limit,so it is stopped!");
							return;
						}										
					}
					if (isSupportRange) {
						downloadCallback.process(IDownloadCallback.STATUS_DOWNLOAD_ERROR, e1.getMessage(),"999");		
					}
					if (downloadCallback.ifNeedToStopDownload()) {
						stop = true;
					}else{
						try {  
							logger.debug("The download thread will try to download again after waiting for 10000 ms");
							// Waits DOWNLOADING_ERROR_RETRY_INTERVAL; an interrupt just ends the
							// wait early and the loop goes on.
							wait(ShardingDwonloadConst.DOWNLOADING_ERROR_RETRY_INTERVAL);  
	                    } catch (InterruptedException ex) {  
	                           
	                    }  
					}		
				}
			}finally{
				// Stream, connection and store file are closed at the end of every pass, whether
				// or not it succeeded.
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						
					}						
				}	
				if (conn != null) {
					conn.disconnect();
				}
				if (storeFile != null) {
					try {
						storeFile.close();
					} catch (IOException e) {
						
						e.printStackTrace();
					}
				}				
			}			
		}
	}

	private HttpURLConnection initConnectionByProtocol() throws IOException {
		HttpURLConnection conn;
		logger.debug("The download URL is "+downloadInfo.getUrl());
		URL realUrl =new java.net.URL(downloadInfo.getUrl());
		URI uri = null;
		try
      {
          // The multi-argument URI constructor percent-encodes characters such as spaces in the
          // path or query; if it throws, the URL is used unchanged.
          uri = new URI(realUrl.getProtocol(), realUrl.getUserInfo(), realUrl.getHost(), realUrl.getPort(),
                  realUrl.getPath(), realUrl.getQuery(), realUrl.getRef());
      }
      catch (Exception e)
      {
      }
		if (uri != null)
		{
		    // toASCIIString also encodes any non-ASCII characters.
		    realUrl = new URL(uri.toASCIIString());
		}
		if(realUrl.getProtocol().toLowerCase().equals("https")){
			conn = (HttpsURLConnection)realUrl.openConnection();
			// The access token is attached only for https connections.
			Utils.setAccessToken(downloadInfo.getAccessToken(),conn);
			logger.debug("The web server supports https protocol.");
		}else{
			conn = (HttpURLConnection)realUrl.openConnection();	
			logger.debug("The web server supports http protocol.");
		}			
		conn.setConnectTimeout(ShardingDwonloadConst.CONNECT_TIMEOUT);
		conn.setReadTimeout(ShardingDwonloadConst.READ_TIMEOUT);
		return conn;
	}

	private boolean checkFileSize(HttpURLConnection conn) throws IOException {
		boolean checkFileSize = true;
		// Runs only on a fresh download; when Content-Length is unknown (-1), endPos stays 0 and
		// the check passes.
		if (endPos == 0 && conn.getContentLength() > 0) {
			endPos = conn.getContentLength();
			logger.debug("The download end position is "+endPos);
			if (!checkFileMaximumLength()||!checkDiskSpace()) {
				checkFileSize = false;
			}
		}
		return checkFileSize;
	}

	private void initRangeMode(HttpURLConnection conn) {
		// Only an exact "bytes" value (case-insensitive) counts as support; a missing header or
		// any other value switches to non-resumable mode.
		if (conn.getHeaderField("Accept-Ranges") != null
				&& "bytes".equalsIgnoreCase(conn.getHeaderField("Accept-Ranges"))) {
			logger.debug("The web server supports the breakpoint resume.");			
		}else{
			isSupportRange = false;		
			logger.debug("The web server doesn't support the breakpoint resume.");
		}
	}

	/**
	 * Three outcomes when all bytes are in. A valid zip with a matching checksum completes, stops
	 * and drops the position file. A file that is not a zip reports 011, stops and deletes both
	 * files. A checksum mismatch reports 003, deletes the files, resets the offsets to 0 and
	 * returns false, so the outer loop downloads again.
	 */
	private boolean checkIfDownloadCompleted(ShardingStoreFile storeFile) throws IOException {
		boolean hasCompleted = true;
		if (startPos >= endPos) {
			File realFile = new File(downloadInfo.getFilePath(), downloadInfo.getFileName());
			boolean isZipFile= isZipFile(realFile);
			if (checkSum(realFile) && isZipFile ) {
				logger.debug("Download task has finished!");
				downloadCallback.process(IDownloadCallback.STATUS_DOWNLOAD_COMPLETE, null);
				stop = true;

				deletePositionFile();
			} else if(!isZipFile ){
				logger.debug("not zip file.");
				downloadCallback.process(-1, "not zip file.","011");
				storeFile.close();
				stop = true;
				clearFile();
				hasCompleted = false;
			}  
			
			else {
			    logger.debug("Checksum mismatch ,redownload!");
				downloadCallback.process(IDownloadCallback.STATUS_DOWNLOAD_ERROR, null,"003");
				storeFile.close();
				clearFile();
				loadDownloadingPoint();
				hasCompleted = false;
			}  
					
		}else{
			hasCompleted = false;
		}
		return hasCompleted;
	}
	
	
	private boolean isZipFile(File realFile){
		boolean isZipFile;
		try {
			// The ZipFile constructor throws when the file cannot be opened as a zip, which is the
			// only check made here.
			ZipFile zf = new ZipFile(realFile);
			isZipFile=true;
		} catch (Exception e) {
			e.printStackTrace();
			isZipFile=false;
			downloadCallback.process(IDownloadCallback.STATUS_DOWNLOAD_ERROR, e.getMessage(),"011");
		} 
		return isZipFile;
	}
	
	
	private boolean checkSum(File realFile) {
		boolean isChecksumCorrect = false;
		if (realFile != null && realFile.exists() && realFile.isFile()) {
			// A null or empty checksum counts as a pass; otherwise the expected value must equal
			// the decimal string of the CRC32, as String.valueOf(long) prints it.
			if (downloadInfo.getChecksum() != null
					&& downloadInfo.getChecksum().length() > 0
					&& !downloadInfo.getChecksum().equals(
							String.valueOf(getCRC32(realFile)))) {
				logger.debug("checksum mismatch ,redownload");
			}else{
				isChecksumCorrect = true;
			}			
		}else{
			logger.debug("File doesn't exist,redownload");
		}
		return isChecksumCorrect;
	}
	
    /**
     * Reads 1024-byte chunks until -1; if a read fails, it returns the CRC of the bytes read up to
     * that point.
     */
    private long getCRC32(File file) {
	CRC32 crc32 = new CRC32();
	    BufferedInputStream input = null;
	    crc32.reset();
	    byte[] b = new byte[1024];
	    
		try {
			int len = 0;
			input = new BufferedInputStream(new FileInputStream(file));
			len = input.read(b);// 读取第一块内容
		   while (len > -1)
		   {
		    	crc32.update(b,0,len);
		    	len = input.read(b);// 继续往下读出所有内容
		   }
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			try {
				input.close();
			} catch (Exception e) {
			}
		}
		return crc32.getValue();
	}

	/**
	 * The file holds exactly two big-endian longs, startPos then endPos (16 bytes), and is
	 * overwritten on every save.
	 */
	private void writePosInfo() throws IOException {
		logger.debug("Record the breakpoint resume position,startPos="+startPos+",endPos="+endPos);
		DataOutputStream dos = new DataOutputStream(
				new FileOutputStream(tempFile));
		dos.writeLong(startPos);
		dos.writeLong(endPos);
		dos.flush();
		dos.close();
	}

	private void readPosInfo() throws IOException {
		String tempFilePath = downloadInfo.getFilePath() + File.separator
				+ downloadInfo.getFileName();
		// Measured before the offsets are read, so the saved position can be checked against what
		// is really on disk.
		long actualFileSize = (new File(tempFilePath)).length();
		DataInputStream dis = new DataInputStream(new FileInputStream(tempFile));
		startPos = dis.readLong();
		endPos = dis.readLong();
		dis.close();
		if (actualFileSize < startPos) {
			logger.debug("Although the position file can be found,but the length of the file that has been downloaded less then the breakpoint position of the last record,since the end position of the actual file to download.");
			// E.g. a recorded 5000 with a 4000-byte file gives startPos 3999, floored at 0 for an
			// empty file.
			startPos = Math.max(actualFileSize-1L, 0L);
		}
	}

	private String getDownloadingProgress() {
		DecimalFormat df = new DecimalFormat("0.00%");
		String downloadProcess = "0.00%";
		if (endPos != 0) {
			// E.g. startPos 512 and endPos 2048 give "25.00%"; an unknown endPos gives "0.00%".
			downloadProcess = df.format((float) startPos / endPos);
		}
		logger.debug("Download progress "+downloadProcess);
		return downloadProcess;
	}

	public void registerCallback(IDownloadCallback newCallback) {
		this.downloadCallback = newCallback;		
	}

	/**
	 * Synchronized so it can call notifyAll, which cuts short a retry wait; the read loop sees
	 * stop after its current buffer.
	 */
	public synchronized void pauseDownload() {
		logger.debug("Pause download.");
		stop = true;	
	    notifyAll();
	}

	public boolean isRunning() {
		return !stop;
	}
	
	private void loadDownloadingPoint(){
		String tempFilePath = downloadInfo.getFilePath() + File.separator
		+ downloadInfo.getFileName() + ".position";
		tempFile = new File(tempFilePath);	
		String realFilePath = downloadInfo.getFilePath() + File.separator
		+ downloadInfo.getFileName();
		File realFile = new File(realFilePath);
		// Resumes only when both the position file and the data file exist; otherwise it deletes
		// whichever exists and starts from 0.
		if (tempFile != null && tempFile.exists() && realFile!= null && realFile.exists()) {
			try {
				readPosInfo();
			} catch (IOException e) {
				// If reading fails, startPos and endPos keep their previous values.
				e.printStackTrace();
			}
			logger.debug("Read the last time breakpoint resume position,startPos="+startPos+",endPos="+endPos);
		}else{
			deletePositionFile();
			deleteDownloadFile();
			startPos = 0;
			endPos = 0;
			logger.debug("Not found or not sure the last time breakpoint resume position,so this is first download.");
		}
	}
	
     public static void installDefaultTrustManagers()
     {
        // Install the platform's default trust managers, which validate certificate chains
        try {
                // A null KeyStore makes the factory use the platform default trust store.
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((KeyStore) null);
                SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(null, tmf.getTrustManagers(), new java.security.SecureRandom());
                // Replaces the process-wide default socket factory for every HttpsURLConnection
                // created afterwards.
                HttpsURLConnection.setDefaultSSLSocketFactory(sc
                        .getSocketFactory());
                
        } catch (Exception e) {
            e.printStackTrace();
       }
   }
	
	public void clear(){
		// While running, deletion is left to the end of run so the files are not removed under the
		// writing thread.
		if (isRunning()) {
			//while the download is running, set the flag and let the download thread clear the files when it finishes
			isClearFile = true;
		}else{
			clearFile();
			isClearFile = false;
		}
		stop = true;	
	}
	
	private void clearFile() {	
		deletePositionFile();
		deleteDownloadFile();
	}

	private void deletePositionFile() {
		if (tempFile != null && tempFile.exists()) {
			tempFile.delete();
			logger.debug("Remove the download position file!");
		}
	}
	
	private void deleteDownloadFile(){
		String realFilePath = downloadInfo.getFilePath() + File.separator
		+ downloadInfo.getFileName();
		File realFile = new File(realFilePath);
		if (realFile != null && realFile.exists()) {
			realFile.delete();
			logger.debug("Remove the download file!");
		}
	}
	
	private boolean checkDiskSpace(){
		boolean checkResult = true;
		if (endPos > 0) {
			String downloadFileFullPath = downloadInfo.getFilePath() + File.separator
					+ downloadInfo.getFileName();
			if (downloadFileFullPath != null && downloadFileFullPath.length() > 0) {
				File osUpdateFile = new File(downloadFileFullPath);
				// Needs 110% of the total minus what is already on disk, e.g. endPos 100 MB with
				// 40 MB present needs 70 MB free.
				long needSize = (long)(endPos * 1.1);
				if (osUpdateFile != null && osUpdateFile.exists() && osUpdateFile.isFile() && osUpdateFile.canRead()) {
					needSize = needSize - osUpdateFile.length();
				}
				long freeSize = (new File(downloadInfo.getFilePath())).getFreeSpace();
				if (needSize > freeSize) {
					logger.debug("The External Storage of device has not enough space to download the OSUpdate package,the download task is stopped! "+downloadFileFullPath);
					downloadCallback.process(-1,"Out of disk space!", "001");
					stop = true;
					checkResult = false;
				}
			}
			
		}
		
		return checkResult;
	}

	private boolean checkFileMaximumLength() {
		boolean checkResult = true;
		// Above FILE_MAXIMUM_LENGTH (1 GiB) the task stops and its files are marked for deletion
		// at the end of run.
		if (endPos > ShardingDwonloadConst.FILE_MAXIMUM_LENGTH) {
			logger.debug("The OSUpdate package is more than 1GB,so the download task is stopped!");
			downloadCallback.process(-1, "File is more than 1GB!", "002");
			isClearFile = true;
			stop = true;
			checkResult = false;
		}
		return checkResult;
	}
	
	private boolean needToCheckAttemptTime(){
		return downloadInfo.getAttemptTimes() > 0;
	}
	
	private int getExpectedAttemptTimes(){
		return downloadInfo.getAttemptTimes();
	}
		
}
