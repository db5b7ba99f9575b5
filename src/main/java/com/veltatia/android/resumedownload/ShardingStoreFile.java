/*
 * Writes byte ranges sequentially into a file from a chosen start offset, so a download can resume
 * partway through; each write moves the file position forward by the bytes written.
 */
package com.veltatia.android.resumedownload;

import java.io.IOException;
import java.io.RandomAccessFile;

public class ShardingStoreFile {
	private RandomAccessFile itemFile;
	
	public ShardingStoreFile(String fileName) throws IOException{
		this(fileName, 0);
	}
	
	public ShardingStoreFile(String fileName, long fileIndex) throws IOException{
		// Mode "rwd" opens the file for reading and writing and creates it if absent; each content
		// update is written synchronously to the storage device.
		itemFile = new RandomAccessFile(fileName, "rwd");
		itemFile.seek(fileIndex);
	}
	
	public synchronized int write(byte[] buffer, int offset, int length){
		try {
			itemFile.write(buffer, offset, length);
		} catch (IOException e) {
			e.printStackTrace();
			// Failure is reported as -1 rather than thrown, so callers must check the result
			// against the requested length.
			return -1;
		}
		return length;
	}
	
	public void close() throws IOException{
		if(itemFile != null){
			itemFile.close();
		}
	}

}
