/*
 * Drives DownloadFile by hand: each public method fills a DownloadInformation and starts a
 * DownloadFile on a new thread, with this object as its callback. As callback it logs two-argument
 * reports, drops three-argument ones and never asks the download to stop.
 */
package com.veltatia.android.resumedownload;

import android.os.Environment;

import com.veltatia.android.callback.IDownloadCallback;
import com.veltatia.android.utils.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.CRC32;

public class ResumeDownloadTest implements IDownloadCallback{
    private static Logger logger = Logger.getLogger(ResumeDownloadTest.class); 
    private String httpsUrl = "https://203.0.113.10/mdm/wam/SPR27481_MC40_JB_V0-M1-052014_v0_signed.zip";
	private String httpUrl = "http://203.0.113.10/mdm/wam/SPR27481_MC40_JB_V0-M1-052014_v0_signed.zip";
	private String fileName = "OSUpdate.zip";
	private String filePath = Environment.getExternalStorageDirectory().getAbsolutePath();
	private String checksum = "963866506";
	private DownloadFile downloadTask = null;
	
	public void testDownloadHttps(){
		download(httpsUrl,fileName,filePath,checksum);
	}
	
	public void testDownloadHttp(){
		download(httpUrl,fileName,filePath,checksum);
	}
	
	public void testDownloadWithoutCheckSum(){
		
		download(httpsUrl,fileName,filePath,null);
	}
	
	/**
	 * Waits 30 s, pauses, waits 30 s more, then starts a new task on the same target, which
	 * resumes from the position file only if the first task saved one.
	 */
	public void testDownloadWithPause(){
		download(httpsUrl,fileName,filePath,checksum);
		try {       
            Thread.sleep(30000);      
        } catch (InterruptedException e) {       
            e.printStackTrace();      
        }       
		downloadTask.pauseDownload();
		try {       
            Thread.sleep(30000);      
        } catch (InterruptedException e) {       
            e.printStackTrace();      
        }       
		download(httpsUrl,fileName,filePath,checksum);
	}
	
	private void download(String url,String fileName,String filePath,String checksum){
		DownloadInformation bean = new DownloadInformation();
		bean.setUrl(url);
		bean.setFileName(fileName);
		bean.setFilePath(filePath);
		bean.setChecksum(checksum);
		
		// Each call replaces downloadTask, so pauseDownload reaches only the latest task.
		downloadTask = new DownloadFile(bean,this);
		new Thread(downloadTask)
				.start();
				
	}

	@Override
	public void process(int returnCode, String returnMessage, Object obj) {
		};

	@Override
	public void process(int returnCode, String returnMessage) {
		 logger.info(String.format("returnCode=%s,returnMessage=%s." ,String.valueOf(returnCode),returnMessage));
	}
	
	@Override
	public boolean ifNeedToStopDownload() {
		return false;
	}

	/**
	 * Same chunked CRC32 as in DownloadFile; if a read fails, it returns the CRC of the bytes read
	 * so far.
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
}
